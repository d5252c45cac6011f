/*
 * Binds Ctrl+C and Ctrl+V on one JTable to actions that move cell text between the table and the
 * system clipboard. The constructor puts each keystroke in the table's focused input map under a
 * name and puts an action under the same name in its action map. copy turns the selected cells
 * into text, and paste reads string data and writes it cell by cell, clipped at the table's last
 * row and column.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Copy and paste of table cells through the system clipboard, in the
 * tab-and-newline text that spreadsheets use: Ctrl+C copies the selected
 * cells, Ctrl+V writes the clipboard's cells into the table from the
 * selected cell on.
 */
public class ExcelAdapter {

  JTable table;

  public ExcelAdapter(JTable t) {
    table = t;
    table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "Copy");
    table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), "Paste");
    // The names given to these actions must match the strings stored in the input map, or the
    // keystrokes find no action.
    table.getActionMap().put("Copy", new AbstractAction("Copy") {
      public void actionPerformed(ActionEvent e) {
        copy();
      }
    });
    table.getActionMap().put("Paste", new AbstractAction("Paste") {
      public void actionPerformed(ActionEvent e) {
        paste();
      }
    });
  }

  Clipboard getClipboard() {
    return Toolkit.getDefaultToolkit().getSystemClipboard();
  }

  void copy() {
    int[] selRows = table.getSelectedRows();
    StringBuffer sb = new StringBuffer();
    // Each selected row becomes one line ending in "\n", the last line included, and only the
    // cells of that row that are themselves selected are written. Null values become empty text,
    // so a row with "AfBt" and "warme Farbe" gives "AfBt\twarme Farbe\n".
    for (int i = 0; i < selRows.length; i++) {
      String sep = "";
      for (int col = 0; col < table.getColumnCount(); col++) {
        if (!table.isCellSelected(selRows[i], col)) continue;
        Object value = table.getValueAt(selRows[i], col);
        sb.append(sep).append(value == null ? "" : value.toString());
        sep = "\t";
      }
      sb.append("\n");
    }
    StringSelection selection = new StringSelection(sb.toString());
    // The selection is also passed as its own clipboard owner.
    getClipboard().setContents(selection, selection);
  }

  void paste() {
    // Pasting starts at the first selected row and column, and with no selection both are -1 and
    // nothing is written.
    int startRow = table.getSelectedRow();
    int startCol = table.getSelectedColumn();
    if (startRow < 0 || startCol < 0) return;
    String text;
    try {
      text = (String) getClipboard().getData(DataFlavor.stringFlavor);
    } catch (Exception ex) {
      System.err.println(ex);
      return;
    }
    // Lines split on LF or CRLF, and the trailing empty string after a final newline is dropped,
    // so "bitter\n" is one line. Cells use limit -1 to keep trailing empty cells. For example,
    // "a\t" writes "" into the second column.
    String[] lines = text.split("\r?\n");
    // The row and column counts are read again on each pass, and text beyond the table's edge is
    // skipped rather than added.
    for (int i = 0; i < lines.length && startRow + i < table.getRowCount(); i++) {
      String[] cells = lines[i].split("\t", -1);
      for (int j = 0; j < cells.length && startCol + j < table.getColumnCount(); j++)
        table.setValueAt(cells[j], startRow + i, startCol + j);
    }
  }
}
