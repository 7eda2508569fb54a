/*
 * Plays a copy of the target SWF with its sound removed in a FlashPlayer widget and, while a
 * capture runs, saves each shown frame as a 24-bit BMP. The constructor prepares the output folder
 * and the silent copy, opens that copy through the loader SWF and sends every frame callback to
 * onSwfFrame. startCapture resets the frame tracking and starts playback. onSwfFrame then saves
 * frames inside the start/end range and, with auto stop, ends the capture through stopSave.
 * Listeners get START_SAVE, FRAME_SAVE (new value is the frame number) and END_SAVE, each with a
 * null old value.
 */
package jp.quadevex.swf2bmp2avi.views.swf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.plugin.SwfCaptureParams;
import jp.quadevex.swf2bmp2avi.plugin.SwfManager;
import jp.quadevex.swf2bmp2avi.preferences.PreferenceConstants;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import flashplayer.FlashPlayer;

/**
 * SwfCapturePanel.
 * ローダーSWFで無音化したSWFを再生し、表示されたフレームをBMPに保存する.
 */
public class SwfCapturePanel extends Composite
{
    /** キャプチャーパラメータ. */
    private SwfCaptureParams swfCaptureParams_ ;

    /** SWFプレイヤー. */
    private FlashPlayer player_ ;

    /** キャプチャー中. */
    private boolean isCapturing_ ;

    /** 自動終了. */
    private boolean isAutoStop_ ;

    /** 直前に表示されたフレーム. */
    private int beforeFrm_ ;

    /** 終了フレームに達した. */
    private boolean isReachEndFrame_ ;

    /**
     * PropertyChangeSupport skips an event only when its old and new values are equal and not
     * null, so START_SAVE and END_SAVE, fired with null for both, are still delivered.
     */
    private PropertyChangeSupport listeners_ = new PropertyChangeSupport(this);

    /**
     * コンストラクター.
     * 
     * @param pParent 親コンポジット
     * @param pSwfCaptureParams SWFキャプチャーパラメータ
     * @throws IOException 出力ディレクトリ、無音SWF、ローダーの準備に失敗した
     */
    public SwfCapturePanel(Composite pParent, SwfCaptureParams pSwfCaptureParams) throws IOException
    {
        super(pParent, SWT.NONE);
        swfCaptureParams_ = pSwfCaptureParams ;
        // Called for its work before the silent copy is made; the returned path is not kept here.
        swfCaptureParams_.getCaptureOutputPath(true);
        // The player opens this temporary silent copy at the capture FPS, not the target SWF, so
        // the captured frames come from a file that has no sound.
        String noSoundSwf = SwfManager.getInstance().createTempNoSound(
                swfCaptureParams_.getTargetSwf(), swfCaptureParams_.getSwfFps(),
                Activator.getDefault().getTmpDir());

        // FillLayout stretches the player over the whole panel, so the size printed in saveFrame
        // follows the panel's size.
        setLayout(new FillLayout());
        player_ = new FlashPlayer(this, SWT.NONE);
        player_.setBackground(new Color(PreferenceConverter.getColor(
                Activator.getDefault().getPreferenceStore(), PreferenceConstants.P_SWF_BGCOLOR)));
        player_.openMovie(swfCaptureParams_.getSwfLoader(), noSoundSwf);
        player_.setFrameListener(new FlashPlayer.FrameListener()
        {
            public void onFrame(int pFrame)
            {
                onSwfFrame(pFrame);
            }
        });
    }

    @Override
    public Point computeSize(int pWHint, int pHHint, boolean pChanged)
    {
        // Both hints and pChanged are ignored, so any layout asks for exactly the SWF's pixel
        // size, which also becomes the BMP size when the parent grants it.
        return new Point(swfCaptureParams_.getSwfWidth(), swfCaptureParams_.getSwfHeight());
    }

    public void addPropertyChangeListener(PropertyChangeListener pListener)
    {
        listeners_.addPropertyChangeListener(pListener);
    }

    /**
     * キャプチャーを開始します.
     * 
     * @param pIsAutoStop 最終フレーム到達、同フレーム、前フレームへの移動で自動終了する
     */
    public void startCapture(boolean pIsAutoStop)
    {
        isAutoStop_ = pIsAutoStop ;
        // Starting from 0 means that, with auto stop, a first reported frame of 0 ends the capture
        // at once, because 0 <= 0.
        beforeFrm_ = 0 ;
        isReachEndFrame_ = false ;
        isCapturing_ = true ;
        // Fired before play, so listeners can get ready before the first FRAME_SAVE arrives.
        listeners_.firePropertyChange("START_SAVE", null, null);
        player_.play();
    }

    /**
     * キャプチャーを終了します（再生停止）.
     */
    public void endCapture()
    {
        // Cleared before the player stops, so a frame reported after this point is dropped by the
        // first check in onSwfFrame.
        isCapturing_ = false ;
        player_.stop();
    }

    /**
     * @return true:終了フレームに達しなかった
     */
    public boolean isLoatFrame()
    {
        // True when the capture ended before the end frame was reached, for example after a manual
        // endCapture or after an auto stop on a repeated or earlier frame.
        return !isReachEndFrame_ ;
    }

    /**
     * プレイヤーがフレームを表示した.
     */
    private void onSwfFrame(int pFrame)
    {
        if( !isCapturing_ ){
            return ;
        }
        // With auto stop, a frame number that does not rise ends the capture before anything is
        // saved for that frame. This covers the same frame shown again or a loop back, such as 10
        // followed by 1.
        if( isAutoStop_ && pFrame <= beforeFrm_ ){
            stopSave() ;
            return ;
        }
        // Only frames inside the configured range are saved, but the tracking and end check below
        // run for every frame.
        if( swfCaptureParams_.isAfterStartFrame(pFrame) && swfCaptureParams_.isBeforeEndFrame(pFrame) ){
            saveFrame(pFrame) ;
            listeners_.firePropertyChange("FRAME_SAVE", null, Integer.valueOf(pFrame));
        }
        beforeFrm_ = pFrame ;
        // An end frame of 0 or less, or one beyond getBaseFrames(), falls back to getBaseFrames().
        // For example, end frame 0 with 120 base frames stops at frame 120.
        int endFrame = swfCaptureParams_.getSwfEndFrame() ;
        if( endFrame <= 0 || endFrame > swfCaptureParams_.getBaseFrames() ){
            endFrame = swfCaptureParams_.getBaseFrames() ;
        }
        // The end is recorded even without auto stop, so isLoatFrame then returns false. Only auto
        // stop actually ends the capture here.
        if( pFrame >= endFrame ){
            isReachEndFrame_ = true ;
            if( isAutoStop_ ){
                stopSave() ;
            }
        }
    }

    private void stopSave()
    {
        endCapture() ;
        listeners_.firePropertyChange("END_SAVE", null, null);
    }

    /**
     * パネルの表示内容をBMPに保存する（getImageType() 0 : BMP）.
     */
    private void saveFrame(int pFrame)
    {
        // The player is printed into an offscreen image of its current size. The image is disposed
        // as soon as its ImageData has been copied out.
        Point size = player_.getSize() ;
        Image img = new Image(getDisplay(), size.x, size.y) ;
        GC gc = new GC(img) ;
        player_.print(gc) ;
        gc.dispose() ;
        ImageData src = img.getImageData() ;
        img.dispose() ;

        // 24bitのBMPとして出力する.
        ImageData bmp = new ImageData(src.width, src.height, 24, new PaletteData(0xFF, 0xFF00, 0xFF0000)) ;
        // Each source pixel is turned into RGB through its own palette and back into a pixel of
        // the 24-bit palette. Whatever depth or channel masks the screen image has, the written
        // data keeps the single layout declared above.
        for( int y = 0 ; y < src.height ; y++ ){
            for( int x = 0 ; x < src.width ; x++ ){
                bmp.setPixel(x, y, bmp.palette.getPixel(src.palette.getRGB(src.getPixel(x, y)))) ;
            }
        }
        ImageLoader loader = new ImageLoader() ;
        loader.data = new ImageData[] { bmp } ;
        // The file name is built by the params for this frame number. An exception from SWT's save
        // is not caught here, so it leaves the frame callback.
        loader.save(swfCaptureParams_.createSaveFileName(pFrame), SWT.IMAGE_BMP) ;
    }
}
