/*
 * Maps the native mp2032 library through JNA: Instance loads it when the interface initializes,
 * and each method calls the native function of the same name and returns its int code.
 */
package sistema;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface BematechNFiscal extends Library {

    public static final BematechNFiscal Instance = Native.loadLibrary("mp2032", BematechNFiscal.class);

    //Miscelânicos
    
    public int ConfiguraModeloImpressora(int iModelo);
    
    public int IniciaPorta(String Porta);

    public int FormataTX(String cTexto, int iTipoLetra, int iItalico, int iSublinhado, int iExpandido, int iEnfatizado);

    public int FechaPorta();
    
    public int ImprimeBitmap(String nomeArquivo, int tipoMidia);
}
