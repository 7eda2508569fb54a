/*
 * Checks three readers of whole files. DebugUtil's hex dump is printed into a captured System.out.
 * BinaryFileAccess reads zero-ended UTF-8 strings. BmpBinaryAccess expands a 1-bit paletted BMP
 * into bytes.
 */
package jp.quadevex.swf2bmp2avi.io;

import static jp.quadevex.swf2bmp2avi.TestFiles.paletteBmp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import jp.quadevex.swf2bmp2avi.util.DebugUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading files whole (the hex dump tool, SWF strings, BMP pixels). */
class BinaryFileAccessTest {

	@TempDir
	File dir;

	@Test
	void hexDumpPrintsTheLastPartialRow() {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and put back in finally, so the dump can be read and
		// later tests print normally.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			DebugUtil.dumpHex(data);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		// The default dump stops after byte 65. Bytes 0..63 fill four rows of 16, and the last
		// partial row holds 64 and 65 (0x40, 0x41), labelled with its last index.
		assertTrue(text.endsWith("[65]\t40 41" + System.lineSeparator()), text);
	}

	@Test
	void readsZeroEndedStringAsUtf8() throws Exception {
		File f = new File(dir, "s.bin");
		Files.write(f.toPath(), "音声a\0b".getBytes(StandardCharsets.UTF_8));
		BinaryFileAccess access = new BinaryFileAccess();
		access.read(f.getPath());
		// The first string is expected to start at the file's first byte after clear.
		access.clear();
		assertEquals("音声a", access.getBufString());
		// The zero byte ends the first string and is not part of either result. "b" ends at the
		// end of the file.
		assertEquals("b", access.getBufString());
	}

	@Test
	void expandsOneBitBmpWithItsPaletteColours() throws Exception {
		// A 4x1 image with a black entry and a 0xFF8040 entry. The indices 0 and 1 repeat, so the
		// pixels are black, colour, black, colour.
		File f = paletteBmp(new File(dir, "mono.bmp"), 1, 4, 1, new int[] { 0x000000, 0xFF8040 }, 0, 0, 1);
		byte[] pixels = new BmpBinaryAccess(f.getPath()).getSourceImage();
		// Blue, green, red per pixel, the row padded to 12 bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 0x40, (byte) 0x80, (byte) 0xFF }, Arrays.copyOf(pixels, 6));
		assertEquals(12, pixels.length);
	}
}
