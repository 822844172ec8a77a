/*
 * Runs the example program against a freshly reloaded test database with its output captured, then
 * checks the printed participant and found baptism.
 */
package eelk.koguja.example;

import static org.junit.Assert.assertTrue;

import eelk.koguja.lib.TestDb;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Job 47: the example program stores a baptism and finds it again.
 */
public class ExampleTest {

	@Test
	public void storesAndFindsBaptism() throws Exception {
		TestDb.reload();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures output as UTF-8, decoded the same way below; the finally block puts the real
		// System.out back even if main throws.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			Example.main(new String[] {TestDb.URL, TestDb.USER, TestDb.PASSWORD});
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString(StandardCharsets.UTF_8);
		// The whole output is the failure message, so a failed check shows what was printed.
		assertTrue(printed, printed.contains("Participant: Kadri Ristiema"));
		assertTrue(printed, printed.contains("Found baptism: id 1, document 1"));
	}
}
