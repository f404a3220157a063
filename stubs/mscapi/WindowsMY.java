package mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the "Windows-MY" key store: loaded with no stream and no password, as on Windows, it
 * reads the PKCS#12 file named by the system property windows.my with the password in
 * windows.my.senha, and hands its keys out without asking for that password again.
 */
public class WindowsMY extends KeyStoreSpi {

    private KeyStore arquivo;

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try (InputStream is = new FileInputStream(System.getProperty("windows.my", "certificado.p12"))) {
            arquivo = KeyStore.getInstance("PKCS12");
            arquivo.load(is, senha());
        } catch (KeyStoreException ex) {
            throw new IOException(ex);
        }
    }

    private static char[] senha() {
        return System.getProperty("windows.my.senha", "").toCharArray();
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return arquivo.getKey(alias, senha());
        } catch (KeyStoreException ex) {
            throw new UnrecoverableKeyException(ex.getMessage());
        }
    }

    private interface Leitura<T> {
        T ler() throws KeyStoreException;
    }

    /** The file's answer; the default only when it is not loaded. */
    private static <T> T ler(Leitura<T> leitura, T padrao) {
        try {
            return leitura.ler();
        } catch (KeyStoreException ex) {
            return padrao;
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return ler(() -> arquivo.getCertificateChain(alias), null);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return ler(() -> arquivo.getCertificate(alias), null);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return ler(() -> arquivo.getCreationDate(alias), null);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return ler(() -> arquivo.aliases(), null);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return ler(() -> arquivo.containsAlias(alias), false);
    }

    @Override
    public int engineSize() {
        return ler(() -> arquivo.size(), 0);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return ler(() -> arquivo.isKeyEntry(alias), false);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return ler(() -> arquivo.isCertificateEntry(alias), false);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return ler(() -> arquivo.getCertificateAlias(cert), null);
    }

    /**
     * Every write and delete here throws "somente leitura", while the SunMSCAPI Windows-MY store
     * applies such changes to the Windows certificate store.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("somente leitura");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("somente leitura");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("somente leitura");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("somente leitura");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        throw new IOException("somente leitura");
    }
}
