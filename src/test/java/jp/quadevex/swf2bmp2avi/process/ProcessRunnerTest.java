/*
 * Checks that the simple process launcher returns the launched command's exit status.
 */
package jp.quadevex.swf2bmp2avi.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProcessRunnerTest {

	@Test
	void execSimpleReturnsTheExitCodeOfTheCommand() throws Exception {
		// The shell sleeps briefly and then exits with 3, the value the call must return.
		assertEquals(3, ProcessRunner.execSimple("sh", "-c", "sleep 0.2; exit 3"));
	}
}
