/*
 * Opens the main window once for all tests by calling Principal.main with no arguments and finding
 * the shown Principal frame. The tests then check the connection line when no server answers, and
 * the output of the IMPRESSORAS, CERTIFICADOS and TESTE BEMATECH buttons.
 */
package sic7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sistema.ServidorERP.espera;
import static sistema.ServidorERP.saida;

import java.awt.Frame;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sistema.Janelas;
import sistema.LabelSIC7;

/** A janela principal no Xvfb: a linha da conexão e os botões. */
class PrincipalTest {

    static Principal janela;

    static void clica(String botao) {
        Janelas.clica(Janelas.botao(janela, botao));
    }

    @BeforeAll
    static void abre() throws Exception {
        // nada escuta na porta do url de sic7.properties
        try (ServerSocket livre = new ServerSocket(3001)) {
        }
        // The socket above throws if port 3001 is already taken, so the window opens only while
        // that port is free.
        Principal.main(new String[0]);
        // Polls up to 100 times, 100 ms apart, because the window is built later on the event
        // thread.
        for (int i = 0; i < 100 && janela == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Principal && f.isShowing()) {
                    janela = (Principal) f;
                }
            }
        }
    }

    @Test
    void linhaDaConexaoMostraErroSemServidor() throws Exception {
        espera(saida, "Erro");
        // setStatusNode prints first and only then queues the label change, so a short pause lets
        // the event thread apply it.
        Thread.sleep(500);
        String linha = ((JLabel) Janelas.acha(janela, c -> c instanceof LabelSIC7)).getText();
        assertTrue(linha.startsWith("Erro"), "linha de conexão: " + linha);
    }

    @Test
    void impressorasListaAsFilas() throws Exception {
        clica("IMPRESSORAS");
        espera(saida, "Impressoras disponíveis: [");
        espera(saida, "SIC7");
    }

    @Test
    void certificadosMostraORepositorio() throws Exception {
        clica("CERTIFICADOS");
        espera(saida, "Certificados: [");
        assertTrue(espera(saida, "certificado exemplo").contains("EMPRESA EXEMPLO"));
    }

    @Test
    void testeBematechImprimeQuinzeLinhas() throws Exception {
        File mp2032 = new File("mp2032.txt");
        mp2032.delete();
        clica("TESTE BEMATECH");
        espera(saida, "FormataTX 1");
        assertEquals(15, Files.readAllLines(mp2032.toPath()).size());
        assertTrue(Files.readString(mp2032.toPath()).startsWith("TESTE DE IMPRESSAO 1\r\nTESTE DE IMPRESSAO 2\r\n"));
    }
}
