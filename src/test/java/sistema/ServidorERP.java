/*
 * Starts the node ERP server and passes commands to it on its standard input. It also captures
 * this process's standard output into saida. Output from node is collected line by line into
 * servidor, so espera can wait for text in either buffer. Each wait removes everything up to and
 * including the match, so a later wait only finds newer text.
 */
package sistema;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Para os testes: o stand-in do servidor do ERP (stubs/erp-server) num processo node, e a saída
 * padrão deste processo (onde Principal.setStatus escreve) guardada para leitura.
 */
public class ServidorERP implements AutoCloseable {

    public static final StringBuffer saida = new StringBuffer();
    final StringBuffer servidor = new StringBuffer();
    private final Process node;
    private final PrintWriter entrada;

    static {
        // Runs once, when the class loads: bulk writes go to the real output and are also appended
        // to saida. Single-byte writes reach only the real output.
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                original.write(b);
            }

            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                saida.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8));
    }

    ServidorERP() throws Exception {
        // The script path is relative to the working folder. Error output is merged into standard
        // output, so both reach servidor through the reader thread.
        node = new ProcessBuilder("node", "stubs/erp-server/server.js").redirectErrorStream(true).start();
        entrada = new PrintWriter(node.getOutputStream(), true, StandardCharsets.UTF_8);
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(node.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    servidor.append(l).append('\n');
                }
            } catch (Exception e) {
            }
        }).start();
        // The constructor returns only after node prints "ouvindo", and fails after 30 s
        // otherwise.
        espera(servidor, "ouvindo");
    }

    static String b64(String texto) {
        return Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }

    static void intervalo() throws Exception {
        // Waits for delay_ms from the configuration plus 200 ms. For example, with delay_ms 1000
        // it sleeps 1200 ms.
        Thread.sleep(Integer.parseInt(Util.getConfig("delay_ms")) + 200);
    }

    void envia(String database, String versao, String dados) {
        // Writes one JSON line per command. dados is inserted as is, so it must already be valid
        // JSON, and database and versao are not escaped.
        entrada.println("{\"DATABASE\":\"" + database + "\",\"VERSAO_SIC7\":\"" + versao + "\",\"dados\":" + dados + "}");
    }

    /** Envia um comando desta base e versão, depois do intervalo delay_ms do anterior. */
    void envia(String dados) throws Exception {
        intervalo();
        envia(Util.getConfig("DATABASE"), Util.VERSAO_SIC7, dados);
    }

    /** Espera até 30 s que o texto apareça em onde, depois de tudo o que já foi lido lá. */
    public static String espera(StringBuffer onde, String texto) throws Exception {
        // Checks 300 times, 100 ms apart. For example, with "x\nConectado ok\n" and "Conectado",
        // it returns "Conectado ok" and leaves " ok\n".
        for (int i = 0; i < 300; i++) {
            int pos = onde.indexOf(texto);
            if (pos >= 0) {
                String linha = onde.substring(pos).split("\n")[0];
                onde.delete(0, pos + texto.length());
                return linha;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("não apareceu: " + texto);
    }

    @Override
    public void close() throws Exception {
        // waitFor blocks until node has actually exited, so the next test run does not find it
        // still running.
        node.destroy();
        node.waitFor();
    }
}
