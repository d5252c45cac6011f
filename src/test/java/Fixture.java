/*
 * Test helpers shared by the GUI tests, built around one static editor that the first start
 * creates through AlchemyEditor.main and every later start empties. Component lookups search the
 * Swing tree depth first with a predicate, and buttons are then clicked through doClick.
 * Interaction runs through invokeAndWait, so the test thread waits for the event thread.
 * clickAndAnswer clicks on the event thread without waiting, because the click blocks on a modal
 * dialog, and it polls for that dialog before answering it.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jgraph.graph.DefaultGraphCell;

/**
 * Test helper: the editor built once as main builds it, emptied before each
 * test, and driven on the event thread as a user drives it.
 */
class Fixture {

  /**
   * The field is static, so every test class shares one editor, and it stays null until the first
   * start.
   */
  static AlchemyEditor editor;

  static AlchemyEditor start() throws Exception {
    if (editor == null) {
      AlchemyEditor.main(new String[0]);
      editor = AlchemyEditor.getInstance();
    }
    edt(() -> {
      // Selecting every root and running the remove action deletes all cells. The scale and the
      // German result list are then reset as well.
      editor.graph.setSelectionCells(editor.graph.getRoots());
      editor.remove.actionPerformed(null);
      editor.graph.setScale(1);
      editor.resultsWindow.setGermanResults();
    });
    return editor;
  }

  static void edt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  /**
   * The result goes into a one-element array because the lambda cannot assign a local variable.
   * Checked exceptions are wrapped in a RuntimeException, which invokeAndWait reports as an
   * InvocationTargetException.
   */
  static <T> T edt(Callable<T> c) throws Exception {
    Object[] result = new Object[1];
    edt(() -> {
      try {
        result[0] = c.call();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    return (T) result[0];
  }

  // the first component below root that matches
  static Component find(Container root, Predicate<Component> matches) {
    // The search is depth first and preorder, so a container that matches wins over anything
    // inside it.
    for (Component c : root.getComponents()) {
      if (matches.test(c)) return c;
      if (c instanceof Container) {
        Component found = find((Container) c, matches);
        if (found != null) return found;
      }
    }
    return null;
  }

  static <T> T find(Container root, Class<T> type) {
    return (T) find(root, type::isInstance);
  }

  // the button whose text or tooltip is name
  static AbstractButton button(Container root, String name) {
    return (AbstractButton) find(root, c -> {
      if (!(c instanceof AbstractButton)) return false;
      AbstractButton b = (AbstractButton) c;
      Action a = b.getAction();
      // A button without an action can match only by its text.
      return name.equals(b.getText()) || (a != null && name.equals(a.getValue(Action.SHORT_DESCRIPTION)));
    });
  }

  static void click(Container root, String name) throws Exception {
    AbstractButton b = button(root, name);
    assertNotNull(name, b);
    edt(() -> b.doClick());
  }

  static void click(String name) throws Exception {
    click(editor, name);
  }

  /**
   * Clicks a button that opens a modal dialog, then answers it: a message is
   * confirmed, a file chooser gets file, in the file type that accepts it.
   */
  static void clickAndAnswer(Container root, String name, File file) throws Exception {
    AbstractButton b = button(root, name);
    CountDownLatch done = new CountDownLatch(1);
    // invokeLater is used because the click opens a modal dialog and does not return until it is
    // answered, so invokeAndWait would hang here. The latch is counted down in finally, so a click
    // that throws still releases the wait.
    SwingUtilities.invokeLater(() -> {
      try {
        b.doClick();
      } finally {
        done.countDown();
      }
    });
    JDialog dialog = null;
    // The loop polls every 50 ms up to 200 times, about 10 seconds, and keeps the last showing
    // JDialog found.
    for (int i = 0; dialog == null && i < 200; i++) {
      Thread.sleep(50);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) dialog = (JDialog) w;
    }
    assertNotNull("no dialog", dialog);
    JDialog d = dialog;
    edt(() -> answer(d, file));
    // Waits up to 10 seconds for the click handler to return once the dialog is answered.
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  static void answer(Container c, File file) {
    for (Component k : c.getComponents()) {
      // Setting OK_OPTION closes a message dialog. For a file chooser, a filter that accepts the
      // file is set first, then the file is selected and approved. Nested containers are searched
      // recursively.
      if (k instanceof JOptionPane) ((JOptionPane) k).setValue(JOptionPane.OK_OPTION);
      else if (k instanceof JFileChooser) {
        JFileChooser chooser = (JFileChooser) k;
        for (FileFilter f : chooser.getChoosableFileFilters())
          if (f.accept(file)) chooser.setFileFilter(f);
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      } else if (k instanceof Container) answer((Container) k, file);
    }
  }

  static void clickAndAnswer(String name, File file) throws Exception {
    clickAndAnswer(editor, name, file);
  }

  // the vertex labels of the drawing, sorted
  static List labels() throws Exception {
    return edt(() -> {
      List result = new ArrayList();
      for (Object c : editor.graph.getRoots())
        if (!editor.graph.getModel().isEdge(c)) result.add(editor.graph.convertValueToString(c));
      Collections.sort(result);
      return result;
    });
  }

  // the last drawn vertex with this label
  static DefaultGraphCell vertex(String label) throws Exception {
    // If several vertices carry the label, the last in root order wins, and the result is null if
    // none does.
    return edt(() -> {
      DefaultGraphCell result = null;
      for (Object c : editor.graph.getRoots())
        if (!editor.graph.getModel().isEdge(c) && label.equals(editor.graph.convertValueToString(c)))
          result = (DefaultGraphCell) c;
      return result;
    });
  }

  static void select(Object... cells) throws Exception {
    edt(() -> editor.graph.setSelectionCells(cells));
  }

  // a mouse event of this type on the graph at the middle of cell
  static MouseEvent mouse(int type, Object cell, int button) throws Exception {
    java.awt.geom.Rectangle2D r = edt(() -> editor.graph.getCellBounds(cell));
    // BUTTON3 gets the matching down mask, and the cell's centre coordinates are truncated to int.
    // popupTrigger is false in every event built here.
    return new MouseEvent(editor.graph, type, 0, button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : 0,
        (int) r.getCenterX(), (int) r.getCenterY(), 1, false, button);
  }

  // draws Af, then combines it at connector 7 with tincture
  static void drawAfWith(String tincture) throws Exception {
    click("Af");
    select(vertex("7"));
    click(tincture);
  }
}
