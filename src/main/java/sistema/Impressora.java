/*
 * Finds printers through the Java Print Service lookup, then sends either raw text or a whole PDF
 * to the chosen one. detectaImpressoras stores the first service whose name contains a given
 * substring in the static field impressora. imprime, acionarGuilhotina and printPdf then print to
 * that field, so detection must run before the first two. printPdf runs detection itself, reads
 * the PDF into memory, renders it with the com.sun.pdfview classes into a Book and hands that to a
 * PrinterJob. Results and failures go to Principal.setStatus as text instead of being thrown.
 */
package sistema;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import sic7.Principal;

public class Impressora {

    /**
     * Static, so one selection is shared by every instance; it stays null until a detection
     * succeeds, and a failed detection leaves the previous value in place.
     */
    private static PrintService impressora;

    /**
     * Returns the names of services that accept PRINTABLE content, in lookup order. The list is
     * empty when there are none, and the method returns null only if the lookup throws.
     */
    public static List<String> retornaImpressoras() {
        try {
            List<String> listaImpressoras = new ArrayList();
            DocFlavor df = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
            PrintService[] ps = PrintServiceLookup.lookupPrintServices(df, null);
            for (PrintService p : ps) {
                listaImpressoras.add(p.getName());
            }
            return listaImpressoras;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Matches by substring, so "HP" selects a service named "HP LaserJet", and with several
     * matches the first in lookup order wins. Services with a null name are skipped; no match or
     * any exception gives false.
     */
    public boolean detectaImpressoras(String impressoraSelecionada) {
        try {
            DocFlavor df = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
            PrintService[] ps = PrintServiceLookup.lookupPrintServices(df, null);
            for (PrintService p : ps) {
                if (p.getName() != null) {
                    if (p.getName().contains(impressoraSelecionada)) {
                        impressora = p;
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the text as raw bytes in the platform default charset with an autosensed flavor, so
     * the printer gets it unformatted. Returns false when no printer was detected or the job
     * throws PrintException.
     */
    public boolean imprime(String texto) {
        if (impressora != null) {
            try {
                DocPrintJob dpj = impressora.createPrintJob();
                InputStream stream = new ByteArrayInputStream(texto.getBytes());
                DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
                Doc doc = new SimpleDoc(stream, flavor, null);
                dpj.print(doc, null);
                return true;
            } catch (PrintException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            Principal.setStatus("A impressora não foi encontrada.");
            return false;
        }
    }

    /**
     * Sends a fixed short control string through imprime, so it needs a detected printer like any
     * other raw print.
     */
    public void acionarGuilhotina() {
        imprime("\u001Bm");
    }

    /**
     * Reports the count and then each name on its own line; two printers give "Impressoras
     * disponíveis: [2]" followed by both names.
     */
    public static void listaImpressoras() {
        String msg = "";
        List<String> impressoras = retornaImpressoras();
        if (impressoras == null) {
            msg += "\nImpressoras disponíveis: NULL";
            msg += "\nNenhuma impressora encontrada";
        } else {
            msg += "\nImpressoras disponíveis: [" + impressoras.size() + "]";
            for (int i = 0; i < impressoras.size(); i++) {
                msg += "\n" + impressoras.get(i);
            }
        }
        Principal.setStatus(msg);
    }

    /**
     * Defaults to portrait by passing "P".
     */
    public void printPdf(String nomeImpressora, String pathname, boolean delete) {
        printPdf(nomeImpressora, pathname, delete, "P");
    }

    /**
     * Only "L" or "l" selects landscape and any other value prints portrait. A null orientation
     * throws inside the try and is reported as an error.
     */
    public void printPdf(String nomeImpressora, String pathname, boolean delete, String orientation) { //P p "L" l

        try {
            File f = new File(pathname);

            // Detection here also replaces the shared impressora, so it changes where later
            // imprime calls go.
            if (!detectaImpressoras(nomeImpressora)) {
                String msg = "Impressora " + nomeImpressora + " NÃO encontrada";
                List<String> impressoras = retornaImpressoras();
                msg += "\nImpressoras disponíveis:";
                if (impressoras == null) {
                    msg += "\nNenhuma impressora encontrada (NULL)";
                } else {
                    for (int i = 0; i < impressoras.size(); i++) {
                        msg += "\n" + impressoras.get(i);
                    }
                }
                Principal.setStatus(msg);
                // The file is deleted when the printer is missing only if delete is true.
                if (delete) {
                    f.delete();
                }
                return;
            }

            Principal.setStatus("Enviando PDF para  " + nomeImpressora);
            RandomAccessFile fis = new RandomAccessFile(f, "rw");
            FileChannel fc = fis.getChannel();
            // The buffer is sized from the file length cast to int, so the whole PDF is held in
            // memory before parsing.
            ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
            fc.read(bb);
            // The PDF is read from bb, so the file is closed before parsing and printing.
            fis.close();
            PDFFile pdfFile = new PDFFile(bb);
            PDFPrintPage pages = new PDFPrintPage(pdfFile);
            PrinterJob pjob = PrinterJob.getPrinterJob();
            pjob.setPrintService(impressora);

            PageFormat pf = PrinterJob.getPrinterJob().defaultPage();
            Paper paper = new Paper();

            // Each branch starts the imageable area at 0,0 on a fresh Paper; landscape spans the
            // paper's full width and height, while portrait sets twice its width.
            if (orientation.equals("L") || orientation.equals("l")) {
                pf.setOrientation(PageFormat.LANDSCAPE);
                paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
            } else {
                pf.setOrientation(PageFormat.PORTRAIT);
                paper.setImageableArea(0, 0, paper.getWidth()*2, paper.getHeight());
            }

            pf.setPaper(paper);

            pjob.setJobName(f.getName());

            Book book = new Book();
            // Every PDF page is appended with this one PageFormat, so a single orientation applies
            // to the whole document.
            book.append(pages, pf, pdfFile.getNumPages());
            pjob.setPageable(book);

            // If printing throws, the outer handler reports it and the file is not deleted.
            pjob.print();
            Principal.setStatus("Documento impresso em " + nomeImpressora);
            try {
                if (delete) {
                    f.delete();
                }
            } catch (Exception e) {
                // This status covers only an exception thrown while deleting after a successful
                // print.
                Principal.setStatus("Exception Impressora.java 165");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Principal.setStatus("Erro printPdf: " + e.getMessage());
        }
    }

    /**
     * Prints every PRINTABLE service name to standard output, then sends a fixed printer command
     * string as raw bytes to each service whose name contains args[1]. args needs at least two
     * elements, since only PrintException is caught.
     */
    public void testeImpressao(String args[]) {

        try {
            // find all possible printers
            DocFlavor df = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
            PrintService[] pservice
                    = PrintServiceLookup.lookupPrintServices(df, null);

            System.out.println("Impressoras:");

            for (PrintService p : pservice) {
                System.out.println(p.getName());
            }

            for (PrintService printer : pservice) {
                // Each matching printer gets its own job, so several name matches print several
                // times.
                if (printer.getName().contains(args[1])) {

                    // create a print job for one of the printers
                    System.out.println("\nEnviando impressão para: "
                            + printer.getName());

                    DocPrintJob job
                            = printer.createPrintJob();
                    String LF = "\n";

                    String commands = "N" + LF
                            + "R0,0" + LF
                            + "ZT" + LF
                            + "I8,0,001" + LF
                            + "q800" + LF
                            + "JY0000Kf00" + LF
                            + "D8" + LF
                            + "S3" + LF
                            + "OD" + LF
                            + "JB" + LF
                            + "B70,91,0,1,2,4,80,B,\"01234567890\"" + LF
                            + "Q293,0" + LF
                            + "A50,30,0,1,1,1,N,\"Esta e a fonte 1\"" + LF
                            + "A50,70,0,2,1,1,N,\"Esta e a fonte 2\"" + LF
                            + "A50,110,0,3,1,1,N,\"Esta e a fonte 3\"" + LF
                            + "A50,150,0,4,1,1,N,\"Esta e a fonte 4\"" + LF
                            + "A50,200,0,5,1,1,R,\"ESTA E A FONTE 5\"" + LF
                            + "" + LF
                            + "P1,1" + LF
                            + "" + LF;

                    System.out.print("\ncommands:\n");
                    System.out.println(commands);

                    DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;

                    Doc doc = new SimpleDoc(commands.getBytes(), flavor, null);

                    job.print(doc, null);

                }
            }
        } catch (PrintException ex) {
            ex.printStackTrace();
        }
    }

}
