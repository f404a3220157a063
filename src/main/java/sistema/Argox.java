/*
 * Sends text to a printer chosen by its exact name, either through the Java Print Service or
 * through an operating-system print command. Lookups ask PrintServiceLookup for services that
 * accept a GIF input stream with one copy (print passes no attributes) and then scan the result
 * for a name equal to the requested one. On a miss, every available name is reported through
 * setMsg from Padrao. print and print3 stream the text's bytes as an autosensed document, while
 * print2 writes the text to a file and starts lp or print. Each false return follows a setMsg
 * call.
 */
package sistema;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

public class Argox extends Padrao {

    /**
     * Written only by selecionaImpressora: null after a failed search, otherwise the matched
     * service. print3 declares a local of the same name, so it never touches this field.
     */
    private PrintService ps;

    /**
     * Keeps the first service whose name equals impressora exactly, so the match is case-sensitive
     * and a duplicate name resolves to the lower index. Clearing ps first means a failed call
     * leaves no earlier printer selected.
     */
    public boolean selecionaImpressora(String impressora) {
        ps = null;
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(new Copies(1));
        PrintService pss[] = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.GIF, pras);

        if (pss.length == 0) {
            setMsg("Nenhuma impressora encontrada");
            return false;
        }
        int iImpressora = -1;
        for (int i = 0; i < pss.length; i++) {
            if (impressora.equals(pss[i].getName())) {
                iImpressora = i;
                break;
            }
        }
        if (iImpressora == -1) {
            setMsg("Impressora [" + impressora + "] não encontrada");
            setMsg("Impressoras disponíveis:");
            for (int i = 0; i < pss.length; i++) {
                setMsg(pss[i].getName());
            }
            return false;
        }
        ps = pss[iImpressora];
        return true;
    }

    /**
     * Runs the same search as selecionaImpressora but returns the index instead of storing the
     * service, so the caller must index the same array it passed in. With a null array the method
     * runs its own lookup, so the index only says found or not found, and print2 uses it that way.
     */
    public int getIdImpressora(PrintService pss[], String impressora) {
        if (pss == null) {
            PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
            pras.add(new Copies(1));
            pss = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.GIF, pras);
        }
        if (pss.length == 0) {
            setMsg("Nenhuma impressora encontrada");
            return -1;
        }
        int iImpressora = -1;
        for (int i = 0; i < pss.length; i++) {
            if (impressora.equals(pss[i].getName())) {
                iImpressora = i;
                break;
            }
        }
        if (iImpressora == -1) {
            setMsg("Impressora [" + impressora + "] não encontrada");
            setMsg("Impressoras disponíveis:");
            for (int i = 0; i < pss.length; i++) {
                setMsg(pss[i].getName());
            }
            return -1;
        }
        return iImpressora;
    }

    /**
     * Checks the name against the print services, then hands the text to a command-line tool
     * instead of the Print Service API. arquivo.prn is relative to the working directory and is
     * rewritten on every call. On success, the command string, built only for this message, goes
     * to setMsg.
     */
    public boolean print2(String texto, String impressora) {
        if (getIdImpressora(null, impressora) == -1) {
            return false;
        }
        Util.file_put_contents("arquivo.prn", texto);
        String command = "";
        // arguments passed one by one so the printer name reaches lp intact
        String[] commandArgs;
        // This is an exact match on os.name, so any other system, Linux included, takes the print
        // branch, which ignores the printer name.
        if (System.getProperty("os.name").equals("Mac OS X")) {
            command = "lp -d \"" + impressora + "\" arquivo.prn";
            commandArgs = new String[]{"lp", "-d", impressora, "arquivo.prn"};
        } else {
            command = "print arquivo.prn";
            commandArgs = new String[]{"print", "arquivo.prn"};
        }
        Runtime run = Runtime.getRuntime();
        try {
            // exec starts the process without waiting for it. A command that cannot be started
            // returns false.
            run.exec(commandArgs);
        } catch (IOException ex) {
            ex.printStackTrace();
            setMsg(ex.getMessage());
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            setMsg(ex.getMessage());
            return false;
        }
        setMsg(command);

        return true;
    }

    /**
     * Validates the name twice: selecionaImpressora sets the field ps, then a fresh lookup with
     * the same attributes goes through getIdImpressora, and that array's service runs the job. The
     * one-copy attribute set is also passed to job.print.
     */
    public boolean print3(String texto, String impressora) {
        try {
            if (!selecionaImpressora(impressora)) {
                return false;
            }

            PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
            pras.add(new Copies(1));

            PrintService pss[] = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.GIF, pras);
            int iImpressora = getIdImpressora(pss, impressora);
            if (iImpressora == -1) {
                return false;
            }
            PrintService ps = pss[iImpressora];

            System.out.println("Printing to " + ps);
            DocPrintJob job = ps.createPrintJob();
            // getBytes uses the platform default charset, so how non-ASCII text is encoded depends
            // on the machine.
            InputStream fin = new ByteArrayInputStream(texto.getBytes());
            Doc doc = new SimpleDoc(fin, DocFlavor.INPUT_STREAM.AUTOSENSE, null);
            job.print(doc, pras);
            fin.close();

            return true;
        } catch (IOException ie) {
            ie.printStackTrace();
            setMsg(ie.getMessage());
            return false;
        } catch (PrintException pe) {
            pe.printStackTrace();
            setMsg(pe.getMessage());
            return false;
        }
    }

    /**
     * Looks up GIF-capable services with no attribute filter, so the list can be wider than the
     * one-copy lookup used elsewhere. The bytes go in as an AUTOSENSE document, so the service
     * detects the format. Only PrintException is caught; other exceptions reach the caller.
     */
    public boolean print(String texto, String impressora) {
        try {
            PrintService pss[] = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.GIF, null);
            int iImpressora = getIdImpressora(pss, impressora);
            if (iImpressora == -1) {
                return false;
            }
            DocPrintJob dpj = pss[iImpressora].createPrintJob();
            InputStream stream = new ByteArrayInputStream(texto.getBytes());
            DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
            Doc doc = new SimpleDoc(stream, flavor, null);

            dpj.print(doc, null);
        } catch (PrintException pe) {
            pe.printStackTrace();
            setMsg(pe.getMessage());
            return false;
        }
        // A failed name match or a PrintException returns false, with the reason in getMsg.
        return true;
    }
}
