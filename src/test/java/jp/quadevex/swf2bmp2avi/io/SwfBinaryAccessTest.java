/*
 * Builds a SWF holding one defined sound and one uncompressed stream and runs SwfBinaryAccess on
 * it. Each sound should come out as a WAV named from the base path: _sd_ for the defined sound and
 * _ss_ for the stream, numbered in the order found.
 */
package jp.quadevex.swf2bmp2avi.io;

import static jp.quadevex.swf2bmp2avi.TestFiles.concat;
import static jp.quadevex.swf2bmp2avi.TestFiles.le;
import static jp.quadevex.swf2bmp2avi.TestFiles.swf;
import static jp.quadevex.swf2bmp2avi.TestFiles.tag;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SWF tool's sound extraction (SwfBinaryAccess main, after its file dialogs). */
class SwfBinaryAccessTest {

	@TempDir
	File dir;

	@Test
	void extractsEventAndUncompressedStreamSoundsAsWav() throws Exception {
		byte[] pcm = new byte[60];
		Arrays.fill(pcm, (byte) 0x90);
		// One ShowFrame tag, reused to end each of the two frames.
		byte[] show = tag(1, new byte[0]);
		// DefineSound 1 (PCM, 11 kHz, 8 bit, mono), a tag newer than the name table (93), and an
		// uncompressed stream of the same format in two blocks.
		byte[] body = concat(tag(14, concat(le(1), new byte[] { 0x04 }, le(60, 0), pcm)), tag(93, new byte[1]),
				tag(18, concat(new byte[] { 0x04, 0x04 }, le(30))), tag(19, Arrays.copyOf(pcm, 30)), show,
				tag(19, Arrays.copyOf(pcm, 30)), show, tag(0, new byte[0]));
		// The header gives 2 frames, matching the two ShowFrame tags in the body.
		File f = swf(new File(dir, "m.swf"), false, 8, 100, 100, 12, 2, body);

		SwfBinaryAccess access = new SwfBinaryAccess();
		access.read(f.getPath());
		String base = new File(dir, "m").getPath();
		// The outputs are looked for under base plus a suffix, not at the .wav path passed in.
		access.writeSoundToFile(base + ".wav", base + ".timeinfo.txt");

		byte[] event = Files.readAllBytes(new File(base + "_sd_0.wav").toPath());
		// 1 means one byte per sample frame, as mono 8-bit data needs.
		assertEquals(1, ByteBuffer.wrap(event).order(ByteOrder.LITTLE_ENDIAN).getShort(32)); // block align
		byte[] stream = Files.readAllBytes(new File(base + "_ss_1.wav").toPath());
		ByteBuffer h = ByteBuffer.wrap(stream).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(stream, 0, 4));
		// The RIFF size is the file length minus the 8 bytes of "RIFF" and the size field itself.
		assertEquals(stream.length - 8, h.getInt(4));
		// Offset 40 is the data chunk size: the two 30-byte stream blocks together give 60.
		assertEquals(60, h.getInt(40));
		// The samples after the 44-byte header are both blocks joined in order.
		assertArrayEquals(pcm, Arrays.copyOfRange(stream, 44, stream.length));
	}
}
