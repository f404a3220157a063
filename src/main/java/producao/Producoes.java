/*
 * Lists every production run newest first and leads into Producao: clicking a row opens a Producao
 * window with that row's map, which carries the PK_producao and lote it needs. ATUALIZAR reloads
 * the list, and NOVA PRODUÇÃO inserts a run and then reloads it.
 */
package producao;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import sistema.Botao;
import sistema.Database;
import sistema.Tabela;
import sistema.Util;

public class Producoes extends JFrame
{
	JPanel painelPrincipal;
	DefaultTableModel dataModel;
	Tabela jTabela;
	/**
	 * Rows from the last successful load, in table order, so a selected row index maps straight to
	 * its run.
	 */
	ArrayList<HashMap<String,String>> dados;

	public Producoes()
	{
		super("Produções");

		criaJanela();
	}

	public void criaJanela()
	{
		painelPrincipal = new JPanel();
		painelPrincipal.setLayout(new BorderLayout());

		JPanel painelBotoes = new JPanel(new GridLayout());

		painelPrincipal.add(painelBotoes, BorderLayout.NORTH);

		Botao btAtualizar = new Botao("ATUALIZAR");
		btAtualizar.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				atualizaTabela();
			}
		});

		painelBotoes.add(btAtualizar);

		// Creates a production run dated today, then refreshes the list.
		Botao btNovaProducao = new Botao("NOVA PRODUÇÃO");
		btNovaProducao.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				Database database = Util.getDatabase();
				if(!database.queryResult("insert into EVE_producao (dtProducao) values (curdate())"))
					JOptionPane.showMessageDialog(null, database.getMsg());
				atualizaTabela();
			}
		});

		painelBotoes.add(btNovaProducao);

		jTabela = new Tabela();
		JScrollPane barraRolagem = new JScrollPane(jTabela);
		painelPrincipal.add(barraRolagem, BorderLayout.CENTER);


		// Loaded before the click listener is added, so dados is set when rows first appear.
		atualizaTabela();


		jTabela.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				int linha = jTabela.getSelectedRow();

				// Each click opens a separate Producao window with the map passed as is; changes
				// made there show here only after ATUALIZAR.
				new Producao(dados.get(linha));
			}
		});


		getContentPane().add(painelPrincipal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setExtendedState(MAXIMIZED_BOTH);
		setVisible(true);
	}

	public void atualizaTabela()
	{
		ArrayList<HashMap<String,String>> campos = new ArrayList<HashMap<String,String>>()
		{{
			// Column order on screen follows this list; dtProducao is selected but has no column
			// here.
			add(new HashMap<String,String>(){{put("xcampo","Prod");put("campo","PK_producao");}});
			add(new HashMap<String,String>(){{put("xcampo","Registro");put("campo","dhRegistro");}});
			add(new HashMap<String,String>(){{put("xcampo","Finalizada");put("campo","dhFinalizada");}});
			add(new HashMap<String,String>(){{put("xcampo","Lote");put("campo","lote");}});
			add(new HashMap<String,String>(){{put("xcampo","Obs");put("campo","obs");}});
		}};

		Database database = Util.getDatabase();

		// 'where 1' is always true, so every run is listed with the highest PK_producao on top.
		String query =
				"select pro.PK_producao, pro.dhRegistro, pro.dtProducao, pro.dhFinalizada, pro.obs, pro.lote\n" +
				"from EVE_producao as pro\n" +
				"where 1\n" +
				"order by pro.PK_producao desc";

		if(database.queryResult(query))
		{
			ResultSet result = database.getResult();

			dados = database.resultToHashMap(result, campos);
			dataModel = new DefaultTableModel(database.arrayListToString(dados, campos),database.getColunas(campos));

			jTabela.setModel(dataModel);
		}
		else
			JOptionPane.showMessageDialog(null, database.getMsg());

		Util.desconectarDatabase();
	}
}
