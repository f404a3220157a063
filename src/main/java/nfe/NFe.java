/*
 * Signs invoice XML kept in the NFE_nota table and reports on certificates and web service status.
 * autoSignNFe checks the key, loads the xml column and passes it to assinarXML. It writes the
 * signed text back and, only after that update succeeds, refreshes the lists and notifies the
 * server over HTTP. autoEnvNFe follows the same load path but only makes a request. assinarXML
 * builds an enveloped XML signature over the first infNFe element, using the transforms from
 * novaListaCriptografias, and serializes the result through outputXML. getDadosCertificado fills
 * the shared static certificados list from the Windows personal key store.
 */
package nfe;

import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe400.classes.statusservico.consulta.NFStatusServicoConsultaRetorno;
import com.fincatto.documentofiscal.nfe400.webservices.WSFacade;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sic7.Principal;

import sistema.Util;
import sistema.cURL;

public class NFe {
    /**
     * Shared formatter for certificate dates: day/month/four-digit year with a 24-hour time to the
     * second.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Null until getDadosCertificado first runs; each call replaces it with a new list of one map
     * per certificate.
     */
    public static ArrayList<HashMap<String, Object>> certificados;
    /**
     * Value written to stat when a signed note is stored; it is public and mutable, so the value
     * current at update time is the one used.
     */
    public static String notaAssinada = "6";
    
    public static void getDadosCertificado() {
        certificados = new ArrayList<HashMap<String, Object>>();
        try {
            // The current Windows user's personal store from the SunMSCAPI provider; it needs no
            // stream or password, hence the two nulls passed to load.
            KeyStore keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            keyStore.load(null, null);
            
            X509Certificate cert;
            String alias;
            Enumeration<String> al = keyStore.aliases();
                       
            while (al.hasMoreElements()) {
                alias = al.nextElement();
                // Aliases the store does not report as present are only printed and skipped.
                if (keyStore.containsAlias(alias)) {
                    cert = (X509Certificate)keyStore.getCertificate(alias);
                    HashMap<String, Object> certificado = new HashMap<String, Object>();
                    
                    certificado.put("nome", alias); //Alias Apelido do certificado
                    
                    certificado.put("subjectDN", cert.getSubjectDN().toString()); //texto que identifica o usuário
                    certificado.put("version", cert.getVersion()); //Versao X509 inteiro
                    
                    certificado.put("serialNumber", cert.getSerialNumber()); // serial
                    
                    certificado.put("sigAlgName", cert.getSigAlgName()); //Algoritmo de assinatura usado
                    
                    certificado.put("dtEmissao", dateFormat.format(cert.getNotBefore()));
                    certificado.put("dtValidade", dateFormat.format(cert.getNotAfter()));
                    certificados.add(certificado);
                    
                } else {
                    System.out.println("Alias doesn't exists : " + alias);
                }
            }
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }    
    
    /**
     * Reads the note's XML, signs it, and stores it back with stat set to notaAssinada. Once it is
     * stored, it refreshes the clients' lists and notifies the server. The database is
     * disconnected on both branches.
     */
    public static void autoSignNFe(String PK_nota) {
        Principal.setStatus("Assinar nota "+PK_nota);
        // The short-circuit order matters: the key is checked as a number before it is
        // concatenated into the SQL. So 12 reaches the query, while 12 or 1=1 goes to the else
        // branch.
        if(chaveNotaValida(PK_nota) && Util.getDatabase().queryResult("select xml from NFE_nota where PK_nota="+PK_nota)) {
            // Column list for resultToHashMap with a single entry, so each row map holds only xml;
            // only the first row is used below.
            ArrayList<HashMap<String, String>> campos = new ArrayList<HashMap<String, String>>() {{
                add(new HashMap<String,String>() {{
                    put("campo","xml");
                }});
            }};
            ArrayList<HashMap<String, String>> dados = Util.getDatabase().resultToHashMap(Util.getDatabase().getResult(), campos);
            String xml = dados.get(0).get("xml");
            try {
                // If signing throws, the update is skipped and the stored XML and stat stay as
                // they were.
                String xmlAssinado = assinarXML(xml);
                
                //Grava xml assinado
                // Single quotes are doubled so the signed XML stays one SQL string literal.
                // mensagem is cleared at the same time.
                String query = 
                    "update NFE_nota "
                  + "set xml='"+xmlAssinado.replace("'", "''")+"', "
                  + "mensagem='', "
                  + "stat='"+notaAssinada+"' "
                  + "where PK_nota="+PK_nota;
                // The list refresh and server notice run only once the signed XML is stored.
                if(Util.getDatabase().queryResult(query)) {
                    //atualiza lista
                    atualizaLista();

                    //avisa servidor nota assinada com sucesso
                    cURL curl = new cURL();
                    String sistema = "ipvc";
                    String url = "http://erp.example/erp_4/controller/controller.php?sistema="+sistema
                        + "&pacote=fiscal&class=NFeSIC7&metodo=setXMLAssinadoA3&PK_nota="+PK_nota;
                    // The response text only goes to the status line; it is not checked for
                    // success.
                    String page = curl.exec(url);
                    Principal.setStatus("cURL "+page);
                } else {
                    Principal.setStatus("Erro ao gravar nota "+PK_nota+": "+Util.getDatabase().getMsg());
                }
            } catch (Exception ex) {
                Principal.setStatus("Erro assinatura: "+ex.getMessage());
                Logger.getLogger(NFe.class.getName()).log(Level.SEVERE, null, ex);
            } 
        } else {
            Principal.setStatus("Erro query nota " + PK_nota);
        }
        // Also runs after a caught signing error.
        Util.desconectarDatabase();
    }
    
    /**
     * Queries the service status for the PE state and the NF-e model with NFeConfigSIC7 settings;
     * the code and reason go only to standard output.
     */
    public static void statusNFe() {
        Principal.setStatus("Consultar status NFe...");
        try {
            NFeConfigSIC7 config = new NFeConfigSIC7();
            NFStatusServicoConsultaRetorno retorno = new WSFacade(config).consultaStatus(DFUnidadeFederativa.PE, DFModelo.NFE);
            System.out.println(retorno.getStatus());
            System.out.println(retorno.getMotivo());
            
        } catch (Exception ex) {
            ex.printStackTrace();
            Principal.setStatus("Erro: "+ex.getMessage());
            Logger.getLogger(NFe.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }
    
    public static void autoEnvNFe(String PK_nota) {
        Principal.setStatus("Enviar nota "+PK_nota);
        if(chaveNotaValida(PK_nota) && Util.getDatabase().queryResult("select xml from NFE_nota where PK_nota="+PK_nota)) {
            ArrayList<HashMap<String, String>> campos = new ArrayList<HashMap<String, String>>() {{
                add(new HashMap<String,String>() {{
                    put("campo","xml");
                }});
            }};
            ArrayList<HashMap<String, String>> dados = Util.getDatabase().resultToHashMap(Util.getDatabase().getResult(), campos);
            String xml = dados.get(0).get("xml");
            try {
                cURL curl = new cURL();
                String url = "https://nfe.sefaz.pe.gov.br/nfe-service/services/NFeStatusServico4";
                // The response is discarded; only an exception from the request reaches the status
                // line.
                curl.exec(url);
            } catch (Exception ex) {
                Principal.setStatus("Erro assinatura: "+ex.getMessage());
                Logger.getLogger(NFe.class.getName()).log(Level.SEVERE, null, ex);
            } 
        } else {
            Principal.setStatus("Erro query nota " + PK_nota);
        }
        Util.desconectarDatabase();
    }    
    
    /**
     * True for any text Long.parseLong accepts after trimming, so " 42 " and "-7" pass; null,
     * empty text and "4a" give false.
     */
    private static boolean chaveNotaValida(String PK_nota) {
        if (PK_nota == null) {
            return false;
        }
        try {
            Long.parseLong(PK_nota.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void atualizaLista() {
        cURL curl = new cURL();
        String database = "sic7_manancial";
        String url = "http://cloud.erp.example:3000/callback?PK_usuarioDestino=TODOS"
            +  "&DATABASE="+database
            +  "&callback=atualizaListaNotas()";
        curl.exec(url);        
    }

    public static String assinarXML(String xml) throws Exception {
        Document documentXML = Util.xmlToDocument(xml);
        Node nodeAssinar = null;
        NodeList listaNodes = documentXML.getDocumentElement().getElementsByTagName("infNFe");
        // assina apenas o primeiro infNFe
        if (listaNodes.getLength() > 0) {
            nodeAssinar = listaNodes.item(0);
        }

        String aliasCertificado = "CERTIFICADO EXEMPLO";
        // The private key and KeyInfo are then read from SIC7Certificado's static fields, so this
        // load has to come first.
        SIC7Certificado.get(aliasCertificado);
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");

        ArrayList<Transform> transformList = novaListaCriptografias(signatureFactory);

        PrivateKey pKey = SIC7Certificado.privateKey;
        KeyInfo keyInfo = SIC7Certificado.keyInfo;

        Element el = (Element) nodeAssinar;
        
        // An Id of NFe123 gives the reference #NFe123, and setIdAttribute registers Id as an ID so
        // the signer can resolve that fragment. An empty Id gives an empty URI, which refers to
        // the whole document.
        String idReference = el.getAttribute("Id");
        if (idReference == null || idReference.equals("")) {
            idReference = "";
        } else {
            el.setIdAttribute("Id", true);
            idReference = "#" + idReference;
        }

        Reference reference = signatureFactory.newReference(idReference,
                signatureFactory.newDigestMethod(DigestMethod.SHA1, null),
                transformList, null, null);

        // SignedInfo is canonicalized with inclusive C14N, without comments, before the RSA-SHA1
        // value is computed over it.
        CanonicalizationMethod canonicalizationMethod = signatureFactory.newCanonicalizationMethod(
                CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null);
        SignatureMethod signatureMethod = signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA1, null);
        SignedInfo signedInfo = signatureFactory.newSignedInfo(canonicalizationMethod, signatureMethod, Collections.singletonList(reference));
        XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, keyInfo);

        // The Signature element is appended as the last child of infNFe's parent, so it sits after
        // infNFe rather than inside it.
        DOMSignContext domSignContext = new DOMSignContext(pKey, nodeAssinar.getParentNode());
        // Signing adds the Signature element to documentXML in place, which is why the whole
        // document is serialized next.
        signature.sign(domSignContext);
        return outputXML(documentXML);
    }
    
    private static String outputXML(Document doc) throws TransformerException { 
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer trans = tf.newTransformer();
        trans.transform(new DOMSource(doc), new StreamResult(os));
        // The transformer writes UTF-8, so the bytes are decoded as UTF-8.
        return os.toString(StandardCharsets.UTF_8);
    }    
    
    public static ArrayList<Transform> novaListaCriptografias(XMLSignatureFactory signatureFactory) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        ArrayList<Transform> transformList = new ArrayList<Transform>();
        TransformParameterSpec transformParameterSpec = null;
        // The transforms run in list order: the enveloped transform drops the Signature element
        // from the referenced data, and the rest is then canonicalized.
        transformList.add(signatureFactory.newTransform(Transform.ENVELOPED, transformParameterSpec));
        transformList.add(signatureFactory.newTransform(CanonicalizationMethod.INCLUSIVE, transformParameterSpec));
        return transformList;
    }    

}
