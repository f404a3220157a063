/*
 * Drives the production windows through Swing, with one product inserted before all tests. Each
 * test opens the Producoes list, adds a production and opens it. It then types values, clicks
 * buttons and answers option dialogs, and checks the rows in the table. The helpers poll instead
 * of relying on timing: espera retries a condition, janela finds a newly shown frame, and responde
 * answers the dialog that is showing.
 */
package producao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sistema.Janelas.botao;
import static sistema.Janelas.clica;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sistema.BancoTeste;
import sistema.Util;

/** As janelas de produção no Xvfb contra o MariaDB; o teste responde os diálogos. */
class ProducaoTest {

    @BeforeAll
    static void produto() throws Exception {
        BancoTeste.insere("insert into EST_item (xProd, produto) values (?, ?)", "BOBINA TESTE", "S");
    }

    /**
     * Calls valor up to 100 times, 100 ms apart (about 10 seconds in all). It returns the first
     * result that is neither null nor Boolean.FALSE, so one helper can wait both for objects and
     * for boolean conditions.
     */
    static <T> T espera(Callable<T> valor) throws Exception {
        for (int i = 0; i < 100; i++) {
            T v = valor.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("tempo esgotado");
    }

    /** Espera um diálogo, clica o primeiro botão (OK ou Sim) e devolve a mensagem. */
    static String responde() throws Exception {
        JOptionPane pane = espera(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Expects the JOptionPane to be the first component of the dialog's content
                    // pane, as it is when the dialog comes from JOptionPane's static show methods.
                    return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return null;
        });
        String msg = String.valueOf(pane.getMessage());
        // The option pane's last child is its row of buttons, and component 0 of that row is the
        // leftmost button.
        JButton primeiro = (JButton) ((Container) pane.getComponent(pane.getComponentCount() - 1)).getComponent(0);
        SwingUtilities.invokeAndWait(primeiro::doClick);
        // Waiting for the pane to hide stops the next responde from finding this same dialog
        // again.
        espera(() -> !pane.isShowing());
        return msg;
    }

    static <T extends Frame> T janela(Class<T> tipo, Frame antes) throws Exception {
        return espera(() -> {
            for (Frame f : Frame.getFrames()) {
                if (tipo.isInstance(f) && f != antes && f.isShowing()) {
                    return tipo.cast(f);
                }
            }
            return null;
        });
    }

    /** NOVA PRODUÇÃO na lista e um clique na produção nova, que fica no topo. */
    static Producao novaProducao() throws Exception {
        SwingUtilities.invokeAndWait(Producoes::new);
        Producoes lista = janela(Producoes.class, null);
        // The row count taken before the click lets the wait below detect when the new production
        // has appeared.
        int linhas = lista.jTabela.getRowCount();
        clica(botao(lista, "NOVA PRODUÇÃO"));
        espera(() -> lista.jTabela.getRowCount() == linhas + 1);
        // Row 0 is selected before the click because the list's click handler is expected to open
        // the selected row.
        SwingUtilities.invokeAndWait(() -> lista.jTabela.setRowSelectionInterval(0, 0));
        clica(lista.jTabela);
        Producao producao = janela(Producao.class, null);
        lista.dispose();
        return producao;
    }

    static void registra(Producao p, String peso, String gramatura) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            p.peso.setText(peso);
            p.gramatura.setText(gramatura);
        });
        clica(p.btSalvar);
    }

    static void clicaLinha(Producao p, int linha) throws Exception {
        SwingUtilities.invokeAndWait(() -> p.jTabela.setRowSelectionInterval(linha, linha));
        clica(p.jTabela);
    }

    @Test
    void novaProducaoEntraNoTopoDaLista() throws Exception {
        Producao p = novaProducao();
        // The highest key among today's productions must be the one the window shows.
        Util.getDatabase().queryResult("select max(PK_producao) as pk from EVE_producao where dtProducao=curdate()");
        Util.getDatabase().getResult().next();
        String maior = Util.getDatabase().getResult().getString("pk");
        Util.desconectarDatabase();
        assertEquals(maior, p.item.get("PK_producao"));
        assertTrue(p.select.getItemCount() > 0);
        p.dispose();
    }

    @Test
    void registraSaidasComContadorEArredondamento() throws Exception {
        Producao p = novaProducao();
        SwingUtilities.invokeAndWait(() -> {
            // Shows how the fields format values typed with decimal commas: 1234,6 appears as 1235
            // Kg and 75,26 as 75,3 g/m². Weight is therefore rounded to a whole number and
            // gramature to one decimal. Enter in the width field saves the entry, and the width,
            // not typed here, appears as 190 cm.
            p.peso.setText("1234,6");
            p.gramatura.setText("75,26");
            p.largura.dispatchEvent(new KeyEvent(p.largura, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        espera(() -> p.jTabela.getRowCount() == 1);
        assertEquals("1", p.jTabela.getValueAt(0, 0));
        assertEquals("1235 Kg", p.jTabela.getValueAt(0, 2));
        assertEquals("75,3 g/m²", p.jTabela.getValueAt(0, 3));
        assertEquals("190 cm", p.jTabela.getValueAt(0, 4));
        // Saving an entry clears the weight field for the next one.
        assertEquals("", p.peso.getText());
        registra(p, "500", "80");
        espera(() -> p.jTabela.getRowCount() == 2);
        // The first column numbers the entries 1, 2 and so on, in the order they were saved.
        assertEquals("2", p.jTabela.getValueAt(1, 0));
        p.dispose();
    }

    @Test
    void recusaValorQueNaoENumero() throws Exception {
        Producao p = novaProducao();
        registra(p, "abc", "75");
        assertEquals("Valor inválido", responde());
        assertEquals(0, p.jTabela.getRowCount());
        p.dispose();
    }

    @Test
    void excluiSaida() throws Exception {
        Producao p = novaProducao();
        registra(p, "100", "70");
        espera(() -> p.jTabela.getRowCount() == 1);
        clicaLinha(p, 0);
        assertTrue(responde().startsWith("Deseja excluir o registro"));
        espera(() -> p.jTabela.getRowCount() == 0);
        p.dispose();
    }

    @Test
    void finalizadaRecusaSalvarEExcluir() throws Exception {
        Producao p = novaProducao();
        registra(p, "100", "70");
        espera(() -> p.jTabela.getRowCount() == 1);
        clica(p.btFinalizar);
        assertEquals("Produção finalizada", responde());
        registra(p, "200", "70");
        assertEquals("Produção já finalizada", responde());
        // Clicking a row first asks for confirmation; after answering yes, the finalized
        // production refuses the deletion.
        clicaLinha(p, 0);
        responde();
        assertEquals("Produção já finalizada", responde());
        // Reloading the table shows the row is still there after the refused deletion.
        SwingUtilities.invokeAndWait(p::atualizaTabela);
        assertEquals(1, p.jTabela.getRowCount());
        p.dispose();
    }
}
