package br.com.daruma.jna;

/**
 * Stand-in for the Daruma printer driver (a device): prints the text to standard output and
 * answers success (1).
 */
public class DUAL {

    public static int iImprimirTexto(String texto, int tamanho) {
        System.out.println("DUAL.iImprimirTexto: " + texto);
        return 1;
    }
}
