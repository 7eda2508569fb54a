/*
 * Second variant of the sound-stream head tag, with no fields of its own.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

public class SwfTagSoundStreamHead2 extends SwfTagSoundStreamHead
{
	public SwfTagSoundStreamHead2(SwfTag pBaseTag)
	{
		super(pBaseTag);
	}
}
