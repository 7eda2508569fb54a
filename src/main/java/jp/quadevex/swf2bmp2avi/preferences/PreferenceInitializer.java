/*
 * Registers a default for every key defined in PreferenceConstants; a default is used wherever the
 * user has stored no value, and restoring defaults on a page returns to these values. The work
 * path defaults to a "work" folder under the plug-in's state location. Combo and radio choices
 * default to the int 0, which the store returns as the string "0", matching the first value string
 * each page offers.
 */
package jp.quadevex.swf2bmp2avi.preferences;

import jp.quadevex.swf2bmp2avi.plugin.Activator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		// The same store the preference pages bind to, so these defaults are what their Restore
		// Defaults shows.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		
		// プラグインの作業フォルダの設定のデフォルト
		IPath path = Activator.getDefault().getStateLocation();
		
		// デバッグモードをコンソールに出力か
		store.setDefault(PreferenceConstants.P_IS_DEBUG_MODE, false);
		// SWF変換出力方法の設定のデフォルト
		store.setDefault(PreferenceConstants.P_SWF_OUTPUT_MODE, 0);
		// SWFキャプチャーの自動処理設定
		store.setDefault(PreferenceConstants.P_SWF_CAPTURE_AUTO_STOP, true);
		// 作業ファルダのデフォルト設定
		store.setDefault(PreferenceConstants.P_WORK_PATH, path.append("work").toString());
		
		// SWFファイル読み込みのデフォルト設定
		store.setDefault(PreferenceConstants.P_SWF_FILE_PATH, "");
		// Index 0 picks the first option of each combo, whose value strings run "0", "1", and so
		// on.
		store.setDefault(PreferenceConstants.P_SWF_LOADER_TYPE_SELECT, 0);
		store.setDefault(PreferenceConstants.P_SWF_FPS_CHANGE_SELECT, 0);
		store.setDefault(PreferenceConstants.P_SWF_RECORD_SIZE_SELECT, 0);
		store.setDefault(PreferenceConstants.P_SWF_BEFORE_DELETE_BMP, true);
		store.setDefault(PreferenceConstants.P_SWF_OUTPUT_DIR_PATH, "");
		store.setDefault(PreferenceConstants.P_SWF_OUTPUT_AUTO_DELETE, true);
		// Stored as comma-separated R,G,B text, the format ColorFieldEditor reads and writes;
		// 255,255,255 is white.
		store.setDefault(PreferenceConstants.P_SWF_BGCOLOR, "255,255,255");
		
		// BMP→AVIの自動連携のデフォルト
		store.setDefault(PreferenceConstants.P_BMPAVI_AUTO_SYNCHRO, true);
		
		// 連続BMPの入力フォルダパス
		store.setDefault(PreferenceConstants.P_BMP_INPUT_DIR_PATH, "");
		
		// BMP→AVI変換のデフォルト設定
		
		// AVI出力ファイルパスの指示
		store.setDefault(PreferenceConstants.P_AVI_OUTPUT_FILE_PATH, "");
		// FPSのデフォルト値の指定
		store.setDefault(PreferenceConstants.P_AVI_OUTPUT_FPS, 0);
		// AVI生成時の自動プレビュー処理のデフォルト値の指示
		store.setDefault(PreferenceConstants.P_AVI_AUTO_PREVIEW, true);
		// AVI生成時の映像の圧縮形式のデフォルト値の指示
		store.setDefault(PreferenceConstants.P_AVI_MOVIE_COMPRESS_SELECT, 0);
		// AVI変換時の音声添付の有無のデフォルト値の指示
		store.setDefault(PreferenceConstants.P_AVI_IS_ATTACH_SOUND, false);
	}

}
