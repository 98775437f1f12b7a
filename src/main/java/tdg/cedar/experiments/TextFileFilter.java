/*
 * Accepts files whose name ends in .txt, case-sensitive; CheckerPR lists both folders with it.
 */
package tdg.cedar.experiments;

import java.io.File;
import java.io.FileFilter;

public class TextFileFilter implements FileFilter{

  @Override
  public boolean accept(File file) {
    assert file != null;
    boolean result = file.getName().endsWith(".txt"); 
    return result;
  }

}
