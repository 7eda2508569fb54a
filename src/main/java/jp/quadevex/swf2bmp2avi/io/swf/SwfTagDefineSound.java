/*
 * Sound definition tag that adds decoded format fields and byte-rate helpers to the base tag. It
 * also collects the frames at which the sound is started and the name of the file to write it to.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

import java.util.Set;
import java.util.TreeSet;

public class SwfTagDefineSound extends SwfTag implements ISoundPosition
{
	public static final int SOUND_FORMAT_uncompressed=0;
	public static final int SOUND_FORMAT_ADPCM=1;
	public static final int SOUND_FORMAT_MP3=2;
	public static final int SOUND_FORMAT_Nellymoser_8kHz_mono=5;
	public static final int SOUND_FORMAT_Nellymoser=6;
	
	public static final int SOUND_RATE_0_5p5kHz=0;
	public static final int SOUND_RATE_1_11kHz=1;
	public static final int SOUND_RATE_2_22kHz=2;
	public static final int SOUND_RATE_3_44kHz=3;
	
	public static final int SOUND_SIZE_8Bit=0;
	public static final int SOUND_SIZE_16Bit=1;
	
	public static final int SOUND_TYPE_Mono=0;
	public static final int SOUND_TYPE_Stereo=1;
	
	public SwfTagDefineSound(SwfTag pBaseSwfTag) 
	{
		super(pBaseSwfTag);
	}
	
	public int sound_id;
	public int sound_format;
	public int sound_rate;
	public int sound_is_16bits;
	public int sound_is_stereo;
	public int sound_samples_count;
	
	public int soundDataStartPos;
	
	/**
	 * Subtracts the bytes between the tag data start and the sound data start. For example,
	 * dataSize 100, dataPosition 10 and soundDataStartPos 17 give 93.
	 */
	public int getSoundDataSiz()
	{
		return (this.dataSize - (this.soundDataStartPos - this.dataPosition));
	}
	
	public int getSampleRateValue()
	{
		// (2<<r)/2 equals 1<<r, so rates 0 to 3 yield 5512 (5512.5 truncated), 11025, 22050 and
		// 44100.
		return (int)((2<<this.sound_rate) / 2 * 5512.5);
	}
	
	/**
	 * Bytes per second. For example, 22050 Hz doubled for stereo and again for 16-bit gives 88200.
	 */
	public int getDataTransRate()
	{
		int result = this.getSampleRateValue();
		if(this.sound_is_stereo == SOUND_TYPE_Stereo)
			result = result * 2;
		if(this.sound_is_16bits == SOUND_SIZE_16Bit)
			result = result * 2;
		return result;
	}
	
	public boolean isStereo()
	{
		if (this.sound_is_stereo == SOUND_TYPE_Stereo)
			return true;
		else
			return false;
	}

	public boolean is16bits()
	{
		if (this.sound_is_16bits == SOUND_SIZE_16Bit)
			return true;
		else
			return false;
	}
	
	private String outputFileName_;
	/**
	 * A TreeSet keeps the frames in ascending order and stores a repeated frame only once.
	 */
	private Set<Integer> startFramePossions = new TreeSet<Integer>();

	public String getOutputFileName() {
		return outputFileName_;
	}

	public void setOutputFileName(String outputFileName) {
		outputFileName_ = outputFileName;
	}

	public void addStartFrame(int pFrame) {
		startFramePossions.add(pFrame);
	}

	/**
	 * Returns the live set, so callers that modify it change this tag's state.
	 */
	public Set<Integer> getStartFramePossions() {
		return startFramePossions;
	}
}
