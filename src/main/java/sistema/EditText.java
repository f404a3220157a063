/*
 * Text field with bold 20-point Arial in black, applied by both constructors before any initial
 * text.
 */
package sistema;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTextField;

public class EditText extends JTextField {

    public EditText() {
        setDefault();
    }

    public EditText(String text) {
        setDefault();
        setText(text);
    }

    private void setDefault() {
        setFont(new Font("Arial", Font.BOLD, 20));

        setForeground(Color.BLACK);
    }
}
