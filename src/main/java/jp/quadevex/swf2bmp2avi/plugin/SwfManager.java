/*
 * Loads SWF files through SwfFile, remembering for each source path the file name SwfFile reports
 * after reading, and writes silenced copies of SWFs to temp files. Every load or write registers
 * this single instance as the SwfFile's analyze listener, and onAnalyzing turns those events into
 * calls on whichever IProgressMonitor is currently set. The dialog variants set that monitor
 * inside the dialog's runnable and clear it afterwards, and the progress helpers drop events while
 * no monitor is set. The monitor, the result field and the path map are instance fields shared by
 * every call on the one instance.
 */
package jp.quadevex.swf2bmp2avi.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import jp.quadevex.swf2bmp2avi.io.swf.ISwfAnalyzeEventListener;
import jp.quadevex.swf2bmp2avi.io.swf.SwfAnalyzeEvent;
import jp.quadevex.swf2bmp2avi.io.swf.SwfFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * 
 * SWFファイルをプログラムから呼び出す場合に利用してください。
 * SWFをキャッシュしたり, 無音化することができます。
 *
 */
public class SwfManager implements ISwfAnalyzeEventListener {

	/** シングルトン */
	private static SwfManager singlton_ = null;
	
	/**
	 * Working directory passed to each SwfFile.read here, taken once from the plug-in's temp dir
	 * when the instance is built.
	 */
	private File cacheDirectory_ = null;
	
	/** 一時ファイル読み込み済SWFを登録しているHashMap */
	private HashMap<String, String> swfCacheMap_ = new HashMap<String, String>();
	
	/**
	 * Target of forwarded progress events; null outside a dialog run, in which case the progress
	 * helpers do nothing.
	 */
	private IProgressMonitor  progressMonitor_;
	
	/**
	 * Builds the instance on first use from the plug-in's temp directory. If getTmpDir throws
	 * IOException, the trace is printed and null is returned, and the next call tries again.
	 */
	public static SwfManager getInstance() {
		if (singlton_ == null) {
			try {
				singlton_ = new SwfManager(Activator.getDefault().getTmpDir());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return singlton_;
	}
	
	private SwfManager(File pCacheDir) {
		this.cacheDirectory_ = pCacheDir;
	}
	
	/**
	 * パスからSWFファイルを取得する
	 * キャッシュを利用し、同一のSWFを繰り返し読み込むことを防ぐ
	 * 
	 * @param pPath
	 * @return SWFファイルクラス
	 * @throws IOException
	 */
	public SwfFile getUncompressSwfFile(String pPath) throws IOException {
		
		File baseFile = new File(pPath);
		// Missing paths and directories are rejected before the map is consulted, so a map entry
		// for a deleted source is never used.
		if (baseFile.exists() == false || baseFile.isFile() == false) {
			throw new IOException("ファイルアクセス不能：" + pPath);
		}
		
		SwfFile swf = null;
		
		// 一時ファイルに無音化したSWFがキャッシュされていないか調べる
		// キャッシュ取得プロパティの取得
		String cachePath = swfCacheMap_.get(pPath);
		if (cachePath == null) {
			
			// キャッシュされていない場合は、新規読み込み
			System.out.println("未登録のパスの場合:一時ファイルの新規作成：開始");
			
			swf = new SwfFile();
			swf.addSwfAnalyzeEventListener(this);
			swf.read(pPath, this.cacheDirectory_);
			
			// Records the name SwfFile reports after reading; later calls for the same path read
			// that file instead of the source.
			swfCacheMap_.put(pPath, swf.getReadFileName());
			
			System.out.println("未登録のパスの場合:一時ファイルの新規作成：終了");
		} else {

			// キャッシュファイルに登録されており、キャッシュファイルが新しい場合、
			// キャッシュファイルを読み込む
			File cacheFile = new File(cachePath);
			// The cached file is used only when the source is no newer; e.g. source modified at
			// 1000 ms and cache at 1200 ms reads the cache, while a source at 1500 ms rebuilds it.
			// A missing cache file reports 0 from lastModified and so counts as stale.
			if (baseFile.exists() && baseFile.lastModified() <= cacheFile.lastModified()) {

				System.out.println("パス登録済の場合:通常読込み：終了");
				swf = new SwfFile();
				swf.addSwfAnalyzeEventListener(this);
				swf.read(cachePath, this.cacheDirectory_);
				System.out.println("パス登録済の場合:通常読込み：終了");
				
			} else {
				// キャッシュファイルが古い場合、キャッシュの削除と同時に再び作成する
				System.out.println("パス登録済でも古い場合:一時ファイルの削除・再作成作成：開始");
				
				// Entry and old file are dropped before rereading, so if read throws, the map
				// holds no path to the deleted file.
				swfCacheMap_.remove(pPath);
				cacheFile.delete();

				swf = new SwfFile();
				swf.addSwfAnalyzeEventListener(this);
				swf.read(pPath, this.cacheDirectory_);
				
				swfCacheMap_.put(pPath, swf.getReadFileName());

				System.out.println("パス登録済でも古い場合:一時ファイルの削除・再作成作成：終了");
			}
		}
		
		return swf;
	}

	/**
	 * Carries the runnable's result out, since the anonymous class cannot assign a local of the
	 * enclosing method.
	 */
	private SwfFile wkSwf = null; 
	/**
	 * パスからSWFファイルを取得する
	 * キャッシュを利用し、同一のSWFを繰り返し読み込むことを防ぐ
	 * 
	 * @param pPath
	 * @return SWFファイルクラス
	 * @throws IOException
	 */
	public SwfFile getUncompressSwfFileWithProgres(String pPath) throws IOException {

		// Reset so that a cancelled run returns null instead of a previous call's result. A failed
		// run throws IOException.
		wkSwf = null;
		
		try {

			// Null parent shell; run(true, true, ...) runs the work on a non-UI thread and shows a
			// cancel button.
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
			dialog.run(true, true, new IRunnableWithProgress() {
				public void run(final IProgressMonitor pMonitor) throws InvocationTargetException, InterruptedException {
					try {
						setProgressMonitor(pMonitor);
						wkSwf = getUncompressSwfFile(pPath);
					} catch (IOException ex ) {
						ex.printStackTrace();
						// IOException is wrapped because run may only throw these two types. It is
						// unwrapped below and thrown to the caller.
						throw new InvocationTargetException(ex, ex.getMessage());
					} finally {
						// Cleared in finally so that later events, including those from reads
						// outside a dialog, never reach this dialog's monitor.
						setProgressMonitor(null);
					}
				}	
			});

		} catch(InvocationTargetException ex) {
			ex.printStackTrace();
			// The new IOException keeps the original IOException as its cause.
			throw new IOException(ex.getCause());
		} catch (InterruptedException ex) {
			// An interruption is only logged, and the method then returns whatever wkSwf holds,
			// null if the read never finished.
			ex.printStackTrace(); 
		}
		return wkSwf;
	}
	
	/**
	 * START-type IDs begin a task sized by the event's working count, END-type IDs call done, STOP
	 * and SUBTASK set the subtask text, and WORKING advances by the count; unknown IDs are
	 * ignored.
	 */
	public void onAnalyzing(SwfAnalyzeEvent pEvent) {
		
		if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_START) {
			this.progresBeginTask(pEvent.getMessag(), pEvent.getWorkingCount());
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_END) {
			this.progressDone();
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_STOP) {
			this.progressSubTask(pEvent.getMessag());
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_UNCOMPRESS_START) {
			this.progresBeginTask(pEvent.getMessag(), pEvent.getWorkingCount());
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_UNCOMPRESS_END) {
			this.progressDone();
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_OUTPUT_SOUND_START) {
			this.progresBeginTask(pEvent.getMessag(), pEvent.getWorkingCount());
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_OUTPUT_SOUND_END) {
			this.progressDone();
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_WRITE_START) {
			this.progresBeginTask(pEvent.getMessag(), pEvent.getWorkingCount());
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_WRITE_END) {
			this.progressDone();
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_SUBTASK) {
			this.progressSubTask(pEvent.getMessag());
		} else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_WORKING) {
			this.progressWorked(pEvent.getWorkingCount());
		}
	}
	
	/**
	 * SWFを無音化する。
	 * 
	 * @param pReadSwFileName 読み込むSWFファイル名
	 * @return 指定したフォルダにSWFを無音化したファイルを作成しパスを返す
	 * @throws IOException
	 */
	public String createTempNoSound(String pReadSwFileName, int pForceFps, final File pTmpDir)
		throws IOException {
		
		
		// Read without a listener or cache directory, then handed to the SwfFile overload.
		SwfFile swf = new SwfFile();
		swf.read(pReadSwFileName);
				
		return createTempNoSound(swf, pForceFps, pTmpDir);
	}
	
	public String createTempNoSound(final SwfFile pReadSwFile, int pForceFps, final File pTmpDir)
		throws IOException {

		// Created in pTmpDir, or the system temp dir when it is null, and removed when the JVM
		// exits.
		final File tmpFile = File.createTempFile("s2b2a_tmp_", ".swf", pTmpDir);
		tmpFile.deleteOnExit();
		try {
			pReadSwFile.addSwfAnalyzeEventListener(this);
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
			// Not cancelable, so the write always runs until write returns or throws.
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(final IProgressMonitor pMonitor) throws InvocationTargetException, InterruptedException {
					
					// The task is sized by the SWF length before the monitor is set, so start
					// events from write may begin further tasks on the same monitor.
					pMonitor.beginTask("準備中", pReadSwFile.getSwfFileLenght());
					setProgressMonitor(pMonitor);
					boolean isWritten = pReadSwFile.write(tmpFile.getAbsolutePath(), pForceFps, true);
					setProgressMonitor(null);
					// A false return becomes an IOException carried out through
					// InvocationTargetException and rethrown by the outer catch as another
					// IOException.
					if (!isWritten) {
						throw new InvocationTargetException(new IOException("無音SWFの出力に失敗しました：" + tmpFile.getAbsolutePath()));
					}
				}	
			});
		} catch(InvocationTargetException ex) {
			ex.printStackTrace();
			throw new IOException(ex.getCause());
		} catch (InterruptedException ex) {
			// After an interruption the temp path is still returned.
			ex.printStackTrace(); 
		}
				
		return tmpFile.getAbsolutePath();
	}

	/**
	 * Public so the dialog runnables can set it; any monitor set here receives events from
	 * getUncompressSwfFile until it is cleared.
	 */
	public void setProgressMonitor(IProgressMonitor pMonitor) {
		this.progressMonitor_ = pMonitor;
	}

	/**
	 * Each progress helper forwards to the current monitor only when one is set.
	 */
	private void progresBeginTask(String pTaskMsg, int pTotalWorks) {
		if (this.progressMonitor_ != null) {
			this.progressMonitor_.beginTask(pTaskMsg, pTotalWorks);
		}
	}

	private void progressWorked(int pWork) {
		if (this.progressMonitor_ != null) {
			this.progressMonitor_.worked(pWork);
		}
	}

	private void progressSubTask(String pTaskMsg) {
		if (this.progressMonitor_ != null) {
			this.progressMonitor_.subTask(pTaskMsg);
		}
	}

	private void progressDone() {
		if (this.progressMonitor_ != null) {
			this.progressMonitor_.done();
		}
	}
	
}
