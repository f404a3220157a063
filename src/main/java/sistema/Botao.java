/*
 * AWT button that applies bold 20-point Arial and a 40 by 80 preferred size as soon as it is
 * constructed.
 */
package sistema;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;

/**
 * Botão personalizado
 */
public class Botao extends Button {

    public Botao(String texto) throws HeadlessException {
        super(texto);
        setDefault();
    }

    private void setDefault() {
        setFont( new Font("Arial",Font.BOLD,20) );
        setPreferredSize(new Dimension(40,80));
    }

}
