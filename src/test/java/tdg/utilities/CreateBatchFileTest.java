/*
 * Builds a datasets tree holding one site with one HTML page and one text file, then runs
 * CreateBatchFile in a separate process. It checks the printed script for the folder and copy
 * lines, and for the learning and checking commands with their log and results redirections. It
 * also checks that nothing mentions the non-HTML files.
 */
package tdg.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateBatchFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsTheExperimentScriptForEverySite() throws Exception {
		File site = tmp.newFolder("datasets", "books", "abebooks");
		Files.writeString(new File(site, "page-0001.html").toPath(), "<html></html>");
		Files.writeString(new File(site, "notes.txt").toPath(), "not a page");
		// Plain files beside the categories and the sites are no folders to list.
		Files.writeString(new File(site.getParentFile(), "README").toPath(), "sites");
		Files.writeString(new File(site.getParentFile().getParentFile(), "README").toPath(), "categories");
		// The program reads ../../datasets and closes its standard output, so it runs in a JVM of
		// its own, two folders below the datasets.
		File workingDirectory = tmp.newFolder("run", "here");
		// The child gets this JVM's java binary and class path, and merging its error output puts
		// any failure into the assertion messages.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), CreateBatchFile.class.getName()).directory(workingDirectory)
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from blocking the child.
		String script = new String(process.getInputStream().readAllBytes());
		assertEquals(script, 0, process.waitFor());

		assertTrue(script, script.startsWith("@echo off"));
		assertTrue(script, script.contains("mkdir output\\books\\abebooks\n"));
		assertTrue(script, script.contains("copy ../../datasets/books/abebooks/page-0001.html output\\books\\abebooks> nul\n"));
		assertTrue(script, !script.contains("notes.txt"));
		assertTrue(script, !script.contains("README"));
		// The learning line passes the tokeniser configuration, the output folder and the two
		// numbers, appending to the site log and the shared results file.
		assertTrue(script, script.contains("config/TextTagTokeniser.xml output/books/abebooks 1 17 "
				+ "2>> output\\books\\abebooks\\abebooks.log 1>> output\\results.csv\n"));
		assertTrue(script, script.contains("java tdg.cedar.experiments.Checker ../../datasets/books/abebooks "
				+ "output\\books\\abebooks 2>> output\\books\\abebooks\\abebooks.log 1>> output\\results.csv\n"));
	}
}
