package sic7;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.ServerSocket;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import sistema.LabelSIC7;

class PrincipalTest {

    /** O texto da primeira LabelSIC7 da janela principal, ou null. */
    static String linhaConexao(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof LabelSIC7) {
                return ((JLabel) c).getText();
            }
            if (c instanceof Container) {
                String texto = linhaConexao((Container) c);
                if (texto != null) {
                    return texto;
                }
            }
        }
        return null;
    }

    @Test
    void abreJanelaEMostraErroSemServidor() throws Exception {
        // nada escuta na porta do url de sic7.properties
        try (ServerSocket livre = new ServerSocket(3001)) {
        }
        Principal.main(new String[0]);
        String linha = null;
        for (int i = 0; i < 100 && (linha == null || !linha.startsWith("Erro")); i++) {
            Thread.sleep(200);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Principal && f.isVisible()) {
                    linha = linhaConexao(f);
                }
            }
        }
        assertTrue(linha != null && linha.startsWith("Erro"), "linha de conexão: " + linha);
    }
}
