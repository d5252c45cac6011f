/*
 * File chooser filter that passes directories, and files whose extension equals one of the given
 * strings. The extension is taken after the last dot and lower-cased.
 */
import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

public class MyFileFilter extends FileFilter {
  ArrayList AcceptedExtensions = new ArrayList(20);
  String sDescription = null;
  MyFileFilter(String[] sTypes, String sDesc){
    for (int i = 0; i< sTypes.length; i++){
      AcceptedExtensions.add(i,sTypes[i]);
    }
    sDescription = sDesc;
  }

  public boolean accept(File f){
    String sExt = getExtension(f.getName());
    boolean result = false;
    
    if (f.isDirectory()) //we should accept directories !!!
      return true;
    for (int i =0; i < AcceptedExtensions.size(); i++){
      // The comparison is case-sensitive against the listed strings, so only lower-case entries
      // can match.
      if (((String) AcceptedExtensions.get(i)).compareTo(sExt) == 0){
    result = true;
      }
    }
    return result;
  }  
  public String getDescription(){
    return sDescription;
  }
  /**
   * "Data.XML" gives "xml". A name without a dot gives "".
   */
  static String getExtension( String filename){
    int i = filename.lastIndexOf('.');
    String result = "";
    if (i > -1)
      result = filename.substring(i+1).toLowerCase();
    return result;
  }
}
