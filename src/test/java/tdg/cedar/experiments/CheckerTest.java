package tdg.cedar.experiments;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String run(boolean precisionAndRecall, File correct, File extracted) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured through a stream that flushes on every write; the old stream is put
		// back even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			String[] args = { correct.getPath(), extracted.getPath() };
			if (precisionAndRecall) {
				CheckerPR.main(args);
			} else {
				Checker.main(args);
			}
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	static void write(File folder, String name, String contents) throws Exception {
		Files.writeString(new File(folder, name).toPath(), contents);
	}

	@Test
	public void checkerPrintsMeanAndDeviationOfRecall() throws Throwable {
		File correct = tmp.newFolder("correct");
		File extracted = tmp.newFolder("extracted");
		// a: one of two lines found; b: its line found inside markup; c.txt is not a data file.
		write(correct, "a.dat", "Dune\nEmma\n");
		write(extracted, "a.dat", "Dune\nUlysses\n");
		write(correct, "b.dat", "Emma\n");
		write(extracted, "b.dat", "<b>Emma</b>");
		write(correct, "c.txt", "Hamlet\n");

		// The first figure is the mean recall and the second is its deviation.
		String[] figures = run(false, correct, extracted).split("\t");
		// Recalls of 1/2 and 1 give a mean of 0.75; the deviation divides by n - 1, giving
		// sqrt((0.0625 + 0.0625) / 1), which is sqrt(0.125).
		assertEquals(0.75, Double.parseDouble(figures[0]), 1e-9);
		assertEquals(Math.sqrt(0.125), Double.parseDouble(figures[1]), 1e-9);

		// Lines end in CRLF or LF, whatever the platform's own line separator.
		write(correct, "d.dat", "Dune\r\nEmma\r\n");
		write(extracted, "d.dat", "<b>Dune</b> <b>Emma</b>");
		assertEquals(1.0, Checker.computeRecall(new File(correct, "d.dat").toURI(), new File(extracted, "d.dat").toURI()),
				1e-9);
	}

	@Test
	public void checkerPRPicksTheExtractedFileWithTheBestF1() throws Throwable {
		// correct is nested in site, so the first two lines printed are site and correct.
		File correct = tmp.newFolder("site", "correct");
		File extracted = tmp.newFolder("extracted");
		write(correct, "a.txt", "Dune\nEmma\n");
		// x: precision 2/3, recall 1, F1 0.8; y: precision 1, recall 1/2, F1 2/3.
		write(extracted, "x.txt", "Dune\n<i>Emma</i>\nJunk\n");
		write(extracted, "y.txt", "Dune\n");

		// b and y match no extracted file, so their F1 is never above -1 and nothing is printed
		// for them, before a or after it.
		write(correct, "b.txt", "Hamlet\n");
		write(correct, "y.txt", "Hamlet\n");

		String[] lines = run(true, correct, extracted).split("\n");
		assertEquals(3, lines.length);
		assertEquals("site", lines[0]);
		assertEquals("correct", lines[1]);
		String[] figures = lines[2].split("\t");
		assertEquals("a", figures[0]);
		// The figures are name, precision and recall; x wins with an F1 of 0.8 over y's 2/3.
		assertEquals(2.0 / 3, Double.parseDouble(figures[1]), 1e-9);
		assertEquals(1.0, Double.parseDouble(figures[2]), 1e-9);
	}
}
