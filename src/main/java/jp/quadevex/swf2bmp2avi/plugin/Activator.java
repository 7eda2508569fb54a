/*
 * Plugin activator that keeps one shared instance and wires the plugin to its preference store, a
 * debug console and bundled resources. start() publishes the instance through getDefault() and
 * then runs init(), which reads the debug flag and work directory, creates the console stream and
 * loads SwfCaptureParams. stop() clears the shared instance and saves those parameters back to the
 * store. The static msg() helper and the image and resource lookups depend on start() having run,
 * because they reach the plugin through getDefault().
 */
package jp.quadevex.swf2bmp2avi.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.quadevex.swf2bmp2avi.preferences.PreferenceConstants;
import jp.quadevex.swf2bmp2avi.util.DebugUtil;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "jp.quadevex.swf2bmp2avi.plugin";

	// The shared instance
	private static Activator plugin;
	
	/** デバッグメッセージコンソール */
	private MessageConsoleStream stream_;
	
	/** SWFキャプチャパラメータ */
	private SwfCaptureParams swfCaptureParam_;
	
	/** デバッグのモード */
	private boolean isDebugMode_;
	
	/**
	 * Work directory taken from the P_WORK_PATH preference in init(); the preference listener does
	 * not touch it, so later edits to that path are not picked up until restart.
	 */
	private File tmpDir_;
	
	public Activator() {
	}

	/**
	 * @param pMessage
	 */
	public void logMsg(final String pMessage) {
		// Messages are dropped unless debug mode is on, and also before init() has created the
		// console stream.
		if(isDebugMode_ == true) {
			if(stream_ != null) {
				stream_.println(pMessage);
			}
		}
	}

	/**
	 * @param pMessage
	 */
	public static void msg(final String pMessage) {
		// Every message gets the DebugUtil.getFreeMem() text as a prefix and always goes to
		// standard output; it reaches the debug console only while the plugin is started and in
		// debug mode.
		String msg = DebugUtil.getFreeMem() + pMessage;
		Activator self = Activator.getDefault();
		if(self != null) {
			Activator.getDefault().logMsg(msg);
		}
		System.out.println(msg);
	}

	/*
	 * (非 Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// From here on getDefault() returns this instance, and init() runs afterwards.
		plugin = this;
		init();
	}

	private void init() {
		isDebugMode_ = getPreferenceStore().getBoolean(PreferenceConstants.P_IS_DEBUG_MODE);
		
		tmpDir_ = new File(getPreferenceStore().getString(PreferenceConstants.P_WORK_PATH));
		if(tmpDir_.exists() != true
			|| tmpDir_.isDirectory() != true) {
			// Creates the directory and any missing parents when the configured path is absent.
			tmpDir_.mkdirs();
		}

		// Keeps isDebugMode_ in step with preference edits at runtime; changes to other keys are
		// ignored here.
		getPreferenceStore().addPropertyChangeListener(
				new IPropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent pEvent) {
						if(pEvent.getProperty().equals(PreferenceConstants.P_IS_DEBUG_MODE)) {
							isDebugMode_ = getPreferenceStore().getBoolean(PreferenceConstants.P_IS_DEBUG_MODE);
						}
					}
				});
		
        //新しいコンソールを作る
        MessageConsole console = new MessageConsole("デバッグ用コンソール", null);
        //新しいコンソールストリームの取得
        stream_ = console.newMessageStream();
        
        //コンソールマネージャの取得
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        //コンソールを登録
        manager.addConsoles(new IConsole[]{console});
        
        // Capture parameters are read from the store last and are written back in stop().
        this.swfCaptureParam_ = new SwfCaptureParams(getPreferenceStore());
	}
	
	/*
	 * (非 Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		
		// Parameters are persisted before super.stop() so the preference store is still usable.
		this.swfCaptureParam_.save(getPreferenceStore());
		
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(Activator.PLUGIN_ID, path);
	}

	public SwfCaptureParams getSwfCaptureParam() {
		return this.swfCaptureParam_;
	}
	
	public File getTmpDir() throws IOException {
		return tmpDir_;
	}

	public static Image getImage(String pName) {
		// Requires a started plugin, since getDefault() is dereferenced directly; each image is
		// registered once under its path and served from the registry after that.
		ImageRegistry imgReg = getDefault().getImageRegistry();
		Image img = imgReg.get(pName);
		if(img != null) {
			return img;
		}
		
		ImageDescriptor desc =  getImageDescriptor(pName);
		if(desc == null) {
			return null;
		}
		imgReg.put(pName, desc);
		img = imgReg.get(pName);
		
		return img;
	}
	
	public String toAbsolutePath(String pRelativePath) {
		IPath path = new Path(pRelativePath);
		// Resolves a bundle-relative path to a local file path; an IOException during resolution
		// is printed and null is returned.
		URL url = FileLocator.find(getBundle(), path, null);
		try {
			return FileLocator.resolve(url).getFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String getStateLocationFileAsCopyFromJar(String pFileName) {
		
		// The resource is copied only when the file is missing from the state location, so later
		// calls return the existing copy as is; the copy goes through a 1024-byte buffer.
		File f = this.getStateLocation().append(pFileName).toFile();
		if(f.exists() != true) {
			
			final byte[] buff = new byte[1024];
			FileOutputStream fo = null;
			InputStream in = null;
			try {
				f.getParentFile().mkdirs();
				
				fo = new FileOutputStream(f);
				URL u = getBundle().getResource(pFileName);
				in = u.openStream();
				BufferedInputStream bin = new BufferedInputStream(in);
				int len;
				while((len = bin.read(buff)) != -1) {
					fo.write(buff, 0, len);
				}
				fo.flush();
				// Marked executable because the copied file can be a program that is launched from
				// this path.
				f.setExecutable(true);

			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if(fo != null) {
					try {
						fo.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		return f.getAbsolutePath();
	}
}
