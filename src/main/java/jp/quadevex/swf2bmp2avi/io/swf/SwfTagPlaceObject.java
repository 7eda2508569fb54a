/*
 * Place-object tag carrying the character ID, the depth and a class name.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

public class SwfTagPlaceObject extends SwfTag
{
	public SwfTagPlaceObject(SwfTag pBaseTag)
	{
		super(pBaseTag);
	}
	public short charactorId;
	public short depth;
	public String className;
}
