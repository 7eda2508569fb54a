/*
 * Supplies the window's action bars: when the workbench asks this advisor for an action bar
 * advisor, it gets an ApplicationActionBarAdvisor built on the configurer it passes in.
 */
package jp.quadevex.swf2bmp2avi.rcp;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * ワークベンチウィンドウのアドバイザ。メニューは ApplicationActionBarAdvisor が作る。
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer pConfigurer) {
		super(pConfigurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer pConfigurer) {
		return new ApplicationActionBarAdvisor(pConfigurer);
	}
}
