package jp.quadevex.swf2bmp2avi.preferences;

import jp.quadevex.swf2bmp2avi.plugin.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */
public class MainPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	public MainPreferencePage() {
		super(GRID);
		// The same plug-in store is used by the other pages, so this setting is shared with them.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setTitle("Swf2Bmp2Aviプラグイン設定");
		setDescription("Swf2Bmp2Aviプラグインの設定を行います。");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	public void createFieldEditors() {
		// The only field on this page. Its default is false, set in PreferenceInitializer.
		BooleanFieldEditor fldDebugMode = new BooleanFieldEditor(
											PreferenceConstants.P_IS_DEBUG_MODE, 
											"デバッグモードで情報をコンソールに出力する", getFieldEditorParent());
		this.addField(fldDebugMode);
	}

	public void init(IWorkbench workbench) {
	}
	
}
