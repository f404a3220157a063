package sistema;

import java.io.IOException;
import java.io.InputStream;

/**
 * Executa args[0] pelo shell do sistema, copia a saída para a saída padrão e mostra o código de
 * retorno.
 */
public class GoodWindowsExec {

    public static void main(String args[]) {
        String[] comando = new String[]{"sh", "-c", args[0]};
        if (System.getProperty("os.name").startsWith("Windows")) {
            comando = new String[]{"cmd.exe", "/C", args[0]};
        }
        try {
            Process proc = new ProcessBuilder(comando).redirectErrorStream(true).start();
            try (InputStream saida = proc.getInputStream()) {
                saida.transferTo(System.out);
            }
            System.out.println("ExitValue: " + proc.waitFor());
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
