/*
 * Builds the preference page for capturing SWF output as BMP images, binding each field editor to
 * a PreferenceConstants key in the plug-in store. The output-mode radio group governs whether the
 * output directory field is editable: checkEnabled disables it for the value "0" and enables it
 * otherwise. That check runs once after the fields are built, again whenever the radio group fires
 * a property change, and after defaults are restored. Combo labels come from SwfCaptureParams
 * arrays, and each stored value is the label's index as a string.
 */
package jp.quadevex.swf2bmp2avi.preferences;

import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.plugin.SwfCaptureParams;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class Swf2BmpPreferencePage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	/** SWF出力方法の選択インスタンス */
	private RadioGroupFieldEditor swfOutputModeField_;
	/** BMPの出力先フォルダの指定 */
	private DirectoryFieldEditor bmpOutDirField_;
	/** BMPの自動削除処理 */
	private BooleanFieldEditor bmpAutoDeleteField_;
	
	public Swf2BmpPreferencePage() {
		
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setTitle("SWF→BMP出力設定");
		setDescription("SWF実行結果をBMP出力する際の設定を行います。\n ");
	}
	
	/**
	 * Creates the field editors. Field editors are abstractions of
	 * the common GUI blocks needed to manipulate various types
	 * of preferences. Each field editor knows how to save and
	 * restore itself.
	 */
	public void createFieldEditors() {
		
		// SWF画像の出力先指定
		String[][] lavelVal ={{"一時フォルダを生成し出力", "0"},{"指定したフォルダへ出力", "1"}};  
		
		// Two columns; the values "0" and "1" are stored as strings and must match the "0" test in
		// checkEnabled.
		swfOutputModeField_ = new RadioGroupFieldEditor(
							PreferenceConstants.P_SWF_OUTPUT_MODE,
				            "キャプチャー画像出力モード", 2,
							lavelVal,
							getFieldEditorParent());
			swfOutputModeField_.setIndent(120); 
			this.addField(swfOutputModeField_);
			
		String outDirLabel = "出力フォルダ指定:";
			
		bmpOutDirField_ = new DirectoryFieldEditor(
				PreferenceConstants.P_SWF_OUTPUT_DIR_PATH,
				outDirLabel,
				getFieldEditorParent());
		// Starts disabled; the checkEnabled call at the end of this method then sets the state
		// from the stored mode.
		bmpOutDirField_.setEnabled(false, getFieldEditorParent());
		this.addField(bmpOutDirField_);
		
		// BMPの出力前に古い連番BMPを消すか否かの設定
		BooleanFieldEditor bmpPreDelete = new BooleanFieldEditor(
				PreferenceConstants.P_SWF_BEFORE_DELETE_BMP,
				"出力前にBMPファイルを削除する",
				getFieldEditorParent());
		this.addField(bmpPreDelete);
		
		// BMPの出力後に連番BMPを消すか否かの設定
		bmpAutoDeleteField_ = new BooleanFieldEditor(
				PreferenceConstants.P_SWF_OUTPUT_AUTO_DELETE,
				"プログラム終了時に出力ファイルを自動で削除する",
				getFieldEditorParent());
		this.addField(bmpAutoDeleteField_);
		
		// SWFキャプチャーした場合の背景色
		ColorFieldEditor bgClorEditor = new ColorFieldEditor(
				PreferenceConstants.P_SWF_BGCOLOR,
				"SWF背景色:",
				getFieldEditorParent());
		this.addField(bgClorEditor);
		
		// SWF実行時のデフォルト値選択
		String[][] loderAry = {
				{SwfCaptureParams.LODER_TYPE_SELECT[0], "0"},
				{SwfCaptureParams.LODER_TYPE_SELECT[1], "1"},
				{SwfCaptureParams.LODER_TYPE_SELECT[2], "2"}
		};
		
		// Offers only the first three entries of LODER_TYPE_SELECT, stored as "0" to "2"; the
		// array needs at least three entries or building this page throws
		// ArrayIndexOutOfBoundsException.
		ComboFieldEditor cmbLoaderSelect = new ComboFieldEditor(
				PreferenceConstants.P_SWF_LOADER_TYPE_SELECT,
				"再生形式の既定選択", 
				loderAry,
				getFieldEditorParent());
		this.addField(cmbLoaderSelect);
		
		// fps変更時のデフォルトの選択
		String[][] fpsChangeAry = new String[SwfCaptureParams.FPS_CHANGE_SELECT.length][2];
		// The stored value is each label's index, so reordering FPS_CHANGE_SELECT changes the
		// meaning of a saved choice.
		for (int i = 0; i < SwfCaptureParams.FPS_CHANGE_SELECT.length; i++) {
			fpsChangeAry[i][0] = SwfCaptureParams.FPS_CHANGE_SELECT[i];
			fpsChangeAry[i][1] = String.valueOf(i);
		}

		ComboFieldEditor cmbFpsChangeSelect = new ComboFieldEditor(
				PreferenceConstants.P_SWF_FPS_CHANGE_SELECT,
				"再生時FPSの既定選択",
				fpsChangeAry,
				getFieldEditorParent());
		this.addField(cmbFpsChangeSelect);
		
		// 再生サイズのデフォルトの選択
		String[][] sizeSelect = new String[SwfCaptureParams.DEF_SIZE_NAME.length][2];
		// Same index scheme as the FPS combo: DEF_SIZE_NAME order fixes what a saved size choice
		// means.
		for (int i = 0; i < SwfCaptureParams.DEF_SIZE_NAME.length; i++) {
			sizeSelect[i][0] = SwfCaptureParams.DEF_SIZE_NAME[i];
			sizeSelect[i][1] = String.valueOf(i);
		}

		ComboFieldEditor cmbSizeSelect  = new ComboFieldEditor(
				PreferenceConstants.P_SWF_RECORD_SIZE_SELECT,	
				"再生サイズの既定選択",	
				sizeSelect,
				getFieldEditorParent());
		this.addField(cmbSizeSelect);
		
		BooleanFieldEditor caputureEndMode = new BooleanFieldEditor(PreferenceConstants.P_SWF_CAPTURE_AUTO_STOP, 
		"SWFキャプチャーの自動終了(最終フレーム到達、同フレームループ、前のフレームへの移動を検出すると自動終了)",		
		getFieldEditorParent());
		this.addField(caputureEndMode);
		
		// ラジオボタンの選択状態で出力フォルダ指定の編集可・不可を切り替え
		checkEnabled(getPreferenceStore().getString(PreferenceConstants.P_SWF_OUTPUT_MODE));
		
	}
	
	
	
	public void init(IWorkbench workbench) {
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) { 
		// The superclass handles validity first; the mode editor is then recognised by equality
		// with the event source, and its new value is the chosen value string.
		super.propertyChange(event); 
		if (event.getSource().equals(swfOutputModeField_)) { 
			checkEnabled(event.getNewValue());
		} 
	}

	/**
	 * ラジオボタンの選択状態によってテキストボックスの編集可・不可を切り替える。 
	**/ 
	private void checkEnabled(Object pNewValue) {
		// "0" disables the directory field; "1", null or any other value enables it.
		if (pNewValue != null && pNewValue.equals("0")) {
			bmpOutDirField_.setEnabled(false, getFieldEditorParent()); 
		} else {
			bmpOutDirField_.setEnabled(true, getFieldEditorParent()); 
		}
	}
	
	/** 
	 * デフォルト値が押下された際の振る舞い 
	 **/
	@ Override 
	protected void performDefaults() {
		// After the editors reload their defaults, the directory field is synced to the store's
		// default mode, "0" from PreferenceInitializer, which disables it.
		super.performDefaults();
		
		checkEnabled(getPreferenceStore().getDefaultString(PreferenceConstants.P_SWF_OUTPUT_MODE));
	}
}
