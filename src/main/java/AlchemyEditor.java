import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.event.UndoableEditEvent;

import org.jgraph.JGraph;
import org.jgraph.event.GraphSelectionEvent;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.CellMapper;
import org.jgraph.graph.CellView;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.Edge;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;
import org.jgraph.graph.GraphUndoManager;
import org.jgraph.graph.ParentMap;
import org.jgraph.graph.Port;
import org.jgraph.graph.PortView;

/** GraphEd, extends the JGraph tutorial editor to implement
 *  the Alchemy-Editor for GoA-Toolbar.
 *
 *
 * This class serves as the AlchemyEditor-PanelClass. It creates the
 * Toolbar- buttons for the Alchemy-Combinations and allows to perform
 * Alchemy-Combinations in a small GUI
 */
public class AlchemyEditor extends JPanel
  implements GraphSelectionListener, KeyListener {


  /**
   * The graph
   */
  protected JGraph graph;

  /**
   * Undo manager for the model
   */
  protected GraphUndoManager undoManager;

  /**
   * Custom action
   */
  protected Action undo;

  /**
   * Custom action
   */
  protected Action redo;

  /**
   * Custom action
   */
  protected Action remove;

  /**
   * Custom action
   */
  protected Action group;

  /**
   * Custom action
   */
  protected Action ungroup;

  /**
   * Custom action
   */
  protected Action tofront;

  /**
   * Custom action
   */
  protected Action toback;

  /**
   * Custom action
   */
  protected Action cut;

  /**
   * Custom action
   */
  protected Action copy;

  /**
   * Custom action
   */
  protected Action paste;

  /**
   * Interface to the Alchemy Rules and Result-Strings.
   */
  AlchemyRules alchemyRules = AlchemyRules.getInstance();

  /**
   * A small window showing the Alchemy-Editors results
   */
  final ResultsWindow resultsWindow=new ResultsWindow();
  
  /**
   * List of Alchemy-ToolBar buttons.
   */
  protected Map alchemyButtons = new Hashtable();

  /**
   * The frame that the alchemy-editor will appear in.
   */
  static JFrame frame = null;

  /**
   * The Alchemy-Editor toolbar, created according to the used rules
   */
  JToolBar alchemyToolBar = createAlchemyToolBar();

  /**
   * Current Instance of the AlchemyEditor class, static
   */
  static AlchemyEditor instance = null;

  /**
   * Current trace on / off
   * When defined to 'true' , the method printTrace(String) will
   * output it's String to the console.
   */
  public boolean bTrace = false;

  /**
   * Cursor that indicates adding children to an Alchemy GraphCell
   */
  Object currentCell=null;

  /**
   * the Array of currently enabled toolBar buttons
   */
  static Object[] enabledToolBarButtons=null;

  /**
   * indicates whether Graph.valueChanged will work.
   * At times we change the graph. After this sometimes
   * valueChanged is invoked, which does operate on
   * inconsistently changed data. So we keep this flag
   * false while changing the graph.
   */
  boolean SelectionChangesEnabled;

  /**
   * the Start Location of the alchemy -Editors Graphic Window.
   * This is the left upper corner of a tincture, which again acts as
   * the root of all children.
   */
  Point startLoc=new Point(10,200);

  /**
   * Is it a German-Language Alchemy Editor ? Set by
   * toggleButton-Click
   *
   */
  boolean isGermanLanguage = false;

  
  
  /** The state of the language  */
  String sLanguage = "en";

  /** Frontend used to load a saved graph from .xml */
  MyXMLFrontend xmlFrontend = new MyXMLFrontend(frame);
  
  /**
   * main - entry point, creates and shows a frame with the alchemy editor
   * @param args
   */
  public static void main(String[] args) {
    // frame must be assigned before getInstance() builds the editor. The xmlFrontend field
    // initializer captures frame at construction time.
    frame = new JFrame("Alchemie Editor Rebuild");
    frame.getContentPane().add(getInstance());
    //the icon is only set when running as an application
    URL jgraphUrl =
      AlchemyEditor.class.getClassLoader().getResource("kemet.gif");
    if (jgraphUrl != null) {
      ImageIcon jgraphIcon = new ImageIcon(jgraphUrl);
      frame.setIconImage(jgraphIcon.getImage());

    }
    frame.setSize(800, 500);
    frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    frame.show();

  }

  public AlchemyEditor() {
    super();
    this.setLayout(new BorderLayout());

    graph=new MyGraph(new MyModel());
    // Construct Model and Graph
    undoManager = new GraphUndoManager() {
        // The undo and redo buttons are refreshed after each recorded edit.
        public void undoableEditHappened(UndoableEditEvent e) {
          super.undoableEditHappened(e);
          updateHistoryButtons();
        }
      };
    // updateHistoryButtons dereferences undo and redo, which are only assigned inside
    // createToolBar. Any model edit recorded before createToolBar has run would therefore fail, so
    // the toolbar must be built before the graph is first changed.
    graph.getModel().addUndoableEditListener(undoManager);
    graph.getSelectionModel().addGraphSelectionListener(this);
    graph.addKeyListener(this);

    //turn on ToolTips
    ToolTipManager.sharedInstance().registerComponent(graph);
    //add the BorderLayout center graph to this JPanel
    //with the standard toolbar north, scrollPane center
    add(createToolBar(), BorderLayout.NORTH);
    add(alchemyToolBar, BorderLayout.WEST);
    add(new JScrollPane(graph), BorderLayout.CENTER);
  }

  /**
   * The editor is created lazily and shared. main and handleToggleLanguage both reach the panel
   * through this method.
   */
  public static AlchemyEditor getInstance() {
    if (instance == null) {
      instance = new AlchemyEditor();
    }
    return instance;
  }

  
  /** insert: insert an Element at a given Point, and return
 *  Port of the inserted Element for further connecting.
 * 
 * @param point - Point where to add Alchemy Element.
 * @param obj - Alchemy Element to be added, Tincture or Connector
 * @return Port of the added childs new Element
 */
public Port insert(Point point, Object obj) {

    // Insert new Item
    DefaultPort newPort = new DefaultPort();
    DefaultGraphCell vertex = new DefaultGraphCell(obj);
    vertex.add(newPort);
    // A copy of point is snapped, so a caller's Point such as startLoc is left unchanged. The
    // vertex width then follows the label: up to 2 characters stays 25x25, and longer labels get 5
    // + 10 pixels per character. For example, "Blubb !" (7 characters) gives 75x25.
    point = (Point) graph.snap(new Point(point));
    // Set default bounds for the vertex and add it to the model
    Dimension size = new Dimension(25, 25);
    // enlarge the GraphCell according to the length of its name
    if (graph.convertValueToString(obj).length() > 2)
      size = new Dimension(5 + 10 * graph.convertValueToString(obj).length(),
                           25);

    Map map = new Hashtable();
    GraphConstants.setBounds(map, new Rectangle(point, size));
    GraphConstants.setBorderColor(map, Color.black);
    GraphConstants.setBackground(map, Color.white);
    // Tinctures take their colour from the rules, and all other cells stay white.
    if (obj instanceof Tincture)
      {
       Tincture t = (Tincture)obj;
       GraphConstants.setBackground(map, alchemyRules.getColor(t));
      }
    GraphConstants.setOpaque(map, true);
    Hashtable attributes = new Hashtable();
    attributes.put(vertex, map);

    graph.getGraphLayoutCache().insert(new Object[] { vertex }, attributes,
                                       null, null, null);
    // The port is the vertex's only and first child. DrawChildren relies on this by reading
    // getFirstChild() as the root port.
    return newPort;
  }

  /** connect: Connect two Elements by the specified Ports
   * 
   */
  public void connect(Port source, Port target) {

    ConnectionSet cs = new ConnectionSet();
    DefaultEdge edge = new DefaultEdge();
    cs.connect(edge, source, target);
    // Insert the Edge and its Attributes
    Map map = new Hashtable();
    GraphConstants.setLineEnd(map, GraphConstants.ARROW_SIMPLE);
    Hashtable attributes = new Hashtable();
    attributes.put(edge, map);
    graph.getGraphLayoutCache().insert(new Object[] { edge }, attributes, cs,
                                       null, null);
  }

  /** group: Group all subcells
   * 
   * @param cells
   */
  public void group(Object[] cells) {
    // Order Cells by View Stacking
    cells = graph.order(cells);
    // If Any Cells Left
    if (cells != null && cells.length > 0) {

      // Create Group Cell
      int count = getCellCount(graph);
      // The count includes every descendant of the roots, which means vertices, ports and edges
      // alike.
      DefaultGraphCell group = new DefaultGraphCell(new Integer(count - 1));

      // Create Change Information
      ParentMap map = new ParentMap();
      // Insert into model
      for (int i = 0; i < cells.length; i++)
        map.addEntry(cells[i], group);
      graph.getGraphLayoutCache().insert(new Object[] { group }, null, null,
                                         map, null);
    }
  }

  /** getCellCount: get count of GraphCells in current Graph
   * 
   * @param graph
   * @return
   */
  public int getCellCount(JGraph graph) {
    Object[] all = graph.getDescendants(graph.getRoots());
    return all.length;
  }

  /** ungroup : remove a child-grouping by setting all parent- childs to root
   * The Ports will be deleted, but not the child-relations.
   * 
   * @param cells - Cells to be removed from parents
   */
  public void ungroup(Object[] cells) {
    // If Any Cells
    if (cells != null && cells.length > 0) {
      // Create List from Cells
      ArrayList groups = new ArrayList();
      ArrayList children = new ArrayList();
      // Find Groups And Children
      for (int i = 0; i < cells.length; i++) {
        if (isGroup(cells[i])) {
          groups.add(cells[i]);
          // Find Children
          for (int j = 0; j < graph.getModel().getChildCount(cells[i]); j++) {
            Object child = graph.getModel().getChild(cells[i], j);
            // Ports are not selected after ungrouping. Input cells without children are ignored.
            if (!(child instanceof Port))
              children.add(child);
          }
        }
      }
      // Remove All Groups from the Model
      graph.getGraphLayoutCache().remove(groups.toArray());
      // Select Children
      graph.setSelectionCells(children.toArray());
    }
  }

  /**
   * @param cell, the GraphCell under Question
   * @return true, if given cell is a not leaf (has children)
   */
  public boolean isGroup(Object cell) {
    // Map the Cell to its View
    CellView view = graph.getGraphLayoutCache().getMapping(cell, false);
    // A cell with no view counts as a leaf.
    if (view != null) {
      return !view.isLeaf();
    }
    return false;
  }

  /**
   * The toFront Menu-link
   * @param c
   */
  public void toFront(Object[] c) {
    graph.getGraphLayoutCache().toFront(c);
  }

  /**
   * The ToBack Menu-link
   * @param c
   */
  public void toBack(Object[] c) {
    graph.getGraphLayoutCache().toBack(c);
  }

  /** undo, Menu-link
   * 
   */
  public void undo() {
    // Failures are only printed, and the buttons are refreshed whether or not the undo worked.
    try {
      undoManager.undo(graph.getGraphLayoutCache());
    } catch (Exception ex) {
      System.err.println(ex);
    } finally {
      updateHistoryButtons();
    }
  }

  /** redo, as it says, Menu-link
   * 
   */
  public void redo() {
    try {
      undoManager.redo(graph.getGraphLayoutCache());
    } catch (Exception ex) {
      System.err.println(ex);
    } finally {
      updateHistoryButtons();
    }
  }

  /** Update Undo/Redo Button
   * 
   */
  protected void updateHistoryButtons() {
    // The View Argument Defines the Context
    undo.setEnabled(undoManager.canUndo(graph.getGraphLayoutCache()));
    redo.setEnabled(undoManager.canRedo(graph.getGraphLayoutCache()));
  }

  /**
   * prints S to the console if the trace-flag is set "on"
   * @param s
   */
  public void printTrace(String s) {
    if (bTrace)
      System.out.println(s);
  }
  
  /** 
   * Print the name and location of the given Cell.
   * Used for debugging only.
   * 
   * @param s
   * @param c
   * @return The current cell name 
   */
  public String TraceCell(String s,Object c)
  {
    String tmpName=null;
    if (c!=null)
    {
        tmpName=graph.convertValueToString(c);
        Rectangle r= graph.getCellBounds(c).getBounds();
        Point loc=r.getLocation();
        printTrace(s+tmpName+" X="+loc.x+" Y="+loc.y);
    }
        return tmpName;
  }

  /**
   * Is there a tincture connected to the selected Cell downstream ?
   * (as child ?)
   * @param c, the Graph Cell to be checked
   * @return true, if there exist another Tincture
   */
  public boolean existDownstreamTincture(GraphCell c) {
    MyModel mm=(MyModel)graph.getModel();
    Set edges=mm.getEdges(mm,new Object[]{c});
    
    Object[] edgesAr=edges.toArray();
    
    for (int i=0;i<edgesAr.length;i++)
    {
      DefaultGraphCell targetCell=(DefaultGraphCell)mm.getTargetVertex(mm,edgesAr[i]);
      // getEdges returns edges at c in both directions. Incoming edges have c as their target and
      // are skipped. A null target vertex is skipped as well.
      if (null!=targetCell && targetCell!=c)
        if (targetCell.getUserObject() instanceof Tincture)
            return true;
    }
    return false;
  }
  
  
  /**
   * EventHandler when one GraphSelection is done by mouse. This Method will
   * then deactivate all wrong Button/Shortcuts, e.g. so that the wrong 
   * Tincture can't be added as child to an existing one.
   * 
   * @param e
   */
  public void valueChanged(GraphSelectionEvent e) {
    Object sourceCell=null;
    printTrace("Selection changed" + e);
    if (!SelectionChangesEnabled)
      {printTrace("Selection disabled");
       return;}
    if (graph.getSelectionCount()==1)
    {
      Object tempCell = e.getCell();
      if (tempCell!=null)
        {
         String tmpName=TraceCell("Selected Cell:",tempCell);
         if (!(tempCell instanceof DefaultGraphCell))
           {
             printTrace("No GraphCell selected");
             return;
           }
          MyModel mm=(MyModel)graph.getModel();
         
         Set edges=mm.getEdges(mm,new Object[]{tempCell});
         // A source is only found when the cell has exactly one edge. With zero or several edges
         // sourceCell stays null, and the connector branch below is left.
         if (edges.size()==1)
            {
              Object edge=edges.toArray()[0];
              sourceCell=mm.getSourceVertex(mm,edge);
            }
          
         // A Tincture is selected: only "Don't mix" is possible, and only if no Tincture follows it
        if ( ((DefaultGraphCell)tempCell).getUserObject() instanceof Tincture)
        {
          // This disables every tincture button. onOff is false, so enabledToolBarButtons keeps
          // its previous list. EnableAlchemy also always disables "!", so the "!" button can only
          // be re-enabled after this call.
          EnableAlchemy(alchemyRules.toArray(),false);
          if (!existDownstreamTincture((DefaultGraphCell)tempCell))
            {
             JButton redBtn=(JButton)alchemyButtons.get("!");
             redBtn.setEnabled(true); 
            }
            currentCell=tempCell;
            return;
         }
        if (sourceCell==null)
          {printTrace("No sourceCell found for selected Cell "); return;}
       
        if (!(((DefaultGraphCell)sourceCell).getUserObject() instanceof Tincture))
           {printTrace("SourceCell of selected Cell is no Tincture"); return;}
        
        // Source cell found, it is a Tincture
        TraceCell("Source Cell:",sourceCell);
      
        Tincture t=(Tincture)((DefaultGraphCell)sourceCell).getUserObject();
        // Connector cells are labelled with a number, and tmpName is parsed as that number. Each
        // return in this block skips the updates to group, remove and the other edit actions at
        // the end.
        if (alchemyRules.isConnector(tmpName))
          {
            EnableAlchemy(alchemyRules.FindMatching(Integer.parseInt(tmpName),t),true);
            currentCell=tempCell;
            return;
          } 
        }
      }
    
    // With nothing selected, every tincture can start a new tree at startLoc.
    if (graph.getSelectionCount()==0) {
        EnableAlchemy(alchemyRules.toArray(),true);
        currentCell = null;
    }
      
    // More than one Cell Selected
    group.setEnabled(graph.getSelectionCount() > 1);
    // One or More Cells Selected
    boolean enabled = !graph.isSelectionEmpty();
    remove.setEnabled(enabled);
    ungroup.setEnabled(enabled);
    tofront.setEnabled(enabled);
    toback.setEnabled(enabled);
    copy.setEnabled(enabled);
    cut.setEnabled(enabled);
  }

  /** keyReleased: Required to fulfill KeyListener
   * 
   */
  public void keyReleased(KeyEvent e) {

  }

  /** keyTyped Event: Required to fulfill KeyListener
   * 
   */
  public void keyTyped(KeyEvent e) {
  } // Ignore Events

  /** keyPressed:
   * Just implement Delete to remove current selected Entry
   * 
   */
  public void keyPressed(KeyEvent e) {
    // Find Delete / Remove
    if (e.getKeyCode() == KeyEvent.VK_DELETE)
      remove.actionPerformed(null);
  }

  /**
   * Popup Menu: Right Mouse Button Popup provides some actions
   *
   */
  public JPopupMenu createPopupMenu(final Point pt, Object cell) {
    JPopupMenu menu = new JPopupMenu();
    if (cell != null)
      menu.add(new AbstractAction("Edit") {
        public void actionPerformed(ActionEvent e) {
          graph.startEditingAtCell(cell);
        }
      });
    if (!graph.isSelectionEmpty()) {

      menu.addSeparator();
      menu.add(new AbstractAction("Remove") {
        public void actionPerformed(ActionEvent e) {
          remove.actionPerformed(e);
        }
      });
    }

    menu.addSeparator();
    menu.add(new AbstractAction("Insert") {
        public void actionPerformed(ActionEvent ev) {
          // An empty label gives a 25x25 cell at the clicked point.
          insert(pt, "");
        }
      });
    return menu;
  }

  /**
   *
   * EnableAlchemy, sets the enabled status of one ore more
   * AlchemyToolBar-Buttons to specified onOff status
   *
   * @param tincList
   *            -> The Tinctures which enabled status shall
   *            be changed
   * @param onOff -> on or off ?
   *              true = enable
   */
  public void EnableAlchemy(Object[] tincList, boolean onOff) {
    // first turn off the old ones
    if (enabledToolBarButtons!=null)
    {
      for (int i=0;i<enabledToolBarButtons.length;i++)
        {
        // A null entry ends the list, so any buttons listed after a null entry are not touched.
        if (enabledToolBarButtons[i]==null) break;
        Tincture tempTinct=(Tincture)enabledToolBarButtons[i];
        JButton tempBtn = (JButton)alchemyButtons.get(tempTinct.Name);
        tempBtn.setEnabled(false);
      }
    }
    // and turn on the new ones
    JButton tempBtn;
    Tincture tempTinct;
    for (int i = 0; i < tincList.length; i++) {
      if (tincList[i] == null)
        break;
      tempTinct = (Tincture)tincList[i];
      tempBtn = (JButton)alchemyButtons.get(tempTinct.Name);
      // Every Tincture passed in must have a button keyed by its Name in alchemyButtons. Otherwise
      // tempBtn is null here.
      tempBtn.setEnabled(onOff);
    }
    // If we are enabling at a child selection we keep the list of possible
    // Children
    if (onOff)
      enabledToolBarButtons=tincList;
    // The Red "Don't Mix" Button is enabled separately
    JButton redBtn=(JButton)alchemyButtons.get("!");
    // "!" ends up disabled after every call. A caller that wants it active must enable it
    // afterwards, as valueChanged does for a selected tincture.
    redBtn.setEnabled(false);
  }
  
  /**
   * DrawChildren, draw all children of GraphCell c, provided with the Tinctures
   * in tincList.
   * 
   * @param tincList, the list of new children Tinctures to be added
   * @param c, the GraphCell Parent
   */
  public void DrawChildren(List tincList,DefaultGraphCell c)
  {
    Map cProps= c.getAttributes();
    // This relies on insert having added the port as the cell's first child.
    Port rootPort=(Port)c.getFirstChild();
    Point loc= GraphConstants.getBounds(cProps).getBounds().getLocation();
    int cwidth=GraphConstants.getBounds(cProps).getBounds().width;
    // normal case one or two Children
    // attention "Don't mix" is single case not described here
    if (tincList.size()!=0)
    {
      int numChild=tincList.size();
      // Children are centred upward from the parent and spaced 90 apart, and yStart is never less
      // than 40. For example, 2 children with loc.y = 200 start at 160 and 250. With loc.y = 60
      // the start would be 20, so it is clamped to 40. Each child's x is the parent's right edge
      // plus 50.
      int yStart=loc.y-(numChild-1)*40;
      if (yStart<=40) yStart=40;
      Point newLoc=new Point(0,0);
      for (int i=0;i<numChild;i++)
        {
         newLoc.x=loc.x+cwidth+50;
         newLoc.y=yStart+90*i;
         Port newPort=DrawTinctureAt((Tincture)tincList.get(i),newLoc);
        //connect
        connect(rootPort, newPort);
      }
    } else
      // no children at all . special case "Don't mix" 
    {
      // An empty result list draws a single "Blubb !" node in place of the children.
      Port newPort=insert(new Point(loc.x+cwidth+50,loc.y),"Blubb !");
      connect(rootPort,newPort); 
    } 
  } 
  
  /**
   * deleteChildren - Remove all children of a GraphParent-Cell from the Graph
   * Will remove only parents-children Connections.
   * 
   * @param c, the GraphParent-cell whose children will be removed
   */
  public void deleteChildren(GraphCell c)
  {
    MyModel mm=(MyModel)graph.getModel();
    Set edges=mm.getEdges(mm,new Object[]{c});
    
    Object[] edgesAr=edges.toArray();
    
    List targetList=new ArrayList();
    for (int i=0;i<edgesAr.length;i++)
    {
      Object source=mm.getSourceVertex(mm,edgesAr[i]);
      // Only edges leaving c lead to removable children. Edges arriving at c are dropped from the
      // set, so the link to c's own parent stays.
      if (source==c)
         // Edge goes out to other Target, these may be removed
         targetList.add(mm.getTargetVertex(mm,edgesAr[i]));
      else
        edges.remove(edgesAr[i]); 
    }
    // Add the outgoing edges themselves
    targetList.addAll(edges);
    // Descendants add the children's ports, so the vertices are removed together with their ports.
    targetList=mm.getDescendants(mm,targetList.toArray());
    mm.remove(targetList.toArray()); 
  }

  /**
   * Execute a 'Don't mix' / "!" action
   * 
   */
  public void DrawReduce()
  {
    printTrace("DrawReduce");
    // currentCell must hold a cell whose user object is a Tincture. valueChanged only sets it that
    // way when it enables "!".
    DefaultGraphCell c=(DefaultGraphCell)currentCell;
    
    List reduceResults=alchemyRules.reduceTincture((Tincture)c.getUserObject());
   
    MyModel mm=(MyModel)graph.getModel();
   
    // The removal and the redraw happen between beginUpdate and endUpdate, so they reach the model
    // as one update.
    mm.beginUpdate();
    deleteChildren(c);
    DrawChildren(reduceResults,c);
    mm.endUpdate();
    graph.clearSelection();
    currentCell=null;
    EnableAlchemy(alchemyRules.toArray(),true);
  }

  /**
   * DrawTinctureAt, draw an Tincture at given position p
   * 
   * @param t, Tincture, (future) GraphCell to be added
   * @param p, position where the added root node sits 
   * @return, Port for next drawing approaches like connect-lines
   */
  public Port DrawTinctureAt(Tincture t,Point p)
  {
    // first the middle node with root tincture
    Port rootPort=insert(p, t);
    //add first two children, regardless whatever their results are
    // left part
    Port leftPort=insert(new Point(p.x+50,p.y-30), String.valueOf(t.Left));
    // The Left and Right values are always drawn as two connector children, 30 pixels above and
    // below, 50 to the right. The root port is returned so the caller can link this tincture to
    // its parent.
    Port rightPort=insert(new Point(p.x+50,p.y+30), String.valueOf(t.Right));
    connect(rootPort, leftPort);
    connect(rootPort, rightPort);
    return rootPort;
  }

  /**
   * Draw One Alchemy-Step
   * In case of an initial Insert , add new Tincture at
   * startLoc .. Else add appropriate children's
   * nodes to the currentCell Element.
   *
   * @param sRule
   */
  public void DrawAlchemy(String sRule) {
    // all rules are defined by their result strings
    Tincture tAdd = alchemyRules.findTincture(sRule);
    MyModel mm=(MyModel)graph.getModel();
    // With no current cell, a new tree is drawn at startLoc and the next one goes 90 pixels lower.
    // This is the same spacing DrawChildren uses between siblings.
    if (currentCell == null) {
      // Start node: draw a new Tincture below the previous ones
      mm.beginUpdate();
      DrawTinctureAt(tAdd,startLoc);
      mm.endUpdate();
      startLoc.y+=90;
      EnableAlchemy(alchemyRules.toArray(),true);
      // enable all possible menu rules
    } else {
      Set edges=mm.getEdges(mm,new Object[]{currentCell});
      
      DefaultGraphCell sourceCell=null;
      // Only a cell with a single edge gets a source vertex. For a connector this is the edge from
      // its parent tincture.
      if (edges.size()==1)
        {
          Object edge=edges.toArray()[0];
          
          sourceCell=(DefaultGraphCell)mm.getSourceVertex(mm,edge);
        }
      if (sourceCell==null)
        {printTrace("Fehler: Kein Vorganger gefunden !"); return;}

      Tincture tSource = (Tincture) sourceCell.getUserObject();
      
      // The selected cell is a connector, its name is a number
      String sCellName=graph.convertValueToString(currentCell);
      // currentCell must be a connector here, since its label is parsed as an int. A non-numeric
      // label throws NumberFormatException.
      int value = Integer.parseInt(sCellName);
      List tResultList = alchemyRules.CombineTincture(tSource, tAdd, value);
      
      // allow Editing a not last Child
      mm.beginUpdate();
      // All children of the parent tincture are replaced, not only the selected connector's
      // branch. This lets an earlier step be edited again.
      deleteChildren(sourceCell);
      DrawChildren(tResultList,sourceCell);
      mm.endUpdate();
      EnableAlchemy(alchemyRules.toArray(), true);
    }
    //always reset currentCell
    currentCell = null;
    
  }

  /**
   * Factory method to create Alchemy ToolBar including
   * all appropriate Alchemy Buttons for the List of
   * actually given Tinctures
   *
   * @return JToolBar, the ToolBar
   */
  public JToolBar createAlchemyToolBar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);
    // Vertical separation and no floating
    toolbar.setOrientation(SwingConstants.VERTICAL);
    // createAlchemyToolBar runs from the alchemyToolBar field initializer, before the constructor
    // body has created graph. It may only use alchemyRules and alchemyButtons, which are declared,
    // and so initialized, above that field. The grid holds size() tinctures plus the "!" button in
    // two columns. For example, 7 rules give 7/2+1 = 4 rows, which is 8 slots for 8 buttons.
    GridLayout gl = new GridLayout((alchemyRules.size() / 2) + 1, 2);
    toolbar.setLayout(gl);
    alchemyButtons.clear();
    // empty the List of enabled Buttons at each building
    enabledToolBarButtons=null;
    // As first create the "reduce" alchemy element
    final MyJButton reduceButton = new MyJButton("Dm");
    reduceButton.setAction(new
                           AbstractAction("!") {
      public void actionPerformed(ActionEvent e) {
        // SelectionChangesEnabled starts false, so valueChanged ignores every selection until a
        // toolbar button or a load sets it true. It is turned off while drawing so that selection
        // events fired by the model changes, and by clearSelection in DrawReduce, return early.
        SelectionChangesEnabled=false;
        DrawReduce();
        SelectionChangesEnabled=true;
      }
    });
    alchemyButtons.put("!", reduceButton);
    toolbar.add(reduceButton);
    reduceButton.setEnabled(false);
    Tincture tinc;
    for (int i = 0; i < alchemyRules.size(); i++) {
      tinc = (Tincture) alchemyRules.get(i);
      MyJButton newButton = new MyJButton("Dm");
      newButton.setAction(new
                          AbstractAction(tinc.Name) {
        public void actionPerformed(ActionEvent e) {
          JButton temp = (JButton) e.getSource();
          SelectionChangesEnabled=false;
          // The button text is the action name, which is tinc.Name. That name is looked up again
          // by findTincture.
          DrawAlchemy(temp.getText());
          SelectionChangesEnabled=true;
        }
      }); // add the Element-Button to the Toolbar
      toolbar.add(newButton);
      alchemyButtons.put(alchemyRules.getName(i), newButton);
    }
    return toolbar;
  }

  ImageIcon getConnectIcon() {
    URL connectUrl;
    if (graph.isPortsVisible())
      connectUrl =
      getClass().getClassLoader().getResource("connecton.gif");
    else
      connectUrl =
      getClass().getClassLoader().getResource("connectoff.gif");
    return new ImageIcon(connectUrl);
  }

  public JToolBar createToolBar() {
    JToolBar toolbar = new JToolBar();
    toolbar.setFloatable(false);

    URL insertUrl =
      getClass().getClassLoader().getResource("insert.gif");
    ImageIcon insertIcon = new ImageIcon(insertUrl);
    Action insertAction = new
      AbstractAction("Insert", insertIcon) {
      public void actionPerformed(ActionEvent e) {
        insert(new Point(10, 10), "");
      }
    };
    insertAction.putValue(Action.SHORT_DESCRIPTION, "Insert New");
    toolbar.add(insertAction);

    ImageIcon connectIcon = getConnectIcon();

    Action connectAction = new
      AbstractAction("Connect", connectIcon) {
      public void actionPerformed(ActionEvent e) {
        graph.setPortsVisible(!graph.isPortsVisible());
        putValue(Action.SMALL_ICON, getConnectIcon());
      }
    };
    connectAction.putValue(Action.SHORT_DESCRIPTION, "Connect Mode");
    toolbar.add(connectAction);

    toolbar.addSeparator();

    URL undoUrl =
      getClass().getClassLoader().getResource("undo.gif");
    ImageIcon undoIcon = new ImageIcon(undoUrl);
    undo = new
      AbstractAction("Undo", undoIcon) {
      public void actionPerformed(ActionEvent e) {
        undo();
      }
    };
    undo.putValue(Action.SHORT_DESCRIPTION, "Undo");
    undo.setEnabled(false);
    toolbar.add(undo);

    URL redoUrl =
      getClass().getClassLoader().getResource("redo.gif");
    ImageIcon redoIcon = new ImageIcon(redoUrl);
    redo = new
      AbstractAction("Redo", redoIcon) {
      public void actionPerformed(ActionEvent e) {
        redo();
      }
    };
    redo.putValue(Action.SHORT_DESCRIPTION, "Redo");
    redo.setEnabled(false);
    toolbar.add(redo);

    toolbar.addSeparator();

    // Custom Action Classes
    Action action = TransferHandler.getCopyAction();
    URL url =
      getClass().getClassLoader().getResource("copy.gif");
    action.putValue(Action.SMALL_ICON, new ImageIcon(url));
    toolbar.add(copy =
                new EventRedirector(action, new ImageIcon(url)));
    copy.putValue(Action.SHORT_DESCRIPTION, "Copy");

    action = TransferHandler.getPasteAction();
    url = getClass().getClassLoader().getResource("paste.gif");
    action.putValue(Action.SMALL_ICON, new ImageIcon(url));
    toolbar.add(paste =
                new EventRedirector(action, new ImageIcon(url)));
    paste.putValue(Action.SHORT_DESCRIPTION, "Paste");

    action = TransferHandler.getCutAction();
    url = getClass().getClassLoader().getResource("cut.gif");
    action.putValue(Action.SMALL_ICON, new ImageIcon(url));
    toolbar.add(cut =
                new EventRedirector(action, new ImageIcon(url)));
    cut.putValue(Action.SHORT_DESCRIPTION, "Cut");

    URL removeUrl =
      getClass().getClassLoader().getResource("delete.gif");
    ImageIcon removeIcon = new ImageIcon(removeUrl);
    remove = new
      AbstractAction("Remove", removeIcon) {
      public void actionPerformed(ActionEvent e) {
        if (!graph.isSelectionEmpty()) {
          Object cells[] = graph.getSelectionCells();
          // Descendants are included so that ports are removed together with their vertices.
          cells = graph.getDescendants(cells);
          graph.getModel().remove(cells);
        }
        // This reset to 200 must match the initial y of startLoc, so that an emptied graph starts
        // again at the top.
        if (graph.getModel().getRootCount()==0) startLoc.y=200;
      }
    };

    remove.setEnabled(false);
    remove.putValue(Action.SHORT_DESCRIPTION, "Remove");
    toolbar.add(remove);

    toolbar.addSeparator();

    URL zoomUrl =
      getClass().getClassLoader().getResource("zoom.gif");
    ImageIcon zoomIcon = new ImageIcon(zoomUrl);
    Action zoom = new
      AbstractAction("Zoom", zoomIcon) {
      public void actionPerformed(ActionEvent e) {
        graph.setScale(1);
      }
    };
    zoom.putValue(Action.SHORT_DESCRIPTION, "Zoom 100%");
    toolbar.add(zoom);

    URL zoomInUrl =
      getClass().getClassLoader().getResource("zoomin.gif");
    ImageIcon zoomInIcon = new ImageIcon(zoomInUrl);
    Action zoomin = new
      AbstractAction("Zoom In", zoomInIcon) {
      public void actionPerformed(ActionEvent e) {
        // The scale doubles on each click, for example 1, then 2, then 4. Zoom Out halves it the
        // same way.
        graph.setScale(2 * graph.getScale());
      }
    };
    zoomin.putValue(Action.SHORT_DESCRIPTION, "Zoom In");
    toolbar.add(zoomin);

    URL zoomOutUrl =
      getClass().getClassLoader().getResource("zoomout.gif");
    ImageIcon zoomOutIcon = new ImageIcon(zoomOutUrl);
    Action zoomout = new
      AbstractAction("Zoom Out", zoomOutIcon) {
      public void actionPerformed(ActionEvent e) {
        graph.setScale(graph.getScale() / 2);
      }
    };
    zoomout.putValue(Action.SHORT_DESCRIPTION, "Zoom Out");
    toolbar.add(zoomout);

    toolbar.addSeparator();

    URL groupUrl =
      getClass().getClassLoader().getResource("group.gif");
    ImageIcon groupIcon = new ImageIcon(groupUrl);
    group = new
      AbstractAction("Group", groupIcon) {
      public void actionPerformed(ActionEvent e) {
        group(graph.getSelectionCells());
      }
    };

    group.setEnabled(false);
    group.putValue(Action.SHORT_DESCRIPTION, "Group");
    toolbar.add(group);

    URL ungroupUrl =
      getClass().getClassLoader().getResource("ungroup.gif");
    ImageIcon ungroupIcon = new ImageIcon(ungroupUrl);
    ungroup = new
      AbstractAction("Ungroup", ungroupIcon) {
      public void actionPerformed(ActionEvent e) {
        ungroup(graph.getSelectionCells());
      }
    };
    ungroup.setEnabled(false);
    ungroup.putValue(Action.SHORT_DESCRIPTION, "Ungroup");
    toolbar.add(ungroup);

    toolbar.addSeparator();

    URL toFrontUrl =
      getClass().getClassLoader().getResource("tofront.gif");
    ImageIcon toFrontIcon = new ImageIcon(toFrontUrl);
    tofront = new
      AbstractAction("To Front", toFrontIcon) {
      public void actionPerformed(ActionEvent e) {
        if (!graph.isSelectionEmpty())
          toFront(graph.getSelectionCells());
      }
    };
    tofront.setEnabled(false);
    tofront.putValue(Action.SHORT_DESCRIPTION, "To Front");
    toolbar.add(tofront);

    URL toBackUrl =
      getClass().getClassLoader().getResource("toback.gif");
    ImageIcon toBackIcon = new ImageIcon(toBackUrl);
    toback = new
      AbstractAction("To Back", toBackIcon) {
      public void actionPerformed(ActionEvent e) {
        if (!graph.isSelectionEmpty())
          toBack(graph.getSelectionCells());
      }
    };
    toback.setEnabled(false);
    toback.putValue(Action.SHORT_DESCRIPTION, "To Back");
    toolbar.add(toback);


    toolbar.addSeparator();
    
    Action saveAction = new
      AbstractAction("Save") {
      public void actionPerformed(ActionEvent e) {
          HandleSaveAction();
      }
    };
    saveAction.setEnabled(true);
    toolbar.add(saveAction);
    
    Action loadAction = new
      AbstractAction("Load") {
      public void actionPerformed(ActionEvent e) {
          HandleLoadAction();
      }
    };
    loadAction.setEnabled(true);
    toolbar.add(loadAction);
    
    Action resultsAction = new
      AbstractAction("Results") {
      public void actionPerformed(ActionEvent e) {
        resultsWindow.show();
      }
    };
    resultsAction.setEnabled(true);
    toolbar.add(resultsAction);
    
    
    final JToggleButton toggleButton= new JToggleButton();
    URL usaUrl    = getClass().getClassLoader().getResource("usa.gif");
    ImageIcon usaIcon  = new ImageIcon(usaUrl);
    URL gerUrl   = getClass().getClassLoader().getResource("germany.gif");
    ImageIcon gerIcon = new ImageIcon(gerUrl);
   
    toggleButton.setSelectedIcon(usaIcon);
    toggleButton.setIcon(gerIcon);
    
    // The Action keeps the toggleButton to swap its icons on each click

    
   Action toggleAction = new
      AbstractAction("",gerIcon) {
      public void actionPerformed(ActionEvent e) {
        handleToggleLanguage(toggleButton);
      }
    };
    toggleAction.setEnabled(true);
    toggleAction.putValue(Action.SHORT_DESCRIPTION, "Toggle Language");
    toggleButton.setAction(toggleAction);
    toolbar.add(toggleButton);
    
    Action aboutAction = new
      AbstractAction("About") {
      public void actionPerformed(ActionEvent e) {
          JFrame aboutBox=new AboutFrame(sLanguage); 
          aboutBox.show();
      }
    };
    aboutAction.setEnabled(true);
    toolbar.add(aboutAction);

    return toolbar;
  }
  
  /** 
   * Toggle Language button Handler
   * Simply switches the language flag. A updated Alchemy-Toolbar
   * will deal with changed Strings
   */
  void handleToggleLanguage(JToggleButton tb)
  {
      Icon temp = tb.getSelectedIcon();
      tb.setSelectedIcon(tb.getIcon());
      tb.setIcon(temp);
      // The icons are swapped by hand, so the button is kept unselected. Otherwise the selected
      // icon would show the other flag.
      tb.setSelected(false);
      isGermanLanguage=!isGermanLanguage;
      if (isGermanLanguage)
      {
          JOptionPane.showMessageDialog( frame, "Der Alchemie-Editor verwendet jetzt Regeln aus Kemet/ATITD Deutschland", "Deutsche Alchemie-Regeln gewahlt", JOptionPane.INFORMATION_MESSAGE);
          // The rules object is passed to its own setter.
          alchemyRules.setGermanRules(alchemyRules);
          resultsWindow.setGermanResults();
          sLanguage="de";
       } else
      {
           JOptionPane.showMessageDialog( frame, "The Alchemy-Editor is using original A Tale In The Desert rules now", "English Alchemy-Rules chosen", JOptionPane.INFORMATION_MESSAGE);
           alchemyRules.setEnglishRules(alchemyRules);
           resultsWindow.setEnglishResults();
           sLanguage="en";
        }
      // rebuild the alchemyToolbar according to the new rules
      getInstance().remove( alchemyToolBar );
      // The tincture buttons are rebuilt because the rule set, and with it the names and count,
      // has changed.
      alchemyToolBar = createAlchemyToolBar();
      getInstance().add( alchemyToolBar,BorderLayout.WEST);
      
      frame.show();
  }
  
  /**
   * HandleLoadAction from MyFrontEnd-Menu
   *
   */
  public void HandleLoadAction()
  {
        Object s=xmlFrontend.chooseFile("choose .xml to load a saved Alchemy-Editor-Graphic ");
        // Only a Vector, as written by the xml save, is inserted. Any other result, such as a
        // cancelled dialog, is ignored.
        if (s instanceof Vector) 
        { 
          Vector v = (Vector)s; 
          Object[] cells=(Object[])v.get(0); 
          Map attrib=(Map)v.get(1);
          graph.getGraphLayoutCache().insert(cells,attrib,null,null,null);
          // After a load, selection handling is switched on even if no toolbar action has run yet.
          SelectionChangesEnabled=true;
        } 
  }   
  
  /** 
   * Save the Graph either as a .png / .jpg picture or as .xml,
   * depending on the chosen file extension.
   */
  public void HandleSaveAction()
  {
    JFileChooser chooser = new JFileChooser();
    // May not accept multiple file types
    chooser.setAcceptAllFileFilterUsed(false);
    // Confirm-Button shall read "Save" instead of "Open" !
    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
    // pictures are saveable as PNG or JPG only
    MyFileFilter ff = new MyFileFilter(new String[]{"png","jpg"},".png or .jpg compressed Graphics - Save only, no LOAD !");
    chooser.setFileFilter( ff );
    MyFileFilter fSave = new MyFileFilter(new String[]{"xml"},".xml to save");
    chooser.addChoosableFileFilter( fSave );

    if( MyXMLFrontend.getSavedDirectory() != null )
      chooser.setCurrentDirectory( MyXMLFrontend.getSavedDirectory() );
    int retval = chooser.showDialog( frame, null );
    if( retval != JFileChooser.APPROVE_OPTION )
      return;
    
    MyXMLFrontend.setSavedDirectory( chooser.getCurrentDirectory() );
    File theFile = chooser.getSelectedFile();
    // The chosen file must pass the active filter, so only png, jpg or xml names get this far.
    if (!chooser.accept(theFile))
      return;
    if (theFile != null) {
      // get File Extension
      String sExt = MyFileFilter.getExtension(theFile.getName());
      if (sExt.equals("jpg") || sExt.equals("png")) {
        // keep the size of image
        Rectangle bounds = graph.getBounds();
          
        // The image takes the size of the graph component, not of the drawn cells. TYPE_INT_RGB
        // has no alpha channel.
        BufferedImage bi =
          new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        graph.paint(g2d);
        
        try {
          ImageIO.write(bi, sExt, theFile);
        } catch (IOException ex) {
          System.err.println(ex);
          JOptionPane.showMessageDialog(frame, ex.toString(), theFile.getName(), JOptionPane.ERROR_MESSAGE);
        }
      } else
        if (sExt.equals("xml"))
        {
          try
          {
            FileOutputStream f = new FileOutputStream(theFile);
            XMLEncoder enc = new XMLEncoder(new BufferedOutputStream(f));

            Object[] cells=graph.getRoots();
            cells = graph.getDescendants(cells);
            // Cells are ordered by view stacking, so the saved file keeps the drawing order.
            cells = graph.order(cells);
            Map viewAttributes= GraphConstants.createAttributes(cells,graph.getGraphLayoutCache());
            
            // The load action reads exactly this layout: element 0 is the cell array and element 1
            // is the attribute map. Both sides must change together.
            Vector v=new Vector(); 
            v.add(cells); 
            v.add(viewAttributes); 
            enc.writeObject(v);
            // Closing the encoder flushes the buffered stream to the file.
            enc.close();
          } 
          catch (IOException ix)
          {
            System.err.println(ix);
            JOptionPane.showMessageDialog(frame, ix.toString(), theFile.getName(), JOptionPane.ERROR_MESSAGE);
          }   
        }   
    }
  }
  
  /**
   * Find all current results of the Alchemy Editor Menu
   *
   *@return a List of Strings, Cell-Names of all results, Connectors excluded
   */
  public List getAllResults()
  {
     // The List which will be returned from results
     ArrayList sResultList = new ArrayList();
  
     // the whole root
     Object[] cells=graph.getRoots();
     // all cells
     cells = graph.getDescendants(graph.getRoots());
     // List of all Cells
     cells = graph.order(cells);
     
     for (int i = 0; i < cells.length; i++) 
        {
        if (cells[i] instanceof DefaultGraphCell) 
        {
          Object obj=((DefaultGraphCell)cells[i]).getUserObject();
          // Only Tincture cells with names longer than 2 characters are listed. Connector labels
          // are plain Strings and never match.
          if ( (obj instanceof Tincture) && ( ((Tincture)obj).Name.length() > 2 ))
            sResultList.add(((Tincture)obj).Name);
        }
     }
    return sResultList; 
  }

  // Redirects an action to the graph as event source
  protected class EventRedirector extends AbstractAction {
    protected Action action;

    // Construct Action for the Graph
    public EventRedirector(Action a, ImageIcon ii) {
      super("", ii);
      action = a;
    }

    // Redirect Actions to the Graph
    public void actionPerformed(ActionEvent e) {
      // The event is rebuilt with graph as its source, because the TransferHandler copy, cut and
      // paste actions act on the component that sent the event.
      e =
        new ActionEvent(graph, e.getID(), e.getActionCommand(),
                        e.getModifiers());
      action.actionPerformed(e);
    }
  }

  public class MyJButton extends JButton {

    MyJButton(String name) // String name is not used
    {
    }

    void setAction(AbstractAction a) {
      super.setAction(a);
      Dimension min = new Dimension(50, 25);
      this.setSize(min);
    }

  }

  public class MyGraph extends JGraph {

    public MyGraph(GraphModel m) {
      super(m);
      setMarqueeHandler(new MyMarqueeHandler());
      setPortsVisible(false);
      setGridEnabled(true);
      setGridSize(6);
      setTolerance(2);
    }

    /**
     * Overrides parent to return a plain EdgeView
     */
    protected EdgeView createEdgeView(Edge e, CellMapper cm) {
      return new EdgeView(e);
    }


    public String getToolTipText(MouseEvent e) {
      if (e != null) {
        // The tooltip shows the rule result for tincture cells. Returning null shows no tooltip.
        Object c = getFirstCellForLocation(e.getX(), e.getY());
        if (c != null && c instanceof DefaultGraphCell) {
          Object obj=((DefaultGraphCell)c).getUserObject();
          if (obj instanceof Tincture)
            return AlchemyRules.getInstance().getResult(((Tincture)obj).Name);
        }
      }
      return null;
    }
  }

  public class MyMarqueeHandler extends BasicMarqueeHandler {

    protected Point start, current;

    protected PortView port, firstPort;

    /**
     * The right button always forces marquee handling, so mousePressed can show the popup. In
     * connect mode a port under the mouse does the same, so the drag starts a connection.
     */
    public boolean isForceMarqueeEvent(MouseEvent e) {
      // If Right Mouse Button we want to Display the PopupMenu
      if (SwingUtilities.isRightMouseButton(e))
        // Return Immediately
        return true;
      // Find and Remember Port
      port = getSourcePortAt(e.getPoint());
      // If Port Found and in ConnectMode (=Ports Visible)
      if (port != null && graph.isPortsVisible())
        return true;
      // Else Call Superclass
      return super.isForceMarqueeEvent(e);
    }

    public void mousePressed(final MouseEvent e) {
      // If Right Mouse Button
      if (SwingUtilities.isRightMouseButton(e)) {
        // Scale From Screen to Model
        Point loc = (Point) graph.fromScreen(e.getPoint());
        // Find Cell in Model Coordinates
        Object cell = graph.getFirstCellForLocation(loc.x, loc.y);
        // Create PopupMenu for the Cell
        JPopupMenu menu = createPopupMenu(e.getPoint(), cell);
        // Display PopupMenu
        menu.show(graph, e.getX(), e.getY());
      }

      // Else if in ConnectMode and Remembered Port is Valid
      else if (port != null && !e.isConsumed() && graph.isPortsVisible()) {
        // Remember Start Location
        start = toPoint(graph.toScreen(port.getLocation(null)));
        firstPort = port;
        e.consume();
      } else
        super.mousePressed(e);
    }

    public void mouseDragged(MouseEvent e) {
      // If remembered Start Point is Valid
      if (start != null && !e.isConsumed()) {
        // Fetch Graphics from Graph
        Graphics g = graph.getGraphics();
        // Reset Remembered Port
        paintConnector(Color.black, graph.getBackground(), g);
        // Find Port under Mouse and Repaint Connector
        port = getTargetPortAt(e.getPoint());
        if (port != null)
          current = toPoint(graph.toScreen(port.getLocation(null)));
        else
          current = (Point) graph.snap(e.getPoint());
        paintConnector(graph.getBackground(), Color.black, g);
        e.consume();
      }
      super.mouseDragged(e);
    }

    // A port location is a Point2D in double precision
    protected Point toPoint(Point2D p) {
      return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
    }

    // Find a Port View at point
    public PortView getSourcePortAt(Point point) {
      PortView result;
      // Find a Port View in Model Coordinates and Remember
      Point tmp = (Point) graph.fromScreen(new Point(point));
      result = graph.getPortViewAt(tmp.x, tmp.y);
      return result;
    }

    // Find a Cell at point and Return its first Port as a PortView
    protected PortView getTargetPortAt(Point point) {
      // Find a Cell at point
      Object cell = graph.getFirstCellForLocation(point.x, point.y);
      // Loop Children to find PortView
      for (int i = 0; i < graph.getModel().getChildCount(cell); i++) {
        // firstPort is skipped, so a drag cannot end on the port it started from.
        Object tmp = graph.getModel().getChild(cell, i);
        // Get Mapping for Cell
        tmp = graph.getGraphLayoutCache().getMapping(tmp, false);
        // Test
        if (tmp instanceof PortView && tmp != firstPort)
          return (PortView) tmp;
      }
      // If no other port of the cell is found, this falls back to any port view under the point.
      return getSourcePortAt(point);
    }

    public void mouseReleased(MouseEvent e) {
      // If Valid Event, Current and First Port
      if (e != null && !e.isConsumed() && port != null && firstPort != null &&
          firstPort != port) {
        // Then Establish Connection
        connect((Port) firstPort.getCell(), (Port) port.getCell());
        e.consume();
      } else
        // Else Repaint Graph Model
        graph.repaint();
      // Reset Global Vars
      firstPort = port = null;
      start = current = null;
      super.mouseReleased(e);
    }

    public void mouseMoved(MouseEvent e) {
      if (e != null && getSourcePortAt(e.getPoint()) != null && !e.isConsumed() &&
          graph.isPortsVisible()) {
        graph.setCursor(new Cursor(Cursor.HAND_CURSOR));
        e.consume();
      }
      super.mouseReleased(e);
    }

    //
    // Custom Renderer
    //

    // Use the Preview Flag to Draw a Highlighted Port
    protected void paintConnector(Color fg, Color bg, Graphics g) {
      // Set the Color
      g.setColor(fg);
      // Use the Graph Background as the XOR Color
      g.setXORMode(bg);
      // Highlight the Current Port
      paintPort(graph.getGraphics());
      // If Valid First Port Start and Current Point
      if (firstPort != null && start != null && current != null)
        // Then Draw A Line From Start to Current Point
        g.drawLine(start.x, start.y, current.x, current.y);
    }

    // Use the Preview Flag to Draw a Highlighted Port
    protected void paintPort(Graphics g) {
      // If Current Port is Valid
      if (port != null) {
        // If Not Floating Port...
        boolean o =
          (GraphConstants.getOffset(port.getAttributes()) != null);
        // ...Then use Parent's Bounds
        Rectangle r =
          (o) ? port.getBounds().getBounds() : port.getParentView().getBounds().getBounds();
        r = (Rectangle) graph.toScreen(new Rectangle(r));
        // The highlight rectangle grows by 3 pixels on every side. For example, 25x25 becomes
        // 31x31.
        r.setBounds(r.x - 3, r.y - 3, r.width + 6, r.height + 6);
        // Paint Port in Preview (=Highlight) Mode
        graph.getUI().paintCell(g, port, r, true);
      }
    }
  }
  // override JGraphModels ACCEPT Methods
  public class MyModel extends DefaultGraphModel {

    /**
     * An edge is refused if its source would be the same port as its target. An edge with no
     * target yet accepts any source.
     */
    public boolean acceptsSource(Object edge, Object port)
    {
      // an edge may not start at its own target port
      if ( ((Edge)edge).getTarget() != port)
      {

        return true;

      } else

       return false;

    }

    /**
     * An edge is refused if its target would be the same port as its source.
     */
    public boolean acceptsTarget(Object edge, Object port)

    {

      // an edge may not end at its own source port
      if ( ((Edge)edge).getSource() != port)
      {

        return true;

      } else

       return false;

    }
  }
}
