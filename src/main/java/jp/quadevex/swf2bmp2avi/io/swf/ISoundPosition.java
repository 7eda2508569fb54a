/*
 * Contract for sounds that collect their start frames and expose an output file name.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

import java.util.Set;

public interface ISoundPosition
{
	public String getOutputFileName();
	public void addStartFrame(int pFrame);
	public Set<Integer> getStartFramePossions();
}
