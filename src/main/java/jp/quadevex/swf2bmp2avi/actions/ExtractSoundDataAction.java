/*
 * Workbench menu action that asks the open SWF→BMP view to extract sound data: init stores the
 * window, and run later uses it to look up that view on the active page.
 */
package jp.quadevex.swf2bmp2avi.actions;

import jp.quadevex.swf2bmp2avi.views.Swf2BmpView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * SWFファイルから、サウンドデータを抽出
 *
 */
public class ExtractSoundDataAction implements IWorkbenchWindowActionDelegate {

    /**
     * Set only by init, and run dereferences it, so init must be called before run.
     */
    IWorkbenchWindow window;

    @Override
    public void dispose() {

    }

    @Override
    public void init(IWorkbenchWindow pWindow) {
        this.window = pWindow;
    }

    @Override
    public void run(IAction pAction) {
        // If the SWF→BMP view is not open on the active page, nothing is extracted.
        Swf2BmpView view = (Swf2BmpView) this.window.getActivePage().findView(Swf2BmpView.ID);
        if (view != null) {
            view.extractSoundData();
        }

    }

    @Override
    public void selectionChanged(IAction pAction, ISelection pSelection) {

    }

}
