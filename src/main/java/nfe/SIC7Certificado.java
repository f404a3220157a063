/*
 * Loads the private key and certificate of one alias from the Windows user certificate store. It
 * publishes them in the static fields privateKey and keyInfo for the XML signing code to read. get
 * must run before either field is used, and each successful call overwrites both.
 */
package nfe;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Chave privada e KeyInfo do certificado A3 do repositório do Windows, para assinar o XML.
 */
public class SIC7Certificado {

    public static PrivateKey privateKey;
    public static KeyInfo keyInfo;

    public static void get(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
        keyStore.load(null, null);
        // An unknown alias fails here, before either field is assigned, so the key from an earlier
        // call stays in place.
        if (!keyStore.containsAlias(alias)) {
            throw new Exception("Certificado " + alias + " não encontrado");
        }
        privateKey = (PrivateKey) keyStore.getKey(alias, null);
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        KeyInfoFactory keyInfoFactory = XMLSignatureFactory.getInstance("DOM").getKeyInfoFactory();
        X509Data x509Data = keyInfoFactory.newX509Data(Collections.singletonList(cert));
        keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(x509Data));
    }
}
