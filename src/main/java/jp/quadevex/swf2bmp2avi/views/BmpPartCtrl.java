/*
 * Builds an SWT panel that points at a directory of BMP files, lists them in a three-column table
 * and shows a scaled thumbnail of the selected file. Every rebuild of the list goes through
 * refreshBmpList, which is reached from the select button, leaving the path field, the refresh
 * button, a sync-mode change and delete-all. That method queues work on the UI thread. The work
 * clears the table, runs a cancellable progress operation that refills bmpList_ from the
 * directory, then redraws the table and packs its columns. bmpList_ is the one shared list: it is
 * the viewer's input, the progress operation fills it, and delete-all and getBmpList callers read
 * it.
 */
package jp.quadevex.swf2bmp2avi.views;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import jp.quadevex.swf2bmp2avi.io.BmpBinaryAccess;
import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.plugin.BmpInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * BMPの出力先ディレクトリの選択、BMP一覧の表示を行うクラス
 */
public class BmpPartCtrl {
	
	/**
	 * Path of the row icon passed to Activator.getImage; only column 0 shows it.
	 */
	public static final String ICON_BMP_16 = "icons/bmp_16.png";

	/**
	 * Sync mode flag; while true the path field and select button are disabled, so the directory
	 * can only be set through setBmpDirPath.
	 */
	private boolean    isSynchro_ = false;
	private Label lblAreaDisp_;
	private Composite parent_;
	private Text textBmpDirPath_;
	private Button btnSelectBmpDir_;
	private TableViewer tableViewer_;
	private Button btnBmpRefresh_;
	private Label   bmpThumbnail_;
	private Button btnBmpDeleteAll_;
	
	/**
	 * Cleared and refilled in place on each refresh and never replaced, so the viewer's input
	 * reference stays valid.
	 */
	private ArrayList<BmpInfo> bmpList_       = new ArrayList<BmpInfo>();
	/**
	 * Scaled copy owned by this object; it is disposed whenever a new thumbnail replaces it, and
	 * in finalize.
	 */
	private Image              bmpThumbnailImg_ = null;
	
	// フィールド名とテーブルのラベルを紐付けるクラス。
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider{
		/**
		 * Hours, minutes and seconds are not zero-padded, so a time prints like 9:5:7.
		 */
		private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd H:m:s");
		
		// 各列のテキストを返す
		public String getColumnText(Object obj, int index) {
			if (obj instanceof BmpInfo) {
				BmpInfo info = (BmpInfo) obj;
				// Column 0 is the file name, 1 the modification time and 2 a summary such as "640
				// x 480  (24bit)"; any other index falls through to "--".
				if (index == 0) {
					return info.getFileName();
				} else if (index == 1) {
					return "" + dateFormat.format(info.getLastModified());
				} else if (index == 2) {
					// A zero width is shown as a blank summary rather than a zero-size one.
					if (info.getWidth() == 0) {
						return "";
					} else {
						return info.getWidth() + " x " + info.getHeight()
								+ "  (" + info.getDeep() + "bit)";
					}
				}
			} else {
				return getText(obj);
			}
			return "--";
		}
		public Image getColumnImage(Object obj, int index) {
			// 1列目以降には画像を表示しない
			if (index > 0) {
				return null;
			} else {
				return getImage(obj);
			}
		}
		/**
		 * Every row gets the same shared plugin image, so it is not disposed here.
		 */
		public Image getImage(Object obj) {
			return Activator.getImage(ICON_BMP_16);
		}
	}
	
	/**
	 * 
	 * @param pParent 親Composite
	 */
	public BmpPartCtrl(Composite pParent) {
		// Controls are built at once, so the object is usable as soon as the constructor returns.
		this.parent_ = pParent;
		createBmpPartControl(parent_);
	}
	/**
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		// Releases the native thumbnail image if the object is collected while it still holds one.
		if (bmpThumbnailImg_ != null) {
			bmpThumbnailImg_.dispose();
			bmpThumbnailImg_ = null;
		}
		super.finalize();
	}
	/**
	 * 簡易的なメッセージ表示メソッド
	 */
	private void showMessage(String pMsg) {
		// Display.getCurrent() is only non-null on the UI thread, so callers must be on that
		// thread, as every listener here is.
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Swf2Bmp変換", pMsg); 
	}
	/**
	 * BMP一覧部分のコントロールの作成
	 */
	public void createBmpPartControl(Composite parent) {
		
		// The GridLayout set in initBmpLayout places children in creation order, so reordering
		// these constructors moves them on the grid.
		lblAreaDisp_ = new Label(parent, SWT.CENTER);
		lblAreaDisp_.setText("");
		lblAreaDisp_.setBackground(parent.getShell().getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
		
		Label l = new Label(parent, SWT.NONE);
		l.setText("BMP入力元");
		
		textBmpDirPath_ = new Text(parent, SWT.BORDER);
		
		btnSelectBmpDir_ = new Button(parent, SWT.CENTER);
		btnSelectBmpDir_.setText("選択");
		btnSelectBmpDir_.setToolTipText("BMPファイルの出力先を選択します。");
		
		btnBmpRefresh_ = new Button(parent, SWT.CENTER);
		btnBmpRefresh_.setText("BMP一覧更新");
		btnBmpRefresh_.setToolTipText("BMP一覧の内容をリフレッシュし、最新の状態を反映します。");
		
		//TableViewerを生成（スタイルはTableに適用される）
		tableViewer_ = new TableViewer(parent, 
						   SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		
		// ArrayContentProvider reads bmpList_ directly, so each refresh() shows whatever the list
		// holds at that moment.
		tableViewer_.setContentProvider(new ArrayContentProvider());
		tableViewer_.setLabelProvider(new ViewLabelProvider());
		
		Table table = tableViewer_.getTable();
		//ラインの表示
		table.setLinesVisible(true);
		//ヘッダーの表示
		table.setHeaderVisible(true);
		TableColumn column;

		//カラムの生成
		column = new TableColumn(table, SWT.LEFT);
		column.setText("ファイル名");
		// These are starting widths only; every refresh packs the columns to their content.
		column.setWidth(200);

		column = new TableColumn(table, SWT.CENTER);
		column.setText("更新日");
		column.setWidth(200);

		column = new TableColumn(table, SWT.LEFT);
		column.setText("概要");
		column.setWidth(200);
		
		// Input is set once; later refreshes change the same list.
		tableViewer_.setInput(bmpList_);		
		
		bmpThumbnail_ = new Label(parent, SWT.CENTER | SWT.BORDER);

		btnBmpDeleteAll_ = new Button(parent, SWT.CENTER);
		btnBmpDeleteAll_.setText("全BMP削除");
		btnBmpDeleteAll_.setToolTipText("全てのBMPファイルを削除します。");
		
		initBmpLayout(parent);
		
		initListener();
	}
	
	/**
	 * 各コントロールのレイアウトの設定
	 */
	public void initBmpLayout(Composite parent) {
		
		// With 8 columns, row one holds the strip, caption, path field and select button
		// (1+1+5+1). Below it, refresh, thumbnail and delete-all stack in columns 1-2, beside the
		// table, which spans columns 3-7 over three rows while the strip keeps column 0.
		GridLayout gridLayout = new GridLayout();
		// カラム数
		gridLayout.numColumns = 8;
		gridLayout.marginHeight = 1; // このGridContainer上下の余白の幅（ピクセル）
		gridLayout.marginWidth = 1; // このGridContainer左右の余白の幅（ピクセル）
		gridLayout.horizontalSpacing = 2;  // このGridContainer内に作るセルとセルの間の左右の間隔の幅（ピクセル）
		gridLayout.verticalSpacing = 2;    // このGridContainer内に作るセルとセルの間の上下の間隔の幅（ピクセル）

		parent.setLayout(gridLayout);

		//---------------------------
		//各コントロールのレイアウト指定
		//---------------------------
		GridData gridData = null;
		
		gridData = new GridData();
		gridData.horizontalSpan = 1;  // 横に占有するマスの数
		gridData.verticalSpan = 6;
		gridData.horizontalAlignment = SWT.FILL;     // 横方向の表示領域の揃え
		gridData.verticalAlignment = SWT.FILL;
		gridData.widthHint = 4;
		gridData.grabExcessVerticalSpace = true;
		lblAreaDisp_.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalSpan = 5;  // 横に占有するマスの数
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		textBmpDirPath_.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalSpan = 1;  // 横に占有するマスの数
		gridData.widthHint = 60;
		gridData.horizontalAlignment = SWT.FILL;
		btnSelectBmpDir_.setLayoutData(gridData);
		
		gridData = new GridData();
		gridData.horizontalSpan = 2;  // 横に占有するマスの数
		gridData.verticalSpan = 1;
		gridData.widthHint = 90;
		gridData.horizontalAlignment = SWT.FILL;
		btnBmpRefresh_.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalSpan = 5;
		gridData.verticalSpan = 3;
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		tableViewer_.getControl().setLayoutData(gridData);
		
		gridData = new GridData();
		gridData.horizontalSpan = 2;  // 横に占有するマスの数
		gridData.verticalSpan = 1;
		gridData.widthHint = 80;
		// These hints request the label size that setBmpThumbnailImg later reads and scales to.
		gridData.heightHint = 60;
		gridData.horizontalAlignment = GridData.CENTER;
		bmpThumbnail_.setLayoutData(gridData);

		gridData = new GridData();
		gridData.horizontalSpan = 2;  // 横に占有するマスの数
		gridData.verticalSpan = 1;
		gridData.widthHint = 90;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.verticalAlignment = SWT.BEGINNING;
		btnBmpDeleteAll_.setLayoutData(gridData);
	}
	
	/**
	 * リスナの生成
	 */
	private void initListener() {
		tableViewer_.addSelectionChangedListener(new ISelectionChangedListener(){
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection gives a null first element, which clears the thumbnail; with
				// several rows selected, only the first is shown.
				if(event.getSelection() instanceof StructuredSelection){
					StructuredSelection ss = (StructuredSelection)event.getSelection();
					onChangeBmpListSelect((BmpInfo)ss.getFirstElement());
				}
			}
		});
		textBmpDirPath_.addFocusListener(new FocusListener(){
			@Override
			public void focusLost(FocusEvent pEvt) {
				// Leaving the path field applies a typed path by rebuilding the list.
				refreshBmpList();
			}
			@Override
			public void focusGained(FocusEvent pE) {
			}
		});
		btnSelectBmpDir_.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent pArg0) {
			}
			public void widgetSelected(SelectionEvent pEvt) {
				openBmpDir();			}
		});
		btnBmpRefresh_.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent pArg0) {
			}
			public void widgetSelected(SelectionEvent pEvt) {
				refreshBmpList();
			}
		});
		btnBmpDeleteAll_.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent pArg0) {
			}
			public void widgetSelected(SelectionEvent pEvt) {
				deleteAllBmps();
			}
		});
	}
	
	/**
	 * 選択したBMP一覧項目の変更
	 */
	private void onChangeBmpListSelect(BmpInfo pInfo) {
		if (pInfo == null) {
			setBmpThumbnailImg(null);
		} else {
			setBmpThumbnailImg(pInfo.getFileFullPath());
		}
	}
	
	/**
	 * サムネイル画像の設定（ラベルの大きさに縮小して表示する）
	 */
	private void setBmpThumbnailImg(String pFilePath) {
		
		// Bounds are read before loading so the image is drawn at the label's current size; for an
		// 80 by 60 label, a 640x480 bitmap is drawn from 0,0,640,480 into 0,0,80,60, and the
		// aspect ratio is not kept.
		int w = bmpThumbnail_.getBounds().width;
		int h = bmpThumbnail_.getBounds().height;
		
		// The old image is released first, so each call leaves at most one owned thumbnail, also
		// on the null and load-failure paths.
		if (bmpThumbnailImg_ != null) {
			bmpThumbnailImg_.dispose();
			bmpThumbnailImg_ = null;
		}
		
		if (pFilePath != null && pFilePath.length() > 0) {
			Image tmpImg;
			try {
				tmpImg = new Image(parent_.getDisplay(), pFilePath);
			} catch (SWTException ex) {
				// A corrupt or removed file leaves the label blank.
				bmpThumbnail_.setImage(null);
				showMessage("BMPファイルを読み込めませんでした。\n" + pFilePath);
				return;
			}
	        ImageData imgDat = tmpImg.getImageData();
	        
	        bmpThumbnailImg_ = new Image(parent_.getDisplay(), w, h);
	        GC gc = new GC(bmpThumbnailImg_);
	        gc.drawImage(tmpImg,
	          0, 0, imgDat.width, imgDat.height,
	          0, 0, w, h);
	        
			// The GC and the full-size image are temporary; only the scaled copy survives.
			gc.dispose();
	        tmpImg.dispose();
		}
		bmpThumbnail_.setImage(bmpThumbnailImg_);
	}
	
	/*************************************************************************
	 * 対象のディレクトリ選択ダイアログの表示
	 */
	private void openBmpDir() {
		String path = textBmpDirPath_.getText();
		if (path != null && path.length() > 0) {
			File f = new File(path);
			// If the typed directory does not exist yet but its parent does, the dialog opens at
			// the parent; with /work/out/frames missing under an existing /work/out, it starts in
			// /work/out.
			if (!f.exists() && f.getParentFile() != null && f.getParentFile().exists()) {
				path = f.getParent();
			}
		}
		
		DirectoryDialog dialog = new DirectoryDialog(parent_.getShell());
		if (path != null) {
			dialog.setFilterPath(path);
		}
		// A cancelled dialog returns null and leaves the path and the list unchanged.
		path = dialog.open();
		if (path != null) {
			textBmpDirPath_.setText(path);
			refreshBmpList();
		}
	}

	/**
	 * BMP一覧の内容を再生成して、最新化する。
	 */
	private void refreshBmpList() {
		
		// The work runs later on the UI thread via asyncExec, so callers return at once and the
		// println below appears before the list changes.
		Runnable refreshRun = new Runnable() {
			public void run() {
				Table table = tableViewer_.getTable();
				// The list is cleared and shown empty before the rebuild, so a missing directory
				// or a cancelled scan leaves an empty or partial list rather than the old one.
				bmpList_.clear();
				tableViewer_.refresh();
				// The table stays hidden while rows are rebuilt and until the columns are packed.
				table.setVisible(false);
				// This call returns only after the progress operation has finished, so the second
				// refresh sees the whole list.
				recreateBmpList();
				tableViewer_.refresh();
				try {
					TableColumn[] columns = table.getColumns();
					for(int i = 0;i < columns.length;i++){
						columns[i].pack();
					}
				} catch (Exception e) {
				}
				table.setVisible(true);
			}
		};
		parent_.getDisplay().asyncExec(refreshRun);
		
		System.out.println("BMPリスト内容の再生成");
	}
	
	/**
	 * BMP一覧の内容を再生成して、最新化する。
	 */
	private void recreateBmpList() {

		// A path that does not exist returns here, with the list still empty from the caller's
		// clear.
		String bmpInputDirPath = textBmpDirPath_.getText();
		if (bmpInputDirPath == null) {
			return;
		}
		File dir = new File(bmpInputDirPath);
		if (!dir.exists()) {
			return;
		}
		final File[] files = dir.listFiles(
				new FileFilter(){
					@Override
					public boolean accept(File pPathname) {
						if (!pPathname.exists()) {
							return false;
						}
						if (!pPathname.isFile()) {
							return false;
						}
						// The suffix test is case-sensitive, so names ending in ".BMP" are left
						// out.
						if (!pPathname.getName().endsWith(".bmp")) {
							return false;
						}
						return true;
					}
				});
		// The AVI takes the frames in list order, so the list follows the numbered file names.
		Arrays.sort(files);
		
		// The sort above compares path text character by character, so frame10.bmp comes before
		// frame2.bmp unless names are zero-padded.
		IRunnableWithProgress op = new IRunnableWithProgress(){
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				progresRunRecreateBmpList(monitor, files);
            }
		};
        
	    try {
			// run(true, true, op) forks the scan to a worker thread and allows cancelling; the
			// window keeps the UI responsive and blocks this call until the scan is done.
			Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().run(true, true, op);
	    } catch (InvocationTargetException e) {
	    	e.printStackTrace();
	    } catch (InterruptedException e) {
	    }
	}
	
	/**
	 * BMPのリストを再生成して最新化するメソッドの実体。
	 * プログレスバーと同期を取って最新化を進める。
	 * @param pMonitor プログレスモニタ
	 * @param pFiles 処理対象ファイルの配列
	 * @throws InterruptedException
	 */
	private void progresRunRecreateBmpList(IProgressMonitor pMonitor, File[] pFiles) throws InterruptedException {
		// The task has one unit of work per file, so the bar is full after the last worked(1).
		pMonitor.beginTask("BMP一覧の更新中…", pFiles.length);
		
		bmpList_.clear();
		int totalCnt = pFiles.length;
        for (int i = 0; i < totalCnt; i++) {
        	if (pMonitor.isCanceled()) {
        		pMonitor.done();
        		throw new InterruptedException("一覧表示キャンセル");
            }
        	pMonitor.worked(1);
        	BmpInfo info = new BmpInfo();
			info.setFileName(pFiles[i].getName());
			info.setFileFullPath(pFiles[i].getAbsolutePath());
			info.setLastModified(pFiles[i].lastModified());
			// The counter is zero-based, so three files show (0/3), (1/3) and (2/3).
			pMonitor.subTask("(" + i + "/" + totalCnt + ") ");
			
			// 全体の件数が少ないときのみ、BMP情報の取得を行う。
			// 多数の場合は時間が掛かるため、識別情報だけ設定しておく。
			if (totalCnt < 2000) {
				try {
					// Only the header is read; a file that fails to open or parse still gets a
					// row, with its size fields left unset.
					BmpBinaryAccess readBmp = new BmpBinaryAccess(pFiles[i].getAbsolutePath(), false);
					info.setWidth(readBmp.getWidth());
					info.setHeight(readBmp.getHeight());
					info.setDeep(readBmp.getBitCount());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Rows are added from the worker thread to the list the viewer shows; the UI only
			// redraws them after the operation ends.
			bmpList_.add(info);
        }
        pMonitor.done();
	}
	
	/**
	 * @return the isSynchro
	 */
	public boolean isSynchro() {
		return isSynchro_;
	}
	/**
	 * @param pIsSynchro the isSynchro to set (同期方法)
	 */
	public void setSynchro(boolean pIsSynchro) {
		this.isSynchro_ = pIsSynchro;
		// Sync mode locks the two inputs that change the directory; the list is rebuilt either
		// way.
		if (isSynchro_) {
			textBmpDirPath_.setEnabled(false);
			btnSelectBmpDir_.setEnabled(false);
		} else {
			textBmpDirPath_.setEnabled(true);
			btnSelectBmpDir_.setEnabled(true);
		}
		refreshBmpList();
	}
	
	/**
	 * 
	 * @param pDmpDir BMPディレクトリのパス
	 */
	public void setBmpDirPath(String pDmpDir) {
		// Only the field is updated; the list is not rebuilt until a refresh is triggered, for
		// example by setSynchro or by the field losing focus.
		textBmpDirPath_.setText(pDmpDir);
	}
	
	/**
	 * 
	 * @return BMPディレクトリのパス
	 */
	public String getBmpDirPath() {
		return textBmpDirPath_.getText();
	}
	
	public ArrayList<BmpInfo> getBmpList() {
		// Returns the live list, not a copy, so callers see later rebuilds.
		return bmpList_;
	}
	
	/**
	 * 全BMP削除アクション
	 */
	private void deleteAllBmps() {
		ArrayList<BmpInfo> list = getBmpList();
		if (list == null || list.isEmpty()) {
			return;
		}
		
		// Deletion stops at the first file that cannot be removed, after reporting it; entries
		// whose file is already gone are skipped silently.
		for (int i = 0; i < list.size(); i++) {
			BmpInfo bmp = list.get(i);
			if (bmp != null) {
				File f = new File(bmp.getFileFullPath());
				if (f.exists() && f.isFile()) {
					if (!f.delete()) {
						showMessage("ファイルの削除に失敗しました。\n "
								+ f.getName());
						break;	
					}
				}
			}
		}
		// This also runs after a stop, so the table then shows what remains on disk.
		refreshBmpList();
	}
}
