/*
 * Holds the header every parsed SWF tag shares: its start offset, tag id, body offset, body length
 * and a long-form flag. Subclasses take these fields through the copy constructor and add their
 * own data. Two static helpers work from the id alone: isAboutSoundTag tells whether an id is one
 * of the six sound ids, and getTagName returns a name from a table built on first use.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

/**
 * Common tag header; subclasses copy it through the copy constructor and add their own fields.
 */
public class SwfTag
{
	/**
	 * The timeline walk uses End and ShowFrame to close a frame, and treats the three PlaceObject
	 * ids the same way.
	 */
	public static final int TAG_ID_End=0;
	public static final int TAG_ID_ShowFrame=1;
	public static final int TAG_ID_PlaceObject=4;
	public static final int TAG_ID_PlaceObject2=26;
	public static final int TAG_ID_PlaceObject3=70;
	
	/**
	 * These event sound ids and the stream ids below are the six ids for which isAboutSoundTag
	 * returns true.
	 */
	public static final int TAG_ID_DefineSound=14;
	public static final int TAG_ID_StartSound=15;
	public static final int TAG_ID_StartSound2=89;
	
	/**
	 * Both head versions are cast to SwfTagSoundStreamHead in the timeline walk.
	 */
	public static final int TAG_ID_SoundStreamHead=18;
	public static final int TAG_ID_SoundStreamHead2=45;
	public static final int TAG_ID_SoundStreamBlock=19;
	
	public static final int TAG_ID_DefineSprite=39;
		
	/**
	 * Leaves every header field at 0 or false.
	 */
	public SwfTag()
	{}
	
	/**
	 * Copies only the five header fields shown, never subclass data.
	 */
	public SwfTag(SwfTag pBase)
	{
		this.position = pBase.position;
		this.tag = pBase.tag;
		this.dataPosition = pBase.dataPosition;
		this.dataSize = pBase.dataSize;
		this.isLongType = pBase.isLongType;
	}
	
	public int position;
	public int tag;
	/**
	 * Sound subclasses treat dataPosition plus dataSize as the end of the tag body; for example,
	 * getSoundDataSiz measures the remainder from there.
	 */
	public int dataPosition;
	public int dataSize;
	public boolean isLongType;
	
	/**
	 * Covers definition, start and stream tags, but not DefineButtonSound (17).
	 */
	public static boolean isAboutSoundTag(int pTagId)
	{
		switch(pTagId)
		{
			case TAG_ID_DefineSound:
			case TAG_ID_StartSound:
			case TAG_ID_SoundStreamHead:
			case TAG_ID_SoundStreamBlock:
			case TAG_ID_SoundStreamHead2:
			case TAG_ID_StartSound2:
				return true;
		}
		return false;
	}

	/**
	 * One table shared by all calls; it stays null until getTagName first runs.
	 */
	private static String[] tagNamesAry_;
	
	/**
	 * Builds the table on first call; lookups are not synchronized.
	 */
	public static String getTagName(int pTag)
	{
		if(tagNamesAry_ == null)
		{
			// Size 90 fits the highest id, 89; unassigned slots stay null.
			tagNamesAry_ = new String[90];
			// Ids with no entry, such as 3, 16, 25 and 27, keep a null slot, so getTagName returns
			// null for them.
			tagNamesAry_[0]="End";
			tagNamesAry_[1]="ShowFrame";
			tagNamesAry_[2]="DefineShape";
			tagNamesAry_[4]="PlaceObject";
			tagNamesAry_[5]="RemoveObject";
			tagNamesAry_[6]="DefineBits";
			tagNamesAry_[7]="DefineButton";
			tagNamesAry_[8]="JPEGTables";
			tagNamesAry_[9]="SetBackgroundColor";
			tagNamesAry_[10]="DefineFont";
			tagNamesAry_[11]="DefineText";
			tagNamesAry_[12]="DoAction";
			tagNamesAry_[13]="DefineFontInfo";
			tagNamesAry_[14]="DefineSound";
			tagNamesAry_[15]="StartSound";

			tagNamesAry_[17]="DefineButtonSound";
			tagNamesAry_[18]="SoundStreamHead";
			tagNamesAry_[19]="SoundStreamBlock";
			tagNamesAry_[20]="DefineBitsLossless";
			tagNamesAry_[21]="DefineBitsJPEG2";
			tagNamesAry_[22]="DefineShape2";
			tagNamesAry_[23]="DefineButtonCxform";
			tagNamesAry_[24]="Protect";
			tagNamesAry_[26]="PlaceObject2";
		
			tagNamesAry_[28]="RemoveObject2";
			tagNamesAry_[32]="DefineShape3";
			tagNamesAry_[33]="DefineText2";
			tagNamesAry_[34]="DefineButton2";
			tagNamesAry_[35]="DefineBitsJPEG3";
			tagNamesAry_[36]="DefineBitsLossless2";
			tagNamesAry_[37]="DefineEditText";
			tagNamesAry_[39]="DefineSprite";
			tagNamesAry_[43]="FrameLabel";
			tagNamesAry_[45]="SoundStreamHead2";
			tagNamesAry_[46]="DefineMorphShape";
			tagNamesAry_[48]="DefineFont2";
		
			tagNamesAry_[56]="ExportAssets";
			tagNamesAry_[57]="ImportAssets";
			tagNamesAry_[58]="EnableDebugger";
			tagNamesAry_[59]="DoInitAction";
			tagNamesAry_[60]="DefineVideoStream";
			tagNamesAry_[61]="VideoFrame";
			tagNamesAry_[62]="DefineFontInfo2";

			tagNamesAry_[64]="EnableDebugger2";
			tagNamesAry_[65]="ScriptLimits";
			tagNamesAry_[66]="SetTabIndex";

			tagNamesAry_[69]="FileAttributes";
			tagNamesAry_[70]="PlaceObject3";
			tagNamesAry_[71]="ImportAssets2";
	
			tagNamesAry_[73]="DefineFontAlignZones";
			tagNamesAry_[74]="CSMTextSettings";
			tagNamesAry_[75]="DefineFont3";
			tagNamesAry_[76]="SymbolClass";
			tagNamesAry_[77]="Metadata";
			tagNamesAry_[78]="DefineScalingGrid";

			tagNamesAry_[82]="DoABC";
			tagNamesAry_[83]="DefineShape4";
			tagNamesAry_[84]="DefineMorphShape2";

			tagNamesAry_[86]="DefineSceneAndFrameLabelData";
			tagNamesAry_[87]="DefineBinaryData";
			tagNamesAry_[88]="DefineFontName";
			tagNamesAry_[89]="StartSound2";
		}

		// Ids without a name, and ids of 90 or more, return null.
		return (pTag < tagNamesAry_.length) ? tagNamesAry_[pTag] : null;
	}
}
