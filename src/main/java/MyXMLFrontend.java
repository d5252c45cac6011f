/*
 * Loads a Java object from an XML file in the java.beans XML format. The source can be a stream, a
 * given file, or a file picked in an open dialog. chooseFile limits the chooser to .xml files and
 * opens it in the shared savedDirectory. It then stores the directory the user ended in and passes
 * the file to loadFile, which checks the extension again before decoding. Cancelling, a non-xml
 * file or a read error gives null.
 */
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

class MyXMLFrontend{
  JFrame frame=null;
   public MyXMLFrontend(JFrame f){
     frame = f;
 }
 public Object loadStream(InputStream is){
   XMLDecoder decoder = new XMLDecoder(new BufferedInputStream( is ) );
   decoder.close();
   return decoder.readObject();
 }
 public Object loadFile(File f){
   if (f != null) {
     String sExt = MyFileFilter.getExtension(f.getName());
     if (sExt.equals("xml")){
       try {
         return loadStream(new FileInputStream(f));
       }
       catch (IOException ex) {
         System.err.println(ex);
         return null;
       }
     }
   }
   return null;
 }
 Object chooseFile(String selectMessage){
   JFileChooser chooser = new JFileChooser();
   chooser.setAcceptAllFileFilterUsed(false);
   chooser.setDialogType( JFileChooser.OPEN_DIALOG);
   MyFileFilter fLoad = new MyFileFilter(new String[]{"xml"},selectMessage);
   chooser.setFileFilter(fLoad);
   // savedDirectory is static, so each dialog opens where the last approved one ended, whichever
   // instance showed it.
   if (getSavedDirectory() != null) chooser.setCurrentDirectory(getSavedDirectory());
   int retval = chooser.showDialog(frame,null);
   if (retval != JFileChooser.APPROVE_OPTION) return null;
   setSavedDirectory(chooser.getCurrentDirectory());
   File theFile = chooser.getSelectedFile();
   if ( !chooser.accept(theFile)) return null;
        return loadFile(theFile);
 }
 
 static File savedDirectory = null;
 public static void setSavedDirectory(File f){
   savedDirectory = f;
 }
 public static File getSavedDirectory(){
   return savedDirectory;
 }
}
