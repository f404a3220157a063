/*
 * Runs Comunicador against one ServidorERP shared by the whole class. Each test sends a JSON
 * command and waits for its effect in the captured output, the server's log, files or a print
 * queue. The tests cover the keep-alive and reconnection, file writes limited to the working
 * folder, PDV messages, ZPL printing, Daruma text, and the TEF file exchange. They also cover the
 * checks on database name, duplicate calls and version.
 */
package sistema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sistema.ServidorERP.b64;
import static sistema.ServidorERP.espera;
import static sistema.ServidorERP.saida;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Os comandos enviaDados do stand-in do servidor, recebidos pelo Comunicador. */
class ComunicadorTest {

    static ServidorERP servidor;

    @BeforeAll
    static void conecta() throws Exception {
        // The server must exist before Comunicador starts so that the first connection succeeds;
        // the two waits confirm that both sides saw it.
        servidor = new ServidorERP();
        new Comunicador();
        espera(servidor.servidor, "conectado");
        espera(saida, "Conectado");
    }

    @AfterAll
    static void fecha() throws Exception {
        servidor.close();
    }

    @Test
    void mantemOLinkEReconectaSozinho() throws Exception {
        espera(servidor.servidor, "recebido teste [\"teste\"]");
        espera(servidor.servidor, "recebido message [\"TESTE\"]");
        servidor.close();
        // Waits about 10 seconds for either message, since a closed server can show up as a
        // disconnect or as an error.
        for (int i = 0; i < 100 && !saida.toString().matches("(?s).*(Desconectado|Erro).*"); i++) {
            Thread.sleep(100);
        }
        assertTrue(saida.toString().matches("(?s).*(Desconectado|Erro).*"));
        saida.setLength(0);
        // The new server must be found without creating another Comunicador. Replacing the static
        // field makes fecha close this server.
        servidor = new ServidorERP();
        espera(servidor.servidor, "conectado");
        espera(saida, "Conectado");
    }

    @Test
    void escreveArquivoSoNaPasta() throws Exception {
        File arquivo = new File("sic7_teste.txt");
        servidor.envia("{\"objeto\":\"file_put_contents\",\"filename\":\"" + arquivo + "\",\"texto\":\"olá\"}");
        espera(saida, arquivo + "\nolá");
        assertEquals("olá", Files.readString(arquivo.toPath()));
        assertTrue(arquivo.delete());

        // pathArquivos vazio: fora da pasta de trabalho nada é gravado
        File fora = File.createTempFile("sic7", ".txt");
        // Only the temporary name is kept; deleting the file lets the final check prove that
        // nothing was written.
        fora.delete();
        servidor.envia("{\"objeto\":\"file_put_contents\",\"filename\":\"" + fora + "\",\"texto\":\"x\"}");
        espera(saida, "Arquivo fora da pasta");
        assertFalse(fora.exists());
    }

    @Test
    void mostraMensagemOuErroPeloStatus() throws Exception {
        // msg travels Base64 encoded; status true prints it after MSG, and false prints it after
        // Erro.
        servidor.envia("{\"objeto\":\"msgPDV\",\"status\":\"true\",\"msg\":\"" + b64("Venda concluída") + "\"}");
        espera(saida, "MSG Venda concluída");
        servidor.envia("{\"objeto\":\"msgPDV\",\"status\":\"false\",\"msg\":\"" + b64("Sem papel") + "\"}");
        espera(saida, "Erro Sem papel");
    }

    @Test
    void zplVaiParaAFilaPeloComandoDeImpressao() throws Exception {
        try (FilaImpressora fila = new FilaImpressora()) {
            servidor.envia("{\"objeto\":\"zpl\",\"id_impressora\":\"1\",\"texto\":\"" + b64("^XA^FDSIC7^FS^XZ") + "\"}");
            assertEquals("^XA^FDSIC7^FS^XZ", fila.proximo());
            assertEquals("^XA^FDSIC7^FS^XZ", Files.readString(new File("arquivo.prn").toPath()));
        }
    }

    @Test
    void darumaRecebeOTexto() throws Exception {
        servidor.envia("{\"objeto\":\"daruma\",\"texto\":\"" + b64("CUPOM DARUMA") + "\"}");
        espera(saida, "DUAL.iImprimirTexto: CUPOM DARUMA");
        espera(saida, "iRetorno: 1");
    }

    static boolean apagado(File arquivo) throws Exception {
        // Up to 50 checks 100 ms apart (about 5 seconds) for Comunicador to delete the file.
        for (int i = 0; i < 50 && arquivo.exists(); i++) {
            Thread.sleep(100);
        }
        return !arquivo.exists();
    }

    @Test
    void pagamentoTefEsperaAConfirmacaoEPostaORetorno() throws Exception {
        File pedido = new File("sic7_pedido.001");
        // Folder plus file name from sic7.properties, the same keys the TEF wait is expected to
        // read.
        File resposta = new File(Util.getConfig("pathTefDialResp") + Util.getConfig("fileTefDialResp"));
        servidor.envia("{\"objeto\":\"pagamentotef\",\"filename\":\"" + pedido + "\",\"texto\":\"000-000 = CRT\",\"id_impressora\":\"7\"}");
        espera(saida, "loop lerRetornoTef");
        assertEquals("000-000 = CRT", Files.readString(pedido.toPath()));
        pedido.delete();
        // sem a linha 009-000 o arquivo é apagado e a espera recomeça, com o mesmo id_impressora
        Files.writeString(resposta.toPath(), "000-000 = CRT\r\n001-000 = 1\r\n");
        assertTrue(apagado(resposta));
        Files.writeString(resposta.toPath(), "000-000 = CRT\r\n009-000 = 0\r\n");
        String post = espera(servidor.servidor, "POST /integracao");
        assertTrue(post.contains("\"metodo\":\"setTef\"") && post.contains("\"id_impressora\":\"7\""), post);
        // The posted tef field carries the file text exactly, CRLFs included, escaped as JSON.
        assertTrue(post.contains("\"tef\":\"000-000 = CRT\\r\\n009-000 = 0\\r\\n\""), post);
        espera(saida, "fim loop lerRetornoTef");
        assertTrue(apagado(resposta));

        // lerRetornoTef só espera
        servidor.envia("{\"objeto\":\"lerRetornoTef\"}");
        espera(saida, "loop lerRetornoTef IntPos");
        Files.writeString(resposta.toPath(), "000-000 = CRT\r\n009-000 = 1\r\n");
        // A lerRetornoTef command sent on its own must also post the response it reads.
        assertTrue(espera(servidor.servidor, "POST /integracao").contains("009-000 = 1"));
    }

    @Test
    void objetoDesconhecidoVaiParaOLog() throws Exception {
        servidor.envia("{\"objeto\":\"novidade\",\"valor\":42}");
        // o primeiro é o dos args do evento
        espera(saida, "\"objeto\":\"novidade\"");
        espera(saida, "\"objeto\":\"novidade\"");
    }

    @Test
    void recusaOutraBaseChamadaDuplicadaEOutraVersao() throws Exception {
        File arquivo = new File("sic7_base.txt");
        String dados = "{\"objeto\":\"file_put_contents\",\"filename\":\"" + arquivo + "\",\"texto\":\"x\"}";
        // The first send names another database and must be dropped. The second uses the default
        // name, and the wait on its output confirms that it wrote the file.
        servidor.envia("outra_base", Util.VERSAO_SIC7, dados);
        servidor.envia(dados);
        espera(saida, arquivo + "\nx");
        assertTrue(arquivo.delete(), "só o comando da base certa escreve");
        servidor.envia("{\"objeto\":\"novidade\",\"n\":1}");
        // Sent right after n=1 with the configured database, this call is expected to be reported
        // as a duplicate.
        servidor.envia(Util.getConfig("DATABASE"), Util.VERSAO_SIC7, "{\"objeto\":\"novidade\",\"n\":2}");
        espera(saida, "\"n\":1");
        espera(saida, "Chamada duplicada");
        // The pause lets the next call get past the duplicate check, so that only its version is
        // judged.
        ServidorERP.intervalo();
        servidor.envia(Util.getConfig("DATABASE"), "0.0", "{\"objeto\":\"novidade\"}");
        espera(saida, "Versão incompatível 0.0");
    }
}
