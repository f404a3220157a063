package sistema;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Para os testes: escuta em 127.0.0.1:9100, o dispositivo da fila crua SIC7 do CUPS, como uma
 * impressora de rede; cada conexão é um trabalho.
 */
class FilaImpressora implements AutoCloseable {

    private final ServerSocket servidor = new ServerSocket(9100);
    private final LinkedBlockingQueue<byte[]> trabalhos = new LinkedBlockingQueue<>();

    FilaImpressora() throws Exception {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = servidor.accept(); InputStream is = s.getInputStream()) {
                        trabalhos.add(is.readAllBytes());
                    }
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** O próximo trabalho que chegar em até 60 s, em ISO-8859-1 (um caractere por byte). */
    String proximo() throws Exception {
        byte[] trabalho = trabalhos.poll(60, TimeUnit.SECONDS);
        if (trabalho == null) {
            throw new AssertionError("nenhum trabalho chegou à fila");
        }
        return new String(trabalho, "ISO-8859-1");
    }

    @Override
    public void close() throws Exception {
        servidor.close();
    }
}
