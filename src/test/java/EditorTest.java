/*
 * Drives the alchemy editor end to end through its toolbar buttons, pop-up menus and synthetic
 * mouse and key events, using the Fixture helpers so each action runs on the event thread. Before
 * each test, start empties the one shared editor, so every test begins on an empty canvas at scale
 * 1 with German results. Each test then checks the resulting vertex labels, cell bounds, enabled
 * buttons, written files or language state. Clicking the Af tincture draws three labelled
 * vertices, "10", "7" and "Af", and the root count of 5 shows two edges as well.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.MenuSelectionManager;

import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EditorTest extends Fixture {

  /**
   * Each test gets a fresh directory for the files it saves and loads.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    // start creates the editor only once and otherwise clears it, so no drawing carries over from
    // an earlier test.
    start();
  }

  @Test
  public void startShowsToolbarsAndCanvas() throws Exception {
    assertTrue(AlchemyEditor.frame.isShowing());
    // The editor is laid out with a BorderLayout: a toolbar at the north, the alchemy toolbar at
    // the west and a scroll pane holding the graph in the centre.
    BorderLayout layout = (BorderLayout) editor.getLayout();
    assertTrue(layout.getLayoutComponent(BorderLayout.NORTH) instanceof JToolBar);
    assertSame(editor.alchemyToolBar, layout.getLayoutComponent(BorderLayout.WEST));
    // Buttons are found by their text or by their action's short description, so "!" and "Tz" can
    // match either one.
    assertNotNull(button(editor.alchemyToolBar, "!"));
    assertNotNull(button(editor.alchemyToolBar, "Tz"));
    assertSame(editor.graph, ((JScrollPane) layout.getLayoutComponent(BorderLayout.CENTER)).getViewport().getView());
    assertEquals(0, editor.graph.getRoots().length);
  }

  @Test
  public void tinctureButtonStartsTreeAndNextStartIs90Lower() throws Exception {
    click("Af");
    assertEquals(Arrays.asList("10", "7", "Af"), labels());
    assertEquals(5, editor.graph.getModel().getRootCount());
    click("Bt");
    // The second tree's top edge must be exactly 90 below the first one's, with zero tolerance.
    assertEquals(90.0, editor.graph.getCellBounds(vertex("Bt")).getY() - editor.graph.getCellBounds(vertex("Af")).getY(), 0);
  }

  @Test
  public void connectorEnablesDockingTincturesAndCombines() throws Exception {
    click("Af");
    // select replaces the whole selection on each call, so once the loop is done only vertex 7
    // remains selected when the buttons are checked.
    for (Object c : editor.graph.getRoots())
      if (editor.graph.getModel().isEdge(c)) select(c);
    select(vertex("7"));
    // With connector 7 selected, only tinctures that can dock there are enabled: Bt is enabled,
    // and Af and Bn are not. Combining Bt gives the vertex AfBt, a new connector "16" and a green
    // background.
    assertTrue(button(editor.alchemyToolBar, "Bt").isEnabled());
    assertFalse(button(editor.alchemyToolBar, "Af").isEnabled());
    assertFalse(button(editor.alchemyToolBar, "Bn").isEnabled());
    click("Bt");
    assertEquals(Arrays.asList("10", "16", "Af", "AfBt"), labels());
    assertEquals(Color.green, GraphConstants.getBackground(vertex("AfBt").getAttributes()));
    assertTrue(button(editor.alchemyToolBar, "Bn").isEnabled());
  }

  @Test
  public void dontMixDrawsReducedTincturesOrBlubb() throws Exception {
    drawAfWith("Bt");
    select(vertex("Af"));
    // "!" stays disabled on Af because AfBt follows it. On AfBt it draws the reduced tinctures,
    // which adds a second Af and one Bt. On a single Bt it draws "Blubb !" instead.
    assertFalse("Af has AfBt after it", button(editor.alchemyToolBar, "!").isEnabled());
    select(vertex("AfBt"));
    assertTrue(button(editor.alchemyToolBar, "!").isEnabled());
    click("!");
    assertEquals(2, Collections.frequency(labels(), "Af"));
    assertEquals(1, Collections.frequency(labels(), "Bt"));
    select(vertex("Bt"));
    click("!");
    assertTrue(labels().contains("Blubb !"));
  }

  @Test
  public void tooltipShowsKnownResult() throws Exception {
    drawAfWith("Bt");
    MouseEvent over = mouse(MouseEvent.MOUSE_MOVED, vertex("AfBt"), 0);
    // The tooltip is read on the event thread and shows the German result, because start loaded
    // German results. At (600, 20) the test expects no cell and so a null tooltip.
    String tip = edt(() -> editor.graph.getToolTipText(over));
    assertEquals("warme Farbe", tip);
    assertNull(editor.graph.getToolTipText(new MouseEvent(editor.graph, MouseEvent.MOUSE_MOVED, 0, 0, 600, 20, 0, false)));
  }

  // right click on cell (or on the empty canvas) and click the pop-up item
  void popup(Object cell, String item) throws Exception {
    // With no cell, this builds a right-button press at (300, 120) flagged as a popup trigger.
    // With a cell, it builds a right-button press at the cell's centre.
    MouseEvent e = cell == null ? new MouseEvent(editor.graph, MouseEvent.MOUSE_PRESSED, 0,
        MouseEvent.BUTTON3_DOWN_MASK, 300, 120, 1, true, MouseEvent.BUTTON3) : mouse(MouseEvent.MOUSE_PRESSED, cell, MouseEvent.BUTTON3);
    edt(() -> editor.graph.dispatchEvent(e));
    // The first element of the menu selection path is the popup that the press opened. If no popup
    // opened, this line fails.
    JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
    for (Component c : menu.getComponents())
      if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
        // Hiding the menu and clicking the item happen in one event-thread task.
        edt(() -> { menu.setVisible(false); ((JMenuItem) c).doClick(); });
        return;
      }
    throw new AssertionError("no pop-up item " + item);
  }

  @Test
  public void insertAndEditLabel() throws Exception {
    // "Insert New" followed by the canvas popup's "Insert" leaves two vertices with empty labels.
    // The inserted one starts at x = 300, the popup's x, so (305, 125) falls inside it.
    click("Insert New");
    popup(null, "Insert");
    assertEquals(Arrays.asList("", ""), labels());
    Object cell = editor.graph.getFirstCellForLocation(305, 125);
    assertEquals(300, editor.graph.getCellBounds(cell).getX(), 0);
    popup(cell, "Edit");
    edt(() -> {
      // Editing places a JTextField inside the graph, and stopEditing commits "Xy" as the new
      // label.
      find(editor.graph, JTextField.class).setText("Xy");
      editor.graph.stopEditing();
    });
    assertEquals(Arrays.asList("", "Xy"), labels());
  }

  @Test
  public void connectModeDragAndRemove() throws Exception {
    click("Insert New");
    popup(null, "Insert");
    Object[] cells = editor.graph.getRoots();
    click("Connect Mode");
    // A press on the first cell, a drag to the second and a release there, all in connect mode,
    // add one edge, so there are 3 roots. The edge's source and target are the first child, the
    // port, of each vertex.
    for (MouseEvent e : new MouseEvent[] {mouse(MouseEvent.MOUSE_PRESSED, cells[0], MouseEvent.BUTTON1),
        mouse(MouseEvent.MOUSE_DRAGGED, cells[1], MouseEvent.BUTTON1), mouse(MouseEvent.MOUSE_RELEASED, cells[1], MouseEvent.BUTTON1)})
      edt(() -> editor.graph.dispatchEvent(e));
    click("Connect Mode");
    assertEquals(3, editor.graph.getModel().getRootCount());
    Object edge = null;
    for (Object c : editor.graph.getRoots())
      if (editor.graph.getModel().isEdge(c)) edge = c;
    assertSame(((DefaultGraphCell) cells[0]).getChildAt(0), editor.graph.getModel().getSource(edge));
    assertSame(((DefaultGraphCell) cells[1]).getChildAt(0), editor.graph.getModel().getTarget(edge));

    select(edge);
    KeyEvent delete = new KeyEvent(editor.graph, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
    // The Delete key goes straight to the graph's key listeners, so the test does not need
    // keyboard focus.
    edt(() -> { for (KeyListener l : editor.graph.getKeyListeners()) l.keyPressed(delete); });
    assertEquals(2, editor.graph.getModel().getRootCount());
    select(cells[0]);
    popup(cells[0], "Remove");
    assertEquals(1, editor.graph.getModel().getRootCount());
    click("Af");
    // Removing connectors 7 and 10 of the Af tree together with their edges leaves only Af and the
    // inserted vertex, whose empty label sorts first.
    select(vertex("7"), vertex("10"));
    click("Remove");
    assertEquals(Arrays.asList("", "Af"), labels());
  }

  @Test
  public void undoAndRedo() throws Exception {
    click("Af");
    assertTrue(button(editor, "Undo").isEnabled());
    // Undo of the single Af drawing leaves no labels, and Redo restores all three.
    click("Undo");
    assertEquals(0, labels().size());
    assertTrue(button(editor, "Redo").isEnabled());
    click("Redo");
    assertEquals(Arrays.asList("10", "7", "Af"), labels());
  }

  @Test
  public void copyCutAndPaste() throws Exception {
    click("Af");
    select(vertex("Af"), vertex("7"));
    // Copy and Paste of Af and 7 add a second Af. Cut then removes one, and Paste brings the count
    // back to two.
    click("Copy");
    click("Paste");
    assertEquals(2, Collections.frequency(labels(), "Af"));
    select(vertex("Af"), vertex("7"));
    click("Cut");
    assertEquals(1, Collections.frequency(labels(), "Af"));
    click("Paste");
    assertEquals(2, Collections.frequency(labels(), "Af"));
  }

  @Test
  public void zoom() throws Exception {
    // Each Zoom In doubles the scale, 1 to 2 to 4. Zoom Out halves it back to 2, and "Zoom 100%"
    // resets it to 1.
    click("Zoom In");
    click("Zoom In");
    assertEquals(4, editor.graph.getScale(), 0);
    click("Zoom Out");
    assertEquals(2, editor.graph.getScale(), 0);
    click("Zoom 100%");
    assertEquals(1, editor.graph.getScale(), 0);
  }

  @Test
  public void groupUngroupToFrontToBack() throws Exception {
    click("Af");
    DefaultGraphCell af = vertex("Af"), seven = vertex("7");
    select(af, seven);
    // Group gives both cells one parent, which the editor reports as a group. Ungroup clears that
    // parent again and leaves the original 5 roots.
    click("Group");
    Object group = af.getParent();
    assertNotNull(group);
    assertSame(group, seven.getParent());
    assertTrue(editor.isGroup(group));
    select(group);
    click("Ungroup");
    assertNull(af.getParent());
    assertEquals(5, editor.graph.getModel().getRootCount());

    select(af, seven);
    // Layout cache roots are listed in drawing order, so To Back must put the two selected views
    // at indices 0 and 1 and To Front at 3 and 4. The pair is compared as sets because their order
    // among themselves is not checked.
    click("To Back");
    CellView[] views = editor.graph.getGraphLayoutCache().getRoots();
    assertEquals(new HashSet(Arrays.asList(af, seven)), new HashSet(Arrays.asList(views[0].getCell(), views[1].getCell())));
    click("To Front");
    views = editor.graph.getGraphLayoutCache().getRoots();
    assertEquals(new HashSet(Arrays.asList(af, seven)), new HashSet(Arrays.asList(views[3].getCell(), views[4].getCell())));
  }

  @Test
  public void saveDrawingAsPicture() throws Exception {
    click("Af");
    Rectangle af = editor.graph.getCellBounds(vertex("Af")).getBounds();
    for (String name : new String[] {"tree.png", "tree.jpg"}) {
      File file = new File(folder.getRoot(), name);
      // The file name's extension decides which file filter clickAndAnswer picks, so one pass
      // saves PNG and the other JPEG.
      clickAndAnswer("Save", file);
      BufferedImage image = ImageIO.read(file);
      assertEquals(editor.graph.getWidth(), image.getWidth());
      // the empty canvas is white, the light grey Af cell is not
      Color canvas = new Color(image.getRGB(image.getWidth() - 5, image.getHeight() - 5));
      Color cell = new Color(image.getRGB(af.x + 4, af.y + af.height / 2));
      assertTrue(name, canvas.getRed() > 240 && cell.getRed() < 220);
    }
  }

  @Test
  public void saveAndLoadDrawingAsXml() throws Exception {
    drawAfWith("Bt");
    File xml = new File(folder.getRoot(), "tree.xml");
    clickAndAnswer("Save", xml);
    // start clears the drawing, so everything checked next comes from the file. The 7 roots are 4
    // vertices and 3 edges, and the user object comes back as a Tincture.
    start();
    clickAndAnswer("Load", xml);
    assertEquals(Arrays.asList("10", "16", "Af", "AfBt"), labels());
    assertTrue(vertex("AfBt").getUserObject() instanceof Tincture);
    assertEquals(7, editor.graph.getModel().getRootCount());
  }

  @Test
  public void languageToggleSwitchesRulesResultsAndToolbar() throws Exception {
    JToolBar oldBar = editor.alchemyToolBar;
    // Setting English results first makes the toggle go to German. The toggle opens a dialog,
    // which clickAndAnswer confirms with no file.
    edt(() -> editor.resultsWindow.setEnglishResults());
    clickAndAnswer("Toggle Language", null);
    assertEquals("de", editor.sLanguage);
    assertEquals(editor.resultsWindow.GermanResults, AlchemyRules.getInstance().getAllResults());
    // The toggle builds a new alchemy toolbar and puts it in the west slot.
    assertNotSame(oldBar, editor.alchemyToolBar);
    assertSame(editor.alchemyToolBar, ((BorderLayout) editor.getLayout()).getLayoutComponent(BorderLayout.WEST));
    clickAndAnswer("Toggle Language", null);
    assertEquals("en", editor.sLanguage);
    assertEquals(editor.resultsWindow.EnglishResults, AlchemyRules.getInstance().getAllResults());
  }

  /**
   * Opens the About frame, finds the one showing and disposes it on the event thread. It returns
   * the frame so that its page can still be read afterwards, and returns null if none was showing.
   */
  AboutFrame about() throws Exception {
    click("About");
    AboutFrame about = null;
    for (Window w : Window.getWindows())
      if (w instanceof AboutFrame && w.isShowing()) about = (AboutFrame) w;
    AboutFrame shown = about;
    edt(() -> shown.dispose());
    return shown;
  }

  @Test
  public void aboutShowsPageOfCurrentLanguage() throws Exception {
    assertTrue(about().aboutEdPane.getPage().toString().endsWith("about_en.html"));
    clickAndAnswer("Toggle Language", null);
    // start resets the results but not sLanguage, so the finally block toggles back even when the
    // check fails.
    try {
      assertTrue(about().aboutEdPane.getPage().toString().endsWith("about_de.html"));
    } finally {
      clickAndAnswer("Toggle Language", null);
    }
  }
}
