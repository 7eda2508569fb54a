/*
 * Builds and drives an SWT panel of settings for turning bitmaps into an AVI: compression choice,
 * frame rate, bit rate, an optional sound file and the output path, plus run, preview and delete
 * buttons. The constructor creates every control, fixes a 10-column grid, wires the listeners, and
 * then sets which controls are enabled from the file system and the compression choice. Other code
 * reads the settings through getters that return raw widget text or selection state. It learns of
 * the run button and of a newly chosen output path through PropertyChangeListeners registered
 * here. Preview and delete act directly on the file named in the path field.
 */
package jp.quadevex.swf2bmp2avi.views;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.plugin.MovieCreator;
import jp.quadevex.swf2bmp2avi.preferences.PreferenceConstants;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AviPartCtrl {

    /** 
     * 実行ボタン押下のイベント名 
     */
    public static final String EVENT_ON_CLICK_BOTTON_EXEC = "on_click_create_avi_exec";
    /**
     * Fired with the chosen path as the new value when the save dialog returns a file.
     */
    public static final String EVENT_ON_CHANGE_AVI_FILE_PATH = "on_change_avi_file_path";
    private boolean isSynchro_=false;
    
    private Composite parent_ = null;
    private Label lblAreaDisp_;
    private Button chkIsAttachSound_;
    private Text   txtAttachSoundFile_;
    private Button btnSoundFile_;
    private Text textAviFilePath_;
    private Button btnSelectAviFile_;
    private Combo cmbMovieCompressSelect_;
    private Text textAviFps_;
    private Text textBitRate_;
    private Button btnAviPreview_;
    private Button btnAviDelete_;
    private Button btnExec_;

    /**
     * Listeners registered here receive both event names, and the run button's event with null old
     * and new values is still delivered by PropertyChangeSupport.
     */
    private PropertyChangeSupport listeners_ = new PropertyChangeSupport(this);


    /**
     * All widgets are created and laid out inside pParent during construction, so the getters and
     * setters can be used as soon as the constructor returns.
     */
    public AviPartCtrl(Composite pParent){
        this.parent_ = pParent;
        this.createAviPartControl(pParent);
    }
    private void showMessage(String msg) {
        MessageDialog.openInformation(parent_.getShell(), "Bmp→Avi", msg);
    }
    private boolean showConfirm(String msg) {
        return MessageDialog.openConfirm(parent_.getShell(), "Bmp→Avi",msg);
    }


    /**
     * AVI設定部のコントロールを作成します。
     */
    public void createAviPartControl(Composite parent) {
        
        //-----------------------
        // ディスプレイ領域のレイアウト
        //-----------------------
        {   // 表示領域のラベルを作成
        	// This coloured, textless label spans four grid rows at the left edge (see
        	// initAviLayout) and serves only as a visual marker.
        	lblAreaDisp_ = new Label(parent, SWT.CENTER);
        	lblAreaDisp_.setText("");
        	lblAreaDisp_.setBackground(
        	        parent.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_MAGENTA));

        }
        Label l= null;

        //-----------------------
        // 各項目を作成
        //-----------------------
        {//圧縮
            l = new Label(parent, SWT.NONE);
            l.setText("映像圧縮");
            // READ_ONLY limits the combo to the MovieCreator.SELECT_MOVIE_COMPRESS items, and the
            // starting index comes from the saved preference.
            cmbMovieCompressSelect_ = new Combo(parent,SWT.READ_ONLY);
            cmbMovieCompressSelect_.setItems(MovieCreator.SELECT_MOVIE_COMPRESS);
            cmbMovieCompressSelect_.select(
                    Activator.getDefault().getPreferenceStore().getInt(PreferenceConstants.P_AVI_MOVIE_COMPRESS_SELECT));
        }
        {//FPS
            l = new Label(parent, SWT.NONE);
            l.setText("FPS");
            textAviFps_ = new Text(parent,SWT.BORDER | SWT.RIGHT);
            textAviFps_.setToolTipText("AVIのフレームレートを指定します。通常は元のSWFのFPSと同じ値を指定します。");
        }
        {//ビットレート
            l = new Label(parent, SWT.NONE);
            l.setText("BitRate");
            textBitRate_ = new Text(parent,SWT.BORDER | SWT.RIGHT);
            textBitRate_.setToolTipText("AVIのビットレートを指定します。");
        }
        // 改行
        l = new Label(parent, SWT.NONE);
        // This empty label fills the tenth column of the first grid row, so the sound controls
        // start on a new row; removing it would shift every later control by one cell.
        l.setText("");
        {//音声付加
            l = new Label(parent, SWT.NONE);
            l.setText("音声");
            chkIsAttachSound_ = new Button(parent, SWT.CHECK);
            chkIsAttachSound_.setText("音声付加あり");
            // The saved preference sets the first check state, but checkChangeCompressSelect at
            // the end of construction clears it again when compression index 0 is selected.
            chkIsAttachSound_.setSelection(
                    Activator.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.P_AVI_IS_ATTACH_SOUND));
            chkIsAttachSound_.setToolTipText("AVIファイルに音声データを付加すすばあいチェックします");
            txtAttachSoundFile_ = new Text(parent,SWT.BORDER);
            txtAttachSoundFile_.setText("");
            btnSoundFile_ = new Button(parent, SWT.CENTER);
            btnSoundFile_.setText("音声選択");
            btnSoundFile_.setToolTipText("付加する音声データを指定します。");
        }
        {//出力AVIファイル
            l = new Label(parent, SWT.NONE);
            l.setText("出力AVI");
            textAviFilePath_ = new Text(parent,SWT.BORDER);
            btnSelectAviFile_ = new Button(parent, SWT.CENTER);
            btnSelectAviFile_.setText("選 択");
            btnSelectAviFile_.setToolTipText("AVIファイルの出力先を選択します。");
        }
        {//実行
            btnExec_ = new Button(parent, SWT.CENTER);
            btnExec_.setText("実 行");
            btnExec_.setImage(Activator.getImage("icons/bmp2avi_32.png"));
            btnExec_.setToolTipText("BMPからAVIを生成する処理を開始します。");
        }
        {// 操作
            l = new Label(parent, SWT.NONE);
            l.setText("操作");
            btnAviPreview_ = new Button(parent, SWT.CENTER);
            btnAviPreview_.setText("AVIプレビュー");          
            btnAviPreview_.setToolTipText("標準のプレイヤーを使用してAVIファイルの再生を行います。");
            btnAviDelete_ = new Button(parent, SWT.CENTER);
            btnAviDelete_.setText("AVI削除");          
            btnAviDelete_.setToolTipText("AVIファイルの削除を行います。");
        }

        // Layout comes after creation because GridLayout places children in the order they were
        // created, and the layout data is set on the fields built above.
        initAviLayout(parent);//レイアウト確定

        initListener();//リスナー設定
        
        
        // These calls set the starting enabled states: preview and delete follow whether the
        // output file exists, and the sound controls follow the compression index.
        checkAviFileexist();
        checkChangeCompressSelect();
				}


    /**
     * GridLayout配置設定 
     */
    public void initAviLayout(Composite pParent) {

        GridLayout gridLayout = new GridLayout();
        // Ten columns match the rows as created: row 1 is marker 1 + label 1 + combo 3 + FPS label
        // and field 2 + bit rate label and field 2 + spacer 1; row 2 is marker + label + check +
        // sound path 6 + button; row 3 is marker + label + path 6 + select + run; on row 4 the run
        // button's second row takes column 10, while the label and the preview and delete buttons
        // fill columns 2 to 4.
        gridLayout.numColumns = 10;
        gridLayout.marginHeight = 1;
        gridLayout.marginWidth = 1;
        gridLayout.horizontalSpacing = 2;
        gridLayout.verticalSpacing = 2;
        pParent.setLayout(gridLayout);

        GridData gridData = null;

        {   // ディスプレイ領域
            gridData = new GridData();
            gridData.horizontalSpan = 1;
            gridData.verticalSpan = 4;
            gridData.horizontalAlignment = GridData.FILL;
            gridData.verticalAlignment = GridData.FILL;
            // The small width hint keeps the marker narrow, and the vertical grab stretches it
            // over its four rows.
            gridData.widthHint = 4;
            gridData.grabExcessVerticalSpace = true;
            lblAreaDisp_.setLayoutData(gridData);

        }
        {   // 圧縮選択
            gridData = new GridData();
            gridData.horizontalSpan = 3;
            gridData.horizontalAlignment = GridData.FILL;
            gridData.grabExcessHorizontalSpace = true;
            cmbMovieCompressSelect_.setLayoutData(gridData);
        }
        {   // Fps
            gridData = new GridData();
            gridData.widthHint = 50;
            gridData.horizontalSpan = 1;
            textAviFps_.setLayoutData(gridData);
        }
        {   // BitRate
            gridData = new GridData();
            gridData.widthHint = 70;
            gridData.horizontalSpan = 1;
            textBitRate_.setLayoutData(gridData);
        }


        {   // 音声オプション
            gridData = new GridData();
            gridData.horizontalSpan = 1;
            gridData.horizontalAlignment = GridData.FILL;
            chkIsAttachSound_.setLayoutData(gridData);
            gridData = new GridData();
            gridData.horizontalSpan = 6;
            gridData.horizontalAlignment = GridData.FILL;
            txtAttachSoundFile_.setLayoutData(gridData);
            gridData = new GridData();
            gridData.horizontalSpan = 1;
            gridData.horizontalAlignment = GridData.FILL;
            btnSoundFile_.setLayoutData(gridData);
        }
        {   // 出力AVI
            gridData = new GridData();
            gridData.horizontalSpan = 6;
            gridData.horizontalAlignment = GridData.FILL;
            gridData.grabExcessHorizontalSpace = true;
            textAviFilePath_.setLayoutData(gridData);
            
        }
        {   // 選択ボタン
            gridData = new GridData();
            gridData.horizontalSpan = 1;
            gridData.widthHint=80;
            gridData.horizontalAlignment = GridData.FILL;
            btnSelectAviFile_.setLayoutData(gridData);
        }
        {
            // 実行ボタン
            gridData = new GridData();
            gridData.horizontalSpan = 1;
            gridData.widthHint=80;
            // The two-row span sets the run button beside both the output path row and the
            // operation row.
            gridData.verticalSpan =2;
            gridData.horizontalAlignment = GridData.FILL;
            gridData.verticalAlignment = GridData.FILL;
            btnExec_.setLayoutData(gridData);
        }

        {   // 動作ボタン
            gridData = new GridData();
            gridData.widthHint=100;
            gridData.horizontalSpan = 1;
            btnAviPreview_.setLayoutData(gridData);

            gridData = new GridData();
            gridData.widthHint=100;
            gridData.horizontalSpan = 1;
            btnAviDelete_.setLayoutData(gridData);
        }
    }




    /**
     * AVIリスナー設定
     */
    private void initListener() {
        
        cmbMovieCompressSelect_.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent pE) {
                checkChangeCompressSelect();
            }
            public void widgetDefaultSelected(SelectionEvent pE) {
            }
        });

        btnSoundFile_.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent pArg0) {
            }
            public void widgetSelected(SelectionEvent pArg0) {
                openSoundFile();
            }
        });
        btnSelectAviFile_.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent pArg0) {
            }
            public void widgetSelected(SelectionEvent pArg0) {
                openAviFile();
            }
        });

        // 動作：プレビュー
        btnAviPreview_.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent pE) {
                // The preview or delete may have changed whether the file exists, so the button
                // states are worked out again from the file system.
                previewAvi();
                checkAviFileexist();
            }
            public void widgetDefaultSelected(SelectionEvent pE) {
            }
        });
        // 動作：削除
        btnAviDelete_.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent pE) {
                deleteAvi();
                checkAviFileexist();
            }
            public void widgetDefaultSelected(SelectionEvent pE) {
            }
        });
        
        // 変換実行
        btnExec_.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent pE) {
                // The panel does not start the conversion itself; it only notifies listeners,
                // which read the settings through the getters.
                firePropertyChange(EVENT_ON_CLICK_BOTTON_EXEC, null, null);
            }
            public void widgetDefaultSelected(SelectionEvent pE) {
            }
        });
        
    }
    /**
     * 圧縮選択状態に応じて、音声設定の有効・無効を切り替える
     */
    private void checkChangeCompressSelect() {
        // Index 0 turns sound off: the check is cleared as well as disabled, so isAttachSound
        // returns false even if the preference or a chosen file had set it; other indices only
        // enable the controls again and leave the check as it was.
        if (cmbMovieCompressSelect_.getSelectionIndex() == 0) {
            chkIsAttachSound_.setSelection(false);
            chkIsAttachSound_.setEnabled(false);
            txtAttachSoundFile_.setEnabled(false);
            btnSoundFile_.setEnabled(false);
        } else {
            chkIsAttachSound_.setEnabled(true);
            txtAttachSoundFile_.setEnabled(true);
            btnSoundFile_.setEnabled(true);
        }
    }


    /**
     * AVIファイル選択ボタン押下時のイベント
     */
    private void openAviFile() {
        String default_path = textAviFilePath_.getText();
        // SAVE mode lets the user name a file that does not exist yet, and the current field text
        // fills in the name.
        FileDialog dialog = new FileDialog(parent_.getShell(), SWT.SAVE);
        if (default_path != null) {
            dialog.setFileName(default_path);
        }
        String[] filterExt = {"*.avi", "*.*" };
        String[] filterNames = { "AVIファイル(*.avi)","全て(*.*)" };
        dialog.setFilterExtensions(filterExt);
        dialog.setFilterNames(filterNames);
        default_path = dialog.open();
        // open returns null when the dialog is cancelled, so then the field and the listeners are
        // left untouched.
        if (default_path != null) {

            textAviFilePath_.setText(default_path);
            firePropertyChange(EVENT_ON_CHANGE_AVI_FILE_PATH, null, default_path);
        }
    }
    /**
     * 音声ファイル選択ボタン押下時のイベント
     */
    private void openSoundFile() {
        String defaultPath = txtAttachSoundFile_.getText();
        FileDialog dialog = new FileDialog(parent_.getShell(), SWT.OPEN);
        if (defaultPath != null) {
            dialog.setFileName(defaultPath);
        }
        // Each pattern pairs with the name at the same index; the first entry joins three patterns
        // with semicolons so that every accepted sound type shows at once.
        String[] filterExt = {"*.timeinfo.txt;*.mp3;*.wav", "*.timeinfo.txt", "*.mp3", "*.wav", "*.*" };
        String[] filterNames = { 
                  "音声定義(*.timeinfo.txt),MP3ファイル(*.mp3),WAVファイル(*.wav)"
                , "音声定義(*.timeinfo.txt)"
                , "MP3ファイル(*.mp3)"
                , "WAVファイル(*.wav)"
                , "全て(*.*)" };
        dialog.setFilterExtensions(filterExt);
        dialog.setFilterNames(filterNames);
        defaultPath = dialog.open();
        if (defaultPath != null) {
            txtAttachSoundFile_.setText(defaultPath);
            // Choosing a file also ticks the check box, so the file is attached without a second
            // step.
            chkIsAttachSound_.setSelection(true);//音声ファイルが選択されたので付加する
        }
    }

    /**
     * プレビューします。
     */
    public void previewAvi(){

        String aviPath = textAviFilePath_.getText();
        if (aviPath != null && aviPath.length() > 0) {
            File f = new File(aviPath);
            if (f.exists() == false) {
                showMessage("指定AVIファイルが作られていません。");
                return;
            }
            // Looks up the program the operating system links to the avi extension; the file is
            // opened there, not played inside this panel.
            Program program = Program.findProgram("avi");
            if (program == null) {
                showMessage("AVIファイルを再生するプログラムが見つかりません。");
                return;
            }
            program.execute(aviPath);
        } else {
            showMessage("AVIファイルが未指定です。");
        }
    }
    /**
     * 削除します。
     */
    private void deleteAvi() {
        String aviPath = textAviFilePath_.getText();
        if (aviPath != null && aviPath.length() > 0) {
            File f = new File(aviPath);
            // Directories are refused as well as missing paths, so only a regular file is deleted,
            // and only after the user confirms.
            if (f.exists() == false || f.isFile() == false) {
                showMessage("削除対象AVIファイルは存在しません。");
                return;
            }
            if (showConfirm("本当に削除しますか？") == false) {
                return;
            }
            if (f.delete() == false) {
                showMessage("AVIファイルの削除に失敗しました。");
                return;
            }
            showMessage("AVIファイルは削除されました。");
        } else {
            showMessage("削除対象AVIファイルが未指定です。");
        }
    }
    /**
     * AVIファイルの存在を確認し、プレビュー・削除ボタンの活性化を行います
     */
    public void checkAviFileexist() {
        // Both buttons are turned off first and turned on again only when the path is non-empty
        // and names something that exists, so an empty field leaves them off.
        btnAviPreview_.setEnabled(false);
        btnAviDelete_.setEnabled(false);
        String aviFilePath = textAviFilePath_.getText();
        if (aviFilePath != null && aviFilePath.length() > 0) {
            File aviFile = new File(aviFilePath);
            if (aviFile.exists()) {
                btnAviPreview_.setEnabled(true);
                btnAviDelete_.setEnabled(true);
            }
        }
    }
    /**
     * 同期実行設定する。
     */
    public void setSynchro(boolean pIsSynchro) {
        this.isSynchro_ = pIsSynchro;

    }
    /**
     * The text is returned unparsed, so callers get whatever was typed, including an empty string;
     * getBitRate works the same way.
     */
    public String getFps() {
        return textAviFps_.getText();
    }

    
    /**
     * ＦＰＳ情報を設定します。
     * @param pFps ＦＰＳ数値
     */
    public void setFps(int pFps) {
        String fpsStr = "";
        // Zero or negative values give an empty field rather than a number, e.g. 30 shows "30" and
        // 0 shows "".
        if (pFps > 0) {
            fpsStr = "" +  pFps;
        }
        setFps(fpsStr);
    }
    /**
     * ＦＰＳ情報を設定します。
     * @param pFps ＦＰＳ文字列
     */
    public void setFps(String pFps) {
        textAviFps_.setText(pFps);
    }
	public void setSwfFilePath(String pSwfFilePath) {
		String default_path = pSwfFilePath;
        if (default_path != null){
            // Derives the output name from the SWF path with a case-insensitive extension check:
            // "/work/movie.SWF" becomes "/work/movie.avi", a path without that extension just gets
            // ".avi" added, a bare ".swf" shrinks to "" and stays empty, and null clears the
            // field.
            if (default_path.toLowerCase().endsWith(".swf")) {
                default_path = default_path.substring(0, default_path.length() - 4);
            }
            if (default_path.length() > 0) {
                default_path += ".avi";
            }
			setAviFilePath(default_path);
		} else {
			setAviFilePath("");
		}
	}
	
    
    /**
     * 出力AVIファイルパス情報を設定します。
     * @param pAviFilePath 出力AVIファイルパス
     */
    public void setAviFilePath(String pAviFilePath) {
        textAviFilePath_.setText(pAviFilePath);
    }
    public String getAviFilePath() {
        return textAviFilePath_.getText();
    }
	/**
	 * SWT returns -1 here when nothing is selected.
	 */
	public int getMovieCompressIndex() {
		return cmbMovieCompressSelect_.getSelectionIndex();
	}
	public boolean isAttachSound() {
		return chkIsAttachSound_.getSelection();
	}
	
    /**
     * 添付音声ファイルパス情報を取得します。
     */
	public String getAttachSoundFile() {
		return txtAttachSoundFile_.getText();
	}
    /**
     * 添付音声ファイルパス情報を設定します。
     * @param pFilePath 添付音声ファイルパス
     */
	public void setAttachSoundFile(String pFilePath) {
	    txtAttachSoundFile_.setText(pFilePath);
	}
	
	
	public String getBitRate() {
	    return textBitRate_.getText();
	}


    /**
     * リスナーの追加
     * @param pListener プロパティチェンジリスナー 
     */
	public void addPropertyChangeListener(PropertyChangeListener pListener) {
	    listeners_.addPropertyChangeListener(pListener);
	}


    /**
     * プロパティ変更通知
     * @param pPropertyName プロパティ名
     * @param pOldValue 変更前値
     * @param pNewValue 変更後値 
     */
    public void firePropertyChange(String pPropertyName, Object pOldValue, Object pNewValue) {
        // PropertyChangeSupport skips an event only when the old and new values are both non-null
        // and equal, so the run event with two nulls always reaches listeners.
        listeners_.firePropertyChange(pPropertyName, pOldValue, pNewValue);
    }



    /**
     * リスナーの削除
     * @param pListener プロパティチェンジリスナー 
     */
    public void removePropertyChangeListener(PropertyChangeListener pListener) {
        listeners_.removePropertyChangeListener(pListener);
    }


}
