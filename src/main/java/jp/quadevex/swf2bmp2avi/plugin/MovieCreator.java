/*
 * Runnable with progress reporting that turns a list of BMP frames into an AVI file. The caller
 * sets the frame list, the BMP directory, the output file, fps, bitrate, an optional sound file
 * and a codec index before run(). Index 0 writes an uncompressed AVI in-process with AviMaker.
 * Every other index launches the bundled ffmpeg with the codec found at the same index in
 * SELECT_MOVIE_COMPRESS_NAME and tracks its progress from ffmpeg's error stream. Failures and
 * cancellations reach the caller as InterruptedException.
 */
package jp.quadevex.swf2bmp2avi.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import jp.quadevex.swf2bmp2avi.io.AviMaker;
import jp.quadevex.swf2bmp2avi.io.BmpBinaryAccess;
import jp.quadevex.swf2bmp2avi.process.FFmpegProcessRunner;
import jp.quadevex.swf2bmp2avi.process.ProcessRunListener;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

public class MovieCreator implements IRunnableWithProgress {

	/**
	 * Display labels for the codec choice; each index lines up with SELECT_MOVIE_COMPRESS_NAME,
	 * and index 0 selects the in-process AviMaker path.
	 */
	public static final String[] SELECT_MOVIE_COMPRESS = {
		"無圧縮(内部コード生成。音声なし)",
		"無圧縮 [rawvideo]",
		"可逆圧縮 [huffyuv]",
		"Motion JPEG(MJPG) [libxvid]",
		"Mpeg4 [mpeg4]",
		"DivX3/MS MPEG4-V3(DIV3) [msmpeg4]",
		"Microsoft MPEG4-V2 [msmpeg4v2]",
		"Windows Media Video 7 [wmv1]",
		"Windows Media Video 8 [wmv2]"
	};
	
	/**
	 * ffmpeg codec names by the same index; entry 0 is empty because that index never reaches
	 * ffmpeg, and an empty name leaves the codec unset.
	 */
	public static final String[] SELECT_MOVIE_COMPRESS_NAME = {
		"",
		"rawvideo",
		"huffyuv",
		"mjpeg",
		"mpeg4",
		"msmpeg4",
		"msmpeg4v2",
		"wmv1",
		"wmv2"
	};

	/**
	 * Bundle-relative path; createAviByFFmpeg copies the file into the plugin state location
	 * before running it.
	 */
	private static String FFMPEG_EXE_PATH = "lib/ffmpeg_bin-22772/ffmpeg.exe";
	private Shell shell_;
	private int movieCompressIndex_;
	private boolean isAttachSound_;
	private File attachSoundFile_;
	private String bitRate_;
	private String bmpDir_;
	/**
	 * Frames in output order; the first entry supplies the video size and depth on the ffmpeg
	 * path.
	 */
	ArrayList<BmpInfo> bmpList_;
	private File aviFile_;
	private int fps_;
	
	
	public MovieCreator(Shell pShell) {
		this.shell_ = pShell;
	}
	
	private void log(String pMsg) {
		Activator.msg("[" + this.getClass().getSimpleName() + "]" + pMsg);
	}

	public void run(IProgressMonitor pMonitor) throws InvocationTargetException, InterruptedException {
		
		// The index must also be below the length of SELECT_MOVIE_COMPRESS_NAME, because
		// createAviByFFmpeg reads that array with it.
		if(getMovieCompressIndex() < 0) {
			throw new InterruptedException("パラメータ不正のため");
		}
		
		if(getMovieCompressIndex() == 0) {
			createNoCompressAvi(pMonitor);
		} else {
			createAviByFFmpeg(pMonitor);
		}
		
	}
	
	/**
	 * Steps run in order: collect the paths, open AviMaker, write the header, write every frame,
	 * then write the idx1 index. Cancellation is checked between steps. The InterruptedException
	 * thrown on cancel is itself caught by the Throwable handler and rethrown without its message.
	 * An empty list fails at targetBmpAry[0] and also ends as InterruptedException.
	 */
	public void createNoCompressAvi(IProgressMonitor pMonitor) throws InterruptedException {
		
		ArrayList<BmpInfo> bmpList = getBmpList();
		AviMaker aviMaker = null;
		
		pMonitor.beginTask("AVIファイルを生成しています。", bmpList.size());
		try {
			
			pMonitor.subTask("BMPリスト配列準備。");
			String[] targetBmpAry = new String[bmpList.size()];
			int i = 0;
			for(Iterator<BmpInfo> ite = bmpList.iterator(); ite.hasNext();) {
				BmpInfo info = ite.next();
				targetBmpAry[i] = info.getFileFullPath();
				i++;
			}
			if(pMonitor.isCanceled()) {
				throw new InterruptedException("処理がキャンセルされました");
			}

			pMonitor.subTask("AVIファイル出力準備。");
			aviMaker = new AviMaker(this.getAviFile(), getFps(), targetBmpAry.length, targetBmpAry[0]);
			aviMaker.open();
			if(pMonitor.isCanceled()) {
				throw new InterruptedException("処理がキャンセルされました");
			}

			pMonitor.subTask("AVIファイルヘッダ出力");
			aviMaker.wraiteHeader();
			if(pMonitor.isCanceled()) {
				throw new InterruptedException();
			}

			for(int j = 0; j < targetBmpAry.length; j++) {
				pMonitor.subTask("BMPデータ：" + targetBmpAry[j]);

				if(pMonitor.isCanceled()) {
					throw new InterruptedException("処理がキャンセルされました");
				}
				aviMaker.writeBmp(targetBmpAry[j]);
				
				pMonitor.worked(1);
				// Adds 50 ms per frame, so 100 frames take at least 5 s more.
				Thread.sleep(50);
			}
			
			pMonitor.subTask("AVIインデックス情報出力");
			// The index is written only after all frames, as the last block of the file.
			aviMaker.wraiteIdx1();
			
			pMonitor.worked(1);
			Thread.sleep(50);
			
			pMonitor.subTask("でけた＼(^o^)／");
			Thread.sleep(500);
			
			pMonitor.done();
		} catch(FileNotFoundException ex) {
			ex.printStackTrace();
			this.showMessage("処理中に例外が発生しました\n" + ex);
			throw new InterruptedException();
		} catch(IOException ex) {
			ex.printStackTrace();
			this.showMessage("処理中に例外が発生しました\n" + ex);
			throw new InterruptedException();
		} catch(Throwable err) {
			err.printStackTrace();
			this.showMessage("処理中にエラーが発生しました\n" + err.toString());
			throw new InterruptedException();
		} finally {
			if(aviMaker != null) {
				// Runs on success, failure and cancellation, so the output file is always closed
				// once it has been opened.
				aviMaker.close();
			}
		}
	}

	public void createAviByFFmpeg(final IProgressMonitor pMonitor) throws InterruptedException {
		System.out.println("AVIファイルを生成しています。(合計:" + bmpList_.size() + " frame)");
		pMonitor.beginTask("AVIファイルを生成しています。(合計:" + bmpList_.size() + " frame)", bmpList_.size());
		
		// An empty list throws IndexOutOfBoundsException here, outside the try, rather than
		// InterruptedException.
		BmpInfo topBmpInfo = bmpList_.get(0);
		try {
			// Width, height and bit depth come from the first bitmap's header and are stored back
			// into its BmpInfo.
			BmpBinaryAccess readBmp = new BmpBinaryAccess(bmpList_.get(0).getFileFullPath(), false);
			topBmpInfo.setWidth(readBmp.getWidth());
			topBmpInfo.setHeight(readBmp.getHeight());
			topBmpInfo.setDeep(readBmp.getBitCount());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new InterruptedException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new InterruptedException(e.getMessage());
		}
		
		pMonitor.subTask("ffmpegプロセス準備");

		String ffmpegPath = Activator.getDefault().getStateLocationFileAsCopyFromJar(FFMPEG_EXE_PATH);
		System.out.println("FFMPEGプログラムパス：" + ffmpegPath);
		FFmpegProcessRunner ffmpegProc = new FFmpegProcessRunner(new File(ffmpegPath));
		// ffmpeg reads the numbered files matched by the printf-style pattern in bmpDir, not the
		// paths in bmpList_; the list size only sets the frame count.
		ffmpegProc.setInputFile(this.getBmpDir() + File.separator + this.getBmpFileNameMatrix());
		ffmpegProc.setOutputFile(this.getAviFile().getAbsolutePath());

		String codec = SELECT_MOVIE_COMPRESS_NAME[getMovieCompressIndex()];
		if(codec != null && codec.length() > 0) {
			ffmpegProc.setVideoCodec(codec);
		}
		ffmpegProc.setVideoFrames(this.bmpList_.size());
		ffmpegProc.setVideoFPS(getFps());
		ffmpegProc.setVideoSize(topBmpInfo.getWidth() + "x" + topBmpInfo.getHeight());
		// Cross-multiplied ratio test: 640x480 gives 1920 == 1920, so "4:3"; 1280x720 gives 11520
		// == 11520, so "16:9"; 500x300 matches neither and is passed unreduced as "500:300".
		if (topBmpInfo.getWidth() * 3 == topBmpInfo.getHeight() * 4) {
			ffmpegProc.setVideoAspect("4:3");
		} else if (topBmpInfo.getWidth() * 9 == topBmpInfo.getHeight() * 16) {
			ffmpegProc.setVideoAspect("16:9");
		} else {
			ffmpegProc.setVideoAspect(topBmpInfo.getWidth() + ":" + topBmpInfo.getHeight());
		}
		ffmpegProc.setVideoBitrate(bitRate_);

		// Audio is added whenever a sound file is set and exists, at a fixed 128k bitrate.
		if(attachSoundFile_ != null && attachSoundFile_.exists()) {
			ffmpegProc.setAudioInputFile(attachSoundFile_.getAbsolutePath());
			ffmpegProc.setAudioBitrate("128k");
		}


		ffmpegProc.addProcessRunEventListener(new ProcessRunListener() {
			// Last frame count that ffmpeg reported, so the monitor receives increments rather
			// than totals.
			private int beforeFrame = 0;
			@Override
			public void onSysoutMessage(String pMessage) {
				log(pMessage);
			}

			@Override
			public void onErroutMessage(String pMessage) {
				if(pMessage.startsWith("frame=")) {
					// For "frame=  120 fps= 25" the split gives "frame=", "120", "fps=", "25";
					// with beforeFrame at 100 the monitor advances by 20. A token that does not
					// parse is caught, and the raw line is logged instead.
					String[] strAry = pMessage.split("\\s+", 0);
					try {
						if(strAry.length >= 1) {
							int frame = Integer.parseInt(strAry[1].trim());
							log(".... [" + strAry[1].trim() + "]  (" + pMessage + ") ..." + frame + " - " + beforeFrame + " = " + (frame - beforeFrame) + "/" + bmpList_.size());
							pMonitor.worked(frame - beforeFrame);
							beforeFrame = frame;
						}
					} catch(Exception ex) {
						ex.printStackTrace();
						log(".... " + pMessage);
					}
				} else if(pMessage.startsWith("Could not open")) {
					log(".... エラーっぽい");
				} else {
					log(pMessage);
				}
			}
		});

		pMonitor.subTask("ffmpeg出力開始");
		// A false result from the ffmpeg run becomes an InterruptedException with a message for
		// the caller.
		if(!ffmpegProc.execComvert()) {
			throw new InterruptedException("ffmpegによるAVIファイルの生成に失敗しました");
		}
		
		pMonitor.subTask("でけた＼(^o^)／");
		pMonitor.worked(1);
		pMonitor.done();

	}
	
	/**
	 * Yields "s2b2a_%06d.bmp". The digit count comes from the length of OUTPUT_BMP_SEQUENCE_PART, "000000".
	 */
	public String getBmpFileNameMatrix() {
		int numLength = SwfCaptureParams.OUTPUT_BMP_SEQUENCE_PART.length();
		return SwfCaptureParams.OUTPUT_BMP_PREFIX + "%0" + numLength + "d" + SwfCaptureParams.OUTPUT_BMP_EXTENSION;
	}
	
	private void showMessage(String pMsg) {
	}

	
	public ArrayList<BmpInfo> getBmpList() {
		return bmpList_;
	}

	
	public void setBmpList(ArrayList<BmpInfo> pBmpList) {
		this.bmpList_ = pBmpList;
	}

	public int getMovieCompressIndex() {
		return movieCompressIndex_;
	}

	public void setMovieCompressIndex(int pMovieCompressIndex) {
		this.movieCompressIndex_ = pMovieCompressIndex;
	}

	
	public String getBmpDir() {
		return bmpDir_;
	}

	
	public void setBmpDir(String pBmpDir) {
		this.bmpDir_ = pBmpDir;
	}

	public File getAviFile() {
		return aviFile_;
	}

	public void setAviFile(File pAviFile) {
		this.aviFile_ = pAviFile;
	}

	public int getFps() {
		return fps_;
	}

	public void setFps(int pFps) {
		this.fps_ = pFps;
	}

	public boolean isAttachSound() {
		return isAttachSound_;
	}

	
	public void setIsAttachSound(boolean pIsAttachSound) {
		this.isAttachSound_ = pIsAttachSound;
	}

	public File getAttachSoundFile() {
		return attachSoundFile_;
	}

	public void setAttachSoundFile(File pAttachSoundFile) {
		this.attachSoundFile_ = pAttachSoundFile;
	}

	public String getBitRate() {
		return bitRate_;
	}

	public void setBitRate(String pBitRate) {
		this.bitRate_ = pBitRate;
	}

}
