/*
 * Sprite definition tag that owns an ordered list of its child tags, which make up the sprite's
 * own timeline.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

import java.util.ArrayList;

public class SwfTagDefineSprite extends SwfTag
{
	public int sprite_id;
	public int frame_count;
	
	private ArrayList<SwfTag> tagList_ = new ArrayList<SwfTag>();
	
	public SwfTagDefineSprite(SwfTag pBaseSwfTag) 
	{
		super(pBaseSwfTag);
	}
	
	public void addChildTag(SwfTag pTag)
	{
		tagList_.add(pTag);
	}
	
	public void removeChildTag(SwfTag pTag)
	{
		tagList_.remove(pTag);
	}
	
	public int getChildTagCount()
	{
		return tagList_.size();
	}
	
	/**
	 * Returns the live list rather than a copy; TimeLineChecker iterates it, so changing it during
	 * a scan breaks that iteration.
	 */
	public ArrayList<SwfTag> getChildList()
	{
		return tagList_;
	}
	
}
