/*
 * Builds an Eclipse view holding a twelve-column form that binds each widget to one
 * SwfCaptureParams object taken from the Activator. Edits flow out through SWT listeners: combo
 * selections and typed numbers are written into the params, and the FPS and size combos also
 * recompute the fields that depend on them. Changes flow back through propertyChange, which
 * refreshes the widgets when the params report one of two named events. init must run before
 * createPartControl, because widget creation reads the params, and dispose unregisters the view.
 * Running the conversion and extracting sound are passed on to the params object.
 */
package jp.quadevex.swf2bmp2avi.views;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.plugin.SwfCaptureParams;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

/**
 * Registered as a listener on the params, so the two events handled in propertyChange rewrite the
 * widgets from the stored values.
 */
public class Swf2BmpView extends ViewPart implements PropertyChangeListener {

    /** Swf2BmpView ID */
    public static final String ID = "jp.quadevex.swf2bmp2avi.swf2bmpview";

    // GUI Component
    private Label lblAreaDisp_; //仮の前景表示領域

    /**
     * Editable path field. Drag and drop and the file dialog store their path directly, but typed
     * text reaches the params only when the field loses focus.
     */
    private Text textSwfFilePath_;
    private Button btnSelectSwfFile_;

    private Combo cmbLoaderSelect_;
    private Combo cmbFpsChangeSelect_;
    /**
     * Read-only display of the base FPS. chackFpsChangeSelect parses this text rather than asking
     * the params, so it must be filled before that method runs.
     */
    private Text textBaseFps_;
    /**
     * Editable only while the manual FPS entry is selected. In every other mode
     * chackFpsChangeSelect writes the derived rate here.
     */
    private Text textRecordFps_;
    private Text textStartFrame_;
    private Text textEndFrame_;
    private Combo cmbSizeSelect_;
    private Text textSizeWidth_;
    private Text textSizeHeight_;

    /**
     * Read-only, and refreshed from the params on both property events.
     */
    private Text textOutputPath_;

    private Button btnExtractSound_;
    private Button btnExec_;

    // Parameter Holder
    private SwfCaptureParams swfCaptureParam_;

    /* (非 Javadoc)
     * @see org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite)
     */
    @Override
    public void init(IViewSite pSite) throws PartInitException {
        super.init(pSite);
        // The params are fetched here because createPartControl reads them to seed every widget.
        // The listener added next is removed again in dispose.
        this.swfCaptureParam_ = Activator.getDefault().getSwfCaptureParam();
        this.swfCaptureParam_.addPropertyChangeListener(this);
    }


    /* (非 Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
    @Override
    public void dispose() {
        // Unregistering first stops the params from calling propertyChange on a view whose widgets
        // are already disposed, where the SWT calls would fail.
        this.swfCaptureParam_.removePropertyChangeListener(this);
        super.dispose();
    }

    private void log(String pMsg) {
        // Prefixes the message with the class's simple name in brackets and no space, e.g.
        // "[Swf2BmpView]" followed by pMsg.
        Activator.msg("[" + this.getClass().getSimpleName() + "]" + pMsg);
    }
    /**
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent) {
        // 仮の前景表示領域
        lblAreaDisp_ = new Label(parent, SWT.CENTER);
        lblAreaDisp_.setText("");
        // A red placeholder strip, which createLayout stretches down the left column.
        lblAreaDisp_.setBackground(getSite().getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        
        // GridLayout places widgets left to right, row by row, in the order they are created.
        // Moving a creation line shifts every later widget into a different cell.
        Label l = new Label(parent, SWT.RIGHT);
        l.setText("SWFファイル");
        textSwfFilePath_ = new Text(parent, SWT.BORDER);
        textSwfFilePath_.setText("");
        textSwfFilePath_.setText(swfCaptureParam_.getSwfFileName());
        btnSelectSwfFile_ = new Button(parent, SWT.CENTER);
        btnSelectSwfFile_.setText("選 択");
        btnSelectSwfFile_.setToolTipText("元SWFファイルを選択します。");
        
        l = new Label(parent, SWT.RIGHT);
        l.setText("再生形式");
        cmbLoaderSelect_ = new Combo(parent, SWT.READ_ONLY);
        cmbLoaderSelect_.setItems(SwfCaptureParams.LODER_TYPE_SELECT);
        // Restores the stored index. select sends no selection event, so nothing is written back
        // to the params here.
        cmbLoaderSelect_.select(swfCaptureParam_.getSwfLoderSelect());
        
        
        l = new Label(parent, SWT.RIGHT);
        l.setText("再生時FPS");
        
        cmbFpsChangeSelect_ = new Combo(parent, SWT.READ_ONLY);
        cmbFpsChangeSelect_.setItems(SwfCaptureParams.FPS_CHANGE_SELECT);
        cmbFpsChangeSelect_.select(swfCaptureParam_.getSwfFpsChangeSelect());
        
        textBaseFps_ = new Text(parent, SWT.RIGHT | SWT.BORDER);
        textBaseFps_.setEditable(false);
        textBaseFps_.setText(Integer.toString(swfCaptureParam_.getBaseFps()));
        
        l = new Label(parent, SWT.NONE);
        l.setText("→");
        textRecordFps_ = new Text(parent, SWT.RIGHT | SWT.BORDER);
        // Three digits cap the rate at 999, so the parseInt in the modify listener cannot
        // overflow. The frame fields allow six digits and the size fields four.
        textRecordFps_.setTextLimit(3);
        
        
        btnExtractSound_  = new Button(parent, SWT.CENTER);
        btnExtractSound_.setText("音声抽出");
        btnExtractSound_.setToolTipText("SWFから音声データを抽出します。");
        
        
        
        
        l = new Label(parent, SWT.NONE);
        l.setText("フレーム範囲");
        textStartFrame_ = new Text(parent, SWT.RIGHT | SWT.BORDER);
        textStartFrame_.setTextLimit(6);
        // These setText calls run before createListeners, so no modify listener fires yet and the
        // start and end frames are not written to the params at this point.
        textStartFrame_.setText("1");
        l = new Label(parent, SWT.CENTER);
        l.setText("～");
        textEndFrame_ = new Text(parent, SWT.RIGHT | SWT.BORDER);
        textEndFrame_.setTextLimit(6);
        textEndFrame_.setText(Integer.toString(swfCaptureParam_.getBaseFrames()));
        
        
        l = new Label(parent, SWT.RIGHT);
        l.setText("再生サイズ");
        cmbSizeSelect_ = new Combo(parent, SWT.READ_ONLY);
        cmbSizeSelect_.setItems(SwfCaptureParams.DEF_SIZE_NAME);
        cmbSizeSelect_.select(swfCaptureParam_.getSwfSizeChangeSelect());
        
        textSizeWidth_ = new Text(parent, SWT.RIGHT | SWT.BORDER);
        textSizeWidth_.setTextLimit(4);
        textSizeWidth_.setText(Integer.toString(swfCaptureParam_.getBaseWidth()));
        
        l = new Label(parent, SWT.NONE);
        l.setText("x");
        
        textSizeHeight_ = new Text(parent, SWT.RIGHT | SWT.BORDER);
        textSizeHeight_.setTextLimit(4);
        textSizeHeight_.setText(Integer.toString(swfCaptureParam_.getBaseHeight()));
        
        btnExec_ = new Button(parent, SWT.CENTER);
        btnExec_.setText("実 行");
        btnExec_.setImage(Activator.getImage("icons/swf2bmp_32.png"));
        btnExec_.setToolTipText("SWFからBMPを生成する処理を開始します。");
        
        
        l = new Label(parent, SWT.NONE);
        l.setText("BMP出力先");
        textOutputPath_ = new Text(parent, SWT.BORDER);
        textOutputPath_.setEditable(false);
        textOutputPath_.setText(swfCaptureParam_.getCaptureOutputPath());
        
        
        
        
        // Both helpers run after every field exists and before any listener is attached. They
        // write the derived FPS and the size into the params directly, which the setText calls
        // above do not.
        chackFpsChangeSelect();
        checkSizeArea();
        //Layout
        createLayout(parent);
        
        //Listeners
        createListeners(parent);
    }
    
    /**
     * Sets each widget's GridData in creation order. The first row is the strip, a label, the
     * 9-wide path field and the select button, 1+1+9+1 = 12. The strip's vertical span keeps
     * column zero filled in the rows below, so those rows start at column one.
     */
    private void createLayout(Composite parent) {
        
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 12;
        gridLayout.marginWidth = 1;
        gridLayout.marginHeight = 1;
        gridLayout.horizontalSpacing = 2;
        gridLayout.verticalSpacing = 2;
        parent.setLayout(gridLayout);

        GridData gridData = null;
    
        //仮の前景表示領域
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        // Five rows keep the strip beside every row of the form.
        gridData.verticalSpan = 5;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.FILL;
        gridData.widthHint = 4;
        gridData.grabExcessVerticalSpace = true;
        lblAreaDisp_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 9;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        textSwfFilePath_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.widthHint = 80;
        gridData.horizontalAlignment = GridData.FILL;
        btnSelectSwfFile_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 3;
        gridData.horizontalAlignment = GridData.FILL;
        cmbLoaderSelect_.setLayoutData(gridData);
        
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        
        
        cmbFpsChangeSelect_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.widthHint = 50;
        textBaseFps_.setLayoutData(gridData);

        // A span of two closes the FPS row at twelve cells: strip 1, label 1, loader combo 3,
        // label 1, FPS combo 1, base FPS 1, arrow 1, this field 2 and the sound button 1.
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.horizontalSpan = 2;
        gridData.widthHint = 50;
        textRecordFps_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.widthHint = 80;
        gridData.verticalSpan = 1;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.FILL;
        btnExtractSound_.setLayoutData(gridData);
        
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.widthHint = 40;
        textStartFrame_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.widthHint = 40;
        textEndFrame_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.horizontalAlignment = GridData.FILL;
        cmbSizeSelect_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.widthHint = 50;
        textSizeWidth_.setLayoutData(gridData);

        // The same span closes the frame row: strip, label, start, tilde, end, label, size combo,
        // width, x, this field of two and the run button, 1+1+1+1+1+1+1+1+1+2+1 = 12.
        gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        gridData.horizontalSpan = 2;
        gridData.widthHint = 50;
        textSizeHeight_.setLayoutData(gridData);
        
        gridData = new GridData();
        gridData.horizontalSpan = 1;
        gridData.widthHint = 80;
        // Spanning two rows puts the run button in the last column of the output-path row too.
        // That row holds the strip, a label and the eight-column path field.
        gridData.verticalSpan = 2;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = GridData.FILL;
        btnExec_.setLayoutData(gridData);

        gridData = new GridData();
        gridData.horizontalSpan = 8;
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        textOutputPath_.setLayoutData(gridData);

    }
    
    //コントロールにより呼び出されるイベント等に対するListernerの定義等
    private void createListeners(Composite parent) {

        //GUIへのファイルドラッグアンドドロップを有効にする
        final DropTarget target = new DropTarget(parent, DND.DROP_DEFAULT | DND.DROP_COPY);
        // Only file lists are accepted, so evt.data in drop is a String array of paths.
        final FileTransfer transfer = FileTransfer.getInstance();
        Transfer types[] = new Transfer[] {transfer};
        target.setTransfer(types);
        
        target.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent evt) {
                // Sets the operation to copy on entry, so a drop is not handled as a move of the
                // source file.
                evt.detail = DND.DROP_COPY;
            }

            @Override
            public void drop(DropTargetEvent evt) {                
                // The first path ending in .swf, compared case-insensitively, is taken and the
                // rest are ignored. Dropping notes.txt and CLIP.SWF selects CLIP.SWF. A drop with
                // no SWF changes nothing.
                String[] files = (String[]) evt.data;
                for (int i = 0; i < files.length; i++) {
                    File file = new File(files[i]);
                    String ddPath = file.getAbsolutePath();
                    if (ddPath.toLowerCase().endsWith(".swf")) {
                        // The params are set to the same absolute path that goes into the field,
                        // so a later focusLost finds them equal and does not store the name again.
                        swfCaptureParam_.setSwfFileName(file.getAbsolutePath());
                        textSwfFilePath_.setText(file.getAbsolutePath());
                        return;
                    }
                }
            }
        });
        
        textSwfFilePath_.addFocusListener(new FocusListener(){

            public void focusLost(FocusEvent pE) {
                // Typed paths are committed only on focus loss and only when they differ from the
                // stored name. Tabbing through the field without editing never calls
                // setSwfFileName.
                if (swfCaptureParam_.getSwfFileName().equals(textSwfFilePath_.getText()) == false) {
                    swfCaptureParam_.setSwfFileName(textSwfFilePath_.getText());
                }
            }

            public void focusGained(FocusEvent pE) {                
            }
            
        });

        btnSelectSwfFile_.addSelectionListener(new SelectionListener(){

            public void widgetDefaultSelected(SelectionEvent pArg0) {
            }

            public void widgetSelected(SelectionEvent pArg0) {
                openSwfFile();
            }
        });
        
        cmbLoaderSelect_.addSelectionListener(new SelectionListener(){

            public void widgetDefaultSelected(SelectionEvent pE) {
            }

            public void widgetSelected(SelectionEvent pE) {
                // The combo index is stored unchanged, so its positions follow the order of
                // LODER_TYPE_SELECT.
                swfCaptureParam_.setSwfLoderSelect(cmbLoaderSelect_.getSelectionIndex());
            }
        });
        
        cmbFpsChangeSelect_.addSelectionListener(new SelectionListener(){

            public void widgetSelected(SelectionEvent pE) {
                // The index is stored before chackFpsChangeSelect runs, because that method reads
                // it back from the params, not from the combo.
                swfCaptureParam_.setSwfFpsChangeSelect(cmbFpsChangeSelect_.getSelectionIndex());
                chackFpsChangeSelect();
            }

            public void widgetDefaultSelected(SelectionEvent pE) {
            }
        });
                
        // The verify listener refuses any inserted text that Integer.parseInt rejects, so typed
        // letters never reach the field.
        attachNumOnlyListeners(textRecordFps_);
        textRecordFps_.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent pE) {
                // An emptied field stores nothing until a number is typed.
                if (textRecordFps_.getText().length() > 0) {
                    swfCaptureParam_.setSwfFps(Integer.parseInt(textRecordFps_.getText()));
                }
            }
        });
        
        
        btnExtractSound_.addSelectionListener(new SelectionListener(){
            public void widgetSelected(SelectionEvent pE) {
                // Checks the stored SWF path before extraction starts.
                extractSoundData();
            }
            public void widgetDefaultSelected(SelectionEvent pE) {
            }
        });
        
        
        
        // Stored without a range check, unlike the end frame below.
        attachNumOnlyListeners(textStartFrame_);
        textStartFrame_.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent pE) {
                if (textStartFrame_.getText().length() > 0) {
                    swfCaptureParam_.setSwfStartFrame(Integer.parseInt(textStartFrame_.getText()));
                }
            }
        });
        
        attachNumOnlyListeners(textEndFrame_);
        textEndFrame_.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent pE) {
                // The end frame is clamped to the SWF's frame count. With 120 frames, typing 500
                // stores 120. Writing 120 back into the field fires this listener again, and that
                // second call takes the first branch. An emptied field stores nothing.
                if (textEndFrame_.getText().length() == 0) {
                    return;
                }
                int v = Integer.parseInt(textEndFrame_.getText()); 
                if ( v <= swfCaptureParam_.getBaseFrames()) {
                    swfCaptureParam_.setSwfEndFrame(v);
                } else {
                    swfCaptureParam_.setSwfEndFrame(swfCaptureParam_.getBaseFrames());
                    textEndFrame_.setText(Integer.toString(swfCaptureParam_.getBaseFrames()));
                }
            }
        });
        
        cmbSizeSelect_.addSelectionListener(new SelectionListener(){
            public void widgetSelected(SelectionEvent pE) {
                // Stored first for the same reason as the FPS combo: checkSizeArea reads the index
                // from the params.
                swfCaptureParam_.setSwfSizeChangeSelect(cmbSizeSelect_.getSelectionIndex());
                checkSizeArea();
            }

            public void widgetDefaultSelected(SelectionEvent pE) {
            }
        });
        
        
        attachNumOnlyListeners(textSizeWidth_);
        textSizeWidth_.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent pE) {
                if (textSizeWidth_.getText().length() > 0) {
                    // Runs on every edit. In preset modes the fields are disabled and only
                    // checkSizeArea changes them, so the same values are stored through this
                    // listener and then again directly.
                    swfCaptureParam_.setSwfWidth(Integer.parseInt(textSizeWidth_.getText()));
                }
            }
        });
        
        attachNumOnlyListeners(textSizeHeight_);
        textSizeHeight_.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent pE) {
                if (textSizeHeight_.getText().length() > 0) {
                    swfCaptureParam_.setSwfHeight(Integer.parseInt(textSizeHeight_.getText()));
                }
            }
        });
        
        
        btnExec_.addSelectionListener(new SelectionListener(){
            public void widgetSelected(SelectionEvent pE) {
                // No checks run in the view. The params receive the request with whatever values
                // the listeners have stored.
                swfCaptureParam_.execCreateBmp();
            }
            public void widgetDefaultSelected(SelectionEvent pE) {
            }
        });
        
    }
    
    /**
     * Adds two listeners to a numeric field. One turns off IME input on focus so digits go
     * straight in. The other vetoes inserted text that does not parse as an integer.
     */
    private void attachNumOnlyListeners(Text pText) {

        pText.addFocusListener(new FocusListener(){
            public void focusGained(FocusEvent pE) {
                // Applies to the active shell, so composition is off while any numeric field has
                // focus.
                Display.getCurrent().getActiveShell().setImeInputMode(SWT.NONE);
            }
            public void focusLost(FocusEvent pE) {
            }
            
        });

        //イベントのテキストだけを判定して数字以外は入力しない。
        pText.addVerifyListener(new VerifyListener () {
            
            public void verifyText(VerifyEvent pE) {
                String val = pE.text;
                // Deletions and clears arrive with empty text and must pass, or no digit could be
                // erased.
                if (val == null || val.length() == 0) {
                    return;
                }
                try{
                    // Only the inserted piece is tested, not the resulting text. Typing 7 into
                    // "12" checks "7", and pasting "4a" is refused as a whole.
                    Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    pE.doit = false;
                }
            }
            
        });
        
    }
    
    /**
     * Index 0 restores the SWF's base size. Any other index except 6 fills the disabled fields
     * from that index's DEF_SIZE_VAL row, width first and then height, and leaves them as they are
     * when the row is null.
     */
    private void checkSizeArea() {
        int index = swfCaptureParam_.getSwfSizeChangeSelect();

        // 6: custom size entered by the user
        if (index == 6) {
            textSizeWidth_.setEnabled(true);
            textSizeHeight_.setEnabled(true);
        } else {
            textSizeWidth_.setEnabled(false);
            textSizeHeight_.setEnabled(false);
            if (index > 0) {
                String[] ary = SwfCaptureParams.DEF_SIZE_VAL[index];
                if (ary != null) {
                    textSizeWidth_.setText(ary[0]);
                    textSizeHeight_.setText(ary[1]);
                }
            } else {
                textSizeWidth_.setText(Integer.toString(swfCaptureParam_.getBaseWidth()));
                textSizeHeight_.setText(Integer.toString(swfCaptureParam_.getBaseHeight()));
            }
        }
        // Whatever the branch, the current field values are parsed and stored, so in custom mode
        // the params receive what the user last typed.
        swfCaptureParam_.setSwfWidth(Integer.parseInt(textSizeWidth_.getText()));
        swfCaptureParam_.setSwfHeight(Integer.parseInt(textSizeHeight_.getText()));
    }
    private void openSwfFile() {
        
        String path = swfCaptureParam_.getSwfFileName();
        
        // Opens on the stored path, so the dialog starts at the current file.
        FileDialog dialog = new FileDialog(this.getSite().getShell(), SWT.OPEN);
        if (path != null) {
            dialog.setFileName(path);
        }
        String[] filterExt = { "*.swf", "*.*" };
        String[] filterNames = {"SWFファイル(*.swf)", "全て(*.*)" };
        dialog.setFilterExtensions(filterExt);
        dialog.setFilterNames(filterNames);
        // open returns null on cancel, which leaves both the params and the field unchanged.
        path = dialog.open();

        if (path != null) {
            swfCaptureParam_.setSwfFileName(path);
            textSwfFilePath_.setText(path);
        }
    }

    public void setFocus() {
        // Focus goes to the select button whenever the view is activated.
        btnSelectSwfFile_.setFocus();
    }


    /**
     * Enables the record-rate field only for custom FPS. Otherwise the rate is derived as base FPS
     * divided by FPS_CHANGE_VALUE[selection], with a floor of 1. For example, base 30 with
     * divisor 2 gives 15, and base 1 with divisor 2 gives 0, which becomes 1.
     */
    private void chackFpsChangeSelect() {
        int selFpsSelect = swfCaptureParam_.getSwfFpsChangeSelect();

        // 8: custom FPS entered by the user
        if (selFpsSelect == SwfCaptureParams.FPS_CHANGE_INDEX_MANUAL) {
            textRecordFps_.setEnabled(true);
        } else {
            textRecordFps_.setEnabled(false);
            // Reads the base rate from the display field, so callers must refresh textBaseFps_
            // first, as propertyChange does.
            String baseFps = textBaseFps_.getText();
            if (baseFps == null || baseFps.length() <= 0) {
                textRecordFps_.setText("");
            } else {
                try {
                    int dev = SwfCaptureParams.FPS_CHANGE_VALUE[selFpsSelect];
                    int changeFps = Integer.parseInt(baseFps) / dev;
                    if (changeFps == 0) {
                        changeFps = 1;
                    }
                    swfCaptureParam_.setSwfFps(changeFps);
                    // Setting the text fires the record field's modify listener, which stores the
                    // same rate a second time.
                    textRecordFps_.setText(Integer.toString(swfCaptureParam_.getSwfFps()));
                } catch (NumberFormatException ex) {
                    // A non-numeric base FPS keeps the previous rate and only prints the trace.
                    ex.printStackTrace();
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////
    // PropertyChangeListener   implements
    ////////////////////////////////////////////////////////////////
    public void propertyChange(PropertyChangeEvent pEvt) {
        // A new SWF resets the fields from the params: base and record FPS, a frame range from 1
        // to the frame count, and the base size. The FPS and size helpers then reapply the combo
        // choices.
        if (pEvt.getPropertyName().equals(SwfCaptureParams.EVENT_FWS_FILE_CHANGED) == true) {
            log("SWF変更イベント受信");
            // Set before chackFpsChangeSelect, because that method parses this field.
            textBaseFps_.setText(Integer.toString(swfCaptureParam_.getBaseFps()));
            textRecordFps_.setText(Integer.toString(swfCaptureParam_.getSwfFps()));
            chackFpsChangeSelect();

            // Unlike at creation, these setText calls fire the modify listeners, so the start
            // frame, end frame, width and height are also stored back into the params.
            textStartFrame_.setText("1");
            textEndFrame_.setText(Integer.toString(swfCaptureParam_.getBaseFrames()));

            textSizeWidth_.setText(Integer.toString(swfCaptureParam_.getBaseWidth()));
            textSizeHeight_.setText(Integer.toString(swfCaptureParam_.getBaseHeight()));
            // Runs after the base size is written, so a preset or custom choice overrides it.
            checkSizeArea();
            textOutputPath_.setText(swfCaptureParam_.getCaptureOutputPath());
        } else if (pEvt.getPropertyName().equals(SwfCaptureParams.EVENT_CHANGE_SOME_PROPATY) == true) {
            // select sends no selection event, so the helpers below are called directly to refresh
            // the fields that depend on the combos.
            cmbLoaderSelect_.select(swfCaptureParam_.getSwfLoderSelect());
            cmbFpsChangeSelect_.select(swfCaptureParam_.getSwfFpsChangeSelect());
            cmbSizeSelect_.select(swfCaptureParam_.getSwfSizeChangeSelect());
            textOutputPath_.setText(swfCaptureParam_.getCaptureOutputPath());
            chackFpsChangeSelect();
            checkSizeArea();
        }
    }


    /**
     * Shows a message and stops when no path is stored or the path is not an existing regular
     * file. A directory path, for example, fails isFile. Otherwise it hands the view's shell to
     * extractSoundFile.
     */
    public void extractSoundData() {

        SwfCaptureParams swfParam = Activator.getDefault().getSwfCaptureParam();
        String swfFilePath = swfParam.getSwfFileName();
        
        if (swfFilePath == null || swfFilePath.length() == 0) {
            showMessage("SWFファイルが選択されいません", "音声データ抽出");
            return;
        }
        
        File f = new File(swfFilePath);
        
        if (f.exists() == false || f.isFile() == false) {
            showMessage("SWFファイルが存在しません", "音声データ抽出");
            return;
            
        }

        swfParam.extractSoundFile(this.getSite().getShell());
        
    }
    


    
    private void showMessage(String pMsg, String pTitle) {
        // openInformation takes the title before the message, so the arguments appear in the
        // opposite order to this method's parameters.
        MessageDialog.openInformation(this.getSite().getShell(), pTitle, pMsg);
    }
}
