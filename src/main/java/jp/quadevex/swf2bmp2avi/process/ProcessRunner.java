/*
 * Starts external programs and relays their output. execProcess launches a command list,
 * optionally inside directory_, reads standard output and standard error on one background thread
 * each, passes every line to the listeners and returns the exit code. The static helpers start a
 * command and wait for it without reading its output.
 */
package jp.quadevex.swf2bmp2avi.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessRunner {

	/**
	 * Listeners are called on the reader threads, and output and error lines can arrive at the
	 * same time.
	 */
	private List<ProcessRunListener> listeners = new ArrayList<ProcessRunListener>();
	private String directory_;


	public void addProcessRunEventListener(ProcessRunListener pListener) {
		this.listeners.add(pListener);
	}

	public void removeProcessRunEventListener(ProcessRunListener pListener) {
		this.listeners.remove(pListener);
	}

	protected void fireSysoutEvent(String pMessage) {
		if(listeners == null || listeners.isEmpty())return;


		Iterator<ProcessRunListener> ite = listeners.iterator();
		while(ite.hasNext()){
			ProcessRunListener listener = ite.next();
			listener.onSysoutMessage(pMessage);
		}
	}

	protected void fireErroutEvent(String pMessage) {
		if(listeners == null || listeners.isEmpty())return;

		Iterator<ProcessRunListener> ite = listeners.iterator();
		while(ite.hasNext()){
			ProcessRunListener listener = ite.next();
			listener.onErroutMessage(pMessage);
		}
	}


	protected void dumpParams(List<String> pParams){
		Iterator<String> ite = pParams.iterator();
		String cmdStr = "";

		while(ite.hasNext()){
			cmdStr = cmdStr + ite.next() + " ";
		}
		System.out.println(cmdStr);
	}


	protected int execProcess(List<String> params) throws IOException, InterruptedException{

		ProcessBuilder builder = new ProcessBuilder(params);
		if(directory_ != null){
			Map<String, String> env = builder.environment();

			System.out.println("環境変数");
			System.out.println(env.get("Path"));
			// Sets the child's Path variable to directory_ alone and also uses directory_ as its
			// working directory.
			env.put("Path", directory_);
			System.out.println(env.get("Path"));

			builder.directory(new File(directory_));
			System.out.println("設定済みディレクトリ：" + builder.directory());

		}

		Process process = builder.start();

		//sysout
		threadExecSysout(process.getInputStream());
		//syserr
		threadExecSyserr(process.getErrorStream());

		// waitFor does not wait for the reader threads, so listeners may receive the last lines
		// after this returns.
		return process.waitFor();
	}

	public static int execSimple(String... pCommands) throws IOException, InterruptedException{
		ProcessBuilder builder = new ProcessBuilder(pCommands);
		Process process = builder.start();
		return process.waitFor();
	}

	public static int openExplorer(String pPath){
		try {
			return ProcessRunner.execSimple("explorer", pPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Gives -1 when starting or waiting fails, and otherwise the command's own exit code.
		return -1;
	}


	private void threadExecSysout(InputStream is) {
		final BufferedReader br = new BufferedReader(new InputStreamReader(is));
		new Thread()
		{
			public void run()
			{
				String line;
				try{
					// Ends when the child closes the stream; a read error is printed and ends the
					// thread.
					while( (line = br.readLine()) != null){
						fireSysoutEvent(line);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}.start();
	}

	private void threadExecSyserr(InputStream is) {
		final BufferedReader br = new BufferedReader(new InputStreamReader(is));
		new Thread()
		{
			public void run()
			{
				String line;
				try{
					while( (line = br.readLine()) != null){
						fireErroutEvent(line);
					}

				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}.start();
	}



	public String getDirectory() {
		return directory_;
	}

	public void setDirectory(String pDirectory) {
		this.directory_ = pDirectory;
	}

}
