/*
 * Frame-boundary tag that carries a frame number, the sprite it belongs to and a sequence index.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

public class SwfTagShowFrame extends SwfTag
{
	public SwfTagShowFrame(SwfTag pBaseSwfTag) 
	{
		super(pBaseSwfTag);
	}
	
	/**
	 * Shared by all instances and never reset here, so numbering continues across every frame tag
	 * created in the process.
	 */
	private static int totalIndexCnt = 0;
	
	/**
	 * Runs at construction: the first instance gets 0, the next gets 1, and so on.
	 */
	private int totalIndex_ = totalIndexCnt++;
	private int frameNo_;
	private SwfTagDefineSprite parentSprite;

	public int getTotalIndex() {
		return totalIndex_;
	}
	
	public int getFrameNo() {
		return frameNo_;
	}

	public void setFrameNo(int pFrameNo) {
		frameNo_ = pFrameNo;
	}

	public SwfTagDefineSprite getParentSprite() {
		return parentSprite;
	}

	public void setParentSprite(SwfTagDefineSprite pParentSprite) {
		this.parentSprite = pParentSprite;
	}
}
