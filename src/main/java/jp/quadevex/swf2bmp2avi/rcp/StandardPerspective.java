/*
 * Lays out the fixed main page with the editor area hidden: the two conversion views stacked on
 * top and the console below.
 */
package jp.quadevex.swf2bmp2avi.rcp;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * メインとなるスタンダードなパースペクティブ。
 *
 */
public class StandardPerspective implements IPerspectiveFactory {

	/** SWF→BMP変換ビューのIDです。 */
	public static final String PLUGIN_ID_SWF2BMP_VIEW = "jp.quadevex.swf2bmp2avi.swf2bmpview";

	/** BMP→AVI変換ビューのIDです。 */
	public static final String PLUGIN_ID_BMP2AVI_VIEW = "jp.quadevex.swf2bmp2avi.bmp2aviview";


	public static final String PLUGIN_ID_CONSOLE_VIEW = "org.eclipse.ui.console.ConsoleView";


	public void createInitialLayout(IPageLayout layout) {

		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		// A fixed layout keeps the user from moving or resizing these views.
		layout.setFixed(true);

		layout.addStandaloneView(PLUGIN_ID_SWF2BMP_VIEW, true, IPageLayout.TOP, 0.28f, editorArea);
		// Each TOP ratio splits what the editor area still holds: the first view takes 28% of the
		// page, this one 72% of the remaining 72% (about 52%), leaving about 20%.
		layout.addStandaloneView(PLUGIN_ID_BMP2AVI_VIEW, true, IPageLayout.TOP,0.72f, editorArea);
		// The console takes the lower half of what remains (this workbench has no fast views).
		layout.addView(PLUGIN_ID_CONSOLE_VIEW, IPageLayout.BOTTOM, 0.5f, editorArea);

	}
}
