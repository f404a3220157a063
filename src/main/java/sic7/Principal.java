/*
 * Builds the main Swing window. A connection line sits on top, a read-only status log in the
 * middle, and a row of buttons below that open the production list, list printers, show
 * certificates, query NFe status and run a Bematech test. Any thread can write to the log and the
 * connection line through the static setStatus and setStatusNode. Each prints to standard output
 * and then hands the Swing update to the event thread. main either runs a print test, or queues
 * the window on the event thread and starts a Comunicador on the calling thread.
 */
package sic7;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import nfe.NFe;
import producao.Producoes;
import sistema.Bematech;
import sistema.Botao;
import sistema.Comunicador;
import sistema.Impressora;
import sistema.LabelSIC7;
import sistema.Util;

/**
 * Janela principal: log de status, linha da conexão com o servidor e botões.
 */
public class Principal extends JFrame {

    public static int contador = 0;
    /**
     * Static so that setStatus can reach the log without an instance. It stays null until
     * criaJanela runs, and the setters check for that.
     */
    private static JTextArea areaStatus;
    private static LabelSIC7 labelStatusNode;

    public Principal() {
        super("SIC7 " + Util.VERSAO_SIC7);

        criaJanela();
    }

    public void criaJanela() {
        JPanel painelPrincipal = new JPanel();
        painelPrincipal.setLayout(new BorderLayout());

        labelStatusNode = new LabelSIC7("Conectando...");
        painelPrincipal.add(labelStatusNode, BorderLayout.NORTH);

        areaStatus = new JTextArea();
        areaStatus.setEditable(false);
        painelPrincipal.add(new JScrollPane(areaStatus), BorderLayout.CENTER);

        // GridLayout with no arguments places every button in a single row of equal widths.
        JPanel painelBotoes = new JPanel(new GridLayout());
        painelPrincipal.add(painelBotoes, BorderLayout.SOUTH);

        Botao btProducao = new Botao("PRODUÇÃO");
        btProducao.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                new Producoes();
            }
        });
        painelBotoes.add(btProducao);

        Botao btImpressoras = new Botao("IMPRESSORAS");
        btImpressoras.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                Impressora.listaImpressoras();
            }
        });
        painelBotoes.add(btImpressoras);

        Botao btCertificados = new Botao("CERTIFICADOS");
        btCertificados.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // The list is read right after getDadosCertificado returns. From each map entry,
                // the nome, subjectDN, dtEmissao and dtValidade values are joined on one log line.
                NFe.getDadosCertificado();
                String msg = "Certificados: [" + NFe.certificados.size() + "]";
                for (HashMap<String, Object> certificado : NFe.certificados) {
                    msg += "\n" + certificado.get("nome") + " " + certificado.get("subjectDN")
                            + " " + certificado.get("dtEmissao") + " - " + certificado.get("dtValidade");
                }
                setStatus(msg);
            }
        });
        painelBotoes.add(btCertificados);

        Botao btStatusNFe = new Botao("STATUS NFe");
        btStatusNFe.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                NFe.statusNFe();
            }
        });
        painelBotoes.add(btStatusNFe);

        Botao btBematech = new Botao("TESTE BEMATECH");
        btBematech.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                new Bematech().teste();
            }
        });
        painelBotoes.add(btBematech);

        getContentPane().add(painelPrincipal);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(900, 600);
        setVisible(true);
    }

    /**
     * Acrescenta uma linha ao log; antes da janela existir, a linha só é impressa.
     */
    public static void setStatus(String texto) {
        System.out.println(texto);
        // Swing components must be touched on the event thread, so the append is queued. Moving
        // the caret to the document end afterwards scrolls the log to the newest line.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (areaStatus != null) {
                    areaStatus.append(Util.getNow() + " " + texto + "\n");
                    areaStatus.setCaretPosition(areaStatus.getDocument().getLength());
                }
            }
        });
    }

    public static void setStatusNode(String texto) {
        System.out.println(texto);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (labelStatusNode != null) {
                    labelStatusNode.setText(texto);
                }
            }
        });
    }

    public static void main(String[] args) {
        // Two or more arguments select the printer test, and neither the window nor the connection
        // is created.
        if (args.length >= 2) {
            new Impressora().testeImpressao(args);
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new Principal();
            }
        });
        // Comunicador is built on the calling thread while the window is still only queued, so the
        // two start concurrently. Any status it reports before the window exists is only printed.
        new Comunicador();
    }
}
