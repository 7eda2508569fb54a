/*
 * Defines the string keys under which the plug-in's settings are kept in its preference store;
 * PreferenceInitializer assigns their defaults and the preference pages bind field editors to
 * them. Each value is only a lookup key, so changing a string leaves values saved under the old
 * key unread, while renaming a constant changes nothing that is stored.
 */
package jp.quadevex.swf2bmp2avi.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	/**
	 *  プラグイン作業フォルダパス
	 */
	public static final String P_WORK_PATH = "swf2avi.work_path";
	
	/** デバッグモードをコンソールに出力する */
	public static final String P_IS_DEBUG_MODE = "swf2avi.is_debug_mode";
	
	
	// SWF２BMP画像変換
	/** SWFの連続静止画出力モード */
	public static final String P_SWF_OUTPUT_MODE = "swf2avi.swf.output_mode";
	/** SWF動画終了時に自動終了するか否か */
	public static final String P_SWF_CAPTURE_AUTO_STOP = "swf2avi.swf.caprute_auto_stop";
	/** 変換中のSWFファイル名 */ 
	public static final String P_SWF_FILE_PATH = "swf2avi.swf.file_Path";
	/** SWFファイル再生時の前読み込みタイプ選択肢 */
	public static final String P_SWF_LOADER_TYPE_SELECT =  "swf2avi.swf.loader_type_sel";
	/** SWFファイル再生時のFPS変更タイプの選択 */
	public static final String P_SWF_FPS_CHANGE_SELECT = "swf2avi.swf.cahnge_select";
	/** SWFファイル再生時のレコードサイズの選択 */
	public static final String P_SWF_RECORD_SIZE_SELECT = "swf2avi.swf.rec_size_sel";
	/** 変換前にフォルダ内BMPファイル削除指示 */
	public static final String P_SWF_BEFORE_DELETE_BMP = "swf2avi.swf.before_delete_bmp";
	/** SWFからBMPの出力先指定 */
	public static final String P_SWF_OUTPUT_DIR_PATH = "swf2avi.swf.output_path";
	/** BMP出力ファイルの自動削除指示 */
	public static final String P_SWF_OUTPUT_AUTO_DELETE = "swf2avi.swf.putput_auto_delete";
	/** SWFの背景色指定 */
	public static final String P_SWF_BGCOLOR = "swf2avi.swf.bg_color";
	
	// BMP２AVI動画変換
	public static final String P_BMPAVI_AUTO_SYNCHRO = "swf2avi.bmpavi.auto_synchro";
	/**
	 * Defaults to an empty string in PreferenceInitializer.
	 */
	public static final String P_BMP_INPUT_DIR_PATH = "swf2avi.bmpInputDirPath";
	/**
	 * Defaults to an empty string in PreferenceInitializer.
	 */
	public static final String P_AVI_OUTPUT_FILE_PATH = "swf2avi.avi.output_filepath";
	/**
	 * Defaults to the int 0 in PreferenceInitializer.
	 */
	public static final String P_AVI_OUTPUT_FPS = "swf2avi.avi.output_fps";
	/** AVI生成時自動プレビュー処理 */
	public static final String P_AVI_AUTO_PREVIEW = "swf2avi.avi_auto_preview";
	/** AVI変換時の圧縮形式のデフォルト値 */
	public static final String P_AVI_MOVIE_COMPRESS_SELECT = "swf2avi.avi.movier_compless_select";
	/** AVI変換時の音声添付の有無のデフォルト値 */
	public static final String P_AVI_IS_ATTACH_SOUND = "swf2avi.avi.is_attach_sound";
	
}
