package mscapi;

import java.security.Provider;

/**
 * Stand-in for the Windows security provider SunMSCAPI, which this machine lacks: its key store
 * "Windows-MY" (the Windows certificate store) reads a PKCS#12 file, see WindowsMY.
 */
public class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store (PKCS#12 file)");
        put("KeyStore.Windows-MY", WindowsMY.class.getName());
    }
}
