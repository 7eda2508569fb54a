package jp.quadevex.swf2bmp2avi.io.swf;

/**
 * Callback interface through which a listener receives SwfAnalyzeEvent instances.
 */
public interface ISwfAnalyzeEventListener {
	public void onAnalyzing(SwfAnalyzeEvent pEvent);
}
