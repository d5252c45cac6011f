/*
 * Shows a window with an HTML page inside a scrolling editor pane. The page is found on the class
 * path under a name built from the given language. The constructor runs all setup through jbInit.
 */
import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class AboutFrame extends JFrame {
  JScrollPane jScrollPane1 = new JScrollPane();
  JEditorPane aboutEdPane = new JEditorPane();
  public AboutFrame(String language) throws HeadlessException {
    try {
      jbInit(language);
    }
    catch(Exception e) {
    }
  }

  private void jbInit(String language) throws Exception {
    URL aboutUrl = null;
    try {
   // For language "de" the resource name is about_de.html. getResource returns null, not an
   // exception, when no such resource exists.
   aboutUrl = this.getClass().getClassLoader().getResource("about_"+language+".html");
    } catch (Exception e){System.err.println("Couldn't create about URL: " + aboutUrl);}
     try {
    aboutEdPane.setPage(aboutUrl);
    } catch (IOException e){
      System.err.println("Attempted to read a bad URL: " + aboutUrl);
    }

    getContentPane().add(jScrollPane1,  BorderLayout.CENTER);
    jScrollPane1.getViewport().add(aboutEdPane, null);
    this.setSize(700, 500);
    setLocationRelativeTo(this);
    setTitle("Uber den Alchemie-Editor / About the Alchemy Editor");
  }
}
