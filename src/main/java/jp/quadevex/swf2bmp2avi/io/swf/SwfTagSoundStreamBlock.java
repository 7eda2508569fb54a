/*
 * Sound-stream block tag with no fields beyond the base tag.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

public class SwfTagSoundStreamBlock extends SwfTag
{
	public SwfTagSoundStreamBlock(SwfTag pBaseSwfTag) 
	{
		super(pBaseSwfTag);
	}
}
