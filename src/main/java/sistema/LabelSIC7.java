/*
 * Label that shows the given text in bold 15-point Arial, colored through
 * Util.hexToRgb("#3F51B5").
 */
package sistema;

import java.awt.Font;

import javax.swing.JLabel;

public class LabelSIC7 extends JLabel {
    
    public LabelSIC7(String text) {
        super(text);
        Font fonte = new Font("Arial", Font.BOLD, 15);
        setFont(fonte);
        setForeground(Util.hexToRgb("#3F51B5"));
    }    
}
