/*
 * Gives every new window an ApplicationWorkbenchWindowAdvisor and names the perspective it opens
 * first, which has to match a registered perspective id.
 */
package jp.quadevex.swf2bmp2avi.rcp;

import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PERSPECTIVE_ID = "jp.quadevex.swf2bmp2avi.rcp.perspective.standard";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return ApplicationWorkbenchAdvisor.PERSPECTIVE_ID;
	}
}
