import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows the rows of the model it wraps in sorted order. A click on a
 * column header sorts by that column, a second click on the same
 * column reverses the order.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

  TableModel model;

  // row i of this model is row rows[i] of the wrapped model
  int[] rows = new int[0];

  int sortColumn = -1;
  boolean ascending = true;

  public TableSorter(TableModel m) {
    model = m;
    model.addTableModelListener(this);
    sort();
  }

  // rebuild the row index, sorted by sortColumn if one is chosen
  void sort() {
    Integer[] index = new Integer[model.getRowCount()];
    for (int i = 0; i < index.length; i++)
      index[i] = Integer.valueOf(i);
    if (sortColumn >= 0)
      Arrays.sort(index, new Comparator() {
        public int compare(Object a, Object b) {
          Object va = model.getValueAt(((Integer) a).intValue(), sortColumn);
          Object vb = model.getValueAt(((Integer) b).intValue(), sortColumn);
          int result;
          if (va == null || vb == null)
            result = (va == null ? 0 : 1) - (vb == null ? 0 : 1);
          else if (va instanceof Comparable && va.getClass() == vb.getClass())
            result = ((Comparable) va).compareTo(vb);
          else
            result = va.toString().compareTo(vb.toString());
          return ascending ? result : -result;
        }
      });
    rows = new int[index.length];
    for (int i = 0; i < index.length; i++)
      rows[i] = index[i].intValue();
  }

  public void tableChanged(TableModelEvent e) {
    sort();
    fireTableDataChanged();
  }

  public void addMouseListenerToHeaderInTable(final JTable table) {
    table.getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int column = table.convertColumnIndexToModel(
            table.getColumnModel().getColumnIndexAtX(e.getX()));
        if (column < 0) return;
        // a second click on the same column reverses the order
        ascending = (column != sortColumn) || !ascending;
        sortColumn = column;
        tableChanged(null);
      }
    });
  }

  public int getRowCount() {
    return rows.length;
  }
  public int getColumnCount() {
    return model.getColumnCount();
  }
  public String getColumnName(int col) {
    return model.getColumnName(col);
  }
  public Class getColumnClass(int col) {
    return model.getColumnClass(col);
  }
  public Object getValueAt(int row, int col) {
    return model.getValueAt(rows[row], col);
  }
  public boolean isCellEditable(int row, int col) {
    return model.isCellEditable(rows[row], col);
  }
  public void setValueAt(Object value, int row, int col) {
    model.setValueAt(value, rows[row], col);
    // the wrapped model does not tell of its own edits, and an edit may add an entry
    tableChanged(null);
  }
}
