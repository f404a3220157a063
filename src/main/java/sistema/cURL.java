/*
 * Fetches URL content: exec returns it as text and downloadArquivo writes its bytes to a file.
 * Both log errors instead of throwing.
 */
package sistema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class cURL {    
    /**
     * Holds the URL of the latest exec call.
     */
    URL cUrl;
    
    /**
     * Decodes as UTF-8 and rebuilds line by line, so "a\r\nb" becomes "a\nb\n". On failure it
     * returns whatever was read so far, possibly "".
     */
    public String exec(String url) {
        String retorno = "";
        
        try {
            cUrl = new URL(url);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(cUrl.openStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    retorno += line + "\n";
                }
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();            
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(cURL.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(cURL.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return retorno;
    }
    
    /**
     * Copies byte by byte into caminho, overwriting any existing file, so an error midway leaves a
     * partial file.
     */
    public void downloadArquivo(String endereco, String caminho) {
        try {                        
            URL url = new URL(endereco);
            File file = new File(caminho);            
            
            try (InputStream is = url.openStream(); FileOutputStream fos = new FileOutputStream(file)) {
                int bytes = 0;
                while ((bytes = is.read()) != -1) {
                    fos.write(bytes);
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
