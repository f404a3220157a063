package sistema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/** Para os testes: um insert com parâmetros na conexão do programa, que devolve a chave gerada, ou outro comando. */
public class BancoTeste {

    public static String insere(String sql, Object... valores) throws Exception {
        try (PreparedStatement st = Util.getDatabase().conexao.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < valores.length; i++) {
                st.setObject(i + 1, valores[i]);
            }
            st.executeUpdate();
            ResultSet chave = st.getGeneratedKeys();
            chave.next();
            return chave.getString(1);
        } finally {
            Util.desconectarDatabase();
        }
    }

    public static void executa(String sql) throws Exception {
        try (Statement st = Util.getDatabase().conexao.createStatement()) {
            st.execute(sql);
        } finally {
            Util.desconectarDatabase();
        }
    }
}
