/*
 * Wraps one MySQL JDBC connection together with one current Statement and one current ResultSet.
 * queryResult runs each query on a new statement. It keeps a query's results in result for
 * getResult and, after an INSERT, keeps the generated key for insert_id. Callers turn rows into
 * maps with resultToHashMap, and those maps into table arrays and headers with arrayListToString
 * and getColunas. Failures are logged and queued as text, which getMsg returns and clears.
 */
package sistema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Database {

    /**
     * Set only from the result of a connection attempt and cleared by desconectar; queryResult
     * refuses to run while it is false.
     */
    boolean conectado = false;
    Connection conexao = null;
    /**
     * Result of the last query that is not an update; it is closed when the next query replaces
     * the statement.
     */
    ResultSet result = null;
    Statement st = null;
    private ArrayList<String> msg = new ArrayList<String>();

    public Database(String ipBanco, String usuarioBanco, String senhaBanco, String DATABASE, String porta) {
        conectado = conectar(ipBanco, usuarioBanco, senhaBanco, DATABASE, porta);
    }

    public Database() {
        conectado = this.autoConectar();
    }

    /**
     * Builds the URL from host, port and schema and appends the autoReconnect and SSL options. On
     * failure the driver message is queued for getMsg and false is returned.
     */
    public boolean conectar(String servidor, String usuario, String senha, String database, String porta) {
        String link = "jdbc:mysql://" + servidor + ":" + porta + "/" + database + "?autoReconnect=true&useSSL=false";
        try {
            conexao = DriverManager.getConnection(link, usuario, senha);
            return true;
        } catch (SQLException ex) {
            Logger.getLogger(Util.class
                    .getName()).log(Level.SEVERE, null, ex);
            setMsg("Não conectado");
            setMsg(ex.getMessage());
            return false;
        }
    }

// FUNÇÃO PARA DESCONECTAR A APLICAÇÃO DO BANCO DE DADOS
    public void desconectar() {
        if (conectado) {
            fecharResultSet(result);
            fecharStatement(st);
            fecharConnection(conexao);
            result = null;
            st = null;
            conexao = null;
            conectado = false;
        }
    }

    /**
     * A blank usuarioBanco falls back to root, and the "SEM_SENHA" setting is replaced by a fixed
     * password literal.
     */
    private boolean autoConectar() {
        String usuarioBanco = Util.getConfig("usuarioBanco");
        String senhaBanco = Util.getConfig("senhaBanco");
        if (usuarioBanco.equals("")) {
            usuarioBanco = "root";
        }
        if (senhaBanco.equals("SEM_SENHA")) {
            senhaBanco = "CHANGE_ME";
        }
        return conectar(
                Util.getConfig("ipBanco"),
                usuarioBanco,
                senhaBanco,
                Util.getConfig("DATABASE"),
                Util.getConfig("porta")
        );
    }

    public boolean isConectado() {
        return conectado;
    }

    public void setMsg(String texto) {
        msg.add(texto);
    }

    /**
     * Joins queued messages one per line and empties the queue, so a second call returns an empty
     * string.
     */
    public String getMsg() {
        String texto = "";
        for (int i = 0; i < msg.size(); i++) {
            texto += msg.get(i) + "\n";
        }
        msg = new ArrayList<String>();
        return texto;
    }

    public ResultSet getResult() {
        return result;
    }

    public void fecharConnection(Connection conn) {
        try {
            if (conn != null && !conn.isClosed()) {
                conn.close();
                System.out.println("Desconectou do banco de dados.");
            }

        } catch (SQLException ex) {
            System.out.println("Nao conseguiu desconectar do BD.");

        }
    }

    public void fecharStatement(Statement stm) {
        try {

            if (stm != null && !stm.isClosed()) {
                stm.close();
            }
        } catch (SQLException ex) {
            System.out.println("Erro ao fechar o procedimento de consulta.");
        }
    }

    public void fecharResultSet(ResultSet resultado) {
        try {
            if (resultado != null && !resultado.isClosed()) {
                resultado.close();
            }
        } catch (SQLException ex) {
            System.out.println("Erro ao fechar o resultado da consulta.");
        }
    }

    /**
     * Key from the most recent INSERT; other queries leave it unchanged.
     */
    private String insert_id;

    /**
     * The statement kind is chosen from the first six characters, case-insensitively: update,
     * insert and delete go through executeUpdate, and anything else through executeQuery. A query
     * shorter than six characters throws inside the try and returns false with its message queued.
     * Closing the previous statement also closes its ResultSet, so results from an earlier call
     * must be read first.
     */
    public boolean queryResult(String query) {

        boolean retorno = true;

        if (!conectado) {
            retorno = false;
        } else {
            try {
                fecharStatement(st);
                st = conexao.createStatement();
                if (!query.substring(0, 6).toLowerCase().equals("update") && !query.substring(0, 6).toLowerCase().equals("insert") && !query.substring(0, 6).toLowerCase().equals("delete")) {
                    this.result = st.executeQuery(query);

                } else {
                    st.executeUpdate(query);
                    if (query.substring(0, 6).toLowerCase().equals("insert")) {
                        // Goes through queryResult itself, so the INSERT's statement is replaced
                        // and result then holds the key row, read from column id.
                        this.queryResult("select LAST_INSERT_ID() as id");
                        ResultSet result = this.getResult();
                        ArrayList<HashMap<String, String>> dados = this.resultToHashMap(result, new ArrayList<HashMap<String, String>>() {
                            {
                                add(new HashMap() {
                                    {
                                        put("campo", "id");
                                    }
                                });
                            }
                        });
                        insert_id = dados.get(0).get("id");
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger(Database.class
                        .getName()).log(Level.SEVERE, null, ex);
                setMsg(ex.getMessage());
                retorno = false;
            } catch (Exception ex) {
                setMsg(ex.getMessage());
                retorno = false;
            }
        }
        return retorno;
    }

    public String insert_id() {
        return insert_id;
    }

    /**
     * Each campos entry names a column under "campo", and each row becomes a map from those names
     * to string values. The cursor is consumed; an SQL error is logged and the rows read so far
     * are returned.
     */
    public ArrayList<HashMap<String, String>> resultToHashMap(ResultSet result, ArrayList<HashMap<String, String>> campos) {
        ArrayList<HashMap<String, String>> retorno = new ArrayList<>();
        try {
            while (result.next()) {
                HashMap<String, String> linha = new HashMap<String, String>();
                for (int i = 0; i < campos.size(); i++) {
                    linha.put(campos.get(i).get("campo"), result.getString(campos.get(i).get("campo")));
                }
                retorno.add(linha);
            }
        } catch (SQLException ex) {
            Logger.getLogger(Database.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retorno;
    }

    /**
     * Orders each row's values by campos; a field missing from a row gives null.
     */
    public String[][] arrayListToString(ArrayList<HashMap<String, String>> dados, ArrayList<HashMap<String, String>> campos) {
        String[][] retorno = new String[dados.size()][campos.size()];
        for (int i = 0; i < dados.size(); i++) {
            for (int j = 0; j < campos.size(); j++) {
                retorno[i][j] = dados.get(i).get(campos.get(j).get("campo"));
            }
        }
        return retorno;
    }

    /**
     * Headers come from each entry's "xcampo" key, which every entry must have.
     */
    public String[] getColunas(ArrayList<HashMap<String, String>> campos) {
        String[] colunas = new String[campos.size()];
        for (int i = 0; i < campos.size(); i++) {
            colunas[i] = campos.get(i).get("xcampo").toString();
        }
        return colunas;
    }
}
