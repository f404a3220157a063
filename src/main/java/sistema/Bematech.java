/*
 * Drives a printer through the native calls in BematechNFiscal: each job sets model 7, opens the
 * USB port, sends lines with FormataTX and closes the port. teste prints fifteen sample lines that
 * step through the FormataTX arguments. printNFSe renders a service invoice from a JSON string and
 * then calls acionarGuilhotina on an Impressora. Both methods keep the shared library instance in
 * cupom and overwrite iRetorno with each call's return code.
 */
package sistema;

import java.util.HashMap;

public class Bematech {

    /**
     * Holds only the latest native return code, because each call overwrites it.
     */
    int iRetorno;
    int iOpc = -1;
    /**
     * teste always reassigns this to BematechNFiscal.Instance, and printNFSe assigns it only while
     * it is still null.
     */
    BematechNFiscal cupom = null;

    public void teste() {
        cupom = BematechNFiscal.Instance;

        iRetorno = cupom.ConfiguraModeloImpressora(7);
        System.out.println("ConfiguraModeloImpressora " + iRetorno);

        iRetorno = cupom.IniciaPorta("USB");
        System.out.println("IniciaPorta " + iRetorno);

        // Test texts 1 to 5 use iTipoLetra 1, 6 to 10 use 2, and 11 to 15 use 3. Within each group
        // the text goes out plain, then with only iEnfatizado, iExpandido, iSublinhado and
        // iItalico set to 1 in turn.
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 1\r\n", 1, 0, 0, 0, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 2\r\n", 1, 0, 0, 0, 1);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 3\r\n", 1, 0, 0, 1, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 4\r\n", 1, 0, 1, 0, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 5\r\n", 1, 1, 0, 0, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 6\r\n", 2, 0, 0, 0, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 7\r\n", 2, 0, 0, 0, 1);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 8\r\n", 2, 0, 0, 1, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 9\r\n", 2, 0, 1, 0, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 10\r\n", 2, 1, 0, 0, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 11\r\n", 3, 0, 0, 0, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 12\r\n", 3, 0, 0, 0, 1);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 13\r\n", 3, 0, 0, 1, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 14\r\n", 3, 0, 1, 0, 0);
        iRetorno = cupom.FormataTX("TESTE DE IMPRESSAO 15\r\n", 3, 1, 0, 0, 0);
        // Only the code from the fifteenth FormataTX call reaches the console, and FechaPorta's
        // result is never printed.
        System.out.println("FormataTX " + iRetorno);

        iRetorno = cupom.FechaPorta();

    }

    /**
     * Parses texto with Util.convertJson into a key-to-value map and prints its fields. A missing
     * key yields null, which string concatenation prints as the word null instead of failing.
     * Return codes are stored but not tested, so the remaining calls run even if IniciaPorta
     * fails.
     */
    void printNFSe(String texto) {
        HashMap<String, Object> dados = Util.convertJson(texto);
        
        if (cupom == null) {
            cupom = BematechNFiscal.Instance;
        }

        // set TipoImpressora
        iRetorno = cupom.ConfiguraModeloImpressora(7);
        // iniciar USB
        iRetorno = cupom.IniciaPorta("USB");

        // The labelled block only groups the invoice lines; nothing breaks out of it, so
        // FechaPorta always follows.
        ImprimeNFSe:
        {

            // The arguments follow FormataTX's order: iTipoLetra, iItalico, iSublinhado,
            // iExpandido, iEnfatizado. Data lines set only iEnfatizado to 1, and separators and
            // the Serviço label leave every flag at 0.
            iRetorno = cupom.FormataTX(dados.get("nomeEmpresa") + "\r\n", 2, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("CNPJ: " + dados.get("CNPJ_CPFEmpresa") + "\r\n", 1, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("IM " + dados.get("IMEmpresa") + "\r\n", 1, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX(dados.get("logradouroEmpresa")+ ", " + dados.get("numeroEmpresa") + " "
                    + dados.get("bairroEmpresa") + " " + dados.get("xMunEmpresa") + "/" + dados.get("UFEmpresa") + "\r\n", 1, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("Fone: "+dados.get("foneEmpresa")+"\r\n\r\n", 1, 0, 0, 0, 1);
            
            iRetorno = cupom.FormataTX("-------------------------------------------------------------------\r\n", 1, 0, 0, 0, 0);
            iRetorno = cupom.FormataTX("NFS-e - NOTA FISCAL DE SERVIÇO ELETRONICA\r\n", 2, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("----------------------------------------------------------------\r\n\r\n", 1, 0, 0, 0, 0);
            
            iRetorno = cupom.FormataTX("Serviço\r\n", 1, 0, 0, 0, 0);
            iRetorno = cupom.FormataTX(""+dados.get("Discriminacao") + "\r\n", 1, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("----------------------------------------------------------------\r\n", 1, 0, 0, 0, 0);
            
            iRetorno = cupom.FormataTX("Número NFS-e "+dados.get("nNFS") + "\r\n", 1, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("Código de Verificação "+dados.get("codigoVerificacaoNFS") + "\r\n", 1, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("Data e Hora de Emissão "+dados.get("dEmi") + "\r\n", 1, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("Enviado para "+dados.get("emailNFe") + "\r\n", 1, 0, 0, 0, 1);
            iRetorno = cupom.FormataTX("----------------------------------------------------------------\r\n", 1, 0, 0, 0, 0);

            iRetorno = cupom.FormataTX("Empresa Exemplo (http://www.empresa.example)\r\n\r\n\r\n\r\n\r\n", 1, 0, 0, 0, 1);
        }
        // The port is closed before the cut request. That request goes through a separate
        // Impressora set up from the impressora configuration value.
        iRetorno = cupom.FechaPorta();
        Impressora imp = new Impressora();
        imp.detectaImpressoras(Util.getConfig("impressora"));
        imp.acionarGuilhotina();
    }
}
