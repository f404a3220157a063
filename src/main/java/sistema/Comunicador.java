/*
 * Keeps a Socket.IO client connected to the server named by the "url" setting and turns its
 * "enviaDados" events into local actions: writing files, sending raw, label, Daruma, Bematech or
 * PDF jobs to printers, signing or sending NFe notes, and watching a TEF response file. The shared
 * callback passes each event to recebeDados, which checks the database name, a duplicate-call
 * window and the version before choosing an action from the "objeto" field. A background thread
 * started by the constructor pings the socket every five seconds or reconnects. Error and
 * disconnect events also reconnect, throttled by conectar. Several print paths share
 * ultimaImpressao as a repeat guard.
 */
package sistema;

import br.com.daruma.jna.DUAL;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import nfe.NFe;

import org.json.JSONException;
import org.json.JSONObject;

import sic7.Principal;

public class Comunicador {

    /**
     * Static, so it is shared by every instance: conectar replaces it, desconectar clears it, and
     * the watcher thread reads it to decide between a ping and a reconnect.
     */
    static SocketIO socket;
    /**
     * Static handler set by each constructor; conectar passes it to every new socket.
     */
    static IOCallback callback;
    /**
     * The current watcher thread; verifica replaces it on each cycle.
     */
    private static Thread proc;
    /**
     * Reader thread for the TEF response file; a new call to lerRetornoTef interrupts the running
     * one before starting another.
     */
    Thread lendo;
    /**
     * Time of the last accepted print, checked against delay_ms by imprimirDaruma and
     * imprimir(impressora, texto) to drop repeats.
     */
    Calendar ultimaImpressao = Calendar.getInstance();
    /**
     * Time of the last accepted enviaDados message, used by recebeDados to drop calls arriving
     * within delay_ms.
     */
    Calendar ultimaChamada = Calendar.getInstance();
    /**
     * Time of the last connection attempt; conectar skips attempts less than 10 seconds after it
     * unless forced.
     */
    Calendar ultimaConexao = Calendar.getInstance();

    public Comunicador() {
        // Set far in the past so the first print and the first connection attempt are not
        // throttled.
        ultimaImpressao.set(2000, 1, 1);
        ultimaConexao.set(2000, 1, 1);

        // Error and disconnect events reconnect through conectar(), so during a server outage
        // attempts repeat, spaced by its 10 second throttle; only the "enviaDados" event carries
        // work.
        callback = new IOCallback() {
            @Override
            public void onMessage(JSONObject json, IOAcknowledge ack) {
                Principal.setStatusNode("Conectado: json " + Util.getNow());
                try {
                    System.out.println("Server said:" + json.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(String data, IOAcknowledge ack) {
                Principal.setStatusNode("Conectado: string " + Util.getNow());
                System.out.println("Server said: " + data);
            }

            @Override
            public void onError(SocketIOException socketIOException) {
                Principal.setStatusNode("Erro: " + Util.getNow() + " " + socketIOException.getMessage());
                Principal.setStatus("Erro: " + Util.getNow() + " " + socketIOException.getMessage());
                conectar();
            }

            @Override
            public void onDisconnect() {
                Principal.setStatusNode("Desconectado " + Util.getNow());
                conectar();
            }

            @Override
            public void onConnect() {
                Principal.setStatusNode("Conectado " + Util.getNow());
            }

            @Override
            public void on(String event, IOAcknowledge ack, Object... args) {
                System.out.println("--------");
                System.out.println("event:");
                System.out.println(event);
                System.out.println("args:");
                System.out.println(Arrays.toString(args));
                System.out.println("--------");
                Principal.setStatusNode("Conectado: on " + Util.getNow());
                if (event.equals("enviaDados")) {
                    // The first event argument is the JSON envelope text; other events are only
                    // logged.
                    recebeDados(args[0].toString());
                }
            }
        };
        // Starts the watcher loop; the socket is opened by its first cycle unless conectar is
        // called earlier.
        verifica();
    }

    public void conectar() {
        conectar(false);
    }

    /**
     * Opens a fresh socket after dropping the old one. Example: with the last attempt at t=0, a
     * call at t=3 s gives a difference of 3000 ms and does nothing unless forcar is true, while a
     * call at t=12 s reconnects. A malformed url is only logged, leaving socket null, so the
     * watcher tries again.
     */
    public void conectar(boolean forcar) {
        Calendar data2 = Calendar.getInstance();
        long diferenca = (data2.getTimeInMillis() - ultimaConexao.getTimeInMillis());
        if (diferenca > 10000 || forcar) {
            // Recorded before connecting, so a failed attempt still starts the 10 second wait.
            ultimaConexao = data2;
            desconectar();
            try {
                socket = new SocketIO(Util.getConfig("url"));
                socket.connect(callback);
            } catch (MalformedURLException ex) {
                Logger.getLogger(Comunicador.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Does nothing when there is no socket; clearing the field makes the watcher treat the link as
     * down.
     */
    public void desconectar() {
        if (socket != null) {
            if (socket.isConnected()) {
                socket.disconnect();
            }
            socket = null;
        }
    }

    /**
     * Expects an envelope with DATABASE, VERSAO_SIC7 and, in dados, a nested JSON string whose
     * objeto field selects the action. Messages for another database are ignored with a note on
     * stderr. Any exception, such as a missing field or a filename outside pathArquivos, is caught
     * and shown as status, so one bad message does not stop later ones.
     */
    private void recebeDados(String entrada) {
        try {
            HashMap<String, Object> enviaDados = Util.convertJson(entrada);

            if (enviaDados.get("DATABASE").equals(Util.getConfig("DATABASE"))) {
// CONTROLA ENVIADOS MAIS DE 1 VEZ NO MESMO PERIODO
                Calendar data2 = Calendar.getInstance();
                long diferenca = (data2.getTimeInMillis() - ultimaChamada.getTimeInMillis());
                // With delay_ms 500, a message 300 ms after the last accepted one is rejected as
                // "Chamada duplicada (300)", while one 501 ms after passes. The window is checked
                // before the version, so a message later rejected for its version still moves
                // ultimaChamada.
                if (diferenca <= Integer.parseInt(Util.getConfig("delay_ms"))) {
                    Principal.setStatus("Chamada duplicada (" + diferenca + ") " + entrada);
                    return;
                }
                ultimaChamada = data2;
// FIM DO CONTROLA ENVIADOS MAIS DE 1 VEZ NO MESMO PERIODO
                if (enviaDados.get("VERSAO_SIC7").equals(Util.VERSAO_SIC7)) {

                    HashMap<String, Object> dados = Util.convertJson(enviaDados.get("dados").toString());

                    if (dados.get("objeto").equals("lerRetornoTef")) {

                        lerRetornoTef();

                    } else if (dados.get("objeto").equals("pagamentotef")) {

                        // Writes the TEF request file, then starts watching for its response,
                        // passing the printer id on for the later post.
                        Util.file_put_contents(arquivoNaPasta(dados.get("filename").toString()), dados.get("texto").toString());
                        Principal.setStatus("pagamentotef: " + dados.get("filename").toString() + "\n" + dados.get("texto").toString());
                        lerRetornoTef(dados.get("id_impressora").toString());

                    } else if (dados.get("objeto").equals("file_put_contents")) {

                        Util.file_put_contents(arquivoNaPasta(dados.get("filename").toString()), dados.get("texto").toString());
                        Principal.setStatus(dados.get("filename").toString() + "\n" + dados.get("texto").toString());

                    } else if (dados.get("objeto").equals("zpl")) {

                        // A configured id of "*" accepts jobs for any printer; otherwise the
                        // message's id_impressora must match exactly.
                        if (!Util.getConfig("id_impressora").equals("*") && !dados.get("id_impressora").equals(Util.getConfig("id_impressora"))) {
                            System.out.println("id_impressora diferente Recebido: " + dados.get("id_impressora") + " meu id: " + Util.getConfig("id_impressora"));

                        } else {
                            System.out.println("id_impressora Recebido: " + dados.get("id_impressora") + " meu id: " + Util.getConfig("id_impressora"));
                            imprimir(Util.base64decode(dados.get("texto").toString()));
                        }

                    } else if (dados.get("objeto").equals("argox") || dados.get("objeto").equals("BPLB")) {

                        if (!Util.getConfig("id_impressora").equals("*") && !dados.get("id_impressora").equals(Util.getConfig("id_impressora"))) {
                            Principal.setStatus("id_impressora diferente Recebido: " + dados.get("id_impressora") + " meu id: " + Util.getConfig("id_impressora"));
                        } else {
                            String impressora = Util.getConfig("impressora");
                            // The message may name a printer, overriding the configured one.
                            if (dados.get("impressora") != null) {
                                impressora = dados.get("impressora").toString();
                            }
                            imprimirArgox(Util.base64decode(dados.get("texto").toString()), impressora);
                        }
                    } else if (dados.get("objeto").equals("NFSeBematech")) {
                        NFSeBematech(Util.getConfig("impressora"), Util.base64decode(dados.get("texto").toString()));
                    } else if (dados.get("objeto").equals("imprimirJava")) {
                        imprimir(Util.getConfig("impressora"), Util.base64decode(dados.get("texto").toString()));
                    } else if (dados.get("objeto").equals("imprimirPDF")) {
                        // Defaults are one copy and portrait "P". Unlike the zpl branch, a missing
                        // id_impressora skips the job instead of being compared. The url field is
                        // base64 encoded.
                        int copias = 1;
                        if (dados.get("copias") != null) {
                            copias = Integer.parseInt(dados.get("copias").toString());
                        }
                        String orientacao = "P";
                        if (dados.get("orientacao") != null) {
                            orientacao = dados.get("orientacao").toString();
                        }
                        if (dados.get("id_impressora") != null && (Util.getConfig("id_impressora").equals("*") || dados.get("id_impressora").toString().equals(Util.getConfig("id_impressora")))) {
                            imprimirPDF(Util.getConfig("impressora"), Util.base64decode(dados.get("url").toString()), copias, orientacao);
                        }
                    } else if (dados.get("objeto").equals("imprimir")) {
                        imprimir(Util.base64decode(dados.get("texto").toString()));
                    } else if (dados.get("objeto").equals("daruma")) {
                        imprimirDaruma(Util.base64decode(dados.get("texto").toString()));
                    } else if (dados.get("objeto").equals("msgPDV")) {

                        // The msg text is base64 encoded; status only picks the MSG or Erro
                        // prefix.
                        if (Util.convertBoolean(dados.get("status").toString()) == true) {
                            Principal.setStatus("MSG " + Util.base64decode(dados.get("msg").toString()));
                        } else {
                            Principal.setStatus("Erro " + Util.base64decode(dados.get("msg").toString()));
                        }
                    }else if (dados.get("objeto").equals("autoSignNFe")) {
                        String PK_nota = dados.get("PK_nota").toString();
                        NFe.autoSignNFe(PK_nota);
                    }
                    else if (dados.get("objeto").equals("autoEnvNFe")) {
                        String PK_nota = dados.get("PK_nota").toString();
                        NFe.autoEnvNFe(PK_nota);
                    }
                    else {
                        // Unknown objeto values are shown raw.
                        Principal.setStatus(entrada);
                    }
                } else {
                    Principal.setStatus("Versão incompatível " + enviaDados.get("VERSAO_SIC7") + " != " + Util.VERSAO_SIC7);
                    System.err.println("Versão incompatível " + enviaDados.get("VERSAO_SIC7") + " != " + Util.VERSAO_SIC7);
                }
            } else {
                System.err.println("\n" + enviaDados.get("DATABASE") + " != " + Util.getConfig("DATABASE") + "\n");
            }
        } catch (Exception e) {
            Principal.setStatus("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * O arquivo que o servidor nomeia, dentro da pasta pathArquivos (vazia: a pasta de trabalho).
     */
    private String arquivoNaPasta(String filename) throws IOException {
        // Both paths are normalized before the prefix check so ".." segments are resolved first:
        // with pasta /dados, "../x.txt" becomes /x.txt and is rejected, while "sub/../x.txt"
        // becomes /dados/x.txt and is accepted. An absolute filename resolves to itself and passes
        // only if it lies under pasta.
        Path pasta = Paths.get(Util.getConfig("pathArquivos")).toAbsolutePath().normalize();
        Path arquivo = pasta.resolve(filename).normalize();
        if (!arquivo.startsWith(pasta)) {
            throw new IOException("Arquivo fora da pasta " + pasta + ": " + filename);
        }
        return arquivo.toString();
    }

    /**
     * Argox reports failure through the result of print plus its message, which is shown as
     * status; on success any message is shown along with the printed text.
     */
    private void imprimirArgox(String texto, String impressora) {
        Argox argox = new Argox();
        if (!argox.print(texto, impressora)) {
            Principal.setStatus(argox.getMsg());
        } else {
            String msg = "";
            if (argox.isMsg()) {
                msg += argox.getMsg() + "\n";
            }
            msg += "BPLB" + "\n" + texto + "\n";
            Principal.setStatus(msg);
        }
    }

    /**
     * Sends raw text through an OS print command, using arquivo.prn in the working directory. The
     * default is a Windows copy to the printer shared on localhost; a non-empty comandoImpressao
     * replaces it, and otherwise macOS uses lp. No repeat check is made here, but the timestamp it
     * sets still delays the throttled print paths.
     */
    private void imprimir(String texto) {
        ultimaImpressao = Calendar.getInstance();
        Util.deletarArquivo("arquivo.prn");
        Util.file_put_contents("arquivo.prn", texto);
        String command = "copy /B arquivo.prn \\\\localhost\\" + Util.getConfig("impressora");
        if (!Util.getConfig("comandoImpressao").equals("")) {
            command = Util.getConfig("comandoImpressao");
        } else if (System.getProperty("os.name").equals("Mac OS X")) {
            command = "lp -d " + Util.getConfig("impressora") + " arquivo.prn";
        }
        Principal.setStatus("Comando de Impressão: " + command);
        GoodWindowsExec.main(new String[]{command});
        Principal.setStatus(texto);
    }

    /**
     * Throttled by the same delay_ms window as imprimir(impressora, texto); the Daruma library's
     * return code is shown in the status as it comes.
     */
    private void imprimirDaruma(String texto) {
        System.out.println("imprimirDaruma");
        Calendar data2 = Calendar.getInstance();
        long diferenca = (data2.getTimeInMillis() - ultimaImpressao.getTimeInMillis());
        System.out.println("imprimirDaruma 2");
        if (diferenca > Integer.parseInt(Util.getConfig("delay_ms"))) {
            Principal.setStatus(Util.getNow() + " imprimirDaruma 2.1");
            System.out.println(texto);
            ultimaImpressao = data2;
            System.out.println("imprimirDaruma 4");
            int iRetorno = DUAL.iImprimirTexto(texto, 0);
            System.out.println("imprimirDaruma 5");
            Principal.setStatus("iRetorno: " + iRetorno + " \n" + texto);
            System.out.println("imprimirDaruma 6");
        } else {
            Principal.setStatus("Impressão repetida (" + diferenca + ") \n" + texto);
        }
    }

    private void NFSeBematech(String impressora, String texto) {
        new Bematech().printNFSe(texto);
    }

    private void imprimirPDF(String impressora, String url, int copias) {
        imprimirPDF(impressora, url, copias, "P");
    }

    /**
     * Downloads the PDF to a unique name built from Util.uniqueName and the shared counter, then
     * prints it copias times. Only the last printPdf call gets delete true, so copias 3 gives
     * false, false, true and the file stays until the final copy. With copias of 0 or less the
     * loop does not run and nothing is printed.
     */
    private void imprimirPDF(String impressora, String url, int copias, String orientation) {
        Principal.setStatus(url + "\nEnviando para " + impressora + " copias: " + copias);
        Principal.contador++;
        String pathname = Util.uniqueName() + "_" + Principal.contador + ".pdf";
        Principal.setStatus("Baixando PDF...");
        Util.getURL(url, pathname);
        Principal.setStatus("PDF OK");
        Impressora imp = new Impressora();
        boolean delete = false;
        if (copias == 1) {
            imp.printPdf(impressora, pathname, true, orientation);
        } else {
            for (int i = 0; i < copias; i++) {
                // o arquivo só é apagado após a última cópia
                if (copias == (i + 1)) {
                    delete = true;
                }
                imp.printPdf(impressora, pathname, delete, orientation);
            }
        }
    }

    /**
     * Before printing, every _hex:..._ token is replaced by Util.hexToDec of the characters
     * between the prefix and the closing underscore, so "_hex:1B_" becomes the result of
     * hexToDec("1B"). The pattern allows only digits and uppercase letters, so lowercase hex stays
     * as plain text.
     */
    private void imprimir(String impressora, String texto) {
        Calendar data2 = Calendar.getInstance();
        long diferenca = (data2.getTimeInMillis() - ultimaImpressao.getTimeInMillis());
        if (diferenca > Integer.parseInt(Util.getConfig("delay_ms"))) {
            Principal.setStatus("Enviando para " + impressora);
            ultimaImpressao = data2;
            Impressora imp = new Impressora();
            imp.detectaImpressoras(impressora);
            ArrayList<String> matches = Util.preg_match_all(texto, "(_hex:[0-9A-Z]*_)");
            for (int i = 0; i < matches.size(); i++) {
                String a = matches.get(i);
                // substring(5, length-1) strips the "_hex:" prefix and the closing "_".
                String dec = Util.hexToDec(a.substring(5, a.length() - 1));
                texto = texto.replace(a, dec);
            }
            imp.imprime(texto);
            Principal.setStatus("Enviando para " + impressora + "\n" + texto);
        } else {
            Principal.setStatus("Impressão repetida (" + diferenca + ") " + texto);
        }
    }

    /**
     * Each cycle runs on its own thread: it waits 5 s, then pings a live socket with a "teste"
     * event and a "TESTE" message or calls conectar, then calls verifica again to start the next
     * thread. That call interrupts the current thread, which is still running, and that thread
     * then simply ends.
     */
    private void verifica() {
        if (proc != null) {
            if (proc.isAlive()) {
                proc.interrupt();
                proc = null;
            }
        }
        proc = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    if (socket != null && socket.isConnected()) {
                        socket.emit("teste", "teste");
                        socket.send("TESTE");
                    } else {
                        conectar();
                    }

                    verifica();
                } catch (InterruptedException ex) {
                    Logger.getLogger(Comunicador.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        proc.start();
    }

    public void lerRetornoTef() {
        lerRetornoTef("");
    }

    /**
     * Watches the TEF response file on a background thread, passing 180 to lerArquivoTempo as its
     * wait. A reply with a line starting "009-000" is posted to urlIntegracao as a
     * Comercial.setTef call and the file is deleted. A reply without that line is deleted and
     * watching restarts. An empty id_impressora is left out of the post.
     */
    public void lerRetornoTef(String id_impressora) {

        if (lendo != null) {
            Principal.setStatus("STOP loop lerRetornoTef");
            if (lendo.isAlive()) {
                lendo.interrupt();
                lendo = null;
            }
        }

        lendo = new Thread(new Runnable() {
            @Override
            public void run() {
                String fileTefDialResp = Util.getConfig("fileTefDialResp");
                if (fileTefDialResp.equals("")) {
                    // Default response file name when fileTefDialResp is blank; pathTefDialResp is
                    // prepended without adding a separator, so it needs its own trailing one.
                    fileTefDialResp = "IntPos.001";
                }
                String filename = Util.getConfig("pathTefDialResp") + fileTefDialResp;
                Principal.setStatus("loop lerRetornoTef " + filename);
                String tef = Util.lerArquivoTempo(filename, 180);
                Principal.setStatus("lerRetornoTef: " + filename + "\n" + tef);
                // A null result is treated as no response within the wait and ends the loop.
                if (tef == null) {
                    Principal.setStatus("fim loop lerRetornoTef VAZIO");
                } else {
                    /*Verifica se confirmação está no arquivo*/
                    boolean repetir = true;
                    // Lines are split on CRLF, and each is checked by its first seven characters.
                    String[] linhas = tef.split("\r\n");
                    for (int i = 0; i < linhas.length; i++) {
                        if (linhas[i].substring(0, 7).equals("009-000")) {
                            repetir = false;
                            break;
                        }
                    }
                    if (repetir == true) {
                        Util.deletarArquivo(filename);
                        // Restarting through lerRetornoTef interrupts this thread, which is still
                        // running and then ends.
                        lerRetornoTef(id_impressora);
                    } else {
                        // Double-brace map: the anonymous subclass fills in the fixed fields and
                        // the reply text when it is created.
                        HashMap<Object, String> post = new HashMap<Object, String>() {
                            {

                                put("sistema", Util.getConfig("DATABASE"));
                                put("chave", Util.getConfig("SIC7_KEY"));
                                put("pacote", "comercial");
                                put("class", "Comercial");
                                put("metodo", "setTef");
                                put("tef", tef);
                            }
                        };
                        if (!id_impressora.equals("")) {
                            post.put("id_impressora", id_impressora);
                        }
                        if (Util.postData(Util.getConfig("urlIntegracao"), post)) {
                            Principal.setStatus("fim loop lerRetornoTef");
                        } else {
                            Principal.setStatus("Erro urlIntegracao");
                        }
                        // The file is deleted whether or not the post succeeded.
                        Util.deletarArquivo(filename);
                    }
                    /*Fim Verifica se confirmação está no arquivo*/

                }
            }
        });
        lendo.start();
    }
}
