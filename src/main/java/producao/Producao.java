/*
 * Edits one production run. It shows the run's code and lot, records output rows (product, weight,
 * grammage, width) into EVE_producao_saida, lists those rows, deletes one on a row click, and can
 * mark the run finished. Each database method opens its own connection with Util.getDatabase and
 * closes it with Util.desconectarDatabase. atualizaTabela runs after each successful insert or
 * delete, so the table and the dados list stay in step. Saving and deleting first read
 * EVE_producao.dhFinalizada and refuse once finalizaProducao has set it. The keyboard path peso,
 * gramatura, largura ends in a save.
 */
package producao;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import sistema.Botao;
import sistema.Database;
import sistema.EditText;
import sistema.LabelSIC7;
import sistema.Select;
import sistema.Tabela;
import sistema.Util;

/**
 * Built from a row map that must carry PK_producao and lote; PK_producao is pasted into each query
 * as it stands.
 */
public class Producao extends JFrame
{
	JPanel painelPrincipal;
	DefaultTableModel dataModel;
	Tabela jTabela;
	/**
	 * Rows from the last successful atualizaTabela, in table order, so a selected row index picks
	 * the matching output record.
	 */
	ArrayList<HashMap<String,String>> dados;
	HashMap<String,String> item;
	JLabel labelPK_producao;
	JLabel labelLote;
	JLabel labelTotalKg;
	JLabel labelGramaturaMedia;
	Select select;
	EditText peso;
	EditText gramatura;
	EditText largura;
	Botao btSalvar;
	Botao btFinalizar;

	public Producao(HashMap<String,String> item) //item: dados da produção
	{
		super("Produção");

		this.item = item;

		// The window is built and shown from the constructor, so creating the object is enough to
		// open it.
		criaJanela();
	}

	public void criaJanela()
	{
		painelPrincipal = new JPanel();
		painelPrincipal.setLayout(new BorderLayout());

		JPanel painelSuperior = new JPanel(new GridLayout(2,4));
		painelPrincipal.add(painelSuperior, BorderLayout.NORTH);

		painelSuperior.add(new JLabel("Produção"));
		painelSuperior.add(new JLabel("Lote"));
		painelSuperior.add(new JLabel("Total Kg"));
		painelSuperior.add(new JLabel("g/m² / 2"));

		// Code and lot are read from the passed map once and are not reread from the database.
		labelPK_producao = new JLabel(item.get("PK_producao"));
		labelLote = new JLabel(item.get("lote"));
		labelTotalKg = new JLabel();
		labelGramaturaMedia = new JLabel();

		painelSuperior.add(labelPK_producao);
		painelSuperior.add(labelLote);
		painelSuperior.add(labelTotalKg);
		painelSuperior.add(labelGramaturaMedia);






		JPanel painelCentral = new JPanel(new BorderLayout());

		painelPrincipal.add(painelCentral, BorderLayout.CENTER);

		JPanel painelSuperior2 = new JPanel(new GridLayout(4,2));

		painelSuperior2.add(new LabelSIC7("Produto"));
		painelSuperior2.add(new LabelSIC7("Peso"));

		// Loaded once per window; if the query fails the list is empty and so is the product
		// choice.
		ArrayList<HashMap<String,String>> itensEstoque = getItensEstoque();

		// The Select gets xProd as the shown text and PK_item as the value key, which
		// salvarProducaoSaida reads back as FK_item.
		select = new Select(Select.hashToVector(itensEstoque, "xProd"), itensEstoque, "PK_item");
		painelSuperior2.add(select);

		peso = new EditText();
		painelSuperior2.add(peso);

		painelSuperior2.add(new LabelSIC7("Gramatura g/m²"));
		painelSuperior2.add(new LabelSIC7("Largura"));

		gramatura = new EditText();
		painelSuperior2.add(gramatura);

		// Width starts at 190 and resetForm leaves it alone, so it carries over between entries.
		largura = new EditText("190");
		painelSuperior2.add(largura);

		painelCentral.add(painelSuperior2, BorderLayout.NORTH);






		JPanel painelCentral2 = new JPanel(new BorderLayout());

		painelCentral.add(painelCentral2, BorderLayout.CENTER);

		JPanel painelBotao = new JPanel(new GridLayout(1,2));

		painelCentral2.add(painelBotao, BorderLayout.NORTH);

		btSalvar = new Botao("SALVAR");
		painelBotao.add(btSalvar);
		btSalvar.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				salvarProducaoSaida();
			}
		});

		btFinalizar = new Botao("FINALIZAR");
		painelBotao.add(btFinalizar);
		btFinalizar.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				finalizaProducao();
			}
		});

		jTabela = new Tabela();
		JScrollPane barraRolagem = new JScrollPane(jTabela);
		painelCentral2.add(barraRolagem, BorderLayout.CENTER);

		// Any click on a row asks to delete that output record; dados and the shown model come
		// from the same atualizaTabela call, so the row index lines up.
		jTabela.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e) {
				int linha = jTabela.getSelectedRow();

				excluirProducaoSaida(dados.get(linha).get("PK_producao_saida"));
			}
		});






		// Filling the table here also fills dados before the click listener can fire.
		atualizaTabela();

		getContentPane().add(painelPrincipal);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setExtendedState(MAXIMIZED_BOTH);
		setVisible(true);

		// Called after setVisible so the focus request on peso is made on a shown window.
		resetForm();






		// Enter moves from peso to gramatura to largura, and Enter on largura saves; Escape in any
		// of the three clears the form.
		peso.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					gramatura.requestFocus();
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					resetForm();
			}
		});

		gramatura.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					largura.requestFocus();
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					resetForm();
			}
		});

		largura.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					salvarProducaoSaida();
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					resetForm();
			}
		});
	}

	/**
	 * Clears only weight and grammage; the product choice and width stay, so the next entry of the
	 * same product needs just two fields.
	 */
	public void resetForm()
	{
		gramatura.setText("");
		peso.setText("");

		peso.requestFocus();
	}

	public void atualizaTabela()
	{
		// Each map pairs a column heading (xcampo) with the result column it shows (campo); list
		// order is column order.
		ArrayList<HashMap<String,String>> campos = new ArrayList<HashMap<String,String>>()
		{{
			add(new HashMap<String,String>(){{put("xcampo","Cont");put("campo","contador");}});
			add(new HashMap<String,String>(){{put("xcampo","Descrição");put("campo","xProd");}});
			add(new HashMap<String,String>(){{put("xcampo","Peso");put("campo","quantidade");}});
			add(new HashMap<String,String>(){{put("xcampo","Gramatura");put("campo","gramatura");}});
			add(new HashMap<String,String>(){{put("xcampo","Largura");put("campo","altura");}});
			add(new HashMap<String,String>(){{put("xcampo","Cód");put("campo","PK_producao_saida");}});
			add(new HashMap<String,String>(){{put("xcampo","Registro");put("campo","dhRegistro");}});
		}};

		Database database = Util.getDatabase();

		// Resets the MySQL session variable that the select increments per row. It must run on the
		// same connection just before the query, so that Cont reads 1, 2, 3 in PK_producao_saida
		// order.
		database.queryResult("set @contador=0");

		// Values are formatted for display: quantity 12.6 becomes '13 Kg', grammage 85.27 becomes
		// '85,3 g/m²' with a decimal comma, and width 190 becomes '190 cm'. custo is selected but
		// has no entry in campos.
		String query =
				"select\n" +
				"@contador := @contador+1 as contador,\n" +
				"saida.PK_producao_saida,\n" +
				"saida.FK_producao,\n" +
				"saida.FK_item,\n" +
				"saida.dhRegistro,\n" +
				"concat(cast(saida.quantidade as decimal(15, 0)), ' Kg') as quantidade,\n" +
				"concat(replace(cast(saida.gramatura as decimal(15, 1)), '.', ','), ' g/m²') as gramatura,\n" +
				"concat(saida.altura, ' cm') as altura,\n" +
				"item.xProd,\n" +
				"0 as custo\n" +
				"from EVE_producao_saida as saida\n" +
				"inner join EST_item as item on item.PK_item=saida.FK_item\n" +
				"where saida.FK_producao="+item.get("PK_producao").toString()+"\n" +
				"order by saida.PK_producao_saida asc";

		if(database.queryResult(query))
		{
			ResultSet result = database.getResult();

			// The raw rows are kept in dados for the click listener, while a string copy feeds a
			// new model that replaces the old one.
			dados = database.resultToHashMap(result, campos);
			dataModel = new DefaultTableModel(database.arrayListToString(dados, campos),database.getColunas(campos));

			jTabela.setModel(dataModel);
		}
		else
			JOptionPane.showMessageDialog(null, database.getMsg());

		Util.desconectarDatabase();
	}

	private void salvarProducaoSaida()
	{
		Database database = Util.getDatabase();

		String query =
				"select dhFinalizada from EVE_producao where PK_producao="+item.get("PK_producao").toString();

		if(database.queryResult(query))
		{
			ResultSet result = database.getResult();

			// A one-column mapping is enough because only dhFinalizada is read; null means the run
			// is still open.
			ArrayList<HashMap<String,String>> prod = database.resultToHashMap(result, new ArrayList<HashMap<String,String>>()
			{{
				add(new HashMap()
				{{
					put("campo","dhFinalizada");
				}});
			}});

			//não salva se já tiver finalizado
			String FK_producao = item.get("PK_producao").toString();
			String FK_itemSQL = select.getValue();
			// Comma decimals are turned into dots before the check, so '12,5' is stored as 12.5.
			String quantidadeSQL = peso.getText().replace(",", ".");
			String gramaturaSQL = gramatura.getText().replace(",", ".");
			String alturaSQL = largura.getText().replace(",", ".");


			if(prod.get(0).get("dhFinalizada")==null)
			{
				//o texto digitado vai direto para o SQL, então só aceita números
				if(!numero(quantidadeSQL) || !numero(gramaturaSQL) || !numero(alturaSQL))
					JOptionPane.showMessageDialog(null, "Valor inválido");
				else if(database.queryResult(
						"insert into EVE_producao_saida (FK_producao, FK_item, quantidade, gramatura, altura) values ("+
								FK_producao+", "+
								FK_itemSQL+", "+
								quantidadeSQL+", "+
								gramaturaSQL+", "+
								alturaSQL+")"))
				{
					// The new row appears at the bottom, since the table is ordered by
					// PK_producao_saida ascending.
					resetForm();
					atualizaTabela();

					// Asks for a label for the record just inserted through Util.getHTML,
					// identified by database.insert_id(); the reply is only written to standard
					// output.
					String html = Util.getHTML("http://etiquetas.example/controller/sistema/mobile.controller.php?metodo=imprimirEtiqueta&VERSAO_SIC7="+Util.VERSAO_SIC7+"&SIC7_KEY="+Util.getConfig("SIC7_KEY")+"&PK_producao_saida="+database.insert_id());

					System.out.println(html);
				}
				else
					JOptionPane.showMessageDialog(null, database.getMsg());
			}
			else
				JOptionPane.showMessageDialog(null, "Produção já finalizada");
		}
		else
			JOptionPane.showMessageDialog(null, database.getMsg());

		Util.desconectarDatabase();
	}

	/**
	 * Accepts an optional minus and digits with an optional dot, or a dot then digits. '12',
	 * '12.', '.5' and '-3.2' pass; '', '1e3' and '1.2.3' fail, so '1,2,3' typed in a field fails
	 * after comma replacement.
	 */
	private static boolean numero(String valor)
	{
		return valor != null && valor.matches("-?(\\d+\\.?\\d*|\\.\\d+)");
	}

	/**
	 * Receives the Cód of the clicked row. After a Yes it finds the parent run by joining on the
	 * output record, so a finished run blocks deletion just as it blocks saving.
	 */
	private void excluirProducaoSaida(String PK_producao_saida)
	{
		int reply = JOptionPane.showConfirmDialog(null,
				"Deseja excluir o registro "+PK_producao_saida,
				"Excluir",
				JOptionPane.YES_NO_OPTION);

		if (reply==JOptionPane.YES_OPTION)
		{
			Database database = Util.getDatabase();

			String query =
					"select prod.dhFinalizada from EVE_producao as prod inner join EVE_producao_saida as saida on saida.FK_producao=prod.PK_producao where saida.PK_producao_saida="+PK_producao_saida;

			if(database.queryResult(query))
			{
				ResultSet result = database.getResult();

				ArrayList<HashMap<String,String>> prod = database.resultToHashMap(result, new ArrayList<HashMap<String,String>>()
				{{
					add(new HashMap()
					{{
						put("campo","dhFinalizada");
					}});
				}});

				if(prod.get(0).get("dhFinalizada")==null)
				{
					if(database.queryResult("delete from EVE_producao_saida where PK_producao_saida="+PK_producao_saida))
					{
						atualizaTabela();
					}
					else
						JOptionPane.showMessageDialog(null, database.getMsg());
				}
				else
					JOptionPane.showMessageDialog(null, "Produção já finalizada");
			}
			else
				JOptionPane.showMessageDialog(null, database.getMsg());
		}

		Util.desconectarDatabase();
	}

	/**
	 * Stamps dhFinalizada with the server time, after which save and delete refuse. The window
	 * stays open and only a message shows the result.
	 */
	private void finalizaProducao()
	{
		Database database = Util.getDatabase();

		String query =
				"select dhFinalizada from EVE_producao where PK_producao="+item.get("PK_producao").toString();

		if(database.queryResult(query))
		{
			ResultSet result = database.getResult();

			ArrayList<HashMap<String,String>> prod = database.resultToHashMap(result, new ArrayList<HashMap<String,String>>()
			{{
				add(new HashMap()
				{{
					put("campo","dhFinalizada");
				}});
			}});

			//não finaliza de novo se já tiver finalizado
			if(prod.get(0).get("dhFinalizada")==null)
			{
				if(database.queryResult(
					"update EVE_producao set dhFinalizada=now() where PK_producao="+item.get("PK_producao").toString()
				))
					JOptionPane.showMessageDialog(null, "Produção finalizada");
				else
					JOptionPane.showMessageDialog(null, database.getMsg());
			}
			else
				JOptionPane.showMessageDialog(null, "Produção já finalizada");
		}
		else
			JOptionPane.showMessageDialog(null, database.getMsg());

		Util.desconectarDatabase();
	}

	/**
	 * Lists items whose produto is set, sorted by name, as PK_item/xProd maps; if the query fails
	 * it shows the error and returns an empty list.
	 */
	private ArrayList<HashMap<String,String>> getItensEstoque()
	{
		ArrayList<HashMap<String,String>> retorno = new ArrayList<HashMap<String,String>>();

		Database database = Util.getDatabase();

		String query =
				"select PK_item, xProd from EST_item where produto is not null order by xProd";

		if(database.queryResult(query))
		{
			ResultSet result = database.getResult();

			ArrayList<HashMap<String,String>> campos = new ArrayList<HashMap<String,String>>()
			{{
				add(new HashMap()
				{{
					put("campo","PK_item");
				}});
				add(new HashMap()
				{{
					put("campo","xProd");
				}});
			}};

			retorno = database.resultToHashMap(result, campos);
		}
		else
			JOptionPane.showMessageDialog(null, database.getMsg());

		Util.desconectarDatabase();

		return retorno;
	}
}
