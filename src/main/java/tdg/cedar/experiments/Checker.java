/*
 * Averages recall over a set of expected .dat files: main takes the expected folder then the
 * extracted folder, pairs each expected file with the file of the same name in the second folder,
 * collects computeRecall for each pair in a Statistic, and prints the mean and the standard
 * deviation separated by a tab.
 */
package tdg.cedar.experiments;

import java.io.File;
import java.net.URI;

import tdg.cedar.utilities.Statistic;
import tdg.cedar.utilities.URIUtils;
import tdg.cedar.utilities.UTF8FileUtil;

public class Checker {
  
  public static void main(String[] args) throws Throwable{
    assert args != null;
    assert args.length == 2;
    
    String correctDataPath = args[0];
    String extractedDataPath = args[1];
    
    File correctDataFolder = new File(correctDataPath);
    File[] correctDataFiles = correctDataFolder.listFiles(new DataFileFilter());
    
    File extractedDataFolder = new File(extractedDataPath);
    
    assert correctDataFolder.isDirectory();
    assert extractedDataFolder.isDirectory();
    
    Statistic recall = new Statistic();
    
    for(File correctDataFile : correctDataFiles){
      
      URI correctDataURI = correctDataFile.toURI();
      URI extractedDataURI = URIUtils.createURI(extractedDataPath, URIUtils.getFileName(correctDataURI));
      
      recall.collect(computeRecall(correctDataURI,extractedDataURI));
    }
    
    System.out.print(recall.getMean());
    System.out.print("\t");
    System.out.print(recall.getStdev()); 
    
  }
  
  /**
   * Each non-empty expected line is searched for in the remaining extracted text and, when found,
   * its first occurrence is deleted so one span counts only once. E.g. lines a, a, b against "a
   * b": the first a is found, the second is missing, b is found, so recall is 2/3; a file with no
   * non-empty lines gives 0/0, which is NaN.
   */
  public static double computeRecall(URI correctDataFile, URI extractedDataFile) throws Exception {
    
    int tp = 0;
    int fn = 0;
    
    String correctData = UTF8FileUtil.readFile(correctDataFile);
    StringBuffer extractedData = new StringBuffer(UTF8FileUtil.readFile(extractedDataFile));
    
    for(String field:correctData.split("\\r?\\n")){
      if(field.length() > 0){
        int index = extractedData.indexOf(field);
        if(index < 0){
          fn++;
        }
        else {
          tp++;
          extractedData.replace(index, index+field.length(), "");
        }
      }
    }
    double result = (double)tp/(tp+fn);
    return result;
    
  }
  
  
}
