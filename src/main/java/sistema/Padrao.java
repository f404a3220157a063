/*
 * Collects messages and hands them out once: getMsg joins them with "\n" after each, so ["a","b"]
 * gives "a\nb\n", then clears the list; isMsg reports whether any are pending.
 */
package sistema;

import java.util.ArrayList;

public class Padrao {
    private ArrayList<String> msg = new ArrayList();    
    
    public void setMsg(String texto) {
        msg.add(texto);
    }
    
    public String getMsg() {
        String texto = "";
        for (int i = 0; i < msg.size() ; i++) {
            texto += msg.get(i) + "\n";
        }
        msg = new ArrayList();
        return texto;
    }
    
    public boolean isMsg() {
        if (msg.size() > 0) {
            return true;
        }
        return false;
    }
}
