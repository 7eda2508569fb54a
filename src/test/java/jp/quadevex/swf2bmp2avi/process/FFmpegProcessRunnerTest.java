/*
 * Drives FFmpegProcessRunner through stubs/ffmpeg.exe on six 64x48 BMP frames, then inspects the
 * AVI with ffprobe and ffmpeg. The audio input can be an MP3 or a time info file of frame,file
 * rows. The tests cover a plain video, an attached tone, a tone delayed past the end, rows that
 * give no usable sound, and failures, which execComvert reports by returning false.
 */
package jp.quadevex.swf2bmp2avi.process;

import static jp.quadevex.swf2bmp2avi.TestFiles.bmp;
import static jp.quadevex.swf2bmp2avi.TestFiles.run;
import static jp.quadevex.swf2bmp2avi.TestFiles.streams;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FFmpegProcessRunner through the ffmpeg replacement that the bundle carries (stubs/ffmpeg.exe). */
class FFmpegProcessRunnerTest {

	@TempDir
	File dir;

	File tone;

	File avi;

	@BeforeEach
	void makeFrames() throws Exception {
		for (int i = 1; i <= 6; i++) {
			// Colour 0x102030 times i gives each frame a different fill. The names
			// s2b2a_000001..000006 match the %06d input pattern.
			bmp(new File(dir, String.format("s2b2a_%06d.bmp", i)), 64, 48, 0x102030 * i);
		}
		avi = new File(dir, "out.avi");
		tone = new File(dir, "tone.mp3");
		// Before each test, ffmpeg's lavfi source writes a one-second 440 Hz sine to tone.mp3.
		run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", tone.getPath());
	}

	/**
	 * Builds a runner on the stub, made absolute from the test's working directory, and returns
	 * execComvert's result. A null pAudio leaves out the audio settings.
	 */
	private boolean convert(String pAudio) {
		// As MovieCreator sets it up for a 64x48 list of six BMPs at 6 fps.
		FFmpegProcessRunner runner = new FFmpegProcessRunner(new File("stubs/ffmpeg.exe").getAbsoluteFile());
		runner.setInputFile(dir.getPath() + File.separator + "s2b2a_%06d.bmp");
		runner.setOutputFile(avi.getPath());
		runner.setVideoCodec("mpeg4");
		runner.setVideoFrames(6);
		runner.setVideoFPS(6);
		runner.setVideoSize("64x48");
		runner.setVideoAspect("4:3");
		if (pAudio != null) {
			runner.setAudioInputFile(pAudio);
			runner.setAudioBitrate("128k");
		}
		return runner.execComvert();
	}

	@Test
	void makesAviWithCodecFpsAndAspect() throws Exception {
		assertTrue(convert(null));
		assertEquals("mpeg4-video", streams(avi));
		assertEquals("4:3,6/1,6", new String(run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
				"stream=r_frame_rate,display_aspect_ratio,nb_read_frames", "-of", "csv=p=0", avi.getPath())).trim());
	}

	/** The loudest sample of a movie's sound, in dB. */
	private static double maxVolume(File pMovie) throws Exception {
		Process p = new ProcessBuilder("ffmpeg", "-i", pMovie.getPath(), "-map", "0:a", "-af", "volumedetect",
				"-f", "null", "-").redirectErrorStream(true).start();
		String log = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		// Standard error is merged into the read output. The regex keeps only the number after
		// max_volume, so "max_volume: -20.5 dB" gives -20.5.
		return Double.parseDouble(log.replaceAll("(?s).*max_volume: (\\S+) dB.*", "$1"));
	}

	@Test
	void attachesMp3AndTimeInfoSound() throws Exception {
		assertTrue(convert(tone.getPath()));
		assertEquals("mpeg4-video mp3-audio", streams(avi));
		// Above -40 dB means the tone can be heard in the movie.
		assertTrue(maxVolume(avi) > -40);

		// Frame 18 at 6 fps gives the offset 00:00:03:000, so the one-second movie stays silent.
		File timeInfo = new File(dir, "m.timeinfo.txt");
		// The first line starts with #, then one row gives frame 18 and the tone's path.
		Files.writeString(timeInfo.toPath(), "#\"frame\",\"file_name\"\n18," + tone.getPath() + "\n");
		assertTrue(convert(timeInfo.getPath()));
		assertEquals("mpeg4-video mp3-audio", streams(avi));
		// The audio track is present, but below -60 dB it holds only silence.
		assertTrue(maxVolume(avi) < -60);
	}

	@Test
	void timeInfoWithoutUsableRowAddsNoSound() throws Exception {
		File timeInfo = new File(dir, "m.timeinfo.txt");
		// None of the rows is usable: a # comment, a blank line, a // line, a frame with no file,
		// a frame that is not a number, and a file that does not exist.
		Files.writeString(timeInfo.toPath(), "# comment\n\n// note\n7\nx," + tone.getPath() + "\n2,"
				+ new File(dir, "missing.wav").getPath() + "\n");
		assertTrue(convert(timeInfo.getPath()));
		// The run still succeeds, but without an audio stream.
		assertEquals("mpeg4-video", streams(avi));
	}

	@Test
	void reportsTimeInfoThatCannotBeReadAndFailedRuns() throws Exception {
		// A time info file that cannot be read makes the run fail before any AVI is made.
		assertFalse(convert(new File(dir, "missing.timeinfo.txt").getPath()));
		assertFalse(avi.exists());
		// ffmpeg cannot open the sound file, so it ends with an error.
		assertFalse(convert(new File(dir, "missing.mp3").getPath()));
	}
}
