/*
 * Runs printing commands end to end and checks the bytes that reach the printer queue. Before all
 * tests, the port 9100 listener is opened first, then the node ERP server, then a Comunicador, and
 * the setup waits for "Conectado" on standard output. Most tests send a JSON command whose text or
 * URL is Base64-encoded, then read jobs back with fila.proximo(). The queue is shared by all
 * tests, so a command that produced an extra job would shift what the next read sees.
 */
package sistema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sistema.ServidorERP.b64;
import static sistema.ServidorERP.espera;
import static sistema.ServidorERP.saida;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sic7.Principal;

/** Os comandos de impressão, lidos no que chega à fila SIC7 do CUPS (127.0.0.1:9100). */
class ImpressaoTest {

    /**
     * Shared by every test; the server is stopped before the queue is closed in fecha.
     */
    static ServidorERP servidor;
    static FilaImpressora fila;

    @BeforeAll
    static void conecta() throws Exception {
        fila = new FilaImpressora();
        servidor = new ServidorERP();
        new Comunicador();
        espera(saida, "Conectado");
    }

    @AfterAll
    static void fecha() throws Exception {
        servidor.close();
        fila.close();
    }

    @Test
    void argoxEnviaOsBytesCrus() throws Exception {
        // The decoded text has to reach the queue byte for byte, with no conversion.
        servidor.envia("{\"objeto\":\"argox\",\"id_impressora\":\"1\",\"texto\":\"" + b64("N\nA50,30,0,1,1,1,N,\"SIC7\"\nP1\n") + "\"}");
        assertEquals("N\nA50,30,0,1,1,1,N,\"SIC7\"\nP1\n", fila.proximo());
    }

    @Test
    void argoxInformaFalhaDaImpressao() throws Exception {
        // a fila REJEITA existe e recusa trabalhos
        Argox argox = new Argox();
        assertFalse(argox.print("N\n", "REJEITA"));
        assertTrue(argox.getMsg().contains("not accepting"));
    }

    @Test
    void print3EnviaOTexto() throws Exception {
        // print3 is called directly rather than through the server, so no delay_ms wait happens
        // first.
        assertTrue(new Argox().print3("N\nP1\n", "SIC7"));
        assertEquals("N\nP1\n", fila.proximo());
    }

    @Test
    void imprimirJavaTrocaOsCodigosHex() throws Exception {
        // Each _hex:XX_ token becomes the bytes it names: 1B40 gives 0x1B 0x40 and 0A gives a
        // newline, as the expected string shows.
        servidor.envia("{\"objeto\":\"imprimirJava\",\"texto\":\"" + b64("_hex:1B40_SIC7_hex:0A_") + "\"}");
        assertEquals("\u001b@SIC7\n", fila.proximo());
    }

    @Test
    void imprimirPdfImprimeAsCopiasEApagaOArquivo() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] pdf = Files.readAllBytes(new File("src/test/resources/pagina.pdf").toPath());
        http.createContext("/pagina.pdf", t -> {
            t.sendResponseHeaders(200, pdf.length);
            t.getResponseBody().write(pdf);
            t.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/pagina.pdf";
        // copias 2 must give two jobs, each one PostScript starting with "%!PS".
        servidor.envia("{\"objeto\":\"imprimirPDF\",\"id_impressora\":\"1\",\"copias\":2,\"orientacao\":\"L\",\"url\":\"" + b64(url) + "\"}");
        assertTrue(fila.proximo().startsWith("%!PS"));
        assertTrue(fila.proximo().startsWith("%!PS"));
        http.stop(0);
        // o PDF baixado na pasta de trabalho é apagado depois da última cópia
        String[] baixados = null;
        // Polls up to 50 times, 100 ms apart (5 s), until no .pdf is left in the working folder;
        // the condition also stores the last listing, which the assert checks.
        for (int i = 0; i < 50 && (baixados = new File(".").list((d, nome) -> nome.endsWith(".pdf"))).length > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, baixados.length);

        // sem a impressora, o PDF só é apagado quando delete é true
        File copia = File.createTempFile("sic7", ".pdf");
        Files.write(copia.toPath(), pdf);
        // With delete false the file must survive the failed print, so copia.delete() returns true
        // only if it still exists.
        new Impressora().printPdf("NAO_EXISTE", copia.toString(), false);
        assertTrue(copia.delete());
    }

    @Test
    void nfseBematechImprimeOReciboECorta() throws Exception {
        File mp2032 = new File("mp2032.txt");
        // Deleted first so the read below sees only this run's receipt.
        mp2032.delete();
        String nfse = "{\"nomeEmpresa\":\"EMPRESA TESTE\",\"CNPJ_CPFEmpresa\":\"12345678000199\",\"Discriminacao\":\"Manutenção\",\"nNFS\":\"42\"}";
        servidor.envia("{\"objeto\":\"NFSeBematech\",\"texto\":\"" + b64(nfse) + "\"}");
        // Only the two bytes ESC m reach the queue; the receipt text, with lines ending in \r\n,
        // is checked in mp2032.txt.
        assertEquals("\u001bm", fila.proximo());
        String recibo = Files.readString(mp2032.toPath());
        assertTrue(recibo.startsWith("EMPRESA TESTE\r\nCNPJ: 12345678000199\r\n"), recibo);
        assertTrue(recibo.contains("Manutenção\r\n") && recibo.contains("Número NFS-e 42\r\n"), recibo);
    }

    @Test
    void testeDeEtiquetaPelaLinhaDeComando() throws Exception {
        Principal.main(new String[]{"teste", "SIC7"});
        String etiqueta = fila.proximo();
        assertTrue(etiqueta.startsWith("N\nR0,0\n") && etiqueta.endsWith("P1,1\n\n"), etiqueta);
    }
}
