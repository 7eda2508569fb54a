/*
 * Builds the window's menu bar from three standard ActionFactory actions (quit, preferences,
 * about) with Japanese labels and mnemonics, placed in File and Help menus. The workbench calls
 * makeActions before fillMenuBar, so the fields are set by the time the menus are filled.
 */
package jp.quadevex.swf2bmp2avi.rcp;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private ActionFactory.IWorkbenchAction exitAction;
	private ActionFactory.IWorkbenchAction preferenceAction;
	private ActionFactory.IWorkbenchAction aboutAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}


	protected void makeActions(IWorkbenchWindow window) {
		// 終了アクションの初期化

		this.exitAction = ActionFactory.QUIT.create(window);
		this.exitAction.setText("終了(&X)");
		// Registering hands the action to the advisor, which disposes of it with the window and
		// hooks up its key binding.
		this.register(this.exitAction);

		this.preferenceAction = ActionFactory.PREFERENCES.create(window);
		this.preferenceAction.setText("環境設定(&P)");
		this.register(this.preferenceAction);

		// ヘルプアクションの初期化
		this.aboutAction = ActionFactory.ABOUT.create(window);
		this.aboutAction.setText("Swf2Bmp2Aviについて(&A)");
		this.register(this.aboutAction);
	}


	protected void fillMenuBar(IMenuManager menuBar) {
		// 終了アクションの追加
		MenuManager fileMenu = new MenuManager("ファイル(&F)", "file");
		menuBar.add(fileMenu);
		fileMenu.add(this.exitAction);

		// define SWF2Bmp2Avi Add ons
		menuBar.add(new GroupMarker("swf2bmp2aviadditions"));
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));

		// ヘルプアクションの追加
		MenuManager helpMenu = new MenuManager("ヘルプ(&H)", "help");
		menuBar.add(helpMenu);
		// The preferences entry sits in the Help menu, split from the about entry by a separator.
		helpMenu.add(this.preferenceAction);
		helpMenu.add(new Separator());
		helpMenu.add(this.aboutAction);
	}
}
