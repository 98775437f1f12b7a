/*
 * Scores extracted text against expected text by line matching and, for each expected .txt file,
 * reports the precision and recall of the extracted .txt file that scores best. main takes the
 * expected folder then the extracted folder and prints the expected folder's parent name and own
 * name. For each expected file it calls getF1 against every extracted file with fresh Statistic
 * objects, keeping the pair from the highest F1.
 */
package tdg.cedar.experiments;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

import tdg.cedar.utilities.Statistic;
import tdg.cedar.utilities.StringCleaner;
import tdg.cedar.utilities.UTF8FileUtil;

/**
 * Checker simplified to compute recall and precision and F-measure
 */
public class CheckerPR {

  public static void main(String[] args) throws Throwable {
      assert args != null;
      assert args.length == 2;

      String correctDataPath = args[0];
      String extractedDataPath = args[1];
      
      Statistic selectedPrecision = null;
      Statistic selectedRecall = null;

      File correctDataFolder = new File(correctDataPath);
      File[] correctDataFiles = correctDataFolder.listFiles(new TextFileFilter());

      File extractedDataFolder = new File(extractedDataPath);
      File[] extractedDataFiles = extractedDataFolder.listFiles(new TextFileFilter());
      
      assert correctDataFolder.isDirectory();
      assert extractedDataFolder.isDirectory();

      System.out.println(correctDataFolder.getParentFile().getName());
      System.out.println(correctDataFolder.getName());

      //Traverse manually extracted data 
      for (File correctDataFile : correctDataFiles) {

          double maxF1 = -1;
          // Nothing is selected yet for this file; with no F1 above -1 nothing is printed for it.
          selectedPrecision = null;

          //Compare to all the extracted templates and select the one that maximize the F1
          for (File extractedDataFile : extractedDataFiles) {
              Statistic recall = new Statistic();
              Statistic precision = new Statistic();

              double f1 = getF1(correctDataFile, extractedDataFile, recall, precision);
              // Because of >=, a later candidate with an equal F1 replaces an earlier one, so ties
              // go to the last file in listing order.
              if(f1 >= maxF1){
                  selectedPrecision = precision;
                  selectedRecall = recall;
                  maxF1 = f1;
              }
          }

          if (selectedPrecision != null) {
              System.out.println(FilenameUtils.getBaseName(correctDataFile.getName()) + "\t" 
                      + selectedPrecision.getMean() + "\t"
                      + selectedRecall.getMean());
          }
      }

  }

    /**
     * Returns F1 and adds this pair's recall and precision to the given statistics; tp counts
     * expected lines matched, fn those unmatched, fp extracted lines never matched.
     */
    public static double getF1(File correctDataFile, File extractedDataFile, 
            Statistic recall, Statistic precision) throws IOException {

        Set<Integer> correctLines = new HashSet<Integer>();
        
        int tp = 0;
        int fn = 0;
        int fp = 0;
        double result = 0;

        String correctData = UTF8FileUtil.readFile(correctDataFile.toURI());
        String extractedData = UTF8FileUtil.readFile(extractedDataFile.toURI());

        String[] correctfields = correctData.split("\\r?\\n");
        String[] extractedFields = extractedData.split("\\r?\\n");
        
        // If the cleaned extracted text is empty no matching runs, leaving tp and fn at zero, so
        // recall is 0/0, which is NaN.
        if (StringCleaner.cleanString(extractedData).length() != 0) {
            for (String correctfield : correctfields) {
                
                boolean found = false;

                correctfield = StringCleaner.cleanString(correctfield);
                
                // A blank cleaned expected line skips the scan, so found stays false and it still
                // counts as a false negative.
                if(correctfield.length() != 0){
                
                    for (int i = 0; i < extractedFields.length && !found ; i++) {
                        
                        String extractedField = StringCleaner.cleanString(extractedFields[i]);

                        if(extractedField.length() > 0){
                            // Either direction of containment counts, so a short extracted line
                            // inside a longer expected line is also a hit.
                            if(extractedField.contains(correctfield) 
                                    || correctfield.contains(extractedField)){
                                found = true;
                                tp++;
                                // The matched text is cut out of the stored extracted line, so
                                // later expected lines can only match what is left; the set
                                // records each index once however many hits it takes.
                                extractedFields[i] = extractedField.replace(correctfield, "");
                                correctLines.add(i);
                            }
                        }
                    }
                }
                
                if(!found) {
                    fn++;
                }
            }
        }
        
        fp = extractedFields.length - correctLines.size();

        double recallD = (double) tp / (tp + fn);
        double precisionD = (double) tp / (tp + fp);
        
        recall.collect(recallD);
        precision.collect(precisionD);
        
        // E.g. 3 expected lines, 2 of them found in the first of 3 extracted lines: tp=2, fn=1,
        // fp=3-1=2, recall 2/3, precision 0.5, F1 about 0.571; with both at zero F1 is NaN and is
        // never selected.
        result = 2 * (precisionD * recallD) / (precisionD + recallD);
        
        return result;

    }
  
}
