/*
 * Supplies the NFe library with its settings by overriding NFeConfig. The federative unit is
 * fixed. The signing key store is opened from the Windows user certificate store through the
 * SunMSCAPI provider. The trust chain is loaded from the cacerts file of the JVM that is running
 * the program.
 */
package nfe;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFeConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Configuração da NFe: estado PE, certificado do repositório do Windows e a cadeia de confiança da
 * própria JVM.
 */
public class NFeConfigSIC7 extends NFeConfig {

    @Override
    public DFUnidadeFederativa getCUF() {
        return DFUnidadeFederativa.PE;
    }

    @Override
    public KeyStore getCertificadoKeyStore() throws KeyStoreException {
        try {
            // Windows-MY is backed by the operating system, so load takes no stream and no
            // password. Without the SunMSCAPI provider, getInstance throws and the catch rewraps
            // the error as a KeyStoreException.
            KeyStore keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception ex) {
            throw new KeyStoreException(ex);
        }
    }

    @Override
    public String getCertificadoSenha() {
        return "";
    }

    @Override
    public KeyStore getCadeiaCertificadosKeyStore() throws KeyStoreException {
        try (InputStream is = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(is, getCadeiaCertificadosSenha().toCharArray());
            return keyStore;
        } catch (Exception ex) {
            throw new KeyStoreException(ex);
        }
    }

    @Override
    public String getCadeiaCertificadosSenha() {
        return "changeit";
    }
}
