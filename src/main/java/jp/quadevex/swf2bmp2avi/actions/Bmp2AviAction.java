/*
 * Looks up the BMP-to-AVI view in the active page and has it write the AVI, showing any
 * exception's message in an information dialog; init must run first to store the window.
 */
package jp.quadevex.swf2bmp2avi.actions;

import jp.quadevex.swf2bmp2avi.views.Bmp2AviView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class Bmp2AviAction implements IWorkbenchWindowActionDelegate {

    private IWorkbenchWindow window;

    @Override
    public void run(IAction action) {
        Bmp2AviView view = (Bmp2AviView) this.window.getActivePage()
                .findView(Bmp2AviView.ID);
        // findView returns null when that view is not open in the active page, and the action then
        // does nothing.
        if (view != null) {
            try {
                view.saveBmpToAvi();
            } catch (Exception e) {
                MessageDialog.openInformation(this.window.getShell(),
        				"AVI生成時エラー", e.getMessage());
            }
        }
    }

    @Override
    public void init(IWorkbenchWindow pWindow) {
        this.window = pWindow;

    }

    @Override
    public void dispose() {

    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {

    }
}
