/*
 * Writes byte-exact SWF and BMP fixtures for the tests and runs command-line tools such as ffmpeg
 * and ffprobe. tag, le and concat build SWF record bytes. swf wraps them in a header with the
 * frame rectangle, frame rate and frame count, and can zlib-compress everything after the first 8
 * bytes. bmp and paletteBmp write little-endian BMP headers followed by pixel rows. run and
 * streams start the tools found on the path and return their standard output.
 */
package jp.quadevex.swf2bmp2avi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.Deflater;

/** Small SWF and BMP files made by the tests. */
public final class TestFiles {

	private TestFiles() {
	}

	/** A tag with a short or long header. */
	public static byte[] tag(int pCode, byte[] pData) {
		// The 6-bit length field holds 0..62. The value 63 marks a 32-bit length that follows, so
		// data of 63 bytes or more takes the long form. For example, code 1 with no data gives the
		// bytes 40 00.
		boolean isLong = pData.length >= 63;
		ByteBuffer b = ByteBuffer.allocate(pData.length + (isLong ? 6 : 2)).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) ((pCode << 6) | (isLong ? 63 : pData.length)));
		if (isLong) {
			b.putInt(pData.length);
		}
		return b.put(pData).array();
	}

	/**
	 * Each int is cut to 16 bits and written little-endian. For example, le(60, 0) gives 3C 00 00
	 * 00, which is the same as a 32-bit 60.
	 */
	public static byte[] le(int... pShorts) {
		ByteBuffer b = ByteBuffer.allocate(pShorts.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : pShorts) {
			b.putShort((short) v);
		}
		return b.array();
	}

	public static byte[] concat(byte[]... pParts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : pParts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	/** A SWF of the given version, size (pixels), FPS and frame count holding pBody (tags, End included). */
	public static File swf(File pFile, boolean pIsCompressed, int pVersion, int pWidth, int pHeight, int pFps,
			int pFrames, byte[] pBody) throws IOException {
		// RECT with 15-bit values: 5 + 4 * 15 = 65 bits, 9 bytes.
		long[] vals = { 0, pWidth * 20L, 0, pHeight * 20L };
		// Packs the RECT most significant bit first. The first 5 bits hold 15, the bit width of
		// each field. Then Xmin, Xmax, Ymin and Ymax follow in twips, 20 per pixel, 15 bits each.
		// A width of 320 becomes 6400; sizes above 1638 pixels overflow 15 bits. The 65 bits leave
		// 7 zero bits of padding.
		byte[] rect = new byte[9];
		int bit = 0;
		for (int n = 4; n >= 0; n--, bit++) {
			rect[bit / 8] |= ((15 >> n) & 1) << (7 - bit % 8);
		}
		for (long v : vals) {
			for (int n = 14; n >= 0; n--, bit++) {
				rect[bit / 8] |= ((v >> n) & 1) << (7 - bit % 8);
			}
		}
		// The frame rate is 8.8 fixed point, little-endian, so the fraction byte 0 comes before
		// the whole FPS. The frame count follows as 16 bits.
		byte[] rest = concat(rect, new byte[] { 0, (byte) pFps }, le(pFrames), pBody);
		ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		head.put((byte) (pIsCompressed ? 'C' : 'F')).put((byte) 'W').put((byte) 'S').put((byte) pVersion);
		// The length field counts the uncompressed size including the 8-byte header, even when the
		// rest is compressed below.
		head.putInt(8 + rest.length);
		if (pIsCompressed) {
			// Deflater writes the zlib stream that a 'CWS' file holds. The buffer is sized above
			// the input so one deflate call can take the output of these small bodies, and copyOf
			// keeps only the bytes written.
			Deflater d = new Deflater();
			d.setInput(rest);
			d.finish();
			byte[] buf = new byte[rest.length + 64];
			rest = java.util.Arrays.copyOf(buf, d.deflate(buf));
		}
		Files.write(pFile.toPath(), concat(head.array(), rest));
		return pFile;
	}

	/** Runs a command and returns its standard output; fails on a non-zero exit. */
	public static byte[] run(String... pCommand) throws IOException, InterruptedException {
		// Standard error is thrown away, and standard output is read to its end before waitFor, so
		// the tool cannot stall on a full pipe.
		Process p = new ProcessBuilder(pCommand).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IOException("failed: " + String.join(" ", pCommand));
		}
		return out;
	}

	/** ffprobe's "codec-type" per stream of a movie. */
	public static String streams(File pMovie) throws IOException, InterruptedException {
		// p=0 drops the section name and s=- joins each stream's fields with "-". Lines are joined
		// by spaces, giving for example "mpeg4-video mp3-audio".
		return new String(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name",
				"-of", "csv=p=0:s=-", pMovie.getPath())).trim().replace('\n', ' ');
	}

	/** A 24-bit BMP filled with one colour. */
	public static File bmp(File pFile, int pWidth, int pHeight, int pRgb) throws IOException {
		// Rows are padded to a multiple of 4 bytes. Width 8 gives 24 bytes, and width 5 gives 15
		// rounded up to 16.
		int row = (pWidth * 3 + 3) & ~3;
		ByteBuffer b = ByteBuffer.allocate(54 + row * pHeight).order(ByteOrder.LITTLE_ENDIAN);
		// File size, a reserved 0, and a pixel offset of 54: the 14-byte file header plus the
		// 40-byte info header.
		b.put((byte) 'B').put((byte) 'M').putInt(54 + row * pHeight).putInt(0).putInt(54);
		b.putInt(40).putInt(pWidth).putInt(pHeight).putShort((short) 1).putShort((short) 24);
		// Compression 0, the pixel data size, resolution fields of 2835, and 0 for colours used
		// and colours important.
		b.putInt(0).putInt(row * pHeight).putInt(2835).putInt(2835).putInt(0).putInt(0);
		for (int y = 0; y < pHeight; y++) {
			for (int x = 0; x < pWidth; x++) {
				// Pixels are stored blue, green, red, so 0xFF8040 is written as 40 80 FF.
				b.put((byte) pRgb).put((byte) (pRgb >> 8)).put((byte) (pRgb >> 16));
			}
			// Skips the row padding, which stays zero from allocate.
			b.position(b.position() + row - pWidth * 3);
		}
		Files.write(pFile.toPath(), b.array());
		return pFile;
	}

	/**
	 * A 1- or 8-bit BMP with the palette given (pColorsUsed in the header), pixel i of each row
	 * taking index pIndex[i % pIndex.length].
	 */
	public static File paletteBmp(File pFile, int pBits, int pWidth, int pHeight, int[] pPalette, int pColorsUsed,
			int... pIndex) throws IOException {
		// The row stride rounds bits up to 32. One bit by 4 pixels gives 4 bytes, and 8 bits by 8
		// pixels gives 8 bytes.
		int row = (pWidth * pBits + 31) / 32 * 4;
		// Pixel data starts after the two headers and 4 bytes per palette entry.
		int offset = 54 + pPalette.length * 4;
		ByteBuffer b = ByteBuffer.allocate(offset + row * pHeight).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(offset);
		b.putInt(40).putInt(pWidth).putInt(pHeight).putShort((short) 1).putShort((short) pBits);
		// pColorsUsed goes straight into the header, so 0 can sit beside a full palette.
		b.putInt(0).putInt(row * pHeight).putInt(2835).putInt(2835).putInt(pColorsUsed).putInt(0);
		for (int c : pPalette) {
			// Each entry is blue, green, red and a zero byte.
			b.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16)).put((byte) 0);
		}
		for (int y = 0; y < pHeight; y++) {
			for (int x = 0; x < pWidth; x++) {
				// At 8 bits each pixel has its own byte. At 1 bit, 8 pixels share a byte, most
				// significant bit first: x = 3 lands at offset 0 and shifts by 8 - 1 - 3 = 4. OR
				// keeps the bits already set.
				int pos = offset + y * row + x * pBits / 8;
				b.put(pos, (byte) (b.get(pos) | pIndex[x % pIndex.length] << (8 - pBits - x * pBits % 8)));
			}
		}
		Files.write(pFile.toPath(), b.array());
		return pFile;
	}
}
