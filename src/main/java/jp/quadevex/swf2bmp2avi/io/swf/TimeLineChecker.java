/*
 * Walks the main timeline frame by frame to find each sound that starts and the global frame it
 * starts on. Placing a previously defined sprite spawns a child checker, which steps in lockstep
 * with its parent, so sounds inside sprites get frames on the root scale. Sprite and sound
 * definitions are kept in static maps that checkOutableSound resets, so those maps are shared by
 * every checker in one run.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TimeLineChecker
{
	/**
	 * Keys are IDs converted to decimal strings; a later definition with the same ID replaces the
	 * earlier one.
	 */
	private static Map<String,SwfTagDefineSprite> spriteMap_;
	private static Map<String,SwfTagDefineSound> soundMap_;
	private static Set<ISoundPosition> outableSound_;
	
	private ArrayList<SwfTag> targetTagList_;
	private Iterator<SwfTag> targetIte_;
	
	private int basedFrameCnt_;
	private int frameCnt_;
	
	private ArrayList<TimeLineChecker> childTimeLines;

	/**
	 * pBasedFrameCnt is the global frame that precedes this timeline's first frame.
	 */
	private TimeLineChecker(ArrayList<SwfTag> pTargetTagList, int pBasedFrameCnt) {
		targetTagList_ = pTargetTagList;
		basedFrameCnt_ = pBasedFrameCnt;
		frameCnt_ = 0;
		childTimeLines = new ArrayList<TimeLineChecker>();
		
		targetIte_ = targetTagList_.iterator();
	}
	
	private int getGlobalTimeCnt(){
		return basedFrameCnt_+frameCnt_;
	}
	
	/**
	 * This must run before the matching placement; a sprite placed before it is defined gets no
	 * child timeline.
	 */
	private void addDefineSprite(SwfTagDefineSprite pSpriteObj)
	{
		spriteMap_.put(""+pSpriteObj.sprite_id, pSpriteObj);
	}
	
	/**
	 * Each placement of a known sprite creates a new child timeline, even if the same sprite was
	 * placed before. Unknown IDs are ignored.
	 */
	private void checkPlaceObject(SwfTagPlaceObject pSpriteObj)
	{
		String id = ""+pSpriteObj.charactorId;
		SwfTagDefineSprite sprite = spriteMap_.get(id);
		if(sprite==null)
			return;
		
		// The child's first frame is counted in this same frame, so its base is one less than the
		// parent's current global frame; a sprite placed on root frame 1 gets base 0.
		TimeLineChecker childTimeLine = new TimeLineChecker(sprite.getChildList(), getGlobalTimeCnt()-1);
		childTimeLines.add(childTimeLine);
	}
	
	private void addDefineSound(SwfTagDefineSound pDefineSound)
	{
		soundMap_.put(""+pDefineSound.sound_id, pDefineSound);
		
	}
	
	/**
	 * A start for an undefined sound ID is ignored. A known one records the current global frame
	 * and marks the sound as one to output.
	 */
	private void checkStartSound(SwfTagStartSound pStartSound)
	{
		String id = ""+pStartSound.soundId;
		SwfTagDefineSound soundDef = soundMap_.get(id);
		if(soundDef==null)
			return;
		
		soundDef.addStartFrame(getGlobalTimeCnt());
		outableSound_.add(soundDef);
	}
	
	/**
	 * Returns false once the tags are exhausted or End is met; otherwise it processes one frame
	 * and returns true.
	 */
	private boolean checkNextFrame()
	{
		if(targetIte_==null || !targetIte_.hasNext())
			return false;
		
		// Incremented before scanning, so the first frame is 1.
		frameCnt_++;
		
		//	タグをチェック
		while(targetIte_.hasNext())
		{
			SwfTag tagObj = targetIte_.next();
			if(tagObj.tag == SwfTag.TAG_ID_End)
			{
				// Returns before advancing the children, so child timelines stop on the frame
				// where End appears.
				return false;
			}
			
			// Ends the frame without reading further; the iterator stays positioned for the next
			// call.
			if(tagObj.tag == SwfTag.TAG_ID_ShowFrame)
				break;
			
			if(tagObj.tag == SwfTag.TAG_ID_DefineSprite)
			{
				addDefineSprite((SwfTagDefineSprite)tagObj);
			}else if(tagObj.tag == SwfTag.TAG_ID_PlaceObject ||
					tagObj.tag == SwfTag.TAG_ID_PlaceObject2||
					tagObj.tag == SwfTag.TAG_ID_PlaceObject3)
			{
				checkPlaceObject((SwfTagPlaceObject)tagObj);
			}else if(tagObj.tag == SwfTag.TAG_ID_DefineSound)
			{
				addDefineSound((SwfTagDefineSound)tagObj);
			}else if(tagObj.tag == SwfTag.TAG_ID_StartSound||
					tagObj.tag == SwfTag.TAG_ID_StartSound2)
			{
				checkStartSound((SwfTagStartSound)tagObj);
			}else if(tagObj.tag == SwfTag.TAG_ID_SoundStreamHead ||
					tagObj.tag == SwfTag.TAG_ID_SoundStreamHead2)
			{
				// Stream heads are recorded directly, without a definition lookup.
				SwfTagSoundStreamHead streamHead = (SwfTagSoundStreamHead)tagObj;
				streamHead.addStartFrame(getGlobalTimeCnt());
				outableSound_.add(streamHead);
			}
		}
		
		//	子階層のタイムラインを１つ進める。
		for(int i=childTimeLines.size()-1 ; i>=0 ; i--)
		{
			if(!childTimeLines.get(i).checkNextFrame())
			{
				childTimeLines.remove(i);
			}
		}
		
		return true;
	}
	
	/**
	 * Each call resets the shared collections, and the returned set is the one built during that
	 * call. Start frames are also added to the tag objects, so scanning the same tags again adds
	 * frames to them again.
	 */
	public static Set<ISoundPosition> checkOutableSound(ArrayList<SwfTag> pTargetTagList)
	{
		TimeLineChecker root = new TimeLineChecker(pTargetTagList, 0);
		
		// Must run before the first checkNextFrame, because the checks use these maps.
		initStaticCollections();
		
		while(root.checkNextFrame())
		{
			
		}
		return outableSound_;
	}
	
	private static void initStaticCollections()
	{
		spriteMap_ = new HashMap<String,SwfTagDefineSprite>();
		soundMap_ = new HashMap<String,SwfTagDefineSound>();
		outableSound_ = new HashSet<ISoundPosition>();
	}
}
