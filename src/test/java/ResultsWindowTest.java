/*
 * Tests the results table in the editor's results window, which is opened through the Results
 * button after start has loaded the German list. The tests cover header-click sorting, adding the
 * drawn combined tincture, cell edits that reach AlchemyRules and tooltips, saving, loading and
 * merging XML files, and Ctrl+C and Ctrl+V on cells. column joins one column's values with ";" and
 * row finds a name's index in that string, and key runs the action bound to a Ctrl key directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResultsWindowTest extends Fixture {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  ResultsWindow window;
  JTable table;

  @Before
  public void setUp() throws Exception {
    start();
    click("Results");
    window = editor.resultsWindow;
    // The first JTable in the window's component tree is used.
    table = find(window, JTable.class);
  }

  String column(int col) throws Exception {
    return edt(() -> {
      String s = "";
      for (int row = 0; row < table.getRowCount(); row++)
        s += table.getValueAt(row, col) + ";";
      return s;
    });
  }

  void clickHeader(int col) throws Exception {
    // The click lands 5 pixels inside the left edge of the column's header cell.
    int x = table.getTableHeader().getHeaderRect(col).x + 5;
    edt(() -> table.getTableHeader().dispatchEvent(
        new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1)));
  }

  @Test
  public void tableShowsGermanListSortedByHeaderClick() throws Exception {
    assertTrue(window.isShowing());
    assertEquals(3, table.getRowCount());
    clickHeader(1);
    // The first click on the result column sorts ascending, with "" before "Keine" before "warme
    // Farbe". A second click on that column reverses the order, and a click on the name column
    // sorts by name.
    assertEquals(";Keine;warme Farbe;", column(1));
    assertEquals("BuFa;AfGb;AfBt;", column(0));
    clickHeader(1);
    assertEquals("warme Farbe;Keine;;", column(1));
    clickHeader(0);
    assertEquals("AfBt;AfGb;BuFa;", column(0));
  }

  @Test
  public void addTakesCombinedTincturesAndResultEditIsKept() throws Exception {
    drawAfWith("Bu"); // AfBu, which no list knows
    // Add takes AfBu from the drawing as a fourth row with an empty result. The edit committed
    // through the cell editor then appears in AlchemyRules and in the vertex tooltip.
    click(window, "Add");
    assertEquals(4, table.getRowCount());
    int row = row("AfBu");
    assertEquals("", table.getValueAt(row, 1));
    edt(() -> {
      table.editCellAt(row, 1);
      ((JTextField) table.getEditorComponent()).setText("bitter");
      table.getCellEditor().stopCellEditing();
    });
    assertEquals("bitter", AlchemyRules.getInstance().getResult("AfBu"));
    MouseEvent over = mouse(MouseEvent.MOUSE_MOVED, vertex("AfBu"), 0);
    assertEquals("bitter", edt(() -> editor.graph.getToolTipText(over)));
  }

  @Test
  public void saveLoadAndMergeXmlFiles() throws Exception {
    // Saving under "rules" produces rules.xml, so the extension is added when it is missing.
    clickAndAnswer(window, "Save", new File(folder.getRoot(), "rules"));
    File rules = new File(folder.getRoot(), "rules.xml");
    assertTrue(rules.isFile());
    drawAfWith("Bu"); // AfBu, which no list knows
    click(window, "Add");
    File more = new File(folder.getRoot(), "more.xml");
    clickAndAnswer(window, "Save", more);
    // Load replaces the list with the three saved rows, and Merge then adds AfBu from the second
    // file.
    clickAndAnswer(window, "Load", rules);
    assertEquals(3, table.getRowCount());
    assertTrue(column(0).contains("BuFa;"));
    clickAndAnswer(window, "Merge", more);
    assertEquals(4, table.getRowCount());
    assertTrue(column(0).contains("AfBu;"));
  }

  void key(int keyCode) throws Exception {
    // The action bound to Ctrl plus the key in the table's input map is run directly, so no
    // keyboard focus is needed.
    edt(() -> table.getActionMap().get(table.getInputMap().get(KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_DOWN_MASK)))
        .actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, null)));
  }

  int row(String name) throws Exception {
    // Returns -1 when the name is not in the first column.
    return java.util.Arrays.asList(column(0).split(";")).indexOf(name);
  }

  @Test
  public void clipboardCopyAndPasteOfCells() throws Exception {
    int afBt = row("AfBt");
    edt(() -> table.changeSelection(afBt, 0, false, false));
    key(KeyEvent.VK_C);
    // Copying a selected row gives its name and result separated by a tab and ended by a newline.
    assertEquals("AfBt\twarme Farbe\n", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    StringSelection row = new StringSelection("AfGbCp\tsauer\n");
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(row, row);
    // Pasting a name and result at the selected row leaves 4 rows, with AfGbCp now known as
    // "sauer".
    key(KeyEvent.VK_V);
    assertEquals(4, table.getRowCount());
    assertEquals("sauer", AlchemyRules.getInstance().getResult("AfGbCp"));
    // a result pasted into the result cell of AfGbCp changes that row alone
    int afGbCp = row("AfGbCp");
    edt(() -> table.changeSelection(afGbCp, 1, false, false));
    StringSelection result = new StringSelection("bitter\n");
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(result, result);
    // A single cell pasted into the result column changes only that row's result.
    key(KeyEvent.VK_V);
    assertEquals("bitter", AlchemyRules.getInstance().getResult("AfGbCp"));
    assertEquals("warme Farbe", AlchemyRules.getInstance().getResult("AfBt"));
  }
}
