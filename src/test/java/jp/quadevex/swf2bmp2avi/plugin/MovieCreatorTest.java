/*
 * Runs MovieCreator on lists of BMPs written by TestFiles and decodes the results with ffprobe and
 * ffmpeg, so both tools must be on the path. Index 0 makes the creator write an uncompressed AVI
 * itself. The tests check RIFF header fields, frame order and colours, paletted input, and that a
 * negative index or an empty list is refused without writing a file.
 */
package jp.quadevex.swf2bmp2avi.plugin;

import static jp.quadevex.swf2bmp2avi.TestFiles.bmp;
import static jp.quadevex.swf2bmp2avi.TestFiles.paletteBmp;
import static jp.quadevex.swf2bmp2avi.TestFiles.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MovieCreatorTest {

	@TempDir
	File dir;

	/**
	 * Writes one 8x6 24-bit BMP per colour, named s2b2a_00000N.bmp from 1, and sets 5 fps. Passing
	 * no colours leaves the list empty.
	 */
	private MovieCreator creator(int pIndex, File pAvi, int... pColours) throws Exception {
		ArrayList<BmpInfo> list = new ArrayList<BmpInfo>();
		for (int i = 0; i < pColours.length; i++) {
			BmpInfo info = new BmpInfo();
			info.setFileFullPath(bmp(new File(dir, "s2b2a_00000" + (i + 1) + ".bmp"), 8, 6, pColours[i]).getPath());
			list.add(info);
		}
		MovieCreator creator = new MovieCreator(null);
		creator.setMovieCompressIndex(pIndex);
		creator.setBmpDir(dir.getPath());
		creator.setBmpList(list);
		creator.setFps(5);
		creator.setAviFile(pAvi);
		return creator;
	}

	@Test
	void writesUncompressedAviItselfAtIndexZero() throws Exception {
		File avi = new File(dir, "out.avi");
		creator(0, avi, 0xFF0000, 0x00FF00, 0x0000FF).run(new NullProgressMonitor());

		byte[] bytes = Files.readAllBytes(avi.toPath());
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(bytes, 0, 4));
		assertEquals(bytes.length - 8, b.getInt(4));
		assertEquals("AVI ", new String(bytes, 8, 4));
		// 1,000,000 microseconds divided by 5 fps gives 200000.
		assertEquals(200000, b.getInt(32)); // microseconds per frame
		// Three BMPs give three frames.
		assertEquals(3, b.getInt(48)); // total frames
		assertEquals("5/1", new String(run("ffprobe", "-v", "error", "-show_entries", "stream=r_frame_rate",
				"-of", "csv=p=0", avi.getPath())).trim());
		// Decoded by ffmpeg, the frames come back in list order with their colours.
		byte[] rgb = run("ffmpeg", "-v", "error", "-i", avi.getPath(), "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
		// 3 frames times 8x6 pixels times 3 bytes is 432.
		assertEquals(3 * 8 * 6 * 3, rgb.length);
		assertArrayEquals(new byte[] { (byte) 255, 0, 0 }, java.util.Arrays.copyOfRange(rgb, 0, 3));
		// Each frame is 8 * 6 * 3 = 144 bytes, so offsets 144 and 288 are the first pixels of
		// frames 2 and 3.
		assertArrayEquals(new byte[] { 0, (byte) 255, 0 }, java.util.Arrays.copyOfRange(rgb, 144, 147));
		assertArrayEquals(new byte[] { 0, 0, (byte) 255 }, java.util.Arrays.copyOfRange(rgb, 288, 291));
	}

	@Test
	void keepsTheColoursOfPalettedBmps() throws Exception {
		// 8 bit with two palette entries (colours used: 2), and 1 bit; every pixel takes the
		// second entry, blue.
		for (int bits : new int[] { 8, 1 }) {
			// Both depths reuse one file name. The list from creator(0, avi) is empty before this
			// single BMP is added. Every pixel takes index 1.
			File bmp = paletteBmp(new File(dir, "s2b2a_000001.bmp"), bits, 8, 6, new int[] { 0xFF0000, 0x0000FF },
					bits == 8 ? 2 : 0, 1);
			BmpInfo info = new BmpInfo();
			info.setFileFullPath(bmp.getPath());
			File avi = new File(dir, "pal" + bits + ".avi");
			MovieCreator creator = creator(0, avi);
			creator.getBmpList().add(info);
			creator.run(new NullProgressMonitor());

			byte[] rgb = run("ffmpeg", "-v", "error", "-i", avi.getPath(), "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
			// One BMP decodes to a single 8x6 frame.
			assertEquals(8 * 6 * 3, rgb.length);
			assertArrayEquals(new byte[] { 0, 0, (byte) 255 }, java.util.Arrays.copyOfRange(rgb, 0, 3));
		}
	}

	@Test
	void refusesNegativeIndexAndEmptyList() throws Exception {
		File avi = new File(dir, "out.avi");
		// A negative index and an empty list both make run throw InterruptedException, and no AVI
		// is left behind.
		assertThrows(InterruptedException.class, () -> creator(-1, avi, 0).run(new NullProgressMonitor()));
		assertThrows(InterruptedException.class, () -> creator(0, avi).run(new NullProgressMonitor()));
		assertFalse(avi.exists());
	}
}
