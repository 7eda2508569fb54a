/*
 * Checks SwfFile on SWFs built by TestFiles. It covers header values from plain and compressed
 * files, a rewritten soundless copy at another frame rate, and extraction of a defined sound, an
 * MP3 stream and an uncompressed stream. The start frames are written to a time info file.
 * soundBody places sound in three spots: a definition, a stream, and a StartSound inside a sprite.
 * This way both the sound removal and the frame counting of nested timelines are exercised.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

import static jp.quadevex.swf2bmp2avi.TestFiles.concat;
import static jp.quadevex.swf2bmp2avi.TestFiles.le;
import static jp.quadevex.swf2bmp2avi.TestFiles.swf;
import static jp.quadevex.swf2bmp2avi.TestFiles.tag;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwfFileTest {

	@TempDir
	File dir;

	/**
	 * A slow sine of unsigned 8-bit samples around 128 with amplitude 100. Values stay in 28..228,
	 * so each fits a byte, and extracted data can be compared byte for byte.
	 */
	static final byte[] PCM = new byte[200];
	static {
		for (int i = 0; i < PCM.length; i++) {
			PCM[i] = (byte) (128 + 100 * Math.sin(i / 3.0));
		}
	}

	/**
	 * Frame 1: DefineSound 1 (PCM, 11 kHz, 8 bit, mono). Frame 2: an MP3 sound stream. Frame 3: a
	 * sprite is placed that starts sound 1 on its own second frame, which is frame 4 of the movie.
	 */
	static byte[] soundBody() {
		// Sound id 1, the format byte 4, a 32-bit sample count of 200, then the raw samples.
		byte[] defineSound = tag(14, concat(le(1), new byte[] { 1 << 2 }, ByteBuffer.allocate(4)
				.order(ByteOrder.LITTLE_ENDIAN).putInt(PCM.length).array(), PCM));
		// SoundStreamHead: two flag bytes, 100 samples per block, then a latency seek of 0.
		byte[] streamHead = tag(18, concat(new byte[] { 0x0C, 0x2C }, le(100, 0)));
		// SoundStreamBlock: a sample count of 100 and a seek of 0, then the payload bytes.
		byte[] streamBlock = tag(19, concat(le(100, 0), "MP3DATA".getBytes()));
		// Starts sound id 1 with a sound info byte of 0.
		byte[] startSound = tag(15, concat(le(1), new byte[] { 0 }));
		// DefineSprite id 7 with 2 frames. StartSound sits after the sprite's first ShowFrame, so
		// it plays on the sprite's second frame.
		byte[] sprite = tag(39, concat(le(7, 2), tag(1, new byte[0]), startSound, tag(1, new byte[0]), tag(0, new byte[0])));
		// PlaceObject puts character 7 at depth 1.
		byte[] place = tag(4, le(7, 1));
		byte[] show = tag(1, new byte[0]);
		// Five ShowFrame tags give 5 frames. The sprite is placed on frame 3, so its second frame
		// is movie frame 4.
		return concat(defineSound, show, streamHead, streamBlock, show, sprite, place, show, show, show,
				tag(0, new byte[0]));
	}

	@Test
	void readsHeaderOfPlainAndCompressedSwf() throws Exception {
		for (boolean isCompressed : new boolean[] { false, true }) {
			// Both forms use the same body, 24 fps and 5 frames. The file name keeps the two files
			// apart.
			File f = swf(new File(dir, "m" + isCompressed + ".swf"), isCompressed, 10, 320, 240, 24, 5, soundBody());
			SwfFile swf = new SwfFile();
			swf.read(f.getPath(), dir);
			assertEquals(10, swf.getSwfVersion());
			assertEquals(24, swf.getSwfFps());
			assertEquals(5, swf.getSwfFrameCount());
			assertEquals(320, swf.getSwfWidth());
			assertEquals(240, swf.getSwfHeight());
			// A compressed source is read back from its uncompressed copy in the work folder.
			File readFile = new File(swf.getReadFileName());
			// A plain source is read in place, so the read file equals the source only when it was
			// not compressed.
			assertEquals(isCompressed, !readFile.equals(f));
			// Whatever the source, the file actually read starts with the uncompressed signature
			// 'F'.
			assertEquals('F', Files.readAllBytes(readFile.toPath())[0]);
		}
	}

	@Test
	void writesSoundlessCopyAtForcedFps() throws Exception {
		File f = swf(new File(dir, "m.swf"), true, 8, 200, 100, 24, 5, soundBody());
		SwfFile swf = new SwfFile();
		swf.read(f.getPath(), dir);
		File copy = new File(dir, "nosound.swf");
		// Written at 6 fps with the flag true, which the test expects to remove all sound.
		swf.write(copy.getPath(), 6, true);

		byte[] bytes = Files.readAllBytes(copy.toPath());
		// The header length equals the real byte count, so the length was updated after the tags
		// were dropped.
		assertEquals(bytes.length, ByteBuffer.wrap(bytes, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		SwfFile again = new SwfFile();
		again.read(copy.getPath(), dir);
		assertEquals(6, again.getSwfFps());
		// A copy that cannot be written is reported.
		assertFalse(swf.write(dir.getPath(), 6, true));
		assertEquals(5, again.getSwfFrameCount());
		assertEquals(200, again.getSwfWidth());
		// No sound is left, not even the start inside the sprite, so nothing is extracted.
		again.writeSoundToFile(new File(dir, "x").getPath(), new File(dir, "x.timeinfo.txt").getPath());
		// Not even an empty time info file is created.
		assertFalse(new File(dir, "x.timeinfo.txt").exists());
		assertFalse(new File(dir, "x_sd_0.wav").exists());
	}

	@Test
	void extractsSoundsWithTheirStartFrames() throws Exception {
		File f = swf(new File(dir, "m.swf"), false, 10, 100, 100, 12, 5, soundBody());
		SwfFile swf = new SwfFile();
		swf.read(f.getPath(), dir);
		String base = new File(dir, "m").getPath();
		File timeInfo = new File(dir, "m.timeinfo.txt");
		// The name passed ends in .mp3, but the outputs are named from base plus suffixes.
		swf.writeSoundToFile(base + ".mp3", timeInfo.getPath());

		byte[] wav = Files.readAllBytes(new File(base + "_sd_0.wav").toPath());
		ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals(wav.length - 8, h.getInt(4));
		assertEquals("WAVE", new String(wav, 8, 4));
		// Offset 24 holds the sample rate, 11025 for this 11 kHz sound.
		assertEquals(11025, h.getInt(24));
		assertEquals(1, h.getShort(32)); // block align: mono, 8 bit
		assertEquals(8, h.getShort(34));
		// The samples follow the 44-byte header unchanged.
		assertArrayEquals(PCM, Arrays.copyOfRange(wav, 44, wav.length));

		byte[] mp3 = Files.readAllBytes(new File(base + "_ss_1.mp3").toPath());
		// The MP3 file starts with a 10-byte ID3 header. After it comes only the block payload,
		// without the block's 4-byte count and seek prefix.
		assertEquals("ID3", new String(mp3, 0, 3));
		assertEquals("MP3DATA", new String(mp3, 10, mp3.length - 10));

		List<String> lines = Files.readAllLines(timeInfo.toPath());
		// One line per sound and no header line. The defined sound starts on frame 4 through the
		// sprite, and the stream starts on frame 2. contains is used because the order is not
		// fixed.
		assertEquals(2, lines.size());
		assertTrue(lines.contains("4," + base + "_sd_0.wav"), lines.toString());
		assertTrue(lines.contains("2," + base + "_ss_1.mp3"), lines.toString());
	}

	/** An uncompressed sound stream (8 bit, mono) in two blocks. */
	static byte[] pcmStreamBody() {
		byte[] show = tag(1, new byte[0]);
		// The 200 samples are split into two blocks of 100, each followed by a ShowFrame.
		return concat(tag(18, concat(new byte[] { 0x04, 0x04 }, le(100))), tag(19, Arrays.copyOfRange(PCM, 0, 100)),
				show, tag(19, Arrays.copyOfRange(PCM, 100, 200)), show, tag(0, new byte[0]));
	}

	@Test
	void extractsUncompressedStreamAsWav() throws Exception {
		File f = swf(new File(dir, "s.swf"), false, 8, 100, 100, 12, 2, pcmStreamBody());
		SwfFile swf = new SwfFile();
		swf.read(f.getPath(), dir);
		String base = new File(dir, "s").getPath();
		// A base without an extension still gives the _ss_0.wav name.
		swf.writeSoundToFile(base, base + ".timeinfo.txt");

		byte[] wav = Files.readAllBytes(new File(base + "_ss_0.wav").toPath());
		ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals(wav.length - 8, h.getInt(4));
		// The data size is the 200 bytes after the 44-byte header.
		assertEquals(wav.length - 44, h.getInt(40));
		assertArrayEquals(PCM, Arrays.copyOfRange(wav, 44, wav.length));
	}
}
