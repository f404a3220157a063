/*
 * Table with bold 20-point Serif text and 40-pixel rows. Its cells refuse editing while editar is
 * false; otherwise JTable's own check decides.
 */
package sistema;

import java.awt.Font;

import javax.swing.JTable;

public class Tabela extends JTable {
    
    private boolean editar = false;
    
    public Tabela() {
        Font font = new Font("Serif", Font.BOLD, 20);  
        setFont(font);
        setRowHeight(40);
    }
    
    @Override
    public boolean isCellEditable(int row, int column) {
        if (editar) {
            return super.isCellEditable(row, column);
        } else {
            return false;
        }        
    }
}
