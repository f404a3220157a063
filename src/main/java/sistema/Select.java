/*
 * Combo box whose displayed items run parallel to a list of row maps. hashToVector builds the
 * items from one field so that item i matches row i, and getValue returns the FK field of the
 * selected row.
 */
package sistema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JComboBox;

public class Select extends JComboBox<Vector> {
    private ArrayList<HashMap<String,String>> dados;
    private String FK;
    
    
    public Select(Vector vetor, ArrayList<HashMap<String,String>> dados, String FK) {
        super(vetor);
        this.dados = dados;
        this.FK = FK;
    }
    
    public static Vector hashToVector(ArrayList<HashMap<String,String>> dados, String campo) {
        Vector vetor = new Vector();
        int i;
        for (i = 0; i < dados.size(); i++) {            
            vetor.add(dados.get(i).get(campo));
        }
        return vetor;
    }
    
    public HashMap<String,String> getSelected(int index) {
        return dados.get(index);
    }
    
    /**
     * With no selection the index is -1, and dados.get then throws IndexOutOfBoundsException.
     */
    public String getValue() {
        int index = getSelectedIndex();
        return dados.get(index).get(FK);
    }
}
