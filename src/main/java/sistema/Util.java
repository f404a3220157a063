/*
 * Holds static helpers used across the program: JSON and XML parsing, keys from sic7.properties,
 * file writes and polling, string conversions, HTTP form posts, and downloads through cURL. It
 * also keeps one Database in a static field. getDatabase creates it on first use, and
 * desconectarDatabase disconnects it and clears the field, so the next getDatabase opens a new
 * one. getConfig, lerArquivoTempo and postData catch I/O errors, print them, and fall back to an
 * empty string, null or false.
 */
package sistema;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Util {

    public static final String VERSAO_SIC7 = "1.0";
    /**
     * Arquivo de configuração lido da pasta de trabalho.
     */
    private static final String ARQUIVO_CONFIG = "sic7.properties";
    /**
     * One instance is shared by every caller of getDatabase. After desconectarDatabase, a
     * reference kept elsewhere still points to the disconnected object.
     */
    private static Database database;

    /**
     * Chaves do objeto JSON; objetos aninhados ficam como JSONObject, cujo toString devolve o JSON.
     */
    public static HashMap<String, Object> convertJson(String texto) {
        JSONObject json = new JSONObject(texto);
        HashMap<String, Object> retorno = new HashMap<String, Object>();
        for (String chave : json.keySet()) {
            retorno.put(chave, json.get(chave));
        }
        return retorno;
    }

    /**
     * Valor da chave no arquivo de configuração; "" quando não existe.
     */
    public static String getConfig(String chave) {
        // The file is read again on every call, so edits apply without a restart. If the file is
        // missing, the empty Properties makes every key return an empty string.
        Properties config = new Properties();
        try (InputStream is = new FileInputStream(ARQUIVO_CONFIG)) {
            config.load(is);
        } catch (IOException ex) {
            System.err.println(ARQUIVO_CONFIG + ": " + ex.getMessage());
        }
        return config.getProperty(chave, "");
    }

    public static Color hexToRgb(String hex) {
        return Color.decode(hex);
    }

    public static String getNow() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }

    public static void file_put_contents(String filename, String texto) {
        try {
            Files.write(new File(filename).toPath(), texto.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void deletarArquivo(String filename) {
        new File(filename).delete();
    }

    public static String base64decode(String texto) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped input still decodes. The resulting bytes are read as UTF-8.
        return new String(Base64.getMimeDecoder().decode(texto), StandardCharsets.UTF_8);
    }

    public static boolean convertBoolean(String texto) {
        // Only "1", or "true" in any letter case, gives true; every other text gives false, and
        // null throws.
        return texto.equals("1") || texto.equalsIgnoreCase("true");
    }

    public static String uniqueName() {
        // Two calls within the same millisecond return the same name.
        return String.valueOf(System.currentTimeMillis());
    }

    public static void getURL(String url, String path) {
        new cURL().downloadArquivo(url, path);
    }

    public static String getHTML(String url) {
        return new cURL().exec(url);
    }

    public static ArrayList<String> preg_match_all(String texto, String regex) {
        ArrayList<String> retorno = new ArrayList<String>();
        Matcher matcher = Pattern.compile(regex).matcher(texto);
        while (matcher.find()) {
            retorno.add(matcher.group());
        }
        return retorno;
    }

    /**
     * "1B40" vira os caracteres ESC e @.
     */
    public static String hexToDec(String hex) {
        String retorno = "";
        // Reads two hex digits at a time. The loop condition drops a trailing odd digit, so "1B4"
        // yields only the ESC character.
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            retorno += (char) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return retorno;
    }

    /**
     * Espera o arquivo existir por até segundos e devolve seu texto; null se o tempo acabar.
     */
    public static String lerArquivoTempo(String filename, int segundos) {
        File file = new File(filename);
        try {
            // Polls every 500 ms, so there are segundos * 2 checks; for example, 3 seconds means 6
            // checks. Once the file exists it waits half a second more before reading, so a file
            // still being written has time to finish.
            for (int i = 0; i < segundos * 2; i++) {
                if (file.exists()) {
                    Thread.sleep(500);
                    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException | IOException ex) {
            System.err.println("lerArquivoTempo: " + ex.getMessage());
        }
        return null;
    }

    /**
     * POST do mapa como formulário; true quando o servidor responde 2xx.
     */
    public static boolean postData(String url, Map<?, ?> dados) {
        try {
            String form = "";
            for (Map.Entry<?, ?> campo : dados.entrySet()) {
                // Keys and values pass through String.valueOf, so a null value is sent as the text
                // null. The & goes only between pairs, in the map's iteration order. For example,
                // a=1 and b=x y give a=1&b=x+y.
                form += (form.equals("") ? "" : "&") + URLEncoder.encode(String.valueOf(campo.getKey()), "UTF-8")
                        + "=" + URLEncoder.encode(String.valueOf(campo.getValue()), "UTF-8");
            }
            HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conexao.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and reads the status. A 4xx or 5xx answer returns
            // false instead of throwing.
            int codigo = conexao.getResponseCode();
            conexao.disconnect();
            return codigo >= 200 && codigo < 300;
        } catch (IOException ex) {
            System.err.println("postData: " + ex.getMessage());
            return false;
        }
    }

    public static Database getDatabase() {
        if (database == null) {
            database = new Database();
        }
        return database;
    }

    public static void desconectarDatabase() {
        if (database != null) {
            database.desconectar();
            database = null;
        }
    }

    public static Document xmlToDocument(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that getElementsByTagNameNS and the signature code can
        // find elements such as infNFe under the NFe namespace.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
