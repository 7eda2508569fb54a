/*
 * Start-sound tag holding the ID of the sound to start and its playback options.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

public class SwfTagStartSound extends SwfTag
{
	/**
	 * As an inner non-static class, each SoundInfo needs an enclosing tag, so every tag creates
	 * its own instance.
	 */
	public class SoundInfo
	{
		public int reserved;
		public int syncStop;
		public int syncNoMultiple;
		public int hasEnvelope;
		public int hasLoops;
		public int hasOutPoint;
		public int hasInPoint;
		public int inPoint;
		public int outPoint;
		public int loopCount;
		public int envPoints;
	}
	
	public int soundId;
	public SoundInfo soundInfo = new SoundInfo();
		
	public SwfTagStartSound(SwfTag pBaseTag)
	{
		super(pBaseTag);
	}
}
