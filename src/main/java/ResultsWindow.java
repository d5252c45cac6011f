/*
 * Shows the result list held by the shared AlchemyRules instance in a sortable two-column table
 * whose result column can be edited. A toolbar adds the editor's results, merges or loads lists
 * chosen through MyXMLFrontend, and saves the list with XMLEncoder. The table model reads every
 * cell straight from AlchemyRules, so each handler changes the rules first and then calls
 * fireTableDataChanged to redraw. At construction two bundled lists are read from the classpath
 * and the German one becomes current; setGermanResults and setEnglishResults switch between them
 * later.
 */
import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.AbstractTableModel;

/**
 * Shows the known results in an editable table and lets the user
 * add, merge, load and save them.
 */
public class ResultsWindow extends JFrame {

  final AlchemyRules alchemyRules = AlchemyRules.getInstance();

	MyTableModel dm = new MyTableModel();

	public ResultsWindow() throws HeadlessException {
		try {
			// Exceptions from jbInit, such as a bundled XML resource that cannot be found, are
			// only printed, so the window can open with part of its setup done.
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addLine(String sTincName, String sResult) {
    alchemyRules.addResult(sTincName, sResult);
  }

	// add all results of the editor to the results list
	private void handleAdd() {
    List resultsList = AlchemyEditor.getInstance().getAllResults();
    for (int i=0; i< resultsList.size(); i++){
      // Each editor result becomes a row with an empty result text.
      addLine((String)resultsList.get(i),"");
    }
		// The table is told to reload only when at least one result exists.
		if (alchemyRules.getResultLength()>0) dm.fireTableDataChanged();
	}

  MyXMLFrontend xmlFrontend = new MyXMLFrontend(this);

  private void handleMerge() {
    // Whatever chooseFile returns is cast to List, so any other object type throws
    // ClassCastException here.
    List listToMerge = (List) xmlFrontend.chooseFile("select .xml to merge rules from");
    alchemyRules.mergeAllResults(listToMerge);
		if (alchemyRules.getResultLength()>0) dm.fireTableDataChanged();
  }

	// load results from file
	private void handleLoad() {
    List listToLoad = (List) xmlFrontend.chooseFile("select .xml to load rules from");
		alchemyRules.setAllResults(listToLoad);
		if (alchemyRules.getResultLength()>0) dm.fireTableDataChanged();
	}

  // save results to a file - an xml file hopefully....
  private void handleSave() {
    JFileChooser chooser = new JFileChooser();
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
    MyFileFilter fSave = new MyFileFilter( new String[]{"xml"}, ".xml to save");
    chooser.setFileFilter(fSave);

    if (MyXMLFrontend.getSavedDirectory() != null) {
        chooser.setCurrentDirectory(MyXMLFrontend.getSavedDirectory());
    }
    // With a null button text, showDialog uses the default label for the SAVE_DIALOG type set
    // above.
    int retval = chooser.showDialog(this, null);
    if (retval == JFileChooser.APPROVE_OPTION) {
      // The directory is stored in MyXMLFrontend, so later file dialogs start in it.
      MyXMLFrontend.setSavedDirectory(chooser.getCurrentDirectory());
      File theFile = chooser.getSelectedFile();
      String sExt = MyFileFilter.getExtension(theFile.getName());
      // A name without the xml extension gets ".xml" appended, e.g. a chosen name "rules" is saved
      // as "rules.xml".
      if ( !sExt.equals("xml")) {
        theFile = new File( theFile.getPath() + ".xml");
        sExt = MyFileFilter.getExtension(theFile.getName());
      }
      if (sExt.equals("xml")) {
        try {
          FileOutputStream f = new FileOutputStream(theFile);
          XMLEncoder enc = new XMLEncoder (new BufferedOutputStream( f));
          enc.writeObject(alchemyRules.getAllResults( ));
          // Closing the encoder writes its closing tags and flushes the buffered stream; without
          // it the file may be left incomplete.
          enc.close();
        } catch ( IOException ex) {
          System.err.println (ex);
          JOptionPane.showMessageDialog(this, ex.toString(), theFile.getName(), JOptionPane.ERROR_MESSAGE);
        }

      }
    }
  }

	private JToolBar createToolBar() {
		JToolBar toolbar = new JToolBar();

    toolbar.add(
        new AbstractAction("Add") {
          public void actionPerformed(ActionEvent e) {
            handleAdd();
          }
        });

    toolbar.add(
        new AbstractAction("Merge") {
          public void actionPerformed(ActionEvent e) {
            handleMerge();
          }
        });

    toolbar.add(
      new AbstractAction("Load") {
        public void actionPerformed(ActionEvent e) {
          handleLoad();
        }
      });

    toolbar.add(
      new AbstractAction("Save") {
        public void actionPerformed(ActionEvent e) {
          handleSave();
        }
      });

      return toolbar;
  }

  /**
   * Both lists stay null until jbInit loads them; the two setters below hand them to setAllResults
   * as they are.
   */
  List GermanResults = null;
  List EnglishResults = null;

  public void setGermanResults(){
      alchemyRules.setAllResults(GermanResults);
		  dm.fireTableDataChanged();
  }

  public void setEnglishResults(){
    alchemyRules.setAllResults(EnglishResults);
		dm.fireTableDataChanged();
  }

	private void jbInit() throws Exception {
		// The sorter wraps the model, and clicks on the column headers reach it through the
		// listener added below.
		TableSorter sorter = new TableSorter(dm);
		JTable jTable1 = new JTable(sorter);
		JScrollPane jScrollPane1 = new JScrollPane(jTable1);
		sorter.addMouseListenerToHeaderInTable(jTable1);
		getContentPane().add(jScrollPane1, BorderLayout.CENTER);
		getContentPane().add(createToolBar(), BorderLayout.SOUTH);
    this.setSize(700,500);
		this.setLocationRelativeTo(this);
    this.setTitle("Bekannte Ergebnisse / Known Results");

    new ExcelAdapter(jTable1);

    // get the initial results
    URL resultsUrl = this.getClass().getClassLoader().getResource("results_de.xml");
    // getResource returns null for a missing resource, and openStream then throws
    // NullPointerException, which the constructor catches.
    GermanResults = (List) xmlFrontend.loadStream(resultsUrl.openStream());
    resultsUrl = this.getClass().getClassLoader().getResource("results_en.xml");
    EnglishResults = (List) xmlFrontend.loadStream(resultsUrl.openStream());
    setGermanResults();
		if (alchemyRules.getResultLength()>0) dm.fireTableDataChanged();
	}

	class MyTableModel extends AbstractTableModel {
		/**
		 * Column 0 holds the tincture and column 1 its result; isCellEditable lets only column 1
		 * be edited.
		 */
		final String[] columnNames = {"Tinktur", "Wirkung / Result"};

		public MyTableModel( ) {
		}
		public int getColumnCount() {
			return columnNames.length;
		}
		public int getRowCount() {
      return alchemyRules.getResultLength();
		}
		public String getColumnName(int col) {
			return columnNames[col];
		}
		public Object getValueAt(int row, int col) {
			return alchemyRules.getResult(row, col);
		}
		public Class getColumnClass(int c) {
			// The column class is taken from the value in row 0.
			return getValueAt(0, c).getClass();
		}
		public boolean isCellEditable(int row, int col) {
			if (col < 1) {
				return false;
			} else {
				return true;
			}
		}


    /**
     * A tincture value given in column 0 is kept here with its row until a result arrives; tempRow
     * 64537 means nothing is pending.
     */
    Object tempObject = null;
    int tempRow = 64537;  // sentinel: no pending tincture row

    public void setValueAt(Object value, int row, int col) {
      System.out.print("tempObject=" + tempObject + " tempRow=" +tempRow );
      if (col == 1 && tempObject == null) { /* editing result, missing tincture*/
         alchemyRules.setResult(row, col, value );
      } else if (col == 1) {  // editing result, insert new item normal
        // The result for the pending row adds a new tincture/result pair; a result for any other
        // row updates that row. In both cases the pending tincture is cleared below.
        if (tempRow == row) {
          alchemyRules.addResult((String)tempObject,(String)value );
        } else { // editing existing record
          alchemyRules.setResult( row, col, value);
        }
        tempObject = null;
        tempRow = 64537;
      } else { // editing tincture
        // A new tincture in the row right after the pending one first stores the pending tincture
        // with an empty result, e.g. pending row 4 and a new tincture in row 5 adds (row 4 name,
        // "").
        if (row == tempRow + 1) {
          alchemyRules.addResult((String)tempObject, "");
        }
        // A tincture value is only held here and is never written to AlchemyRules directly.
        tempObject = value;
        tempRow = row;
      }
    }

  }
}
