/*
 * Holds the settings for turning an SWF into numbered BMP frames and extracting its sound, and
 * runs both jobs from the UI. The constructor reads the preference store through load. That
 * analyses any stored SWF path and registers the object for later preference edits, which update
 * the matching fields and are passed on as a change event to its java.beans listeners. Choosing a
 * file through setSwfFileName re-runs the analysis, which fills the base* fields and resets fps,
 * size and the frame range from the file. Output directories are derived from the SWF path or a
 * configured directory, and capture and sound extraction each end by firing an event.
 */
package jp.quadevex.swf2bmp2avi.plugin;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import jp.quadevex.swf2bmp2avi.io.swf.ISwfAnalyzeEventListener;
import jp.quadevex.swf2bmp2avi.io.swf.SwfAnalyzeEvent;
import jp.quadevex.swf2bmp2avi.io.swf.SwfFile;
import jp.quadevex.swf2bmp2avi.preferences.PreferenceConstants;
import jp.quadevex.swf2bmp2avi.process.ProcessRunner;
import jp.quadevex.swf2bmp2avi.views.swf.SwfCaptureDialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Implements the JFace listener so the preference store it is registered with in load can call
 * propertyChange on each edit.
 */
public class SwfCaptureParams implements IPropertyChangeListener {
  /** SWFファイル：設定変更. */
  public static final String EVENT_FWS_FILE_CHANGED = "fws_chnaged";
  /** パラメータ：設定変更. */
  public static final String EVENT_CHANGE_SOME_PROPATY = "change_some_propety";
  /** キャプチャ画像作成完了. */
  public static final String EVENT_CREATED_CAPTURE_IMAGE = "created_capture_image";
  /** SWF音声データ作成完了. */
  public static final String EVENT_CREATED_SOUND_CONF = "created_sound_conf";
  /** SWFローダファイル保存パス. */
  public static final String FILE_SWF_PATH = "loaderswf";
  /** AS3 SWFローダファイル. */
  public static final String FILE_SWF_LOADER = "As3SwfLoader.swf";
  /** AS2 旧SWFローダファイル. */
  public static final String FILE_OLDSWF_LOADER = "OldVerLoader.swf";
  /** ローダファイル選択　選択候補. */
  public static final String[] LODER_TYPE_SELECT = new String[] {"自動", "AS3用", "旧方式用"};
  /** FPS変換選択　選択候補. */
  public static final String[] FPS_CHANGE_SELECT = new String[] {"自動", "1/2スロー再生", "1/3スロー再生", "1/4スロー再生",
      "1/5スロー再生", "1/10スロー再生", "1/12スロー再生", "1/15スロー再生", "FPS手動設定",};
  /** 手動設定時のインデックス. */
  public static final int FPS_CHANGE_INDEX_MANUAL = 8;
  /** 選択されたFPS分倍率を変換する計算に使う. */
  public static final int[] FPS_CHANGE_VALUE = new int[] {1, 2, 3, 4, 5, 10, 12, 15, 1};

  /** SWFキャプチャサイズ名. */
  public static final String[] DEF_SIZE_NAME = new String[] {"自動", "256x192", "400x300", "512x288", "512x384", "800x600",
      "手動設定",};

  /** SWFキャプチャサイズ値. */
  public static final String[][] DEF_SIZE_VAL = {null, {"256", "192"}, {"400", "300"}, {"512", "288"}, {"512", "384"},
      {"800", "600"}, null};

  public static final String OUTPUT_BMP_TEMP_PATH_APPEND = "_s2b2a_bmp";
  public static final String OUTPUT_BMP_PREFIX = "s2b2a_";
  /**
   * DecimalFormat pattern giving at least six digits, so frame 42 is written as 000042.
   */
  public static final String OUTPUT_BMP_SEQUENCE_PART = "000000";
  /**
   * Static and shared by all instances; only createSaveFileName formats with it.
   */
  private static final NumberFormat numFormat =
      new DecimalFormat(SwfCaptureParams.OUTPUT_BMP_SEQUENCE_PART);
  public static final String OUTPUT_BMP_EXTENSION = ".bmp";
  public static final String OUTPUT_SOUND_TEMP_PATH_APPEND = "_s2b2a_sound";

  private String swfFileName_;
  /**
   * Index into LODER_TYPE_SELECT; isOldVersion reads it to choose between the two loader copies.
   */
  private int swfLoderSelect_;
  /**
   * Index into FPS_CHANGE_SELECT and FPS_CHANGE_VALUE; this class only stores it.
   */
  private int swfFpsChangeSelect_;
  /**
   * Capture fps; analysis sets it to the SWF's own fps, so a manual value is lost whenever a file
   * is analysed.
   */
  private int swfFps_;
  /**
   * First frame to capture; a value of 0 or less turns off the lower bound in isAfterStartFrame.
   */
  private int swfStartFrame_;
  /**
   * Last frame to capture; a value of 0 or less turns off the upper bound in isBeforeEndFrame.
   */
  private int swfEndFrame_;
  /**
   * Index into DEF_SIZE_NAME and DEF_SIZE_VAL, whose first and last entries hold no size.
   */
  private int swfSizeChangeSelect_;
  private int swfWidth_;
  private int swfHeight_;
  /** Swf解析結果：バージョン. */
  private int baseVersion_;
  /** Swf解析結果：フレーム数. */
  private int baseFrames_;
  /** Swf解析結果：FPS. */
  private int baseFps_;
  /** Swf解析結果：幅. */
  private int baseWidth_;
  /** Swf解析結果：高さ. */
  private int baseHeight_;
  /**
   * Any value other than 0 makes getCaptureOutputPath return outputDirPath_ instead of a directory
   * next to the SWF.
   */
  private int swfOutputMode_;
  private String outputDirPath_;
  /**
   * When true, output directories that the path methods create are marked with deleteOnExit; the
   * JVM removes a directory at exit only if it is empty by then.
   */
  private boolean isOutputAutoDelete_;

  /**
   * Absolute path of the AS3 loader copy in the plugin state area, fixed at construction.
   */
  private String swfAs3LoaderCopy_;
  private String swfOldLoaderCopy_;
  /**
   * Set only after a sound extraction finishes, and then sent with EVENT_CREATED_SOUND_CONF.
   */
  private String outputSoundConfFile_;

  /**
   * Null until an analysis succeeds, and cleared when analysis of a newly chosen file fails;
   * extractSoundFile calls it directly.
   */
  private SwfFile targetSwf_;

  private IPreferenceStore preferenceStore_;

  /**
   * Listeners for this object's own events, separate from the preference-store registration.
   */
  private PropertyChangeSupport listeners_ = new PropertyChangeSupport(this);

  /**
   * Keeps the store so propertyChange can re-read values and execCreateBmp can check the
   * delete-before-capture flag.
   */
  public SwfCaptureParams(IPreferenceStore pPreferenceStore) {
    preferenceStore_ = pPreferenceStore;

    // Runs before the loader copies, so the SWF analysis has already happened when the constructor
    // returns.
    this.load(pPreferenceStore);

    // Copies each loader out of the bundle only if no file of that name exists yet; the stored
    // paths are returned either way.
    swfAs3LoaderCopy_ = checkSwfLoaderOnWork(FILE_SWF_LOADER);
    swfOldLoaderCopy_ = checkSwfLoaderOnWork(FILE_OLDSWF_LOADER);
  }

  /**
   * Reads only the output mode, path, loader, fps-mode, size-mode, directory and auto-delete
   * settings; fps, size and frame range come from the SWF analysis that follows.
   */
  public void load(IPreferenceStore pPreferenceStore) {
    swfOutputMode_ = pPreferenceStore.getInt(PreferenceConstants.P_SWF_OUTPUT_MODE);
    swfFileName_ = pPreferenceStore.getString(PreferenceConstants.P_SWF_FILE_PATH);
    swfLoderSelect_ = pPreferenceStore.getInt(PreferenceConstants.P_SWF_LOADER_TYPE_SELECT);
    swfFpsChangeSelect_ = pPreferenceStore.getInt(PreferenceConstants.P_SWF_FPS_CHANGE_SELECT);
    swfSizeChangeSelect_ = pPreferenceStore.getInt(PreferenceConstants.P_SWF_RECORD_SIZE_SELECT);
    outputDirPath_ = pPreferenceStore.getString(PreferenceConstants.P_SWF_OUTPUT_DIR_PATH);
    isOutputAutoDelete_ = pPreferenceStore.getBoolean(PreferenceConstants.P_SWF_OUTPUT_AUTO_DELETE);
    // An analysis failure is printed and swallowed so construction still finishes, leaving base*
    // fields at their old or default values.
    try {
      analyzeSwfFile();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Registered after the fields are read, so only later edits reach propertyChange.
    pPreferenceStore.addPropertyChangeListener(this);
  }

  /**
   * Writes back only the SWF path; the other settings are read from the store and never written
   * here.
   */
  public void save(IPreferenceStore pPreferenceStore) {
    pPreferenceStore.setValue(PreferenceConstants.P_SWF_FILE_PATH, swfFileName_);
  }

  private void showMessage(String pMsg) {
    // Must run on the UI thread, because Display.getCurrent() returns null on any other thread.
    MessageDialog.openInformation(Display.getCurrent().getActiveShell(),
        "Swf2Bmp変換", pMsg);
  }

  private boolean showQestion(String pMsg, String pTitle) {
    return MessageDialog.openQuestion(Display.getCurrent().getActiveShell(), pTitle, pMsg);
  }

  /**
   * Returns with a message and no event when the path is empty or not an existing file; otherwise
   * opens the capture dialog modally and fires EVENT_CREATED_CAPTURE_IMAGE once it closes.
   */
  public void execCreateBmp() {
    String swfFileName = this.getSwfFileName();
    if (swfFileName == null || swfFileName.length() == 0) {
      this.showMessage("SWFファイルが指定されていません");
      return;
    }
    File f = new File(swfFileName);
    if (!(f.exists() && f.isFile())) {
      this.showMessage("対象SWFファイルは存在しません。");
      return;
    }
    // Old frames are removed before the dialog opens, so they are gone before the new frames are
    // written.
    if (preferenceStore_.getBoolean(PreferenceConstants.P_SWF_BEFORE_DELETE_BMP)) {
      this.deleteAllBmps();
    }
    // A fresh Shell parents the dialog and is disposed in finally whether the dialog returns or
    // throws.
    Shell shell = new Shell();
    try {
      SwfCaptureDialog d = new SwfCaptureDialog(shell, this);
      shell.pack();
      int ret = d.open();
      // -99: 全フレームをキャプチャできなかった
      if (ret == SwfCaptureDialog.RETURN_CODE_FRAME_LOST) {
        this.showMessage("フレーム落ちの可能性があります。\n再生時FPSの値を小さくして実行してみてください。");
      }
    } catch (Exception e) {
      this.showMessage(e.toString());
    } finally {
      shell.dispose();
    }
    // Reached after the catch as well, so listeners are notified even when the dialog threw.
    this.firePropertyChange(EVENT_CREATED_CAPTURE_IMAGE, null, null);
  }

  /**
   * Deletes only plain files whose names end in a lower-case .bmp directly inside the capture
   * directory; subdirectories and other files stay, and failed deletions are ignored.
   */
  private void deleteAllBmps() {
    String bmpPath = this.getCaptureOutputPath();
    // In mode 0 with no SWF chosen the capture path is empty, so nothing is deleted.
    if (bmpPath == null || bmpPath.length() <= 0) {
      return;
    }
    File dir = new File(bmpPath);
    if (!dir.exists() || !dir.isDirectory()) {
      return;
    }
    File[] files = dir.listFiles(new FileFilter() {
      public boolean accept(File pPathname) {
        if (!pPathname.exists()) {
          return false;
        }
        if (!pPathname.isFile()) {
          return false;
        }
        if (!pPathname.getName().endsWith(SwfCaptureParams.OUTPUT_BMP_EXTENSION)) {
          return false;
        }
        return true;
      }
    });
    for (int i = 0; i < files.length; i++) {
      files[i].delete();
    }
  }

  /**
   * Copies the bundle resource loaderswf/<name> into the plugin state location in 1024-byte
   * chunks, e.g. As3SwfLoader.swf becomes <state>/As3SwfLoader.swf. An existing file is never
   * overwritten, and I/O errors are only printed.
   */
  private String checkSwfLoaderOnWork(String pFileName) {
    File f = Activator.getDefault().getStateLocation().append(pFileName).toFile();
    if (!f.exists()) {
      byte[] buff = new byte[1024];
      int len;
      FileOutputStream fo = null;
      InputStream in = null;
      try {
        fo = new FileOutputStream(f);
        URL u = Activator.getDefault().getBundle().getResource("/" + FILE_SWF_PATH + "/" + pFileName);
        in = u.openStream();
        BufferedInputStream bin = new BufferedInputStream(in);
        while ((len = bin.read(buff)) != -1) {
          fo.write(buff, 0, len);
        }
        fo.flush();
      } catch (FileNotFoundException ex) {
        ex.printStackTrace();
      } catch (IOException ex) {
        ex.printStackTrace();
      } finally {
        // Each stream is closed in its own try, so a failure closing one still lets the other
        // close.
        if (fo != null) {
          try {
            fo.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }

    }
    // The path is returned even if the copy failed.
    return f.getAbsolutePath();
  }

  /**
   * Re-reads each watched key from the store rather than from the event, and then fires
   * EVENT_CHANGE_SOME_PROPATY after any preference change, watched or not.
   */
  public void propertyChange(PropertyChangeEvent pEvent) {
    if (pEvent.getProperty().equals(PreferenceConstants.P_SWF_OUTPUT_MODE)) {
      swfOutputMode_ = preferenceStore_.getInt(PreferenceConstants.P_SWF_OUTPUT_MODE);
    } else if (pEvent.getProperty().equals(PreferenceConstants.P_SWF_OUTPUT_DIR_PATH)) {
      outputDirPath_ = preferenceStore_.getString(PreferenceConstants.P_SWF_OUTPUT_DIR_PATH);
    } else if (pEvent.getProperty().equals(PreferenceConstants.P_SWF_OUTPUT_AUTO_DELETE)) {
      isOutputAutoDelete_ = preferenceStore_.getBoolean(PreferenceConstants.P_SWF_OUTPUT_AUTO_DELETE);
    } else if (pEvent.getProperty().equals(PreferenceConstants.P_SWF_LOADER_TYPE_SELECT)) {
      swfLoderSelect_ = preferenceStore_.getInt(PreferenceConstants.P_SWF_LOADER_TYPE_SELECT);
    } else if (pEvent.getProperty().equals(PreferenceConstants.P_SWF_FPS_CHANGE_SELECT)) {
      swfFpsChangeSelect_ = preferenceStore_.getInt(PreferenceConstants.P_SWF_FPS_CHANGE_SELECT);
    } else if (pEvent.getProperty().equals(PreferenceConstants.P_SWF_RECORD_SIZE_SELECT)) {
      swfSizeChangeSelect_ = preferenceStore_.getInt(PreferenceConstants.P_SWF_RECORD_SIZE_SELECT);
    }
    firePropertyChange(EVENT_CHANGE_SOME_PROPATY, null, null);
  }

  /**
   * Selection 1 gives false whatever the SWF version. Auto with version 8 gives true and with
   * version 9 false, and with no SWF analysed baseVersion_ is 0, so auto picks the old loader.
   */
  public boolean isOldVersion() {
    boolean isOldVer = false;

    // 2: 旧方式用, 0: 自動
    if (swfLoderSelect_ == 2) {
      isOldVer = true;
    } else if (swfLoderSelect_ == 0) {
      if (baseVersion_ < 9) {
        isOldVer = true;
      }
    }
    return isOldVer;
  }

  /**
   * With start frame 10, frame 9 gives false and frame 10 true; a start frame of 0 accepts every
   * frame.
   */
  public boolean isAfterStartFrame(int pFrame) {
    if (swfStartFrame_ > 0 && pFrame < swfStartFrame_) {
      return false;
    }
    return true;
  }

  /**
   * With end frame 100, frame 101 gives false and frame 100 true; the end frame is inclusive.
   */
  public boolean isBeforeEndFrame(int pFrame) {
    if (swfEndFrame_ > 0 && pFrame > swfEndFrame_) {
      return false;
    }
    return true;
  }

  /**
   * Getter of swfAs3LoaderCopy_
   * 
   * @return swfAs3LoaderCopy_.
   */
  public String getAs3SwfLoderFile() {
    return swfAs3LoaderCopy_;
  }

  /**
   * Getter of swfOldLoaderCopy_
   * 
   * @return swfOldLoaderCopy_.
   */
  public String getOldSwfLoderFile() {
    return swfOldLoaderCopy_;
  }

  /**
   * SWFローダーが書き出すファイル名を作成
   * 
   * @param pFrame 時間フレーム
   * @return　出力bmpファイル名
   */
  public String createSaveFileName(int pFrame) {
    // Frame 42 with capture path D:\m\clip_s2b2a_bmp gives D:\m\clip_s2b2a_bmp\s2b2a_000042.bmp.
    String name =
        OUTPUT_BMP_PREFIX + SwfCaptureParams.numFormat.format(pFrame) + OUTPUT_BMP_EXTENSION;
    File f = new File(this.getCaptureOutputPath(), name);

    return f.getAbsolutePath();
  }

  /**
   * BMP出力ディレクトリを取得
   * 
   * @param pIsCreate TRUE ディレクトが無かったら生成する FALSE 生成しない
   * @return 出力ディレクトリ
   * @throws IOException 出力ディレクトリ作成に失敗した
   */
  public String getCaptureOutputPath(boolean pIsCreate) throws IOException {
    // With false this is the plain getter. With true a missing directory is created and, if
    // auto-delete is on, marked for deletion at exit, while an existing one must be writable;
    // either failure throws IOException.
    String path = this.getCaptureOutputPath();
    if (pIsCreate) {
      File dir = new File(path);
      if (!dir.exists()) {
        if (!dir.mkdirs()) {
          throw new IOException("出力ディレクトリの生成に失敗しました：" + dir);
        }
        if (this.isOutputAutoDelete()) {
          dir.deleteOnExit();
        }
      } else {
        if (!dir.canWrite()) {
          throw new IOException("出力ディレクトリに書き込みできません：" + dir);
        }
      }
    }
    return path;
  }

  /**
   * BMP形式でのキャプチャ画像出力ディレクトリを取得
   * 
   * @return 出力ディレクトリ
   */
  public String getCaptureOutputPath() {
    // In mode 0, D:\m\clip.SWF gives D:\m\clip_s2b2a_bmp because the extension test ignores case
    // and drops four characters, while clip.bin gives clip.bin_s2b2a_bmp. With no SWF, or with
    // another mode and a null directory, the result is empty.
    String basePath = "";
    // 0: SWFファイルと同じ場所に出力
    if (this.swfOutputMode_ == 0) {
      String filePath = this.getSwfFileName();
      if (filePath != null && filePath.length() > 0) {
        if (filePath.toLowerCase().endsWith(".swf")) {
          filePath = filePath.substring(0, filePath.length() - 4);
        }
        basePath = filePath + OUTPUT_BMP_TEMP_PATH_APPEND;
      }
    } else {
      if (this.getOutputDirPath() != null) {
        basePath = this.getOutputDirPath();
      }
    }
    return basePath;
  }

  /**
   * Always next to the SWF, whatever the output mode: D:\m\clip.swf gives D:\m\clip_s2b2a_sound,
   * and an empty or null SWF name gives an empty string.
   */
  public String getSoundOutputPath() {
    String basePath = "";
    String filePath = this.getSwfFileName();
    if (filePath != null && filePath.length() > 0) {
      if (filePath.toLowerCase().endsWith(".swf")) {
        filePath = filePath.substring(0, filePath.length() - 4);
      }
      basePath = filePath + OUTPUT_SOUND_TEMP_PATH_APPEND;
    }
    return basePath;
  }

  /**
   * Same create-or-check rules as the capture variant, applied to the sound directory.
   */
  public String getSoundOutputPath(boolean pIsCreate) throws IOException {
    String basePath = this.getSoundOutputPath();
    if (pIsCreate) {
      File dir = new File(basePath);
      if (!dir.exists()) {
        if (!dir.mkdirs()) {
          throw new IOException("音声データ出力ディレクトリの生成に失敗しました：" + dir);
        }
        if (this.isOutputAutoDelete()) {
          dir.deleteOnExit();
        }
      } else {
        if (!dir.canWrite()) {
          throw new IOException("音声データ出力ディレクトリに書き込みできません：" + dir);
        }
      }
    }
    return basePath;
  }

  /**
   * まだSWFからの撮影なので固定．
   */
  public int getImageType() {
    return 0;
  }

  /**
   * ローダーSWFのパスを取得
   * @return　ロードするSWFファイルのパス
   */
  public String getSwfLoader() {
    // Follows isOldVersion, so the choice can change after a new file is analysed or the loader
    // preference changes.
    String path = null;
    if (isOldVersion()) {
      path = this.getOldSwfLoderFile();
    } else {
      path = this.getAs3SwfLoderFile();
    }
    return path;
  }

  /**
   * Getter of swfFileName_
   * 
   * @return swfFileName_.
   */
  public String getSwfFileName() {
    return swfFileName_;
  }

  /**
   * Drops directories and a case-insensitive .swf suffix, so /x/Movie.Swf gives Movie.
   * swfFileName_ must not be null here, because new File(String) throws NullPointerException for
   * null.
   */
  public String getSwfFileNameCoreName() {
    File f = new File(this.swfFileName_);
    String name = f.getName();
    if (name.toLowerCase().endsWith(".swf")) {
      name = name.substring(0, name.length() - 4);
    }
    return name;
  }

  /**
   * Setter of swfFileName_
   * 
   * @param pSwfFileName
   */
  public void setSwfFileName(String pSwfFileName) {
    // The new name is kept even if analysis throws. In that case the event is not fired, the
    // previous file's SWF is dropped so that no capture or extraction uses it, and the user is
    // told. A missing file skips analysis silently, and the event still fires.
    this.swfFileName_ = pSwfFileName;
    try {
      this.analyzeSwfFile();
      this.firePropertyChange(EVENT_FWS_FILE_CHANGED, null, swfFileName_);
    } catch (Exception e) {
      e.printStackTrace();
      targetSwf_ = null;
      this.showMessage("SWFファイルを解析できませんでした。\n" + e);
    }
  }

  /**
   * Returns without touching any field when the name is empty or no such file exists, so values
   * from an earlier file stay.
   */
  private void analyzeSwfFile() throws IOException {
    if (swfFileName_ == null || swfFileName_.length() <= 0) {
      return;
    }
    File f = new File(swfFileName_);
    if (!(f.exists() && f.isFile())) {
      return;
    }
    targetSwf_ =
        SwfManager.getInstance().getUncompressSwfFileWithProgres(this.swfFileName_);
    // The base* fields keep the file's own values, while fps, size and the frame range below are
    // reset to them, giving frames 1 through the frame count.
    this.setBaseVersion(targetSwf_.getSwfVersion());
    this.setBaseFrames(targetSwf_.getSwfFrameCount());
    this.setBaseFps(targetSwf_.getSwfFps());
    this.setBaseWidth(targetSwf_.getSwfWidth());
    this.setBaseHeight(targetSwf_.getSwfHeight());
    this.setSwfFps(targetSwf_.getSwfFps());
    this.setSwfWidth(targetSwf_.getSwfWidth());
    this.setSwfHeight(targetSwf_.getSwfHeight());
    this.setSwfStartFrame(1);
    this.setSwfEndFrame(targetSwf_.getSwfFrameCount());
  }

  /**
   * Needs targetSwf_ from a successful analysis. Writes sound under the sound directory with base
   * name <core> and timing to <core>.timeinfo.txt, e.g. D:\m\clip.swf gives
   * D:\m\clip_s2b2a_sound\clip.timeinfo.txt. Returns false after showing a message on any failure.
   */
  public boolean extractSoundFile(Shell pShell) {
    try {
      String nameCore = this.getSwfFileNameCoreName();
      String soundOutputDir = getSoundOutputPath(true);
      // Declared final so the anonymous runnable can capture them.
      final String baseName = soundOutputDir + File.separator + nameCore;
      final String timeInfoFileName = soundOutputDir + File.separator + nameCore + ".timeinfo.txt";


      ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(pShell);
      // Fork is true and cancel is false, so the work runs off the calling thread without a cancel
      // button while this call waits for it to end.
      progressDialog.run(true, false, new IRunnableWithProgress() {
        public void run(final IProgressMonitor pMonitor)
            throws InvocationTargetException, InterruptedException {
          try {
            final IProgressMonitor monitor = pMonitor;
            ISwfAnalyzeEventListener listener = new ISwfAnalyzeEventListener() {
                  // Translates the analyser's progress events into monitor calls, so the dialog's
                  // bar tracks the sound output.
                  public void onAnalyzing(SwfAnalyzeEvent pEvent) {
                    // 21: 開始, 22: 終了, 5: メッセージ表示, 4: 進捗
                    if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_OUTPUT_SOUND_START) {
                      monitor.beginTask(pEvent.getMessag(), pEvent.getWorkingCount());
                    } else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_OUTPUT_SOUND_END) {
                      monitor.done();
                    } else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_SUBTASK) {
                      monitor.subTask(pEvent.getMessag());
                    } else if (pEvent.getEventID() == SwfAnalyzeEvent.EVENT_ID_WORKING) {
                      monitor.worked(pEvent.getWorkingCount());
                    }
                  }
                };
            targetSwf_.addSwfAnalyzeEventListener(listener);
            try {
              targetSwf_.writeSoundToFile(baseName, timeInfoFileName);
            } finally {
              // Removed again, so a later extraction does not drive this dialog's monitor.
              targetSwf_.removeSwfAnalyzeEventListener(listener);
            }
            Activator.msg("サウンド書き出し完了");
          } catch (IOException ex) {
            // Wrapped because run may throw only InvocationTargetException or
            // InterruptedException; the outer catch shows the message.
            throw new InterruptedException(ex.getMessage());
          }
        }
      });
      Activator.msg("設定データ書き出し");
      // Recorded only after run returns normally, so a failed extraction leaves the previous file
      // name in place.
      this.setOutputSoundConfFile(timeInfoFileName);

      Activator.msg("音声データ出力完了イベント送信：開始");
      this.firePropertyChange(EVENT_CREATED_SOUND_CONF, null, timeInfoFileName);
      Activator.msg("音声データ出力完了イベント送信：終了");
    } catch (InvocationTargetException e) {
      e.printStackTrace();
      this.showMessage("音声データ抽出を中止しました \n" + e.getMessage());
      return false;
    } catch (InterruptedException e) {
      e.printStackTrace();
      this.showMessage("音声データ抽出を中止しました\n" + e.getMessage());
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      this.showMessage(e.toString());
      return false;
    }

    // Only reached after success; a yes answer opens the sound directory with a trailing
    // separator.
    if (this.showQestion(
        "音声データを抽出しました。\n出力フォルダ：" + this.getSoundOutputPath() + "\nこのフォルダを開きますか？", "音声データ抽出")) {
      ProcessRunner.openExplorer(this.getSoundOutputPath() + File.separator);
    }
    return true;
  }

  /**
   * イベントリスナーを追加．<br>
   * 
   * @param pListener
   *            リスナー
   */
  public void addPropertyChangeListener(PropertyChangeListener pListener) {
    listeners_.addPropertyChangeListener(pListener);
  }

  /**
   * イベントリスナーを削制．<br>
   * 
   * @param pListener
   *            リスナー
   */
  public void removePropertyChangeListener(PropertyChangeListener pListener) {
    listeners_.removePropertyChangeListener(pListener);
  }

  public void firePropertyChange(String pPropertyName, Object pOldValue, Object pNewValue) {
    // Null for both values still notifies listeners, because PropertyChangeSupport skips only
    // events whose old and new values are equal and non-null; the null-valued events in this class
    // rely on that.
    listeners_.firePropertyChange(pPropertyName, pOldValue, pNewValue);
  }

  /**
   * Getter of swfLoderSelect_
   * 
   * @return swfLoderSelect_.
   */
  public int getSwfLoderSelect() {
    return swfLoderSelect_;
  }

  /**
   * Setter of swfLoderSelect_
   * 
   * @param pSwfLoderSelect
   */
  public void setSwfLoderSelect(int pSwfLoderSelect) {
    this.swfLoderSelect_ = pSwfLoderSelect;
  }

  /**
   * Getter of swfFpsChangeSelect_
   * 
   * @return swfFpsChangeSelect_.
   */
  public int getSwfFpsChangeSelect() {
    return swfFpsChangeSelect_;
  }

  /**
   * Setter of swfFpsChangeSelect_
   * 
   * @param pSwfFpsChangeSelect
   */
  public void setSwfFpsChangeSelect(int pSwfFpsChangeSelect) {
    this.swfFpsChangeSelect_ = pSwfFpsChangeSelect;
  }

  public int getSwfFps() {
    // Capture fps, set from the SWF at analysis or changed through setSwfFps.
    return swfFps_;
  }

  public void setSwfFps(int pSwfFps) {
    this.swfFps_ = pSwfFps;
  }

  /**
   * Getter of swfSizeChangeSelect_
   * 
   * @return swfSizeChangeSelect_.
   */
  public int getSwfSizeChangeSelect() {
    return swfSizeChangeSelect_;
  }

  /**
   * Setter of swfSizeChangeSelect_
   * 
   * @param pSwfSizeChangeSelect
   */
  public void setSwfSizeChangeSelect(int pSwfSizeChangeSelect) {
    this.swfSizeChangeSelect_ = pSwfSizeChangeSelect;
  }

  /**
   * Getter of swfStartFrame_
   * 
   * @return swfStartFrame_.
   */
  public int getSwfStartFrame() {
    return swfStartFrame_;
  }

  /**
   * Setter of swfStartFrame_
   * 
   * @param pSwfStartFrame
   */
  public void setSwfStartFrame(int pSwfStartFrame) {
    this.swfStartFrame_ = pSwfStartFrame;
  }

  /**
   * Getter of swfEndFrame_
   * 
   * @return swfEndFrame_.
   */
  public int getSwfEndFrame() {
    return swfEndFrame_;
  }

  /**
   * Setter of swfEndFrame_
   * 
   * @param pSwfEndFrame
   */
  public void setSwfEndFrame(int pSwfEndFrame) {
    this.swfEndFrame_ = pSwfEndFrame;
  }

  /**
   * Getter of swfWidth_
   * 
   * @return swfWidth_.
   */
  public int getSwfWidth() {
    return swfWidth_;
  }

  /**
   * Setter of swfWidth_
   * 
   * @param pSwfWidth
   */
  public void setSwfWidth(int pSwfWidth) {
    this.swfWidth_ = pSwfWidth;
  }

  /**
   * Getter of swfHeight_
   * 
   * @return swfHeight_.
   */
  public int getSwfHeight() {
    return swfHeight_;
  }

  /**
   * Setter of swfHeight_
   * 
   * @param pSwfHeight
   */
  public void setSwfHeight(int pSwfHeight) {
    this.swfHeight_ = pSwfHeight;
  }

  /**
   * Getter of baseVersion_
   * 
   * @return baseVersion_.
   */
  public int getBaseVersion() {
    return baseVersion_;
  }

  /**
   * Setter of baseVersion_
   * 
   * @param pBaseVersion
   */
  public void setBaseVersion(int pBaseVersion) {
    this.baseVersion_ = pBaseVersion;
  }

  /**
   * Getter of baseFrames_
   * 
   * @return baseFrames_.
   */
  public int getBaseFrames() {
    return baseFrames_;
  }

  /**
   * Setter of baseFrames_
   * 
   * @param pBaseFrames
   */
  public void setBaseFrames(int pBaseFrames) {
    this.baseFrames_ = pBaseFrames;
  }

  /**
   * Getter of baseFps_
   * 
   * @return baseFps_.
   */
  public int getBaseFps() {
    return baseFps_;
  }

  /**
   * Setter of baseFps_
   * 
   * @param pBaseFps
   */
  public void setBaseFps(int pBaseFps) {
    this.baseFps_ = pBaseFps;
  }

  /**
   * Getter of baseWidth_
   * 
   * @return baseWidth_.
   */
  public int getBaseWidth() {
    return baseWidth_;
  }

  /**
   * Setter of baseWidth_
   * 
   * @param pBaseWidth
   */
  public void setBaseWidth(int pBaseWidth) {
    this.baseWidth_ = pBaseWidth;
  }

  /**
   * Getter of baseHeight_
   * 
   * @return baseHeight_.
   */
  public int getBaseHeight() {
    return baseHeight_;
  }

  /**
   * Setter of baseHeight_
   * 
   * @param pBaseHeight
   */
  public void setBaseHeight(int pBaseHeight) {
    this.baseHeight_ = pBaseHeight;
  }

  /**
   * Getter of outputDirPath_
   * 
   * @return outputDirPath_.
   */
  private String getOutputDirPath() {
    // Private; read only by getCaptureOutputPath when the output mode is not 0.
    return outputDirPath_;
  }

  /**
   * Getter of isOutputAutoDelete_
   * 
   * @return isOutputAutoDelete_.
   */
  public boolean isOutputAutoDelete() {
    return isOutputAutoDelete_;
  }

  /**
   * Setter of isOutputAutoDelete_
   * 
   * @param pIsOutputAutoDelete
   */
  public void setOutputAutoDelete(boolean pIsOutputAutoDelete) {
    this.isOutputAutoDelete_ = pIsOutputAutoDelete;
  }

  /**
   * Getter of outputSoundConfFile_
   * 
   * @return outputSoundConfFile_.
   */
  public String getOutputSoundConfFile() {
    return outputSoundConfFile_;
  }

  /**
   * Setter of outputSoundConfFile_
   * 
   * @param pOutputSoundConfFile
   */
  public void setOutputSoundConfFile(String pOutputSoundConfFile) {
    this.outputSoundConfFile_ = pOutputSoundConfFile;
  }

  /**
   * Getter of targetSwf_
   * 
   * @return targetSwf_.
   */
  public SwfFile getTargetSwf() {
    // May be null before a successful analysis or after a failed one.
    return targetSwf_;
  }
}
