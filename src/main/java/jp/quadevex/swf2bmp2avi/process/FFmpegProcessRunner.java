/*
 * Builds an ffmpeg command line from settings held in fields and runs it through the inherited
 * process runner, reporting whether ffmpeg exited with code 0. execComvert calls createConvParam.
 * That method sets ffmpeg's folder as the child's working directory, then lists input options,
 * inputs, output options, audio options and the output path, in that order. Audio comes from one
 * mp3 or wav file, or from a ".timeinfo.txt" list whose frame numbers frameToTimeStr turns into
 * time offsets by dividing by videoFPS_. Fields are read only when the command is built, so the
 * setters must run before execComvert.
 */
package jp.quadevex.swf2bmp2avi.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FFmpegProcessRunner extends ProcessRunner{
    /**
     * The hour field is the literal text "00", so only the minutes, seconds and milliseconds of an
     * offset appear in the result. It formats in UTC, so the offset is not shifted by a time zone.
     */
    private static final SimpleDateFormat FORMAT_TIMES = new SimpleDateFormat("00:mm:ss.SSS");
    static {
        FORMAT_TIMES.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

	private File ffmpegPath_;
	private String inputFile_;
	private String outputFile_;
	private String format_;
	private String videoCodec_;
	private String videoSize_;
	private String videoAspect_;
	/**
	 * For this and the other int settings, zero or a negative value leaves the matching option out
	 * of the command.
	 */
	private int videoFrames_;

	private int  videoFPS_;
	private String videoBitrate_;
	/**
	 * The suffix is compared case-insensitively: ".mp3" or ".wav" is passed straight in,
	 * ".timeinfo.txt" is read as a frame-to-file list, and null turns audio off with -an.
	 */
	private String audioInputFile_;
	private String audioCodec_;
	private String audioBitrate_;
	private int  channels_;


	public FFmpegProcessRunner(File pFFmpegPath){
		setFfmpegPath(pFFmpegPath);
	}

	/**
	 * Returns false when the time-info file cannot be read, ffmpeg cannot be started, the wait is
	 * interrupted (the interrupt status is kept) or ffmpeg ends with a non-zero exit code.
	 */
	public boolean execComvert(){
		try {
			List<String> params = createConvParam();
			this.dumpParams(params);

			// execProcess blocks until ffmpeg exits, so this returns only after the conversion has
			// finished.
			return this.execProcess(params) == 0;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		return false;
	}

	private List<String> createConvParam() throws IOException {
		// If the path has no parent, getParent gives null, and execProcess then leaves the working
		// directory and environment unchanged.
		super.setDirectory(this.ffmpegPath_.getParent());

		ArrayList<String> list = new ArrayList<String>();
		list.add(this.ffmpegPath_.getAbsolutePath());

		// In ffmpeg, options placed before an -i apply to that input, so -r, -s and -aspect here
		// describe the image input and are repeated after the inputs for the output.
		list.add("-itsoffset");
		list.add("0");

		if(this.videoFPS_ > 0){
			list.add("-r");
			list.add(this.videoFPS_ + "");
		}

		if(this.videoSize_ != null){
			list.add("-s");
			list.add(this.videoSize_);
		}

		if(this.videoAspect_ != null){
			list.add("-aspect");
			list.add(this.videoAspect_);
		}

		//入力オプション
		list.add("-i");
		list.add(this.inputFile_);

		if(this.audioInputFile_ != null){

			// Any other suffix adds no audio input, yet -an is not added and the audio output
			// options below still apply, because audioInputFile_ is non-null.
			if(this.audioInputFile_.toLowerCase().endsWith(".mp3")
					|| this.audioInputFile_.toLowerCase().endsWith(".wav") ){
				list.add("-i");
				list.add(this.audioInputFile_);
			}else if(this.audioInputFile_.toLowerCase().endsWith(".timeinfo.txt")){

				try {
					// Only the first usable row is used, and its time becomes the -itsoffset delay
					// for that sound file. A null result, meaning no usable row, adds no audio
					// input.
					String[][] timeFileAry = this.getTimeAndFileAry(audioInputFile_);
					if(timeFileAry != null){
						list.add("-itsoffset");
						list.add(timeFileAry[0][0]);
						list.add("-i");
						list.add(timeFileAry[0][1]);

						list.add("-async");
						list.add("1");
					}

				} catch (IOException e) {
					e.printStackTrace();
					// Rethrown so execComvert returns false instead of running ffmpeg without the
					// listed audio.
					throw e;
				}
			}

		}

		//**出力オプション*****
		if(this.videoBitrate_ != null && this.videoBitrate_.trim().length() > 0){
			list.add("-b");
			list.add(this.videoBitrate_);
		}

		if(this.videoFPS_ > 0){
			list.add("-r");
			list.add(this.videoFPS_ + "");
		}

		if(this.videoFrames_ > 0){
			list.add("-vframes");
			list.add(this.videoFrames_ + "");
		}

		if(this.videoSize_ != null){
			list.add("-s");
			list.add(this.videoSize_);
		}

		if(this.videoAspect_ != null){
			list.add("-aspect");
			list.add(this.videoAspect_);
		}


		//出力フォーマット指定
		if(this.format_ != null){
			list.add("-f");
			list.add(this.format_);
		}

		//VDコーデック指定
		if(this.videoCodec_ != null){
			list.add("-vcodec");
			list.add(this.videoCodec_);
		}
		/*-s		フレームサイズ WXGA:1280x720 	HDTV: 1920x1080	SXGA: 1280x1024*/
		/*-b		ビットレート*/
		/*-r		フレームレート*/
		/*-vframes	総フレーム数*/
		/*-aspect   画像のアスペクト比（数字だけだと整数になるのでコロンで指定）　例：16:9*/
		/*-ac  音声チャネル数*/


		//音声関連
		if(this.audioInputFile_ != null){
			//音声オプション*****
			if(this.audioCodec_ != null){
				list.add("-acodec");
				list.add(this.audioCodec_);
			}

			if(this.audioBitrate_ != null){
				list.add("-ab");
				list.add(this.audioBitrate_);
			}

			if(this.channels_ > 0){
				list.add("-ac");
				list.add(this.channels_ + "");
			}

		}else{
			list.add("-an");
		}

		//上書き許可
		list.add("-y");

		//出力ファイル
		list.add(this.outputFile_);

		return list;
	}

//例：sound.timeinfo.txt ファイルの中身
//   #"frame","file_name"
//     0,sounds/voice01.mp3
//     2,sounds/voice02.mp3
//    18,sounds/voice03.mp3


	private String[][] getTimeAndFileAry(String pConfFile) throws IOException {

		// Collects {time string, absolute path} pairs in file order. A failing row is printed and
		// dropped, and reading continues.
		ArrayList<String[]> wkParams = new ArrayList<String[]>();

		try (BufferedReader fr = new BufferedReader(new FileReader(pConfFile) )) {
			String line;

			while((line = fr.readLine()) != null){
				line = line.trim();

				//空行、コメント行（#か//で始まる行）ははじく
				if( ((line.length() == 0)
						|| (line.startsWith("#")))
						|| (line.startsWith("//"))  ){
					continue;
				}

				// For example, "2,sounds/voice02.mp3" at 30 fps becomes {"00:00:00.066", absolute
				// path of sounds/voice02.mp3}, since 1000 * 2 / 30 = 66 ms. Fields after the
				// second are ignored.
				String[] paramAry = line.split(",");
				if(paramAry.length < 2){
					continue;
				}

				try{
					//フレーム指定をhhmmss形式に変換
					int frame = Integer.parseInt(paramAry[0]);
					String timeStr = frameToTimeStr(frame);

					// A relative name resolves against this JVM's current directory, not ffmpeg's
					// folder. Passing the absolute path lets ffmpeg find the same file despite its
					// different working directory.
					File soundFile = new File(paramAry[1].trim());
					if(!soundFile.exists() || !soundFile.isFile() ){
						throw new FileNotFoundException("ファイr無し：" + soundFile.getAbsolutePath());

					}

					String[] paramSet = { timeStr, soundFile.getAbsolutePath() };
					wkParams.add(paramSet);

				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}

		if(wkParams.isEmpty()){
			return null;
		}else{
			return wkParams.toArray(new String[0][0]);
		}

	}

	/**
	 * Integer math: ms = 1000 * frame / fps. For example, frame 18 at 6 fps gives 3000 ms, which
	 * formats as "00:00:03.000". If videoFPS_ is 0, this throws ArithmeticException, and the
	 * caller then drops the row.
	 */
	private String frameToTimeStr(int pFram){

		System.out.println("pFram = " + pFram);
		System.out.println(" 1000 * (pFram -1) = " + 1000 * (pFram -1));
		System.out.println("this.videoFPS_ = " + this.videoFPS_);
		System.out.println("1000 * (pFram -1) / this.videoFPS_ = " + 1000 * (pFram -1) / this.videoFPS_);
		// Frame 0 maps to 00:00:00.000. The printed values above are diagnostics only and do not
		// change the result.
		long ms = (1000 * (pFram)) / this.videoFPS_;
		System.out.println("Date(ms)  = " + new Date(ms));
		System.out.println("FMT = "+ FORMAT_TIMES.format(new Date(ms)));

		return FORMAT_TIMES.format(new Date(ms));
	}


	public File getFfmpegPath() {
		return ffmpegPath_;
	}

	public void setFfmpegPath(File pFfmpegPath) {
		this.ffmpegPath_ = pFfmpegPath;
	}

	public String getInputFile() {
		return inputFile_;
	}

	public void setInputFile(String pInputFile) {
		this.inputFile_ = pInputFile;
	}

	public String getOutputFile() {
		return outputFile_;
	}

	public void setOutputFile(String pOutputFile) {
		this.outputFile_ = pOutputFile;
	}

	public String getFormat() {
		return format_;
	}

	public void setFormat(String pFormat) {
		this.format_ = pFormat;
	}

	public String getVideoCodec() {
		return videoCodec_;
	}

	public void setVideoCodec(String pVideoCodec) {
		this.videoCodec_ = pVideoCodec;
	}

	public int getVideoFPS() {
		return videoFPS_;
	}

	public void setVideoFPS(int pVideoFPS) {
		this.videoFPS_ = pVideoFPS;
	}

	public String getVideoSize() {
		return videoSize_;
	}

	public void setVideoSize(String pVideoSize) {
		this.videoSize_ = pVideoSize;
	}

	public String getAudioInputFile() {
		return audioInputFile_;
	}

	public void setAudioInputFile(String pAudioInputFile) {
		this.audioInputFile_ = pAudioInputFile;
	}

	public String getAudioCodec() {
		return audioCodec_;
	}

	public void setAudioCodec(String pAudioCodec) {
		this.audioCodec_ = pAudioCodec;
	}

	public String getVideoBitrate() {
		return videoBitrate_;
	}

	public void setVideoBitrate(String pVideoBitrate) {
		this.videoBitrate_ = pVideoBitrate;
	}

	public String getAudioBitrate() {
		return audioBitrate_;
	}

	public void setAudioBitrate(String pAudioBitrate) {
		this.audioBitrate_ = pAudioBitrate;
	}

	public int getChannels() {
		return channels_;
	}

	public void setChannels(int pChannels) {
		this.channels_ = pChannels;
	}

	public int getVideoFrames() {
		return videoFrames_;
	}

	public void setVideoFrames(int pVideoFrames) {
		this.videoFrames_ = pVideoFrames;
	}

	public String getVideoAspect() {
		return videoAspect_;
	}

	public void setVideoAspect(String videoAspect) {
		this.videoAspect_ = videoAspect;
	}

}
