/*
 * Tests NFe.autoSignNFe against rows of NFE_nota. One test signs an unsigned note and checks the
 * stored status and empty message, that Signature follows infNFe, and that the signature validates
 * with the public key of a certificate from the Windows store. The other test checks the errors
 * printed for a non-numeric key, for an XML without infNFe, and for a row whose update a trigger
 * blocks. Rows are created through BancoTeste and read back with nota, which opens and closes the
 * shared database each time.
 */
package nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sistema.ServidorERP.espera;
import static sistema.ServidorERP.saida;

import java.security.KeyStore;
import java.util.HashMap;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sistema.BancoTeste;
import sistema.Util;

/** Assinatura da nota do NFE_nota com o certificado do stand-in do repositório do Windows. */
class NFeTest {

    /**
     * The infNFe Id used by both tests; the signature reference must point to it, prefixed with #.
     */
    static final String ID = "NFe26201212345678000199550010000000011000000010";

    @BeforeAll
    static void capturaSaida() {
        // saida holds the captured output that the assertions search, so it is emptied before any
        // test runs.
        saida.setLength(0);
    }

    static HashMap<String, String> nota(String PK_nota) throws Exception {
        Util.getDatabase().queryResult("select xml, mensagem, stat from NFE_nota where PK_nota=" + PK_nota);
        HashMap<String, String> nota = new HashMap<>();
        // Moves to the first row. If no row has this PK_nota, getString fails instead of returning
        // null.
        Util.getDatabase().getResult().next();
        for (String campo : new String[]{"xml", "mensagem", "stat"}) {
            nota.put(campo, Util.getDatabase().getResult().getString(campo));
        }
        Util.desconectarDatabase();
        return nota;
    }

    @Test
    void assinaANotaEGravaComStat6() throws Exception {
        String PK_nota = BancoTeste.insere("insert into NFE_nota (xml, mensagem, stat) values (?, ?, ?)",
                "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"" + ID + "\" versao=\"4.00\">"
                + "<ide><natOp>VENDA D'ÁGUA</natOp></ide></infNFe></NFe>", "pendente", "1");
        NFe.autoSignNFe(PK_nota);

        HashMap<String, String> nota = nota(PK_nota);
        assertEquals("6", nota.get("stat"));
        assertEquals("", nota.get("mensagem"));
        Document xml = Util.xmlToDocument(nota.get("xml"));
        Element infNFe = (Element) xml.getElementsByTagNameNS("*", "infNFe").item(0);
        // Id must be registered as an ID attribute so that the #Id reference resolves during
        // validation.
        infNFe.setIdAttribute("Id", true);
        Element assinatura = (Element) xml.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // The Signature element must come directly after infNFe.
        assertEquals(infNFe, assinatura.getPreviousSibling());

        KeyStore windows = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
        windows.load(null, null);
        DOMValidateContext contexto = new DOMValidateContext(windows.getCertificate("CERTIFICADO EXEMPLO").getPublicKey(), assinatura);
        // a NFe assina com RSA-SHA1, que a validação segura do JDK recusa
        contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
        assertEquals("#" + ID, ((Reference) signature.getSignedInfo().getReferences().get(0)).getURI());
        assertTrue(signature.validate(contexto));
    }

    @Test
    void recusaChaveInvalidaEXmlSemInfNFe() throws Exception {
        NFe.autoSignNFe("1 or 1=1");
        espera(saida, "Erro query nota 1 or 1=1");

        String PK_nota = BancoTeste.insere("insert into NFE_nota (xml, stat) values (?, ?)", "<NFe><ide/></NFe>", "1");
        NFe.autoSignNFe(PK_nota);
        espera(saida, "Erro assinatura");
        assertEquals("1", nota(PK_nota).get("stat"));

        // sem gravar a nota assinada, nem a lista nem o servidor são avisados
        String recusada = BancoTeste.insere("insert into NFE_nota (xml, stat) values (?, ?)", "<NFe><infNFe Id=\"" + ID + "\"/></NFe>", "1");
        BancoTeste.executa("create trigger NFE_nota_recusa before update on NFE_nota for each row if old.PK_nota = "
                + recusada + " then signal sqlstate '45000' set message_text = 'nota bloqueada'; end if");
        // Cleared so that the checks below see only the output of this one call.
        saida.setLength(0);
        try {
            NFe.autoSignNFe(recusada);
        } finally {
            BancoTeste.executa("drop trigger NFE_nota_recusa");
        }
        assertTrue(saida.toString().contains("Erro ao gravar nota " + recusada + ": nota bloqueada"), saida.toString());
        assertFalse(saida.toString().contains("cURL"));
    }
}
