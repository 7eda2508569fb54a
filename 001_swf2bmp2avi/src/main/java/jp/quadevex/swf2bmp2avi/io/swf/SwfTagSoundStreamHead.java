package jp.quadevex.swf2bmp2avi.io.swf;

import java.util.Set;
import java.util.TreeSet;

/**
 * Streaming sound, with the frames on which its head tag appears.
 */
public class SwfTagSoundStreamHead extends SwfTag implements ISoundPosition
{
	/**
	 * Only these two formats are named here.
	 */
	public static final int SOUND_FORMAT_ADPCM=1;
	public static final int SOUND_FORMAT_MP3=2;
	
	public SwfTagSoundStreamHead(SwfTag pBaseTag)
	{
		super(pBaseTag);
	}
	
	public int reserved;
	public int playbackRate;
	public int playbackSize;
	public int playbackStereo;
	public int format;
	public int soundRate;
	public int soundSize;
	public int soundStereo;
	public short sampleSize;
	public short latencySeek;
	
	private String outputFileName_;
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
	
	public Set<Integer> getStartFramePossions() {
		return startFramePossions;
	}

}
