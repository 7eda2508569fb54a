package jp.quadevex.swf2bmp2avi.preferences;

import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.plugin.MovieCreator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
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
public class AviPreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {

	BooleanFieldEditor aviAutoPreview_;
	
	public AviPreferencePage() {
		super(GRID);
		// The field editors load and save through the plug-in preference store, whose defaults
		// come from PreferenceInitializer.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setTitle("BMP→AVI出力設定");
		setDescription("連続BMPからAVIを生成する際の設定を行います。\n ");
	}

	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	public void createFieldEditors() {
				
		// Each combo entry pairs a label with its index as a string, and the stored value is that
		// index. Reordering SELECT_MOVIE_COMPRESS changes the meaning of saved values. The default
		// 0 selects the first entry.
		String[][] movieCompressAry = new String[MovieCreator.SELECT_MOVIE_COMPRESS.length][2];
		for (int i = 0; i < MovieCreator.SELECT_MOVIE_COMPRESS.length; i++) {
			movieCompressAry[i][0] = MovieCreator.SELECT_MOVIE_COMPRESS[i];
			movieCompressAry[i][1] = String.valueOf(i);
		}
		this.addField(new ComboFieldEditor(
				PreferenceConstants.P_AVI_MOVIE_COMPRESS_SELECT,
				"映像圧縮のデフォルト選択",
				movieCompressAry,
				getFieldEditorParent()));
		
		// 音声の添付有無
		BooleanFieldEditor bmpPosAutoDelete = new BooleanFieldEditor(
				PreferenceConstants.P_AVI_IS_ATTACH_SOUND,
				"音声添付有無のデフォルト",
				getFieldEditorParent());
		// This checkbox is bound to P_AVI_IS_ATTACH_SOUND, whose default is false.
		this.addField(bmpPosAutoDelete);
		
		// AVI自動再生の定義
		aviAutoPreview_ = new BooleanFieldEditor(
				PreferenceConstants.P_AVI_AUTO_PREVIEW,
				"AVI生成終了後自動でプレビュー表示する",
				getFieldEditorParent());
		this.addField(aviAutoPreview_);
	}

	/**
	 * Nothing to prepare here, because the store is set in the constructor.
	 */
	public void init(IWorkbench workbench) {
	}
	
}
