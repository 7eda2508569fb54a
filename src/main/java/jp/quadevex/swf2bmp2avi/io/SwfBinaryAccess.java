/*
 * Parses an SWF file that the superclass has loaded into `buffer_`, and writes derived files from
 * it. `read` reads the header first, inflating the body when the signature marks it as compressed.
 * It then walks the tag records in order and turns known tags into typed objects, descending into
 * sprites recursively. Top-level tags go to `tagList_`, and every tag at every level goes to the
 * static `globalTagList_`. `writeWithoutSoundStreamData` copies the original tag bytes, minus
 * sound tags, into a new SWF and patches sprite and file sizes. `writeSoundToFile` extracts
 * embedded and streamed sound into WAV or MP3 files plus a frame/file text list. Both writers and
 * the getters rely on `header_` and on tag offsets into `buffer_`, so `read` must be called first.
 */
package jp.quadevex.swf2bmp2avi.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import jp.quadevex.swf2bmp2avi.io.swf.ISoundPosition;
import jp.quadevex.swf2bmp2avi.io.swf.SwfHeader;
import jp.quadevex.swf2bmp2avi.io.swf.SwfRect;
import jp.quadevex.swf2bmp2avi.io.swf.SwfTag;
import jp.quadevex.swf2bmp2avi.io.swf.SwfTagDefineSound;
import jp.quadevex.swf2bmp2avi.io.swf.SwfTagDefineSprite;
import jp.quadevex.swf2bmp2avi.io.swf.SwfTagPlaceObject;
import jp.quadevex.swf2bmp2avi.io.swf.SwfTagShowFrame;
import jp.quadevex.swf2bmp2avi.io.swf.SwfTagSoundStreamBlock;
import jp.quadevex.swf2bmp2avi.io.swf.SwfTagSoundStreamHead;
import jp.quadevex.swf2bmp2avi.io.swf.SwfTagStartSound;
import jp.quadevex.swf2bmp2avi.io.swf.TimeLineChecker;
import jp.quadevex.swf2bmp2avi.plugin.Activator;
import jp.quadevex.swf2bmp2avi.util.DebugUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * SWFファイルアクセッサ
 */
public class SwfBinaryAccess extends BinaryFileAccess {

	/** 強制FPS (ゼロ:しない) */
	private int forceFps_ = 0;

	private int forceWidth_ = 0;
	private int forceHeight_ = 0;

	/** SWFヘッダ情報 */
	private SwfHeader header_;

	/** ボデイ開始位置 */
	private int bodyStartPos_;

	/** TAGリスト */
	private ArrayList<SwfTag> tagList_ = new ArrayList<SwfTag>();

	/** TAG詳細階層をフラットにした物 */
	private static ArrayList<SwfTag> globalTagList_ = new ArrayList<SwfTag>();

	/** 進行監視 */
	private IProgressMonitor monitor;


	/**
	 * Interactive test harness that prints free/total memory and the free share at numbered
	 * checkpoints. For example, 20,000,000 free of 80,000,000 total prints 25%.
	 */
	public static void main(String[] pArg) {
		try {
			System.out.println("00: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory()
					+ " ..." + (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory()) + "%");
			SwfBinaryAccess self = new SwfBinaryAccess();
			System.out.println("01: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory()
					+ " ..." + (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory()) + "%");

			Shell shell = new Shell();
			FileDialog fd = new FileDialog(shell);
			String[] ext = {"*.swf", "*.*"};
			fd.setFilterExtensions(ext);

			System.out.println("02: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory()
					+ " ..." + (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory()) + "%");
			// SWT returns null when the dialog is cancelled, and then no file is read or dumped.
			String f = fd.open();
			// Requests a collection so that the next memory figure includes less garbage.
			System.gc();
			System.out.println("03: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory()
					+ " ..." + (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory()) + "%");
			if (f != null) {
				System.out.println("04: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory()
						+ " ..." + (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory()) + "%");
				self.read(f);
				System.gc();
				System.out.println("05: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory()
						+ " ..." + (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory()) + "%");
				self.dbgDipsBuff();
			}
			System.out.println("06: " + Runtime.getRuntime().freeMemory() + " / " + Runtime.getRuntime().totalMemory()
					+ " ..." + (Runtime.getRuntime().freeMemory() * 100 / Runtime.getRuntime().totalMemory()) + "%");

			fd = new FileDialog(shell, SWT.SAVE);
			fd.setText("サウンド抽出先");
			fd.setFilterExtensions(ext);
			String[] ext2 = {"*.mp3;*.wav", "*.*"};
			// This call replaces the filter set just above, so the save dialog offers the sound
			// extensions.
			fd.setFilterExtensions(ext2);
			f = fd.open();
			if (f != null) {
				self.setForceFps(3);
				// The time info file name keeps the full chosen name plus ".timeinfo.txt". Only
				// the sound file base name has its .mp3/.wav extension stripped.
				self.writeSoundToFile(f, f + ".timeinfo.txt");
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public SwfBinaryAccess() {
		super(true);
	}

	/**
	 * Routes messages through the plugin activator, prefixed with this class's simple name.
	 */
	private void log(String pMsg) {
		Activator.msg("[" + this.getClass().getSimpleName() + "]" + pMsg);
	}

	/**
	 * デバッグ出力
	 */
	@Override
	public void dbgDipsBuff() {
		// Dereferences `header_`, so this only works after `read`.
		super.dbgDipsBuff();
		System.out.println("--SWFヘッダ情報出力---------------------------");
		System.out.println(header_.toString());
		System.out.println("TAG数 = " + tagList_.size());
		System.out.println("--TAGリスト情報---------------------------");
		dbgDipsTags(tagList_, 0);
		System.out.println("----------------------------------------");
	}

	private void dbgDipsTags(ArrayList<SwfTag> pTagList, int pDesp) {
		// Indents four spaces per sprite nesting level.
		String headStr = "";
		for (int i = 0; i < pDesp; i++) {
			headStr += "    ";
		}
		for (int i = 0; i < pTagList.size(); i++) {
			SwfTag tagObj = pTagList.get(i);

			String tagId = "" + tagObj.tag;
			// Pads the tag id to two characters and the index to three, so columns stay aligned
			// for tag ids below 100 and indices below 1000.
			if (tagId.length() == 1) {
				tagId = " " + tagId;
			}
			String no = "" + i;
			if (no.length() == 1) {
				no = "  " + no;
			} else  if (no.length() == 2) {
				no = " " + no;
			}

			String baseInfo = "[" + no + "] TAG=" + tagId + ":(" + SwfTag.getTagName(tagObj.tag) + ")"
					+ "\tsize = " + tagObj.dataSize;

			// For a sprite, prints its frame count and child count, then dumps its children one
			// level deeper between separator lines.
			if (tagObj.tag == SwfTag.TAG_ID_DefineSprite) {
				// Sprite
				SwfTagDefineSprite spriteTag = (SwfTagDefineSprite) tagObj;
				System.out.println(headStr + baseInfo
						+ " (Sprite F=" + spriteTag.frame_count + ") child=" + spriteTag.getChildTagCount());
				System.out.println(headStr + "-"+pDesp+"------------------------------------");
				dbgDipsTags(spriteTag.getChildList(), pDesp + 1);
				System.out.println(headStr + "-"+pDesp+"------------------------------------");
			} else if (tagObj.tag == SwfTag.TAG_ID_ShowFrame) {
			   	SwfTagShowFrame showFrame = (SwfTagShowFrame) tagObj;
			   	System.out.println(headStr + baseInfo
			   			+ "\t フレーム表示：" + showFrame.getFrameNo() + "  ... " + showFrame.getTotalIndex()
			   			);
			} else if (tagObj.tag == SwfTag.TAG_ID_PlaceObject || tagObj.tag == SwfTag.TAG_ID_PlaceObject2 || tagObj.tag == SwfTag.TAG_ID_PlaceObject3) {
					SwfTagPlaceObject placeObject = (SwfTagPlaceObject) tagObj;
				   System.out.println(headStr + baseInfo
							+ "\t 配置：" + "\tcharactorId = " + placeObject.charactorId + "  ... "+ placeObject.className
							);
			} else if (tagObj.tag == SwfTag.TAG_ID_DefineSound) {
				SwfTagDefineSound soundDefine = (SwfTagDefineSound) tagObj;
				System.out.println(headStr + "\t ===サウンド定義=======================================");
				System.out.println(headStr + "\t sound_id            \t:" + soundDefine.sound_id);
				System.out.println(headStr + "\t sound_format        \t:" + soundDefine.sound_format);
				System.out.println(headStr + "\t sound_rate          \t:" + soundDefine.sound_rate);
				System.out.println(headStr + "\t sound_is_16bits     \t:" + soundDefine.sound_is_16bits);
				System.out.println(headStr + "\t sound_is_stereo     \t:" + soundDefine.sound_is_stereo);
				System.out.println(headStr + "\t sound_samples_count \t:" + soundDefine.sound_samples_count);
				System.out.println(headStr + "\t ======================================================");
			} else if (tagObj.tag == SwfTag.TAG_ID_StartSound) {
				System.out.println(headStr + baseInfo
						+ "\tサウンド開始");
			} else if (tagObj.tag == SwfTag.TAG_ID_SoundStreamHead) {
				SwfTagSoundStreamHead streamHead = (SwfTagSoundStreamHead) tagObj;
				System.out.println(headStr + baseInfo);
				System.out.println(headStr + "\t ===ストリームサウンドヘッダ情報=======================");
				System.out.println(headStr + "\t reserved       \t:" + streamHead.reserved);
				System.out.println(headStr + "\t playbackRate   \t:" + streamHead.playbackRate);
				System.out.println(headStr + "\t playbackSize   \t:" + streamHead.playbackSize);
				System.out.println(headStr + "\t playbackStereo \t:" + streamHead.playbackStereo);
				System.out.println(headStr + "\t format         \t:" + streamHead.format);
				System.out.println(headStr + "\t soundRate      \t:" + streamHead.soundRate);
				System.out.println(headStr + "\t soundSize      \t:" + streamHead.soundSize);
				System.out.println(headStr + "\t soundStereo    \t:" + streamHead.soundStereo);
				System.out.println(headStr + "\t sampleSize     \t:" + streamHead.sampleSize);
				System.out.println(headStr + "\t latencySeek    \t:" + streamHead.latencySeek);
				System.out.println(headStr + "\t ======================================================");
			} else if (tagObj.tag == SwfTag.TAG_ID_SoundStreamBlock ) {
				System.out.println(headStr + baseInfo
						+ "\tストリームサウンドデータ");
			} else {
				System.out.println(headStr + baseInfo);
			}
		}
	}

	/**
	 * @param pMonitor セットする monitor
	 */
	public void setProgressMonitor(IProgressMonitor pMonitor) {
		// The monitor is optional; each progress helper below does nothing while it is null.
		monitor = pMonitor;
	}

	private void progresBeginTask(String pTaskMsg, int pTotalWorks) {
		if (monitor != null) {
			monitor.beginTask(pTaskMsg, pTotalWorks);
		}
	}

	private void progressWorked(int pWork) {
		if (monitor != null) {
			monitor.worked(pWork);
		}
	}

	private void progressSubTask(String pTaskMsg) {
		if (monitor != null) {
			monitor.subTask(pTaskMsg);
		}
	}

	private void progressDone() {
		if (monitor != null) {
			monitor.done();
		}
	}

	/* (非 Javadoc)
	 * @see jp.quadevex.swf2bmp2avi.io.BinaryFileAccess#read(java.lang.String)
	 */
	@Override
	public void read(String pFileName) throws IOException {
		log("SWF読込み開始:" + pFileName);
		super.read(pFileName);
		// `globalTagList_` is static and shared by all instances. Clearing it here makes it hold
		// only the tags of the most recently read file.
		globalTagList_.clear();
		log("super.read(pFileName)：完了");
		clear();

		// ヘッダ部分
		header_ = readSwfHeader();
		log("ファイルヘッダ部分の読み取り：完了");
		// Taken after `readSwfHeader`, which may already have replaced the buffer with its
		// inflated form, so this is an offset into the decompressed data.
		// `writeWithoutSoundStreamData` copies bytes 0 up to this offset as the output header.
		bodyStartPos_ = position();
		log("ボデイ開始位置を記録：完了");

		// Frame numbers start at 1 and count only top-level ShowFrame tags; each sprite numbers
		// its own frames separately.
		int showFrameIdx = 1;
		int i = 0;
		while (position() < limit()) {
			log("タグ解析中：" + i);
			SwfTag tagObj = readSwfTagHeader();
			// `checkTagDetail` reads the body from the current position, which is the tag's data
			// start, and may leave the position anywhere inside it.
			tagObj = checkTagDetail(tagObj);
			if (tagObj.tag == SwfTag.TAG_ID_ShowFrame) {
				((SwfTagShowFrame) tagObj).setFrameNo(showFrameIdx++);
			}

			tagList_.add(tagObj);
			globalTagList_.add(tagObj);

			// The End tag, or a tag whose size is negative or runs past the buffer limit, is still
			// added to both lists before the loop stops.
			if (tagObj.tag == SwfTag.TAG_ID_End) {
				// タグの終了
				break;
			} else if (tagObj.dataSize < 0 || tagObj.dataSize > limit() - tagObj.dataPosition) {
				// データがバッファ範囲を超える
				break;
			}
			// Jumps to the next header no matter how much of the body was parsed. For example,
			// data at 100 with size 20 moves to 120.
			position(tagObj.dataPosition + tagObj.dataSize);
			i++;
		}
		log("SWF読込み終了:");
	}

	/**
	 * タグ内容詳細はる
	 * @param pSwfTag 親
	 * @return 詳細有り（あれば）子タグ
	 */
	private SwfTag checkTagDetail(SwfTag pSwfTag) {
		// Dispatches on the tag code and reads only the leading fields it needs. Unknown codes are
		// returned unchanged. The caller repositions afterwards, so partial reads do no harm.
		if (pSwfTag.tag == SwfTag.TAG_ID_DefineSprite) {
			// Sprite
			return createDefineSprite(pSwfTag);
		} else if (pSwfTag.tag == SwfTag.TAG_ID_ShowFrame) {
		   	SwfTagShowFrame showFrame = new SwfTagShowFrame(pSwfTag);
			return showFrame;
		} else if (pSwfTag.tag == SwfTag.TAG_ID_PlaceObject) {
			SwfTagPlaceObject placeObject = new SwfTagPlaceObject(pSwfTag);
			// A PlaceObject body starts with the character id, followed by the depth.
			placeObject.charactorId = getShort();
			placeObject.depth  = getShort();
			return placeObject;
		} else if (pSwfTag.tag == SwfTag.TAG_ID_PlaceObject2) {
			SwfTagPlaceObject placeObject2 = new SwfTagPlaceObject(pSwfTag);
			// In PlaceObject2 a flag byte comes before the depth, and flag bit value 2 means a
			// character id follows the depth.
			byte flg = get();
			placeObject2.depth  = getShort();
			if ((flg & 2) == 2) {
				placeObject2.charactorId = getShort();
			}
			return placeObject2;
		} else if (pSwfTag.tag == SwfTag.TAG_ID_PlaceObject3) {
			SwfTagPlaceObject placeObject3 = new SwfTagPlaceObject(pSwfTag);
			byte flg1 = get();
			byte flg2 = get();

			placeObject3.depth  = getShort();

			// `&&` binds tighter than `||`, so this reads as flg2 bit 8, or (flg2 bit 16 and flg1
			// bit 2). The class name string is consumed before the character id.
			if ((flg2 & 8) > 0 || ((flg2 & 16) > 0) && ((flg1 & 2) > 0)) {
				placeObject3.className = getBufString();
			}

			if ((flg1 & 2) == 2) {
				placeObject3.charactorId = getShort();
			}

			return placeObject3;
		} else if (pSwfTag.tag == SwfTag.TAG_ID_DefineSound) {
			SwfTagDefineSound definSoundTag = new SwfTagDefineSound(pSwfTag);
			definSoundTag.sound_id = getShort();
			// The masks cancel the sign extension of a negative byte. For example, 0xAF gives
			// format 10, rate 3, 16-bit 1, stereo 1.
			byte flg = get();
			definSoundTag.sound_format       = (flg>>>4)&0xf;
			definSoundTag.sound_rate         = (flg>>>2)&0x3;
			definSoundTag.sound_is_16bits    = (flg>>>1)&0x1;
			definSoundTag.sound_is_stereo    = (flg>>>0)&0x1;
			definSoundTag.sound_samples_count = getInt();
			// Sound bytes begin after the 7 bytes just read: a 2-byte id, a 1-byte flag and a
			// 4-byte sample count.
			definSoundTag.soundDataStartPos = position();
			return definSoundTag;
		} else if (pSwfTag.tag == SwfTag.TAG_ID_StartSound || pSwfTag.tag == SwfTag.TAG_ID_StartSound2 ) {
			//サウンド開始
			SwfTagStartSound startSound = new SwfTagStartSound(pSwfTag);
			// StartSound2 holds a class name (string) in place of the sound id.
			if (pSwfTag.tag == SwfTag.TAG_ID_StartSound2) {
				// The string is discarded but must still be consumed, so that the flag byte is
				// read from the right offset.
				getBufString();
			} else {
				startSound.soundId = getShort();
			}
			byte flg = get();
			startSound.soundInfo.reserved = (flg>>>6)&0x3;
			startSound.soundInfo.syncStop = (flg>>>5)&0x1;
			startSound.soundInfo.syncNoMultiple = (flg>>>4)&0x1;
			startSound.soundInfo.hasEnvelope = (flg>>>3)&0x1;
			startSound.soundInfo.hasLoops = (flg>>>2)&0x1;
			startSound.soundInfo.hasOutPoint = (flg>>>1)&0x1;
			startSound.soundInfo.hasInPoint = (flg>>>0)&0x1;
			// The optional fields are read in this fixed order. Envelope records after the count
			// are not read, which is harmless because the caller repositions.
			if (startSound.soundInfo.hasInPoint == 1) {
				startSound.soundInfo.inPoint = getInt();
			}
			if (startSound.soundInfo.hasOutPoint == 1) {
				startSound.soundInfo.outPoint = getInt();
			}
			if (startSound.soundInfo.hasLoops == 1) {
				startSound.soundInfo.loopCount = getShort();
			}
			if (startSound.soundInfo.hasEnvelope == 1) {
				startSound.soundInfo.envPoints = get();
			}

			return startSound;
		} else if (pSwfTag.tag == SwfTag.TAG_ID_SoundStreamHead || pSwfTag.tag == SwfTag.TAG_ID_SoundStreamHead2 ) {
			// サウンドストリーム
			SwfTagSoundStreamHead soundStreamHead = new SwfTagSoundStreamHead(pSwfTag);
			byte flg = get();
			soundStreamHead.reserved       = (flg>>>4)&0xf;
			soundStreamHead.playbackRate   = (flg>>>2)&0x3;
			soundStreamHead.playbackSize   = (flg>>>1)&0x1;
			soundStreamHead.playbackStereo = (flg>>>0)&0x1;
			flg = get();
			soundStreamHead.format         = (flg>>>4)&0xf;
			soundStreamHead.soundRate      = (flg>>>2)&0x3;
			soundStreamHead.soundSize      = (flg>>>1)&0x1;
			soundStreamHead.soundStereo    = (flg>>>0)&0x1;
			// `latencySeek` exists only for MP3 streams, so other formats stop reading after the
			// sample size.
			soundStreamHead.sampleSize     = getShort();
			if (soundStreamHead.format == SwfTagSoundStreamHead.SOUND_FORMAT_MP3) {
				// MP3
				soundStreamHead.latencySeek    = getShort();
			}

			return soundStreamHead;
		} else if (pSwfTag.tag == SwfTag.TAG_ID_SoundStreamBlock ) {
			// ストリームサウンドデータ
			SwfTagSoundStreamBlock saoundStreamBlock = new SwfTagSoundStreamBlock(pSwfTag);
			return saoundStreamBlock;
		}

		return pSwfTag;
	}

	/**
	 * DefineSpriteの構造データ詳細化
	 * @param pSwfTag 対象タグ
	 * @return Spriteの子供リスト入りオブジェクト
	 */
	private SwfTagDefineSprite createDefineSprite(SwfTag pSwfTag) {
		// Reads the sprite id and frame count, then parses child tags the same way `read` does,
		// recursing through `checkTagDetail` for nested sprites.
		SwfTagDefineSprite spriteTag = new SwfTagDefineSprite(pSwfTag);
		spriteTag.sprite_id = getShort();
		spriteTag.frame_count = getShort();
		int showFrameIdx = 1;
		// The bound is the whole buffer limit, not the sprite's end, so the loop relies on the
		// child End tag or an out-of-range size to stop.
		while (position() < limit()) {
			SwfTag childTag = readSwfTagHeader();
			childTag = checkTagDetail(childTag);
			// Child frames are numbered from 1 within this sprite and linked back to it.
			if (childTag.tag == SwfTag.TAG_ID_ShowFrame) {
				((SwfTagShowFrame) childTag).setFrameNo(showFrameIdx++);
				((SwfTagShowFrame) childTag).setParentSprite(spriteTag);
			}
			spriteTag.addChildTag(childTag);
			// Children are also added to `globalTagList_`, so that list holds every tag in read
			// order, with each sprite before its children.
			globalTagList_.add(childTag);
			if (childTag.tag == SwfTag.TAG_ID_End) {
				// タグの終了
				break;
			} else if (childTag.dataSize < 0 || childTag.dataSize > limit() - childTag.dataPosition) {
				// データがバッファ範囲を超える
				break;
			}
			position(childTag.dataPosition + childTag.dataSize);
		}

		// The position is left wherever the last child ended; `read` then jumps to the sprite's
		// `dataPosition + dataSize`.
		return spriteTag;
	}

	/**
	 * SWFファイルのヘッダ部分の読み込みバッファ展開
	 * @return SWFヘッダ情報
	 * @throws IOException 読み込み失敗
	 */
	private SwfHeader readSwfHeader() throws IOException {
		// The first 8 bytes (3 signature bytes, version, 4-byte length) are stored uncompressed;
		// everything after them may be compressed.
		SwfHeader swfHeader = new SwfHeader();
		swfHeader.signature_ = new byte[3];
		// signature: SWF 3byte
		swfHeader.signature_[0] = get();
		swfHeader.signature_[1] = get();
		swfHeader.signature_[2] = get();

		// version
		swfHeader.version_ = get();

		// FileLength
		swfHeader.fileLength_ = getInt();

		// After `uncompress` has replaced `buffer_`, `position(8)` resumes reading right after the
		// 8 uncompressed bytes.
		if (swfHeader.signature_[0] == 0x43) {
			// 圧縮されていた
			uncompress(8, limit() - 8);
			position(8);
		}

		// FrameSize
		swfHeader.frameSize_ = getSwfRect();

		// The byte read second is `frameRate_dec_`, which sits at `bodyStartPos_ - 3`. `getSwfFps`
		// returns it, and the forced FPS in `writeWithoutSoundStreamData` overwrites it.
		swfHeader.frameRate_point_ = get();
		swfHeader.frameRate_dec_   = get();

		// FrameCount
		swfHeader.frameCount_ = getShort();

		return swfHeader;
	}

	/**
	 * 圧縮されているデータの解凍
	 * @param pFrom 始点
	 * @param pSize 処理サイズ
	 * @throws IOException 解凍失敗
	 */
	private void uncompress(int pFrom, int pSize) throws IOException {
		// Keeps the first `pFrom` bytes verbatim and inflates the next `pSize` bytes with zlib. It
		// then installs a new buffer that holds both.
		log("SWF解凍開始");
		// from位置以前のコピー
		byte[] headerArea = new byte[pFrom];
		buffer_.position(0);
		buffer_.get(headerArea);
		log("from位置以前のコピー:終了");

		// From位置からsizeのデータコピー
		byte[] tmpBuff = new byte[pSize];
		buffer_.position(pFrom);
		buffer_.get(tmpBuff);
		log("From位置からsizeのデータコピー:終了");

		// 解凍実行
		Inflater unzipIn = new Inflater();
		unzipIn.reset();
		unzipIn.setInput(tmpBuff);

		// ヘッダのFileLengthから解凍後サイズの上限を求める
		long maxOutSize = Math.max(0L, (long) buffer_.getInt(4) - pFrom);

		// The cap comes from the absolute int at offset 4, which ignores the current position,
		// minus the header. For example, 50000 gives 49992. A result below 0 is clamped to 0, so
		// the loop never runs.
		log("解凍直前");
		DebugUtil.startTime("解凍開始");
		ByteArrayOutputStream unzipOut = new ByteArrayOutputStream(1024 * 4);
		byte[] result = new byte[1024 * 4];
		while (!unzipIn.finished() && unzipOut.size() < maxOutSize) {
			int resultLength;
			// Each call asks for at most the remaining room. For example, with a 49992 cap and
			// 48000 bytes written, it asks for 1992 bytes, not 4096.
			int readLength = (int) Math.min(result.length, maxOutSize - unzipOut.size());
			try {
				resultLength = unzipIn.inflate(result, 0, readLength);
			} catch (DataFormatException e) {
				e.printStackTrace();
				throw new IOException(e.getLocalizedMessage());
			}
			// No output while the inflater needs more input or a dictionary means it can make no
			// further progress; breaking here avoids an endless loop.
			if (resultLength == 0 && (unzipIn.needsInput() || unzipIn.needsDictionary())) {
				// 入力データ終端
				break;
			}
			unzipOut.write(result, 0, resultLength);
		}
		// Releases the inflater's native resources; it must not be used after this.
		unzipIn.end();
		log("解凍直後");

		// 結果の格納
		DebugUtil.checkTime("解凍結果をByteArrayOutputStreamに順次格納:終了");
		byte[]  outBytes = unzipOut.toByteArray();
		// The new buffer holds the header plus all inflated bytes. For example, 8 + 49992 gives
		// 50000.
		int size = (pFrom + outBytes.length);
		ByteBuffer newBuff = ByteBuffer.allocate(size);
		newBuff.put(headerArea);
		newBuff.put(outBytes, 0, outBytes.length);
		newBuff.position(0);
		// Rewrites the first signature byte so the buffer no longer carries the compressed marker.
		// Header bytes copied from it later describe an uncompressed file.
		newBuff.put(0, (byte) 'F');
		newBuff.position(0);
		// Keeps the old byte order so `getShort` and `getInt` decode the new buffer the same way.
		newBuff.order(buffer_.order());
		buffer_ = newBuff;
		DebugUtil.checkTime("SWF解凍完了");
	}

	/**
	 * SWFファイルのタグ一つ一つの処理
	 * @return TAGオブジェクト
	 */
	private SwfTag readSwfTagHeader() {
		SwfTag tagHeaader = new SwfTag();
		// `position` records where the header starts, which `writeTagListWithoutSound` copies.
		// `dataPosition` records where the body starts.
		tagHeaader.position = position();

		// Masking stops a negative short from sign-extending. For example, -1 becomes 65535, which
		// gives tag 1023 and size 63.
		int dat = getShort() & 0xffff;

		// The upper 10 bits are the tag code and the lower 6 bits the length. For example, 0x0283
		// gives tag 10 and size 3.
		tagHeaader.tag = (dat >>> 6);
		tagHeaader.dataSize = dat & 0x3f;
		tagHeaader.dataPosition = position();
		// A length of 63 means a 4-byte length follows; the body then starts 6 bytes after the
		// header start instead of 2.
		if (tagHeaader.dataSize == 63) {
			tagHeaader.isLongType = true;
			tagHeaader.dataSize = getInt();
			tagHeaader.dataPosition = position();
		}

		return tagHeaader;
	}

	/**
	 * 座標系データ
	 */
	protected SwfRect getSwfRect() throws IOException {
		// The top 5 bits of the first byte give the field width, and its low 3 bits already belong
		// to the first field. Four fields of that width follow, packed bit by bit.
		byte head = get();
		int bitSize = (head >>> 3) & 0x1f;
		int allSize = (bitSize * 4);
		// Counts the extra bytes needed after the head. For width 15: 60 bits, (57 / 8) + 1 = 8
		// bytes, so 9 bytes in all cover the 65 bits.
		int needLoadCount = ((allSize - 3) / 8) + 1;

		byte[] buff = new byte[needLoadCount];
		for (int i = 0; i < needLoadCount; i++) {
			buff[i] = get();
		}

		int[] datAry = new int[4];
		int datAryIdx = 0;
		int bitCnt = 3;
		int work = head & 0x7;
		// Shifts one byte into `work` whenever fewer than `bitSize` bits are pending, then takes a
		// field once enough are present. With width 15 this yields fields at bytes 1, 3, 5 and 7.
		for (int i = 0; i < buff.length; i++) {
			if (bitCnt < bitSize) {
				work = (work << 8) | (buff[i] & 0xff);
				bitCnt += 8;
			}

			if (bitCnt >= bitSize) {
				bitCnt -= bitSize;
				// Takes the top `bitSize` pending bits and subtracts them back out, leaving the
				// remaining low `bitCnt` bits for the next field.
				datAry[datAryIdx] = (work >>> bitCnt);
				work -= (datAry[datAryIdx] << bitCnt);
				datAryIdx++;
			}
		}

		SwfRect rect = new SwfRect();
		rect.Nbits = bitSize;
		rect.Xmin = datAry[0];
		rect.Xmax = datAry[1];
		rect.Ymin = datAry[2];
		rect.Ymax = datAry[3];

		// Keeps the raw bytes, head included, alongside the decoded values.
		rect.allBuff = new byte[buff.length + 1];
		rect.allBuff[0] = head;
		for (int i = 0; i < buff.length; i++) {
			rect.allBuff[i + 1] = buff[i];
		}

		return rect;
	}

	/**
	 * サウンドストリームタグを除外したSWFを出力する
	 * @param pFileName
	 * @return true:書き込み成功
	 */
	public boolean writeWithoutSoundStreamData(String pFileName) {
		// Writes the header bytes, then all non-sound tags, then patches the file length. On
		// success it calls `clear()`; on failure it returns false and skips that call.
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(pFileName);
			FileChannel channel = stream.getChannel();
			// Copies everything before the first tag, including the frame rate and frame count.
			ByteBuffer swfHead = slice(0,bodyStartPos_);
			if (forceFps_ > 0) {
				// Overwrites the integer frame rate byte; only the low 8 bits of `forceFps_` are
				// kept.
				swfHead.put(bodyStartPos_ - 3, (byte) forceFps_);
			}
			channel.write(swfHead);
			writeTagListWithoutSound(channel, tagList_);

			// データ確定
			int fileLength = (int) channel.position();
			swfHead.position(5);
			swfHead.putInt(5, fileLength);
			swfHead.limit(5 + 4);
			channel.position(5);
			// The putInt above stored the size at buffer index 5, and the limit of 9 leaves
			// exactly those 4 bytes remaining. The positional write places them at file offset 4,
			// the length field `readSwfHeader` reads.
			channel.write(swfHead, 4);
			channel.position(fileLength);
			channel.close();
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException pE) {
					pE.printStackTrace();
				}
			}
		}

		// メモリ節約
		clear();

		return true;
	}

	/**
	 * サウンドデータ系タグを除外したSWFを再帰的に出力する
	 * @param channel
	 * @param pTagList
	 */
	public void writeTagListWithoutSound(FileChannel channel, ArrayList<SwfTag> pTagList) throws IOException {
		System.out.println("スプライト内タグリスト開始 write pos=" + channel.position() + " write size = " + channel.size()
				+ "    list count =" + pTagList.size() + " ");
		ByteBuffer wb = null;
		for (int i = 0; i < pTagList.size(); i++) {
			SwfTag tagObj = pTagList.get(i);
			// Sound tags are dropped entirely, header included.
			if (SwfTag.isAboutSoundTag(tagObj.tag)) {
				// 書き込み無
				// サウンド系タグは除外
				System.out.println("データ系タグ除外：" + tagObj.tag);
			} else {
				// そのまま書き込み
				int tagHeadSize = 2;
				// Header size is 2 bytes, or 6 when the long length form was used.
				if (tagObj.isLongType) {
					tagHeadSize += 4;
				}
				// Remembers where this tag's header lands in the output, so it can be patched
				// after the sprite body's final size is known.
				long wraitePosTagHead = channel.position();
				wb = slice(tagObj.position, tagHeadSize);
				channel.write(wb);
				if (tagObj.tag == SwfTag.TAG_ID_DefineSprite) {
					// Sprite
					long beforePose = channel.position();
					// Copies the 4 bytes of sprite id and frame count that `createDefineSprite`
					// read, before writing the filtered children.
					wb = slice(tagObj.dataPosition, 4);
					channel.write(wb);
					ArrayList<SwfTag> childList = ((SwfTagDefineSprite) tagObj).getChildList();
					writeTagListWithoutSound(channel, childList);
					// Counts the body size after filtering: the 4 sprite bytes plus the children
					// written. For example, 4 + 500 = 504.
					int writeSize = (int) (channel.position() - beforePose);
					System.out.println("書き換えサイズ：" + channel.position() + " - " + beforePose + " ==> " + writeSize);
					long currentPos = channel.position();
					wb = slice(tagObj.position, tagHeadSize);
					if (tagObj.isLongType) {
						// TAG(2byte) + longsize(4byte)
						wb.putInt(2, writeSize);
						System.out.println("拡張サイズ書き換え：" + tagObj.dataSize + "→" + writeSize);
					} else {
						// Rebuilds the 2-byte header as code << 6 plus the low 6 bits of the size.
						// For example, tag 10 with size 20 gives 660.
						short val = (short) ((tagObj.tag << 6) | (writeSize & 0x3f));
						wb.putShort(0, val);
						System.out.println("標準サイズ書き換え：" + tagObj.dataSize + "→" + writeSize + "  TagHead= ="+ val);
					}
					wb.position(0);
					channel.position(tagObj.position);
					// A positional write patches the header in place without moving the channel
					// position; the next line restores the position anyway.
					channel.write(wb, wraitePosTagHead);
					channel.position(currentPos);
				} else {
					// Any other tag's body is copied byte for byte from the parsed buffer.
					wb = slice(tagObj.dataPosition, tagObj.dataSize);
					channel.write(wb);
					System.out.println("......そのまま出力 tag=" + tagObj.tag + " WRITE pos=" + channel.position() + " WRITE size=" + channel.size());
				}
			}
		}

		System.out.println("スプライト内タグリスト終了 write pos=" + channel.position() + " write size = " + channel.size());
	}

	/**
	 * サウンドを除外したSWFを一時ディレクトリに出力する。一時ファイルは終了時に削除する
	 * @param pBaseSwfName 元SWP
	 * @param pFps 強制FPS
	 * @param pTmpDir 一時ディクトリ
	 * @return 出力したサウンド無しSWF
	 */
	public static String  createTempNoSoundSwf(String pBaseSwfName, int pFps, File pTmpDir) throws IOException {
		// Uses a fresh instance; because `read` clears the static `globalTagList_`, this also
		// resets that list for every instance.
		SwfBinaryAccess swf = new SwfBinaryAccess();
		swf.read(pBaseSwfName);
		System.out.println("一時：" + pTmpDir);
		File tmpFile = File.createTempFile("s2b2atmp_", "swf", pTmpDir);
		// The temporary file is deleted when the JVM exits, not when the caller finishes with it.
		tmpFile.deleteOnExit();

		System.out.println("一時ファイル出力：" + tmpFile.getAbsolutePath());
		swf.setForceFps(pFps);
		// Turns the writer's false result into an IOException that carries the path.
		if (!swf.writeWithoutSoundStreamData(tmpFile.getAbsolutePath())) {
			throw new IOException("サウンド無しSWFの出力に失敗しました：" + tmpFile.getAbsolutePath());
		}

		return tmpFile.getAbsolutePath();
	}

	/**
	 * サウンドデータ（ステミング）をファイルに出力する
	 * @param pBaseName ベースファイル名
	 * @param pTimeInfoFileName 開始時間情報出力ファイル名
	 * @throws IOException
	 */
	public void writeSoundToFile(String pBaseName, String pTimeInfoFileName) throws IOException {
		String baseName = pBaseName;
		// Strips a trailing .mp3 or .wav in any case, so "movie.MP3" becomes "movie".
		if (baseName.toLowerCase().endsWith(".mp3") || baseName.toLowerCase().endsWith(".wav")) {
			baseName = baseName.substring(0, baseName.length() - 4);
		}
		// Reserves one unit per tag in `globalTagList_`, matching one `progressWorked(1)` per
		// visited tag, plus 3 for the later steps.
		progresBeginTask("音声データ抽出中", globalTagList_.size() + 3);
		// Runs before the time info step so the tags already carry their output file names when
		// that list is written.
		nestedWriteSoundFile(tagList_, baseName);
		writeSoundStartTimeInfo(tagList_, pTimeInfoFileName);
		progressSubTask("でけた＼(^o^)／");
		progressWorked(1);
		progressDone();
	}

	private void nestedWriteSoundFile(ArrayList<SwfTag> ptagList, String pBaseName) throws IOException {
		// `outputCnt` is shared by `_sd_` and `_ss_` files within one list. A DefineSound followed
		// by a stream head gives "movie_sd_0.wav" and "movie_ss_1.mp3".
		Iterator<SwfTag> ite = ptagList.iterator();
		FileOutputStream stream = null;
		FileChannel channel = null;
		int outputCnt = 0;
		SwfTagSoundStreamHead openStreamHead = null;
		try {
			int i = 0;
			while (ite.hasNext()) {
				SwfTag tagObj = ite.next();
				progressWorked(1);
				progressSubTask("" + SwfTag.getTagName(tagObj.tag));
				if (tagObj.tag == SwfTag.TAG_ID_DefineSound) {
					// サウンド定義の出力
					writeDefineSoundToFile((SwfTagDefineSound) tagObj, pBaseName, outputCnt++);
				} else if (tagObj.tag == SwfTag.TAG_ID_StartSound || tagObj.tag == SwfTag.TAG_ID_StartSound2 ) {
					// サウンド再生（無視）
				} else if (tagObj.tag == SwfTag.TAG_ID_SoundStreamHead || tagObj.tag == SwfTag.TAG_ID_SoundStreamHead2 ) {
					// サウンドストリームヘッダ（これの時点で保存ファイルは決まっている・・・）
					if (stream != null) {
						// Finalizes the previous stream's file, including its WAV sizes, before a
						// new head opens another one.
						openStreamHead.writeWavSizes(channel);
						channel.close();
						channel = null;
						stream.close();
						stream = null;
					}

					SwfTagSoundStreamHead streamHead = (SwfTagSoundStreamHead) tagObj;
					String extStr = ".wav";
					if (streamHead.format == SwfTagSoundStreamHead.SOUND_FORMAT_MP3) {
						// MP3
						extStr = ".mp3";
					}

					// The counter makes each stream file name unique within this list. For
					// example, "movie_ss_2.wav".
					String fileName = pBaseName + "_ss_" + outputCnt++ + extStr;
					streamHead.setOutputFileName(fileName);
					System.out.println("ストリームサウンド = " + fileName);
					stream = new FileOutputStream(fileName);
					channel = stream.getChannel();
					openStreamHead = streamHead;

					// The header depends on the format: an empty ID3 header for MP3, or a WAVE
					// header otherwise.
					if (streamHead.format == SwfTagSoundStreamHead.SOUND_FORMAT_MP3) {
						ByteBuffer mp3Head = createMp3FileHeader();
						channel.write(mp3Head);
					} else {
						// WAVE header; its sizes are written when the file is closed.
						channel.write(createWavFileHeader(streamHead.getWavFormat()));
					}
				} else if (tagObj.tag == SwfTag.TAG_ID_SoundStreamBlock ) {
					// サウンドデータ
					if (channel != null) {
						// For MP3 the first 4 bytes of each stream block (SampleCount and
						// SeekSamples) are skipped, and the rest is appended to the file opened by
						// the latest stream head. Blocks before any head in this list are dropped
						// because channel is still null.
						int skip = (openStreamHead.format == SwfTagSoundStreamHead.SOUND_FORMAT_MP3) ? 4 : 0;
						// For example, a 420-byte MP3 block appends 416 bytes, while a non-MP3
						// block appends all 420.
						ByteBuffer wb = slice(tagObj.dataPosition + skip, tagObj.dataSize - skip);
						channel.write(wb);
					}
				} else if (tagObj.tag == SwfTag.TAG_ID_DefineSprite) {
					// Sprite
					ArrayList<SwfTag> subTagList = ((SwfTagDefineSprite) tagObj).getChildList();
					// Sprite sound files get the sprite's index in this list in their base name.
					// For example, index 12 gives "movie_SP12_ss_0.mp3".
					nestedWriteSoundFile(subTagList, pBaseName + "_SP" + i);
				}
				i++;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// Finalizes and closes the last open stream, even when an exception is propagating.
			if (channel != null) {
				openStreamHead.writeWavSizes(channel);
				channel.close();
			}
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * サウンドデータをファイル書き取り、そのファイル名を返す。
	 * @param pDefineSound 対象データ
	 * @param pBaseName ベースファイル名
	 * @param pOutputCnt 出力ファイル名に使う？
	 * @return 出力ファイル名
	 * @throws IOException
	 */
	private String writeDefineSoundToFile(SwfTagDefineSound pDefineSound, String pBaseName, int pOutputCnt) throws IOException {
		// Writes one DefineSound's data with a matching file header and records the file name on
		// the tag. The name is also returned.
		String extStr = ".wav";
		if (pDefineSound.sound_format == SwfTagDefineSound.SOUND_FORMAT_MP3) {
			// MP3
			extStr = ".mp3";
		}

		String fileName = pBaseName + "_sd_" + pOutputCnt + extStr;
		pDefineSound.setOutputFileName(fileName);
		System.out.println("DefineSoundからの出力 = " + fileName);

		int dataStartPos = pDefineSound.soundDataStartPos;
		int dataSize  = pDefineSound.getSoundDataSiz();

		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(fileName);
			FileChannel channel = stream.getChannel();
			if (pDefineSound.sound_format == SwfTagDefineSound.SOUND_FORMAT_MP3) {
				// MP3
				ByteBuffer mp3Head = createMp3FileHeader();
				channel.write(mp3Head);
				// The MP3 data is written without its first 2 bytes, so both the start and the
				// size move by 2.
				dataStartPos += 2;
				dataSize  -= 2;
			} else {
				// その他はWAVEで・・・
				ByteBuffer waveHead = createWavFileHeader(pDefineSound);
				channel.write(waveHead);
			}

			// Copies the sound bytes straight out of the parsed buffer.
			ByteBuffer wb = slice(dataStartPos, dataSize);
			channel.write(wb);
			channel.close();
		} catch (IOException ex) {
			// Rethrows to the caller after the finally block has closed the stream.
			throw ex;
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

		return fileName;
	}

	/**
	 * Wav用ヘッダの作成
	 * @param pDefineSound 対象サウンドデータ
	 * @return サウンドファイルヘッダ
	 */
	private ByteBuffer createWavFileHeader(SwfTagDefineSound pDefineSound) {
		// Builds a 44-byte little-endian RIFF/WAVE header with a 16-byte PCM fmt chunk and a data
		// chunk length.
		ByteBuffer waveHead = ByteBuffer.allocate(44);
		waveHead.order(ByteOrder.LITTLE_ENDIAN);
		waveHead.put((byte) 'R');
		waveHead.put((byte) 'I');
		waveHead.put((byte) 'F');
		waveHead.put((byte) 'F');// + (4byte) サイズ
		// The RIFF size excludes the first 8 bytes. For example, 10000 data bytes give 10036, for
		// a 10044-byte file.
		waveHead.putInt(36 + pDefineSound.getSoundDataSiz());
		waveHead.put((byte) 'W');
		waveHead.put((byte) 'A');
		waveHead.put((byte) 'V');
		waveHead.put((byte) 'E');
		waveHead.put((byte) 'f');
		waveHead.put((byte) 'm');
		waveHead.put((byte) 't');
		waveHead.put((byte) ' ');
		waveHead.putInt(16);
		waveHead.putShort((short) 1);
		if (pDefineSound.isStereo()) {
			waveHead.putShort((short) 2);
		} else {
			waveHead.putShort((short) 1);
		}
		waveHead.putInt(pDefineSound.getSampleRateValue());// sample rate
		waveHead.putInt(pDefineSound.getDataTransRate());// byte rate
		// Block align: channels times bytes per sample, that is the byte rate over the sample rate.
		waveHead.putShort((short) (pDefineSound.getDataTransRate() / pDefineSound.getSampleRateValue()));
		if (pDefineSound.is16bits()) {
			waveHead.putShort((short) 16);// 16bit
		} else {
			waveHead.putShort((short) 8);// 8bit
		}
		waveHead.put((byte) 'd');
		waveHead.put((byte) 'a');
		waveHead.put((byte) 't');
		waveHead.put((byte) 'a');
		waveHead.putInt(pDefineSound.getSoundDataSiz());
		// `clear()` resets the position to 0 and the limit to 44, so the whole header gets
		// written; the contents stay.
		waveHead.clear();

		return waveHead;
	}

	/**
	 * MP3ヘッダの作成
	 * @return サウンドファイルヘッダ
	 */
	private ByteBuffer createMp3FileHeader() {
		// Builds a 10-byte ID3v2 header ("ID3", version 3, revision 0, no flags, size 0), an empty
		// tag placed ahead of the MPEG data.
		ByteBuffer mp3Head = ByteBuffer.allocate(10);
		mp3Head.put((byte) 'I');
		mp3Head.put((byte) 'D');
		mp3Head.put((byte) '3');
		mp3Head.put((byte) 3);
		mp3Head.put((byte) 0);
		mp3Head.put((byte) 0);
		mp3Head.put((byte) 0);
		mp3Head.put((byte) 0);
		mp3Head.put((byte) 0);
		mp3Head.put((byte) 0);
		// Resets the position so that all 10 bytes are written.
		mp3Head.clear();
		DebugUtil.dumpHex(mp3Head.array());

		return mp3Head;
	}

	/**
	 * サウンド開始TAG開始位置の情報をファイル出力する
	 * @param ptagList 対象TAGリスト
	 * @param pInfoFileName 出力ファイル名
	 * @throws IOException
	 */
	private void writeSoundStartTimeInfo(ArrayList<SwfTag> ptagList,
			String pInfoFileName) throws IOException
	{
		// If the checker returns no sounds, it returns early and the info file is not created.
		progressWorked(1);
		progressSubTask("開始位置解析中");
		System.out.println("サウンド出力の開始時間解析...開始");
		Set<ISoundPosition> soundTagSet = TimeLineChecker.checkOutableSound(ptagList);

		if (soundTagSet.isEmpty()) {
			System.out.println("サウンド出力の開始時間解析結果･･･なし");
			progressSubTask("開始位置解析中...対象なし");
			return;
		}

		progressWorked(1);
		progressSubTask("解析結果出力中");

		FileWriter fw = null;
		try {
		    fw = new FileWriter(pInfoFileName);

		    Iterator<ISoundPosition> ite = soundTagSet.iterator();
		    while (ite.hasNext()) {
		    	ISoundPosition soundPos = ite.next();
		    	String filePath = soundPos.getOutputFileName();

		    	Set<Integer> positions = soundPos.getStartFramePossions();
		     	Integer[] posAry = positions.toArray(new Integer[0]);
		     	if (posAry == null || posAry.length == 0) {
		     		System.out.println("サウンドポジション情報なし：" + filePath);
		     	} else {
		     		// Uses the first element in the set's iteration order and writes it as
		     		// "frame,path", for example "12,movie_ss_1.mp3".
		     		int fastPos = posAry[0];
		     		fw.write(fastPos + "," + filePath + "\n");
		     	}
		     }

			fw.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
		progressWorked(1);
		progressSubTask("解析結果出力終了");
		System.out.println("サウンド出力の開始時間解析...終了");
	}

	/*
	 * @return swf version
	 */
	public int getSwfVersion(){
		// `assert` only acts when assertions are enabled; the explicit check throws whenever
		// `read` has not run.
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		return header_.version_;
	}

	public int getSwfFps() {
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		// Returns only the integer frame rate byte; the other byte, `frameRate_point_`, is not
		// included.
		return header_.frameRate_dec_;
	}

	public int getSwfFrameCount() {
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		return header_.frameCount_;
	}

	public int getSwfWidth() {
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		return header_.getMaxWidthPix();
	}

	public int getSwfHeight() {
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		return header_.getMaxHeightPix();
	}


	/**
	 * 強制FPSの取得
	 */
	public int getForceFps() {
		return forceFps_;
	}

	/**
	 * @param pForceFps セットする forceFps_
	 */
	public void setForceFps(int pForceFps) {
		// Only values above 0 take effect in `writeWithoutSoundStreamData`, which stores the low 8
		// bits, so 300 becomes 44.
		forceFps_ = pForceFps;
	}

	/**
	 * 強制WIDTHの取得
	 */
	public int getForceWidth() {
		return forceWidth_;
	}

	/**
	 * @param pForceWidth	セットする ForceWidth
	 */
	public void setForceWidth(int pForceWidth) {
		this.forceWidth_ = pForceWidth;
	}

	/**
	 * 強制HEIGHTの取得
	 */
	public int getForceHeight() {
		return forceHeight_;
	}

	/**
	 * @param pForceHeight		セットする ForceHeight
	 */
	public void setForceHeight(int pForceHeight) {
		this.forceHeight_ = pForceHeight;
	}
}
