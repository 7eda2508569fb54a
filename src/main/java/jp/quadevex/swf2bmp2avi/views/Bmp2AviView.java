/*
 * Builds an Eclipse view that turns a folder of BMP frames into an AVI file. `init` registers the
 * view as a listener on the shared SWF capture parameters from `Activator`, and `dispose` removes
 * it. `createPartControl` builds a sync checkbox, a BMP panel and an AVI panel, seeding them from
 * the preference store. While sync is on, `synchroToSwfParam` copies the capture output folder,
 * base FPS, SWF file name and sound config file into the panels, and capture-parameter events
 * re-run it. The AVI panel's exec event calls `saveBmpToAvi`, which validates every input and then
 * runs `MovieCreator` under a progress dialog.
 */
package jp.quadevex.swf2bmp2avi.views;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.plugin.BmpInfo;
import jp.quadevex.swf2bmp2avi.plugin.MovieCreator;
import jp.quadevex.swf2bmp2avi.plugin.SwfCaptureParams;
import jp.quadevex.swf2bmp2avi.preferences.PreferenceConstants;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class Bmp2AviView extends ViewPart implements PropertyChangeListener {

	/**
	 * Prefixes the message with the runtime simple class name in brackets, e.g.
	 * "[Bmp2AviView]done", before passing it to `Activator.msg`.
	 */
	protected void log(String pMsg) {
		Activator.msg("[" + this.getClass().getSimpleName() + "]" + pMsg);
	}

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "jp.quadevex.swf2bmp2avi.bmp2aviview";

	private Button chkAutobtnSynchro_;

	private Composite bmpPartComposit_;

	private BmpPartCtrl bmpPartCtrl_;

	private Composite aviPartComposit_;

	private AviPartCtrl aviPartCtrl_;

	/**
	 * Shared capture parameters obtained in `init`; the listener added there must be removed in
	 * `dispose` so the shared object stops notifying a closed view.
	 */
	private SwfCaptureParams swfCaptureParam_;

	@Override
	public void init(IViewSite pSite) throws PartInitException {
		super.init(pSite);
		// `init` runs before `createPartControl`, so this field is already set when
		// `createPartControl` calls `synchroToSwfParam` at its end.
		swfCaptureParam_ = Activator.getDefault().getSwfCaptureParam();
		swfCaptureParam_.addPropertyChangeListener(this);
	}

	@Override
	public void dispose() {
		swfCaptureParam_.removePropertyChangeListener(this);
		super.dispose();
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {

		chkAutobtnSynchro_ = new Button(parent, SWT.CHECK);
		chkAutobtnSynchro_.setText("[SWF→BMP]の内容と同期");
		// The sync flag is kept in the preference store so it survives restarts; the same value
		// seeds both panels below.
		boolean isSynchro = Activator.getDefault().getPreferenceStore().getBoolean(
				PreferenceConstants.P_BMPAVI_AUTO_SYNCHRO);
		chkAutobtnSynchro_.setSelection(isSynchro);
		chkAutobtnSynchro_.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent pE) {
				// The new state is stored before syncing, so the stored preference and the panels
				// agree even if the sync is turned off.
				Activator.getDefault().getPreferenceStore().setValue(
						PreferenceConstants.P_BMPAVI_AUTO_SYNCHRO, chkAutobtnSynchro_.getSelection());
				synchroToSwfParam();

			}

			public void widgetDefaultSelected(SelectionEvent pE) {
			}

		});

		bmpPartComposit_ = new Composite(parent, SWT.BORDER);
		bmpPartCtrl_ = new BmpPartCtrl(bmpPartComposit_);
		// This preference value is only a starting point; if sync is on, the call to
		// `synchroToSwfParam` at the end replaces it with the capture output path.
		bmpPartCtrl_.setBmpDirPath(Activator.getDefault().getPreferenceStore().getString(
				PreferenceConstants.P_BMP_INPUT_DIR_PATH));
		bmpPartCtrl_.setSynchro(isSynchro);

		aviPartComposit_ = new Composite(parent, SWT.BORDER);
		aviPartCtrl_ = new AviPartCtrl(aviPartComposit_);
		aviPartCtrl_.setAviFilePath(Activator.getDefault().getPreferenceStore().getString(
				PreferenceConstants.P_AVI_OUTPUT_FILE_PATH));
		aviPartCtrl_.setFps(Activator.getDefault().getPreferenceStore().getString(
				PreferenceConstants.P_AVI_OUTPUT_FPS));
		aviPartCtrl_.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent pEvt) {
				// Only two AVI panel events are handled: exec starts the conversion and shows any
				// exception's message in a dialog, and a path change is saved to preferences.
				if (pEvt.getPropertyName().equals(AviPartCtrl.EVENT_ON_CLICK_BOTTON_EXEC)) {
					try {
						saveBmpToAvi();
					} catch (Exception ex) {
						showMessage(ex.getMessage());
					}
				} else if (pEvt.getPropertyName().equals(AviPartCtrl.EVENT_ON_CHANGE_AVI_FILE_PATH)) {
					Activator.getDefault().getPreferenceStore().setValue(
							PreferenceConstants.P_AVI_OUTPUT_FILE_PATH, aviPartCtrl_.getAviFilePath());
				}

			}

		});
		aviPartCtrl_.setSynchro(isSynchro);

		// A single column stacks the checkbox, BMP panel and AVI panel vertically.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 1;
		gridLayout.marginWidth = 1;
		gridLayout.horizontalSpacing = 2;
		gridLayout.verticalSpacing = 2;
		parent.setLayout(gridLayout);

		GridData gridData;
		// BMPパネル
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		// Only the BMP panel grabs extra vertical space, so it takes up any height the view gains
		// when resized.
		gridData.grabExcessVerticalSpace = true;

		bmpPartComposit_.setLayoutData(gridData);

		// AVIパネル
		gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		aviPartComposit_.setLayoutData(gridData);

		// Runs once the panels exist, so an enabled sync overrides the preference values loaded
		// above.
		this.synchroToSwfParam();

	}

	/**
	 * 同期が有効な場合、SWF→BMPの設定内容をBMP/AVIパネルに反映する。
	 * 
	 */
	private void synchroToSwfParam() {
		// The panels' sync flag is set whether sync is on or off, but their values are copied only
		// when it is on.
		boolean isSynchro = chkAutobtnSynchro_.getSelection();
		if (isSynchro) {
			bmpPartCtrl_.setBmpDirPath(swfCaptureParam_.getCaptureOutputPath());
			int fps = swfCaptureParam_.getBaseFps();
			aviPartCtrl_.setFps(fps);
			String aviPath = swfCaptureParam_.getSwfFileName();
			// A null SWF name or sound config file becomes "" before it is passed to the AVI
			// panel.
			if (aviPath == null) {
				aviPath = "";
			}
			aviPartCtrl_.setSwfFilePath(aviPath);
			String soundfile = swfCaptureParam_.getOutputSoundConfFile();
			if (soundfile == null) {
				soundfile = "";
			}
			aviPartCtrl_.setAttachSoundFile(soundfile);
		}
		aviPartCtrl_.setSynchro(isSynchro);
		bmpPartCtrl_.setSynchro(isSynchro);
	}

	public void setFocus() {
	}

	/**
	 * Only these four capture events trigger a resync and a recheck of the AVI file's existence;
	 * all other property names are ignored.
	 */
	public void propertyChange(PropertyChangeEvent pEvt) {
		if (pEvt.getPropertyName().equals(SwfCaptureParams.EVENT_FWS_FILE_CHANGED) ||
				pEvt.getPropertyName().equals(SwfCaptureParams.EVENT_CHANGE_SOME_PROPATY) ||
				pEvt.getPropertyName().equals(SwfCaptureParams.EVENT_CREATED_SOUND_CONF) ||
				pEvt.getPropertyName().equals(SwfCaptureParams.EVENT_CREATED_CAPTURE_IMAGE)) {
			this.synchroToSwfParam();
			aviPartCtrl_.checkAviFileexist();
		}
	}

	public void saveBmpToAvi() {
		int movieCompressIndex = aviPartCtrl_.getMovieCompressIndex();
		// --- BMPの確認
		String bmpDir = bmpPartCtrl_.getBmpDirPath();
		// BMP有無の判定
		if (bmpDir == null || bmpDir.length() == 0) {
			showMessage("BMPフォルダが指定されていません");
			return;
		}
		ArrayList<BmpInfo> bmpList = bmpPartCtrl_.getBmpList();
		if (bmpList == null || bmpList.isEmpty()) {
			showMessage("対象となるBMPが存在しません");
			return;
		}

		// --- AVIファイルの確認
		String aviFilePath = aviPartCtrl_.getAviFilePath();
		// AVIファイル名の存在確認
		if (aviFilePath == null || aviFilePath.length() == 0) {
			showMessage("出力先AVIファイルパスが指定されていません");
			return;
		}

		// AVIファイルの存在チェックと、書き込み可能チェック
		File aviFile = new File(aviFilePath);
		// An existing target must be writable and confirmed for overwrite, but it is deleted only
		// after every later check has passed.
		if (aviFile.exists()) {
			if (!aviFile.canWrite()) {
				showMessage("指定されたAVIファイルは書き込み不能です。");
				return;
			}
			boolean isOverride = showConfirm("指定されたAVIファイルは既に存在します。上書きしますか？");
			if (!isOverride) {
				return;
			}
		}

		// --- FPS数値判定
		String fpsStr = aviPartCtrl_.getFps();
		if (fpsStr == null || (fpsStr.length() <= 0)) {
			showMessage("AVIの出力FPSが指定されていません。");
			return;
		}
		int fps = 0;
		try {
			// For example, "30" gives 30, while "30.5" or "abc" throws and shows the invalid-value
			// message; "0" and "-5" parse but are rejected by the next check.
			fps = Integer.parseInt(fpsStr);
		} catch (NumberFormatException e) {
			showMessage("AVIの出力FPSの指定値が正しくありません。");
			return;
		}
		if (fps <= 0) {
			showMessage("AVIの出力FPSには１以上の値を指定してください");
			return;
		}
		// サウンドファイル有効性チェック
		boolean isAttachSound = aviPartCtrl_.isAttachSound();
		File soundDataFile = null;
		if (isAttachSound) {
			String soundDataPath = aviPartCtrl_.getAttachSoundFile();
			// 存在チェック
			soundDataFile = new File(soundDataPath);
			if (soundDataPath == null || soundDataPath.length() == 0) {
				showMessage("音声ファイルが指定されていません。");
				return;
			}
			// A directory at the sound path fails the `isFile` check as well as a missing path.
			if (!soundDataFile.exists() || !soundDataFile.isFile()) {
				showMessage("指定された音声ファイルがありません。");
				return;
			}
		}

		// The existing file is removed only once the FPS and sound checks have passed.
		if (aviFile.exists()) {
			// If the delete fails, the user sees the same message as for an unwritable file.
			boolean isdelete = aviFile.delete();
			if (!isdelete) {
				showMessage("指定されたAVIファイルは書き込み不能です。");
				return;
			}
		}

		MovieCreator movieCreator = new MovieCreator(getSite().getShell());
		movieCreator.setMovieCompressIndex(movieCompressIndex);
		movieCreator.setBmpDir(bmpDir);
		movieCreator.setBmpList(bmpList);
		movieCreator.setFps(fps);
		movieCreator.setIsAttachSound(isAttachSound);
		movieCreator.setAttachSoundFile(soundDataFile);
		movieCreator.setAviFile(aviFile);
		movieCreator.setBitRate(aviPartCtrl_.getBitRate());

		try {
			// `run(true, true, ...)` executes `MovieCreator` in a forked thread with a Cancel
			// button and blocks until it finishes.
			new ProgressMonitorDialog(this.getSite().getShell()).run(true, true, movieCreator);
			// -- AVIプレビュー
			boolean isAutoPrevie = Activator.getDefault().getPreferenceStore().getBoolean(
					PreferenceConstants.P_AVI_AUTO_PREVIEW);
			// A preview opens only when the auto-preview preference is set and the AVI file exists
			// after the run.
			if (isAutoPrevie) {
				if (aviFile.exists()) {
					aviPartCtrl_.previewAvi();
				}
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			showMessage("処理を中止しました \n" + e.getMessage());
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			showMessage("処理を中止しました\n" + e.getMessage());
			return;
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(e.toString());
			return;
		}
		// Refreshes the AVI panel's view of whether the output file now exists.
		aviPartCtrl_.checkAviFileexist();
	}

	private void showMessage(String pMsg) {
		// Information dialog on the view's shell with the fixed title "Bmp→Avi".
		MessageDialog.openInformation(this.getSite().getShell(), "Bmp→Avi", pMsg);
	}

	private boolean showConfirm(String pMsg) {
		// Returns true only when the user presses OK in the confirmation dialog.
		return MessageDialog.openConfirm(this.getSite().getShell(), "Bmp→Avi", pMsg);
	}
}
