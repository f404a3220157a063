/*
 * Test helpers that search a Swing container tree for a component and send it a click on the event
 * dispatch thread.
 */
package sistema;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/** Para os testes: acha um componente numa janela e clica nele pela fila de eventos. */
public class Janelas {

    /**
     * Depth-first and pre-order: each child is tested before its own children, and the first match
     * wins. Returns null when nothing matches.
     */
    public static Component acha(Container container, Predicate<Component> teste) {
        for (Component c : container.getComponents()) {
            if (teste.test(c)) {
                return c;
            }
            Component achado = c instanceof Container ? acha((Container) c, teste) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    public static Component botao(Container janela, String texto) {
        return acha(janela, c -> c instanceof Botao && ((Botao) c).getLabel().equals(texto));
    }

    /**
     * Returns before the click is handled, so callers must wait for its effect; the event is one
     * click at (1,1).
     */
    public static void clica(Component c) {
        SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 1, 1, 1, false)));
    }
}
