/*
 * Immutable value object describing one progress notification: an event ID, a working count and an
 * optional message. All setters are private and called only from the constructor, so the values
 * cannot change after construction.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

public class SwfAnalyzeEvent
{
	public static final int EVENT_ID_NONE = 0;
	public static final int EVENT_ID_START = 1;
	public static final int EVENT_ID_STOP=2;
	public static final int EVENT_ID_END=3;
	public static final int EVENT_ID_WORKING=4;
	public static final int EVENT_ID_SUBTASK=5;
	/**
	 * IDs are grouped by tens per phase, with a START/END pair in each group; the general IDs 0 to
	 * 5 sit below them.
	 */
	public static final int EVENT_ID_UNCOMPRESS_START=11;
	public static final int EVENT_ID_UNCOMPRESS_END=12;
	public static final int EVENT_ID_OUTPUT_SOUND_START=21;
	public static final int EVENT_ID_OUTPUT_SOUND_END=22;
	public static final int EVENT_ID_WRITE_START = 31;
	public static final int EVENT_ID_WRITE_END = 32;
	public static final int EVENT_ID_MESSAGE_LOG = 100;
	
	private int eventID_ ;
	private int workingCount_ ;
	private String message_;
	
	/**
	 * Leaves the message null, so getMessag() returns null for events built this way.
	 */
	public SwfAnalyzeEvent(int pEventID, int pWorkingCount) {
		this(pEventID, pWorkingCount, null);
	}
	
	public SwfAnalyzeEvent(int pEventID, int pWorkingCount, String pMessage) {
		this.setEventID(pEventID);
		this.setWorkingCount(pWorkingCount);
		this.setMessag(pMessage);
	}
	
	
	
	public int getEventID() {
		return eventID_;
	}
	
	private void setEventID(int pEventID) {
		eventID_ = pEventID;
	}
	
	public int getWorkingCount() {
		return workingCount_;
	}

	private void setWorkingCount(int pWorkingCount) {
		workingCount_ = pWorkingCount;
	}
	
	public String getMessag() {
		return message_;
	}

	private void setMessag(String pMessage) {
		message_ = pMessage;
	}
	
}
