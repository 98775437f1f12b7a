/*
 * Prints a Windows batch script that, for every site folder under every category folder of the
 * dataset tree, copies the site's HTML pages into a matching output folder. The script then runs
 * the jar and the checker on that folder, collecting their standard output as rows of
 * output\results.csv and their errors in a per-site log.
 */
package tdg.utilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import tdg.cedar.experiments.HtmlFileFilter;

public class CreateBatchFile {

	public static void main(String[] args) throws IOException {
		String datasetPath = "../../datasets";
		// This PrintWriter has no auto-flush, so nothing is guaranteed to appear on standard
		// output until it is closed at the end.
		PrintWriter pr = new PrintWriter(System.out);
		pr.println("@echo off");
		pr.println();
		pr.println();
		// The goto skips rmdir when the folder is absent, so mkdir always starts from an empty
		// folder.
		pr.println("if not exist temp goto :notexiststemp");
		pr.println("rmdir temp /s /q");
		pr.println(":notexiststemp");
		pr.println("mkdir temp");
		pr.println();
		pr.println("if not exist output goto :notexistsoutput");
		pr.println("rmdir output /s /q");
		pr.println(":notexistsoutput");
		pr.println("mkdir output");
		pr.println();
		pr
				.println("echo Site	Learning Time (seconds)	Extraction Time	Mean Extraction Time (Seconds)	Standard deviation-Ext time	Recall	Standard deviation-Recall > output\\results.csv");
		File root = new File(datasetPath);
		// listFiles returns null if datasetPath is not a readable directory, and the loop then
		// throws NullPointerException; entry order is not guaranteed. Plain files are passed over.
		for (File category : root.listFiles(File::isDirectory)) {
			pr.println();
			pr.println("echo =================================================");
			pr.println("echo " + category.getName());
			pr.println("echo =================================================");
			pr.println();
			pr.println("mkdir output\\" + category.getName());
			for (File currentSite : category.listFiles(File::isDirectory)) {
				pr.println();
				pr.println("echo " + currentSite.getName());
				pr.println("echo -------------------------------------------------");
				pr.println();
				pr.println("mkdir output\\" + category.getName() + "\\"
						+ currentSite.getName());
				File[] webPages = currentSite.listFiles(new HtmlFileFilter());
				pr.println();
				for (File wp : webPages) {
					pr.println("copy " + wp.getPath() + " output\\"
							+ category.getName() + "\\" + currentSite.getName()
							+ "> nul");
				}
				pr.println();
				// For category books and site abe this prints: java -jar Trinary-1.jar
				// config/TextTagTokeniser.xml output/books/abe 1 17 2>> output\books\abe\abe.log
				// 1>> output\results.csv.
				pr.println("java -jar Trinary-1.jar config"
						+ "/TextTagTokeniser.xml " + "output/"
						+ category.getName() + "/" + currentSite.getName()
						+ " 1 17 " + "2>> output\\" + category.getName() + "\\"
						+ currentSite.getName() + "\\" + currentSite.getName()
						+ ".log 1>> output\\results.csv");
				// currentSite is concatenated as a File, so this argument is its full path under
				// datasetPath rather than its bare name.
				pr.println("java tdg.cedar.experiments.Checker " + currentSite
						+ " output\\" + category.getName() + "\\"
						+ currentSite.getName() + " 2>> output\\"
						+ category.getName() + "\\" + currentSite.getName()
						+ "\\" + currentSite.getName()
						+ ".log 1>> output\\results.csv");
				// Writes an empty line that ends the row the two commands above appended to.
				pr.println("echo. 1>> output\\results.csv");
				pr.println();
			}
		}

		pr.close();
	}

}
