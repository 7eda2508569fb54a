/*
 * Modal dialog that shows an SWF capture panel with the file name, frame rate and size, an
 * auto-stop checkbox, a progress bar and a status label. The Execute button queues startCapure on
 * the UI thread, which locks the checkbox, resets the frame tracker and starts the panel's
 * capture. The panel then fires START_SAVE, FRAME_SAVE and END_SAVE property changes, each handed
 * to onSwfPropetyChanged through checkAsyncExec. FRAME_SAVE events move the progress bar and are
 * compared with beforeFrm_ to report backward or repeated frames, while END_SAVE sets the return
 * code from the panel's lost-frame check and closes the dialog.
 */
package jp.quadevex.swf2bmp2avi.views.swf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.plugin.SwfCaptureParams;
import jp.quadevex.swf2bmp2avi.preferences.PreferenceConstants;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * SwfCaptureDialog.
 * 
 */
public class SwfCaptureDialog extends Dialog
{

	/** 正常終了（完了） 100. */
	public static final int RETURN_CODE_COMPLETE = 100;
	
	/** ユーザー停止 10. */
	public static final int RETURN_CODE_USER_STOP = 10;
	
	/** 終了フレームに達しなかった -99. */
	public static final int RETURN_CODE_FRAME_LOST = -99;

    /** トップ表示ラベル. */
    private Label topLabel_ ;

    /** 情報表示ラベル. */
    private Label infoLabel_ ;

    /** SWFパネル. */
    private SwfCapturePanel swfPanel_ ;
    
    /** 自動終了チェックボタン. */
    private Button chkAutoStop_ ;
    
    /** プログレスバー. */
    private ProgressBar progressBar_ ;

    /** ステータス表示ラベル. */
    private Label lblStat_ ;
    
    /** 直前のSwfフレーム. */
    private int beforeFrm_;

    /** キャプチャーパラメータ. */
    private SwfCaptureParams swfCaptureParams_ ; 

    /**
     * コンストラクター.
     * 
     * @param pParent 親シェル
     * @param pSwfCaptureParams SWFキャプチャーパラメータ
     */
	public SwfCaptureDialog(Shell pParent,final SwfCaptureParams pSwfCaptureParams)
	{
		super(pParent);
		// APPLICATION_MODAL blocks the rest of the application, and ON_TOP keeps the dialog above
		// other windows, in line with the capture-time warning that nothing should cover the
		// screen.
		int style = SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM
				| SWT.ON_TOP;
		setShellStyle(style);
		// createDialogArea and initLayout read these parameters, so they must be set before open()
		// is called.
		this.setSwfCaptureParams(pSwfCaptureParams);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// swfPanel_ exists only after createDialogArea has run, so it is still null if the dialog
		// was never opened.
		if(swfPanel_ != null){
			swfPanel_.dispose() ;
		}
		super.finalize();
	}
	
	/**
	 * ログ出力.
	 * 
	 * @param pMsg メッセージ
	 */
	private void log(final String pMsg)
	{
		Activator.msg("[" + this.getClass().getSimpleName() + "]" + pMsg);
	}

	@Override
	// ダイアログ領域（ラベル、SWFパネル、チェックボタン、プログレスバー、ステータス）を生成する.
	protected Control createDialogArea(Composite parent)
	{
		
		Composite composite = (Composite) super.createDialogArea(parent);
		
		// トップラベル.
		topLabel_ = new Label(composite,SWT.CENTER) ;
		topLabel_.setText("SWF:" + swfCaptureParams_.getSwfFileName());
		
		// インフォラベル（ステータス）.

		infoLabel_ = new Label(composite,SWT.CENTER) ;
		String info = "(FPS)" + swfCaptureParams_.getBaseFps() ;
		
		// For example, base 30 and SWF 24 at 550 x 400 gives "(FPS)30 → 24  (SIZE)550 x 400", and
		// equal rates show a single number.
		if( swfCaptureParams_.getBaseFps() != swfCaptureParams_.getSwfFps() ){
			info += " → " + swfCaptureParams_.getSwfFps() ;
		}
		
		info += "  (SIZE)" + swfCaptureParams_.getSwfWidth() +" x " + swfCaptureParams_.getSwfHeight() ;
		infoLabel_.setText(info);
		
		// SWFパネル
		try
		{
			swfPanel_ = new SwfCapturePanel(composite,swfCaptureParams_) ;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Later code dereferences swfPanel_ in initLayout and when the listener is registered,
			// so a panel that fails to load aborts dialog creation instead.
			throw new RuntimeException(e) ;
		}
		
		// 自動停止チェックボタン.
		chkAutoStop_ = new Button(composite,SWT.CHECK) ;
		chkAutoStop_.setText("自動終了(最終フレーム到達、同フレームループ、前のフレームへの移動を検出すると自動で終了)") ;
		chkAutoStop_.setToolTipText("自動終了を行わない場合は手動で終了してください。") ;
		// The initial state comes from the preference store; the dialog only reads this
		// preference.
		chkAutoStop_.setSelection( Activator.getDefault().getPreferenceStore()
				.getBoolean(PreferenceConstants.P_SWF_CAPTURE_AUTO_STOP)) ;
		
		// プログレスバー.
		progressBar_ = new ProgressBar (composite, SWT.HORIZONTAL);
		// These bounds are replaced once the GridLayout set in initLayout lays out the composite.
		progressBar_.setBounds (10, 10, 160, 20);
		// Stays disabled until a START_SAVE event sets its range.
		progressBar_.setEnabled(false);

		// ステータス.
		lblStat_ = new Label(composite,SWT.NONE) ;
		lblStat_.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED)) ;
		// The trailing line break gives the label a two-line height at layout time, so the
		// two-line warnings set later have room.
		lblStat_.setText("実行ボタンを押下するとキャプチャーを開始します\n ") ;

		// レイアウトの初期化.
		initLayout(composite);
		
		// SWFパネルプロパティー変更リスナーの登録.
		swfPanel_.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(final PropertyChangeEvent pEvt)
			{
				// onSwfPropetyChanged touches widgets, which SWT allows only on the UI thread, so
				// the event is queued there; the handler therefore runs after the log call below.
				checkAsyncExec(new Runnable()
				{
					public void run()
					{
						onSwfPropetyChanged(pEvt) ;
					}
				});
				
				log(pEvt.getPropertyName());
			}
		});

		return composite ;
	}
	
	/**
	 * レイアウトの初期化.
	 * 
	 * @param parent 親コンポジット
	 */
	private void initLayout(final Composite parent)
	{
		GridLayout gridLayout = new GridLayout() ;
		gridLayout.numColumns = 1 ;
		gridLayout.marginHeight = 3  ;
		gridLayout.marginWidth = 3 ;
		gridLayout.horizontalSpacing = 4 ;
		gridLayout.verticalSpacing = 4 ;
		parent.setLayout(gridLayout);
		GridData gridData ;

		// SWFパネル.
		gridData = new GridData();
		gridData.horizontalSpan = 1 ;
		gridData.verticalSpan = 1 ;
		gridData.horizontalAlignment = GridData.CENTER ;
		// The panel is kept at least as large as the movie's declared width and height.
		gridData.minimumWidth = swfCaptureParams_.getSwfWidth() ;
		gridData.minimumHeight = swfCaptureParams_.getSwfHeight() ;
		swfPanel_.setLayoutData(gridData) ;
	
		// 自動終了チェックボタン.
		gridData = new GridData();
		gridData.horizontalSpan = 1 ;
		gridData.verticalSpan = 1 ;
		gridData.horizontalAlignment = SWT.FILL ;
		gridData.grabExcessHorizontalSpace = true ;
		chkAutoStop_.setLayoutData(gridData) ;
	
		// プログレスバー.
		gridData = new GridData();
		gridData.horizontalSpan = 1 ;
		gridData.verticalSpan = 1 ;
		gridData.horizontalAlignment = SWT.FILL ;
		gridData.grabExcessHorizontalSpace = true ;
		progressBar_.setLayoutData(gridData) ;
		
		// ステータス.
		gridData = new GridData();
		gridData.horizontalSpan = 1 ;
		gridData.verticalSpan = 1 ;
		gridData.horizontalAlignment = SWT.FILL ;
		gridData.grabExcessHorizontalSpace = true ;
		// Only the status label takes spare vertical space.
		gridData.grabExcessVerticalSpace = true ;
		lblStat_.setLayoutData(gridData) ;
	}
    
    /**
     * SWFパネルのステータス変更を受け取るメソッド.
     * 直前のフレーム（beforeFrm_）と比較して、前フレームへの移動や
     * 同フレームイベントを検出する。
     * 
     * @param pEvt プロパティーイベント 
     */
    private void onSwfPropetyChanged(final PropertyChangeEvent pEvt)
    {
		if( pEvt.getPropertyName().equals("START_SAVE") ){
			progressBar_.setMinimum(swfCaptureParams_.getSwfStartFrame()) ;
			progressBar_.setMaximum(swfCaptureParams_.getSwfEndFrame()) ;
			// When the start frame is above 0, SWT moves this 0 into the new minimum-to-maximum
			// range.
			progressBar_.setSelection(0) ;
			progressBar_.setEnabled(true);
		}
		else if(pEvt.getPropertyName().equals("FRAME_SAVE")){
			int frame = 0 ;
			try{
				// A null or non-Integer value throws; the exception is swallowed and frame stays
				// 0.
				frame = (Integer)pEvt.getNewValue() ;
			}
			catch (Exception e) {}
		
			// The bar shows frame + 1, so the event for frame 9 sets 10; SWT clamps values outside
			// the range.
			progressBar_.setSelection(frame + 1) ;
		
			// A backward jump, e.g. 120 then 5, shows "(120 → 5)"; this dialog only reports it and
			// leaves stopping to the panel's auto-stop setting.
			if( beforeFrm_ > frame ){
				String msg = "前フレーム移動発生( " + beforeFrm_ + " → " + frame + " )" ;
				if( chkAutoStop_.getSelection() == false ){
					msg += "\n 自動終了がOFF指定されています、手動で終了してください。" ;
				}
				lblStat_.setText(msg) ;
			}
			else if( beforeFrm_ == frame ){
				String msg = "同フレームイベント発生( " + beforeFrm_ + " → " + frame + " )" ;
				if( chkAutoStop_.getSelection() == false ){
					msg += "\n 自動終了がOFF指定されています、手動で終了してください。" ;
				}
				lblStat_.setText(msg) ;
			}
		
			// Updated after both comparisons, so each event is checked against the one before it.
			beforeFrm_ = frame ;
		}
		else if(pEvt.getPropertyName().equals("END_SAVE")){
			// 終了フレームの到達チェック.
			if(swfPanel_.isLoatFrame()){
				setReturnCode(RETURN_CODE_FRAME_LOST) ;
			}
			else{
				setReturnCode(RETURN_CODE_COMPLETE) ;
			}
			close() ;
		}
    }
    
    /**
     * ディスプレイが破棄されていなければ、実行可能オブジェクトを UI スレッドで非同期に実行する.
     * 
     * @param pRunnable 実行可能オブジェクト.
     * 
     * @return true:成功 false:失敗
     */
    private boolean checkAsyncExec(Runnable pRunnable)
    {
        Display display = getShell().getDisplay() ;
        if (!display.isDisposed ()){
        	// When the display is disposed the runnable is dropped and false is returned; no
        	// caller checks the result.
        	display.asyncExec(pRunnable);
        	return true ;
        }
        return false ;
    }

	@Override
	// ボタンバーに[実行]ボタンと[キャンセル]ボタンを作成する.
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Execute is the default button, so Enter starts the capture.
		createButton(parent, IDialogConstants.PROCEED_ID, "実　行", true);
		createButton(parent, IDialogConstants.CLOSE_ID, "キャンセル", false);
	}

	@Override
	// ボタン押下時のコールバック.
	protected void buttonPressed(int buttonId)
	{
		if( buttonId == IDialogConstants.PROCEED_ID ){
			log("実行ボタン押下") ;
			// The start is queued, so this handler finishes first; disabling Execute stops a
			// second start, and Cancel is relabelled to mean finish.
			checkAsyncExec(new Runnable(){
				public void run(){
					startCapure() ;
				}
			});
			getButton(IDialogConstants.PROCEED_ID).setEnabled(false) ;
			getButton(IDialogConstants.CLOSE_ID).setText("終　了") ;
		}
		else if( buttonId == IDialogConstants.CLOSE_ID ){
			log("終了ボタン押下") ;
			// close() below runs synchronously, so the dialog is closing before the queued
			// endCapture runs.
			checkAsyncExec(new Runnable(){
				public void run(){
					swfPanel_.endCapture();
				}
			});
			// Set before close so that open() returns RETURN_CODE_USER_STOP (10) whether or not a
			// capture was running.
			setReturnCode(RETURN_CODE_USER_STOP) ;
			close() ;
		}
		// JFace's Dialog.buttonPressed acts only on OK_ID and CANCEL_ID, so for these two ids this
		// call changes nothing.
		super.buttonPressed(buttonId);
	}
	
	/**
	 * キャプチャを開始します
	 */
	private void startCapure(){
		// Locking the checkbox keeps the auto-stop flag passed to the panel consistent with what
		// the FRAME_SAVE messages read.
		chkAutoStop_.setEnabled(false);
		// Each run starts comparing frames from 0 rather than from the previous run's last frame.
		beforeFrm_ = 0 ;
		final boolean isAutoStop = chkAutoStop_.getSelection() ;
		if( isAutoStop == false ){
			lblStat_.setText("自動終了がOFF指定されています、手動で終了してください。") ;
		}
		else{
			lblStat_.setText("キャプチャー中は、画面が重なったりスクリーンセーバーが起動しないようにして下さい。") ;
		}
		
		swfPanel_.startCapture(isAutoStop);
	}

	public SwfCaptureParams getSwfCaptureParams()
	{
		return swfCaptureParams_;
	}

	public void setSwfCaptureParams(final SwfCaptureParams pSwfCaptureParams)
	{
		this.swfCaptureParams_ = pSwfCaptureParams;
	}
	
}
