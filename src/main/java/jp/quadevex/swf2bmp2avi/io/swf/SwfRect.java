/*
 * Plain data holder for a rectangle: raw bytes, a bit count and X/Y bounds.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

public class SwfRect
{
	public byte[] allBuff;
	public int Nbits;
	public int Xmin;
	public int Xmax;
	public int Ymin;
	public int Ymax;
}
