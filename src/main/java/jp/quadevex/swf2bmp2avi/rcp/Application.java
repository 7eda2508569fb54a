package jp.quadevex.swf2bmp2avi.rcp;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * アプリケーションの起動クラス。ワークベンチを ApplicationWorkbenchAdvisor で実行する。
 */
public class Application implements IApplication {

	public Object start(IApplicationContext pContext) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			// The plug-in is started here, not by the first class a view loads: its start may read
			// the last SWF on a worker thread, which must not wait for a lazy start to finish.
			FrameworkUtil.getBundle(getClass()).start(Bundle.START_TRANSIENT);
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
