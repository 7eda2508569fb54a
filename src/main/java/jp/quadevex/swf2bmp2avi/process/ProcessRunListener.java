/*
 * Receives a started child process's output, one call per line.
 */
package jp.quadevex.swf2bmp2avi.process;

public interface ProcessRunListener {

	public void onSysoutMessage(String pMessage);

	public void onErroutMessage(String pMessage);
}
