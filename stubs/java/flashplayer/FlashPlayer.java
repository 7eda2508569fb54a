/*
 * STAND-IN for the Flash Player control (a host that cannot be had here). It plays no real movie:
 * it reads the frame rate and frame count from the header of the SWF the loader is to load, shows
 * frames 1..N on a display timer at that rate and loops, paints each frame in its background
 * colour with the frame number on it, and tells its listener each frame it shows. No shapes are
 * rendered.
 */
package flashplayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class FlashPlayer extends Canvas {

	/** 表示フレームの通知先. */
	public interface FrameListener {
		void onFrame(int pFrame);
	}

	private int fps_ = 1;
	private int frameCount_;
	private int frame_;
	private boolean isPlaying_;
	private FrameListener listener_;

	private final Runnable tick_ = new Runnable() {
		public void run() {
			if (isDisposed() || !isPlaying_) {
				return;
			}
			// Like the player, the movie loops back to frame 1 after its last frame.
			frame_ = frame_ >= frameCount_ ? 1 : frame_ + 1;
			redraw();
			update();
			if (listener_ != null) {
				listener_.onFrame(frame_);
			}
			getDisplay().timerExec(1000 / fps_, this);
		}
	};

	public FlashPlayer(Composite pParent, int pStyle) {
		super(pParent, pStyle | SWT.NO_BACKGROUND);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent pE) {
				pE.gc.setBackground(getBackground());
				pE.gc.fillRectangle(getClientArea());
				if (frame_ > 0) {
					pE.gc.drawString(Integer.toString(frame_), 4, 4, true);
				}
			}
		});
	}

	/**
	 * Opens the loader movie, which is to load pMoviePath, and reads that SWF's header.
	 */
	public void openMovie(String pLoaderPath, String pMoviePath) throws IOException {
		if (!new File(pLoaderPath).isFile()) {
			throw new IOException("loader not found: " + pLoaderPath);
		}
		DataInputStream in = new DataInputStream(new FileInputStream(pMoviePath));
		try {
			byte[] head = new byte[8];
			in.readFully(head);
			InputStream body = in;
			if (head[0] == 'C') {
				body = new InflaterInputStream(in);
			} else if (head[0] != 'F') {
				throw new IOException("not a SWF: " + pMoviePath);
			}
			DataInputStream swf = new DataInputStream(body);
			int nbits = (swf.readUnsignedByte() >>> 3) & 0x1f;
			swf.skipBytes((5 + 4 * nbits + 7) / 8 - 1);
			swf.readUnsignedByte(); // frame rate, fraction
			fps_ = Math.max(1, swf.readUnsignedByte());
			frameCount_ = swf.readUnsignedByte() | (swf.readUnsignedByte() << 8);
		} finally {
			in.close();
		}
		frame_ = 0;
	}

	public void setFrameListener(FrameListener pListener) {
		listener_ = pListener;
	}

	public void play() {
		if (!isPlaying_ && frameCount_ > 0) {
			isPlaying_ = true;
			getDisplay().timerExec(1000 / fps_, tick_);
		}
	}

	public void stop() {
		isPlaying_ = false;
	}
}
