/*
 * Parses an SWF movie, loaded into the byte buffer inherited from BinaryFileAccess, into a list of
 * tag objects, then writes derived files from that list: a re-encoded SWF and extracted sound
 * files. read(String) checks the header, inflating a 'CWS' body in place, and walks the tags by
 * their recorded positions and sizes. read(String, File) also saves an inflated copy to a temp
 * file, makes it the file to reload from, and then drops the buffer. write and writeSoundToFile
 * reload a dropped buffer and slice bytes out using the offsets stored in each tag, so they must
 * follow a read whose offsets match the reloaded file. Progress and log messages go to registered
 * listeners as SwfAnalyzeEvent objects.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

import jp.quadevex.swf2bmp2avi.io.BinaryFileAccess;
import jp.quadevex.swf2bmp2avi.util.DebugUtil;

public class SwfFile extends BinaryFileAccess {

	private SwfHeader header_;
	/**
	 * Offset of the first tag, just past FrameCount, taken after the header is parsed (in the
	 * inflated buffer for compressed files); write copies bytes 0 to here as the header and finds
	 * the frame-rate byte three bytes before it.
	 */
	private	int bodyStartPos_;
	/**
	 * Set by readSwfHeader when the signature starts with 'C'; read(String, File) then writes the
	 * inflated copy.
	 */
	private boolean isDoUncompress_=false;
	private String sourceSwfFile_;
	/**
	 * Top-level tags in file order; sprite children are kept only inside their SwfTagDefineSprite
	 * and in globalTagList_.
	 */
	private ArrayList<SwfTag> tagList_ = new ArrayList<SwfTag>();
	/**
	 * Static, so shared by every instance: read(String) empties it, and each parse adds both
	 * top-level and nested tags; writeSoundToFile uses its size as a progress total.
	 */
	private static ArrayList<SwfTag> globalTagList_ = new ArrayList<SwfTag>();
	private ArrayList<ISwfAnalyzeEventListener> listeners_ = new ArrayList<ISwfAnalyzeEventListener>();


	public SwfFile() {
		super(true);
	}

	/**
	 * A listener already registered is not added again, so it gets each event once.
	 */
	public void addSwfAnalyzeEventListener(ISwfAnalyzeEventListener pListener) {
		if (!listeners_.contains(pListener)) {
			listeners_.add(pListener);
		}
	}

	public void removeSwfAnalyzeEventListener(ISwfAnalyzeEventListener pListener) {
		if (listeners_.contains(pListener)) {
			listeners_.remove(pListener);
		}
	}

	/**
	 * Listeners are called in registration order on the calling thread; an exception from one
	 * stops delivery to later ones and propagates into the parse or write in progress.
	 */
	private void fireSwfAnalyzeEvent(SwfAnalyzeEvent pEvent) {
		if (listeners_ == null || listeners_.isEmpty()) {
			return;
		}
		Iterator<ISwfAnalyzeEventListener> ite = listeners_.iterator();
		while (ite.hasNext()) {
			ISwfAnalyzeEventListener listener = ite.next();
			listener.onAnalyzing(pEvent);
		}
	}

	private void fireSwfAnalyzeEvent(int pEventId,int workingCnt,String pMessage) {
		fireSwfAnalyzeEvent(new SwfAnalyzeEvent(pEventId,workingCnt,pMessage));
	}

	private void fireSwfAnalyzeEventSubTask(String pMessage) {
		fireSwfAnalyzeEvent(new SwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_SUBTASK,0,pMessage));
	}

	private void fireSwfAnalyzeEventWork(int pWork) {
		fireSwfAnalyzeEvent(new SwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_WORKING,pWork,null));
	}

	private void log(String pMessage) {
		fireSwfAnalyzeEvent(new SwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_MESSAGE_LOG,0,pMessage));
	}


	/**
	 * SWF読み込み処理
	 *
	 * 圧縮SWFの場合は解凍後のSWFを一時ファイルへ出力し、
	 * 以後の再読み込み先をその一時ファイルに切り替える。
	 */
	public void read(String pFileName,File pTmpDir) throws IOException  {
		// Parsing comes first so that header_ and isDoUncompress_ are set before deciding whether
		// a temporary copy is needed.
		read(pFileName);
		sourceSwfFile_ = pFileName;

		if (isDoUncompress_) {
			// The inflated copy is needed because every tag offset refers to the inflated layout;
			// reloading the compressed original would make those offsets point into zlib data.
			File tmpFile = File.createTempFile("s2b2a_uncomp_",".swf",pTmpDir);
			tmpFile.deleteOnExit(); //終了時に削除されるように
			fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_WRITE_START,header_.fileLength_, "解凍後SWF出力開始：" + pFileName);
			// With fps 0 and sound kept, write copies the header and the whole inflated body
			// unchanged.
			if (!write(tmpFile.getAbsolutePath(),0,false)) {
				throw new IOException("解凍後SWFの出力に失敗しました：" + tmpFile.getAbsolutePath());
			}
			setReadFileName(tmpFile.getAbsolutePath()); //【重要】再読み込み先を変更する
		}
		// The buffer is released after parsing; write and writeSoundToFile reload it from
		// getReadFileName() when they find it null.
		buffer_ = null; //一応、nullにしておく
		DebugUtil.startTime("GC開始");
		System.gc();
		DebugUtil.startTime("GC終了");
	}

	/**
	 * read()のオーバライドメソッド
	 */
	@Override
	public void read(String pFileName) throws IOException  {
		// Cleared here, so tags from any earlier parse, by any instance, are dropped.
		globalTagList_.clear();

		//(0)SWF読込開始
		fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_START,0, "SWF読込み開始:");

		//(1)スーパクラスのread
		super.read(pFileName);
		// Reset before the header is read, which starts at offset 0 of the loaded data.
		clear();
		log("super.read(pFileName)：完了");
		System.out.println("★★★★初期　実バッファサイズ: this.limit()=" + limit() + "  ,this.capacity() = " +capacity() + ")");

		//(2)ヘッダ部の解析
		header_ = readSwfHeader();
		log("SWFヘッダ部解析終了");
		System.out.println("★★★★サイズ：ヘッダ中のlength=" + header_.fileLength_ + "   実バッファサイズ: this.limit()=" + limit() + "  ,this.capacity() = " +capacity() + ")");

		//(3)本文の解析
		bodyStartPos_ = position();
		fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_START,limit(), "SWFタグ解析開始");


		// バッファの内容をSwfTagオブジェクトに落とす
		int beforePos=0;
		// Frame numbers start at 1 and count only top-level ShowFrame tags; sprites number their
		// own frames separately.
		int showFrameIdx = 1;
		SwfTag tagObj;
		// Each pass reads one tag header, lets checkTagDetail read the leading fields it needs,
		// then jumps to dataPosition + dataSize, so fields left unread do not matter. For example,
		// a short-header tag at offset 100 with 10 data bytes has dataPosition 102, and the next
		// tag is read at 112.
		while (position() < limit()) {
			//(3-1)進捗状況の通知
			fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_WORKING,position()-beforePos,"SWFタグ解析中");
			// The progress event above reports the bytes consumed since the last pass; the first
			// report includes the header bytes, so the amounts add up to the last position
			// reached.
			beforePos = position();

			//(3-2) ヘッダ部の解析
			tagObj = readSwfTagHeader();

			//(3-3) 詳細解析
			tagObj = checkTagDetail(tagObj);

			//(3-4)ShowFrameタグにフレーム番号を採番
			if (tagObj.tag == SwfTag.TAG_ID_ShowFrame) {
				((SwfTagShowFrame)tagObj).setFrameNo(showFrameIdx++);
			}

			//(3-5)タグリスト登録
			tagList_.add(tagObj);
			globalTagList_.add(tagObj); //staticで保持しているのでclearに注意

			//(3-6)終了判定
			//　Endタグ、またはタグのデータがバッファ末尾を超える場合は抜ける
			if (tagObj.tag == SwfTag.TAG_ID_End || tagObj.dataSize < 0 || ((long)tagObj.dataPosition + tagObj.dataSize) > limit()) {
				// The long cast keeps a huge long-form size from overflowing int; a negative size,
				// from a 32-bit length with its top bit set, also stops parsing, as does data
				// running past limit().
				break;
			}
			//positionをタグ末尾へ移動
			position(tagObj.dataPosition + tagObj.dataSize);
		}

		fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_END,position(),"SWFタグ解析完了");

	}

	/**
	 * ヘッダ部
	 * <pre>
	 * Signature           UI8[3]              'FWS'(非圧縮) / 'CWS'(zlib圧縮)
	 * Version             UI8                 バージョン
	 * FileLength          UI32                ヘッダを含むファイル長（byte）
	 * FrameSize           RECT    可変        フレームサイズ（twip）
	 * FrameRate           UI8 + UI8           １秒あたりのフレーム数
	 * FrameCount          UI16                フレーム数
	 * </pre>
	 * 圧縮SWFの場合は先頭8バイト以降を解凍してバッファを差し替える。
	 */
	private SwfHeader readSwfHeader() throws IOException {

		SwfHeader swfHeader = new SwfHeader();

		//Signature
		swfHeader.signature_=new byte[3];
		swfHeader.signature_[0]=get();
		swfHeader.signature_[1]=get();
		swfHeader.signature_[2]=get();
		swfHeader.version_=get();
		// FileLength counts the whole uncompressed file, including the 8 bytes read so far, and is
		// read in the buffer's byte order.
		swfHeader.fileLength_ =getInt();

		// Only the first signature byte is checked; everything after byte 8 is replaced by its
		// inflated form, capped at FileLength - 8 bytes, and reading resumes at offset 8 of the
		// new buffer, so RECT and the rest come from inflated data.
		if (swfHeader.signature_[0] == 'C') {
			//圧縮SWFのとき
				uncompress(8,limit()-8,swfHeader.fileLength_-8); //headerの8バイトはのぞく
				//解凍後の再処理
				position(8);
				// The stored header describes the inflated form, matching byte 0 of the new
				// buffer.
				swfHeader.signature_[0] = 'F';
				isDoUncompress_ = true;
		}

		// RECT has variable length, so bodyStartPos_ depends on its bit count.
		swfHeader.frameSize_ = getSwfRect();
		// The two frame-rate bytes are kept apart; the second, frameRate_dec_, is the one
		// getSwfFps returns and write can override.
		swfHeader.frameRate_point_ = get();
		swfHeader.frameRate_dec_ = get();
		swfHeader.frameCount_ = getShort();

		return swfHeader;

	}

	/**
	 * 解凍
	 */
	private void uncompress(int pFrom,int pSize,int pUncompSize) throws IOException {
		fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_UNCOMPRESS_START,pUncompSize, "SWF解凍開始");

		//ヘッダ部と圧縮データ部を取り出す
		byte[] headerArea = new byte[pFrom];
		// The first pFrom bytes are kept raw and put in front of the inflated output.
		buffer_.position(0);
		buffer_.get(headerArea);

		// pSize covers the rest of the loaded file, so all bytes after the header go to the
		// Inflater at once.
		byte[] tmpBuff = new byte[pSize];
		buffer_.position(pFrom);
		buffer_.get(tmpBuff);

		//Inflaterの設定
		Inflater unzipIn = new Inflater();
		unzipIn.reset();
		unzipIn.setInput(tmpBuff);

		//解凍実行
		fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_SUBTASK,0,"SWF解凍中");

		ByteArrayOutputStream unzipOut = new ByteArrayOutputStream(32*1024);
		byte[] result = new byte[32*1024];
		int resultLength;
		// Inflates in 32 KiB steps until the zlib stream reports its end.
		while (!unzipIn.finished()) {
			try {
				resultLength = unzipIn.inflate(result);
			} catch (DataFormatException e) {
				e.printStackTrace();
				// A corrupt stream surfaces as an IOException, which aborts read.
				throw new IOException(e.getLocalizedMessage());
			}
			// Zero output while input or a dictionary is needed means the data stopped before the
			// stream end; what was inflated so far is kept instead of failing.
			if (resultLength == 0 && (unzipIn.needsInput() || unzipIn.needsDictionary())) {
				//圧縮データが途中で終わっている
				break;
			}
			//ヘッダのFileLengthを超える分は展開しない
			int remain = pUncompSize - unzipOut.size();
			// Output is capped at pUncompSize: with FileLength 1000 and pFrom 8, at most 992 bytes
			// are kept and the new buffer holds at most 1000; the loop ends once the cap is
			// reached.
			if (remain <= 0) {
				break;
			}
			if (resultLength > remain) {
				resultLength = remain;
			}
			unzipOut.write(result, 0, resultLength);
			fireSwfAnalyzeEventWork(resultLength);
		}
		unzipIn.end();
		unzipIn = null;

		//バイト配列を得る
		byte[] outBytes = unzipOut.toByteArray();
		unzipOut = null;

		//新しいByteBufferに差し替える
		int size = pFrom+outBytes.length;
		// The size can fall below FileLength when the stream was truncated; the new buffer's
		// limit() then bounds tag parsing.
		ByteBuffer newBuff = ByteBuffer.allocate(size);
		//ヘッダ部分の書き込み
		newBuff.put(headerArea);
		//解凍された部分の書き込み
		newBuff.put(outBytes,0,outBytes.length);
		//ヘッダ先頭文字を非圧縮の'F'に変換
		newBuff.position(0);
		// Byte 0 becomes 'F' so that writing this buffer out yields a plain uncompressed SWF.
		newBuff.put(0,(byte)'F');
		//position調整
		newBuff.position(0);

		//元のByteBufferのバイトオーダーと同じ値
		newBuff.order(buffer_.order());

		//内部変数のバイトバッファの入替え
		buffer_ = newBuff;

		outBytes = null;

		DebugUtil.startTime("解凍後GC開始");
		System.gc();
		DebugUtil.checkTime("解凍後GC終了");

		fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_UNCOMPRESS_END,pUncompSize, "SWF解凍終了");

	}


	/**
	 * タグ種別ごとの詳細解析
	 */
	private SwfTag checkTagDetail(SwfTag pSwfTag) {

		//スプライト判定
		if (pSwfTag.tag == SwfTag.TAG_ID_DefineSprite) {
			return createDefineSprite(pSwfTag);
		}

		//表示確定 Show Frame
		if (pSwfTag.tag == SwfTag.TAG_ID_ShowFrame) {
			SwfTagShowFrame showFrame = new SwfTagShowFrame(pSwfTag);
			return showFrame;
		}


		//スプライトなどの表示追加：PlaceObjectタグ
		if (pSwfTag.tag == SwfTag.TAG_ID_PlaceObject) {
			SwfTagPlaceObject placeObject = new SwfTagPlaceObject(pSwfTag);
			// Position is at dataPosition here, so these reads take the first data bytes:
			// character id, then depth.
			placeObject.charactorId = getShort();
			placeObject.depth = getShort();
			return placeObject;
		}

		//スプライトなどの表示追加：PlaceObject2タグ
		if (pSwfTag.tag == SwfTag.TAG_ID_PlaceObject2) {
			SwfTagPlaceObject placeObject = new SwfTagPlaceObject(pSwfTag);
			// Only depth is always present; the flag byte decides the rest, and anything after the
			// character id is skipped by the caller's repositioning.
			byte flg = get();
			placeObject.depth = getShort();
			//character IDを持つ場合
			if ((flg & 2) == 2) {
				placeObject.charactorId = getShort();
			}
			return placeObject;
		}

		//スプライトなどの表示追加：PlaceObject3タグ
		if (pSwfTag.tag == SwfTag.TAG_ID_PlaceObject3) {
			final int FLAG1_REUSE_BIT = 2;
			final int FLAG2_OPBJ_CLASS_BIT = 8;
			final int FLAG2_OBJ_NEW_BIT = 16;

			SwfTagPlaceObject placeObject = new SwfTagPlaceObject(pSwfTag);
			// flg1 is the first data byte and flg2 the second; the class name is read when flg2
			// has bit 8, or when flg2 has bit 16 and flg1 has bit 2, and it comes before the
			// character id, which is read when flg1 has bit 2.
			byte flg1 = get();
			byte flg2 = get();
			placeObject.depth = getShort();

			//(1)ClassName
			if ((flg2 & FLAG2_OPBJ_CLASS_BIT) > 0 || ((flg2 & FLAG2_OBJ_NEW_BIT) > 0 && (flg1 & FLAG1_REUSE_BIT) > 0)) {
				placeObject.className = getBufString();
			}
			//(2)character IDを持つ場合
			if ((flg1 & FLAG1_REUSE_BIT) == FLAG1_REUSE_BIT) {
				placeObject.charactorId = getShort();
			}
			return placeObject;
		}

		//音声の場合：サウンド定義
		if (pSwfTag.tag == SwfTag.TAG_ID_DefineSound) {
			SwfTagDefineSound definSoundTag = new SwfTagDefineSound(pSwfTag);
			definSoundTag.sound_id = getShort();
			byte flg = get();
			// The masks undo the byte's sign extension: flag 0x2F gives format 2, rate 3, 16-bit 1
			// and stereo 1, and a negative byte such as 0xAF still gives format 10.
			definSoundTag.sound_format = (flg >>> 4) & 0xf;
			definSoundTag.sound_rate = (flg >>> 2) & 0x3;
			definSoundTag.sound_is_16bits = (flg >>> 1) & 0x1;
			definSoundTag.sound_is_stereo = flg & 0x1;
			definSoundTag.sound_samples_count = getInt();

			//positionは音声データの先頭を指している
			definSoundTag.soundDataStartPos = position();
			return definSoundTag;
		}

		//サウンドの場合：StartSound / StartSound2
		if (pSwfTag.tag == SwfTag.TAG_ID_StartSound || pSwfTag.tag == SwfTag.TAG_ID_StartSound2) {
			SwfTagStartSound startSound = new SwfTagStartSound(pSwfTag);
			//StartSound2はサウンドIDの代わりにクラス名（文字列）を持つ
			if (pSwfTag.tag == SwfTag.TAG_ID_StartSound2) {
				// StartSound2's class name is read only to move past it, so soundId stays unset
				// for that tag.
				getBufString();
			} else {
				startSound.soundId = getShort();
			}
			//SoundInfo parse
			byte flg = get();
			// From the top bit: two reserved, then SyncStop, SyncNoMultiple, HasEnvelope,
			// HasLoops, HasOutPoint, HasInPoint; the optional fields are then read in the order in
			// point, out point, loop count, envelope point count, and envelope records are not
			// read.
			startSound.soundInfo.reserved = (flg >>> 6) & 0x3;
			startSound.soundInfo.syncStop = (flg >>> 5) & 0x1;
			startSound.soundInfo.syncNoMultiple = (flg >>> 4) & 0x1;
			startSound.soundInfo.hasEnvelope = (flg >>> 3) & 0x1;
			startSound.soundInfo.hasLoops = (flg >>> 2) & 0x1;
			startSound.soundInfo.hasOutPoint = (flg >>> 1) & 0x1;
			startSound.soundInfo.hasInPoint = flg & 0x1;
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
				//エンベロープ点数のみ読み込む
				startSound.soundInfo.envPoints = get();
			}
			return startSound;
		}

		//サウンドの場合：SoundStreamHead / SoundStreamHead2
		if (pSwfTag.tag == SwfTag.TAG_ID_SoundStreamHead || pSwfTag.tag == SwfTag.TAG_ID_SoundStreamHead2) {
			SwfTagSoundStreamHead soundStreamHead = new SwfTagSoundStreamHead(pSwfTag);
			byte flg = get();
			// The first byte describes the playback format and the second the stream's own format;
			// both split into 4, 2, 1 and 1 bits in the same way.
			soundStreamHead.reserved = (flg >>> 4) & 0xf;
			soundStreamHead.playbackRate = (flg >>> 2) & 0x3;
			soundStreamHead.playbackSize = (flg >>> 1) & 0x1;
			soundStreamHead.playbackStereo = flg & 0x1;

			flg = get();
			soundStreamHead.format = (flg >>> 4) & 0xf;
			soundStreamHead.soundRate = (flg >>> 2) & 0x3;
			soundStreamHead.soundSize = (flg >>> 1) & 0x1;
			soundStreamHead.soundStereo = flg & 0x1;
			soundStreamHead.sampleSize = getShort();
			//MP3(format=2)の場合のみLatencySeekを持つ
			if (soundStreamHead.format == SwfTagSoundStreamHead.SOUND_FORMAT_MP3) {
				soundStreamHead.latencySeek = getShort();
			}

			return soundStreamHead;
		}

		//サウンドの場合：サウンドストリームブロック
		if (pSwfTag.tag == SwfTag.TAG_ID_SoundStreamBlock) {
			// No fields are read; the block's bytes are sliced from dataPosition when sound is
			// extracted.
			SwfTagSoundStreamBlock saoundStreamBlock = new SwfTagSoundStreamBlock(pSwfTag);
			return saoundStreamBlock;
		}

		// Other tag types stay plain SwfTag objects carrying only position and size.
		return pSwfTag;
	}

	/**
	 * Reads the sprite id and frame count, then parses nested tags like read's loop until an End
	 * tag or a size running past limit(). Children go into the sprite and globalTagList_ but not
	 * tagList_, and a nested DefineSprite recurses through checkTagDetail. The caller then
	 * repositions to the sprite's end from its own header size, so the position left here is not
	 * relied on.
	 */
	private SwfTagDefineSprite createDefineSprite(SwfTag pSwfTag) {
		SwfTagDefineSprite spriteTag = new SwfTagDefineSprite(pSwfTag);
		spriteTag.sprite_id = getShort();
		spriteTag.frame_count = getShort();
		SwfTag childTag;
		// Sprite frames are numbered from 1 independently of the top level, and each sprite
		// ShowFrame also records its owning sprite.
		int showFrameIdx = 1;
		while (position() < limit()) {
			//(3-1) ヘッダ部の解析
			childTag = readSwfTagHeader();
			//(3-2) 詳細解析
			childTag = checkTagDetail(childTag);
			//(3-3)ShowFrameタグにフレーム番号を採番
			if (childTag.tag == SwfTag.TAG_ID_ShowFrame)
			{
				((SwfTagShowFrame)childTag).setFrameNo(showFrameIdx++);
				((SwfTagShowFrame)childTag).setParentSprite(spriteTag);
			}

			spriteTag.addChildTag(childTag);

			//(3-4)タグリスト登録
			globalTagList_.add(childTag); //staticで保持しているのでclearに注意

			if (childTag.tag == SwfTag.TAG_ID_End) {
				//Endタグでスプライト終了
				break;
			}
			//タグのデータがバッファ末尾を超える場合は抜ける
			if (childTag.dataSize < 0 || ((long)childTag.dataPosition + childTag.dataSize) > limit()) {
				// Same overflow and negative-size guard as the top-level loop.
				break;
			}
			position(childTag.dataPosition + childTag.dataSize);
		}

		return spriteTag;
	}

	private SwfTag readSwfTagHeader() {

		// position keeps the header start, so writeTagListWithoutSound can copy the header bytes
		// back out.
		SwfTag tagHeaader = new SwfTag();

		//位置のキープ
		tagHeaader.position = position();

		//ショートタグ 2byte
		int dat = getShort() & 0xffff; //そのままshortだと負になるので
	    // Example: code 0x0085 (133) gives tag 2 and size 5; masking with 0xffff on the line above
	    // keeps tag types of 512 and up from turning negative after the shift.
	    tagHeaader.tag = dat >>> 6; // 上位10bitがタグ種別
	    tagHeaader.dataSize = dat & 0x3f; // 下位6bitがデータサイズ

	    tagHeaader.dataPosition = position();

	    // A size of 0x3f is a marker, not a size: the real length is the next 32-bit value, and
	    // the data starts 6 bytes after the header start instead of 2.
	    if (tagHeaader.dataSize == 0x3f) // 6bitの最大値はロングタグ（後続4byteがサイズ）
	    {
	    	tagHeaader.isLongType = true;
	    	tagHeaader.dataSize = getInt();
	    	tagHeaader.dataPosition = position();
	    }
		return tagHeaader;
	}

	/**
	 * RECTレコードの読み込み（解析)
	 * <br>
	 * 	FrameSize の算出。
	 */
	protected SwfRect getSwfRect() throws IOException {
			//(1)先頭5bitから各値のビット数を決定
			byte head = get();
			// The top 5 bits of the first byte give Nbits, the width of each of the four fields;
			// its low 3 bits already hold field data.
			int bitSize = (head >>> 3) & 0x1f; //5bitを取得
			int allSize = bitSize*4; //Xmin,Xmax,Ymin,Ymaxの格納ビット数

			//(2)先頭バイトの残り3bitを除いた必要バイト数
			int needLoadCount = (((allSize-3)/8) + 1);
			byte[] buff = new byte[needLoadCount];
			for (int i = 0;i <needLoadCount;i++) {
				buff[i] = get();
			}

			//(3)ビット詰替
			int[] datAry = new int[4]; //各XY値用バッファ
			int datAryIdx=0;
			int bitCnt=3;
			int work = head & 0x7; //先頭バイトの残り3bitをセット

			// work holds pending bits and bitCnt their count; a byte is shifted in while fewer
			// than Nbits are pending, and once enough are, the top Nbits become the next field and
			// are subtracted out. With Nbits 15 the fields complete on the 2nd, 4th, 6th and 8th
			// byte.
			for (int i = 0;i < buff.length;i++) {
				//- add work
				if (bitCnt < bitSize) {
					work = (work << 8) | (buff[i] & 0xff);
					bitCnt+=8;
				}
				//- check end
				if (bitCnt >= bitSize) {
					bitCnt-=bitSize;
					datAry[datAryIdx] = work >>> (bitCnt);
					work -= (datAry[datAryIdx] << (bitCnt));
					datAryIdx++;
				}
			}
			SwfRect rect= new SwfRect();
			rect.Nbits = bitSize;
			rect.Xmin = datAry[0];
			rect.Xmax = datAry[1];
			rect.Ymin = datAry[2];
			rect.Ymax = datAry[3];
			// allBuff keeps the raw RECT bytes, first byte included.
			rect.allBuff = new byte[1+buff.length];
			rect.allBuff[0] = head;
			for (int i = 0;i < buff.length;i++) {
				rect.allBuff[i+1] = buff[i];
			}

			return rect;
	}

	/**
	 * 抽出SWFの出力
	 */
	public boolean write(String pFileName,int pForceFps,boolean pIsWithoutSound) {
		FileOutputStream stream = null;
		try {
			//バッファが解放済みなら再読み込み
			if (buffer_ == null) {
				// Reload happens only after read(String, File) or writeSoundToFile released the
				// buffer; after a compressed read getReadFileName() names the inflated temp copy,
				// so stored offsets still match.
				super.read(getReadFileName());
				clear();
			}
			System.out.println("★キャッシュ書き込み前再読み込み: this.limit()=" + limit() + "  ,this.capacity() = " +capacity() + ")");

			stream = new FileOutputStream(pFileName);
			FileChannel channel = stream.getChannel();

			//Header出力
			fireSwfAnalyzeEventSubTask("一時SWF出力中：SWFヘッダ部");
			// Header bytes run from 0 up to bodyStartPos_, RECT included.
			ByteBuffer swfHead = sliceCopy(0, bodyStartPos_);
			// The integer frame-rate byte sits 3 bytes before the body, just ahead of the 2-byte
			// FrameCount; with a 21-byte header it is offset 18. Zero or a negative value leaves
			// the rate alone, and values above 255 are cut by the byte cast.
			if (pForceFps > 0) {
				//FrameRateの整数部(bodyStart-3)を強制変更
				swfHead.put(bodyStartPos_ - 3, (byte)pForceFps);
			}
			channel.write(swfHead);

			fireSwfAnalyzeEventWork((int)channel.size());

			//Bodyの書き出し
			if (pIsWithoutSound) {
				//音声のみ除外で書込み
				fireSwfAnalyzeEventSubTask("一時SWF出力中：音声データ除外SWFボディ部");
				// Sound-related tags are dropped, so the body shrinks and the header's length no
				// longer matches.
				writeTagListWithoutSound(channel, tagList_);
				// The channel position after the filtered body is the total written, header
				// included; it is put into the header copy, written back in place, and the channel
				// is returned to the end.
				int fileLength = (int)channel.position();
				//ヘッダのFileLength(ファイル位置4)を書き換える
				swfHead.position(5);
				swfHead.putInt(5, fileLength);
				swfHead.limit(9);
				channel.position(5);
				channel.write(swfHead,4);
				channel.position(fileLength);

				System.out.println("音声除去後のメインバッファ");
				DebugUtil.dumpHex(buffer_.array());
				fireSwfAnalyzeEventWork((int)channel.size());
			} else {
				//全体を出力
				fireSwfAnalyzeEventSubTask("一時SWF出力中：全SWFボディ部");
				// Position and limit are reset first because earlier slices or reads may have
				// moved them; the positional write at bodyStartPos_ places the body right after
				// the header.
				buffer_.clear(); //position,limitを戻しておく
				buffer_.position(bodyStartPos_);
				channel.write(buffer_,bodyStartPos_);
				fireSwfAnalyzeEventWork((int)channel.size());
			}
			channel.close();

			clear();

		} catch (IOException ex) {
			ex.printStackTrace();
			// Any I/O failure becomes false; read(String, File) turns that into an IOException.
			return false;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		DebugUtil.startTime("SWF書き出し後GC開始");
		System.gc();
		DebugUtil.checkTime("SWF書き出し後GC終了");
		fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_WRITE_END, 0, "一時SWF出力終了：" + pFileName);
		return true;
	}

	/**
	 * サウンド関連タグを取り除いてタグリストを出力する（スプライト内は再帰）
	 */
	private void writeTagListWithoutSound(FileChannel channel,ArrayList<SwfTag> pTagList) throws IOException {

		log("スプライト内タグリスト開始 write pos=" + channel.position() + " write size = " + channel.size() +  "    list count =" + pTagList.size() + " ");
		ByteBuffer wb = null;

		// Each kept tag is copied from the loaded buffer by its stored offsets: the header from
		// position, then dataSize bytes from dataPosition. Dropped sound tags leave no bytes,
		// which is why sprite sizes are recomputed.
		for (int i=0;i<pTagList.size();i++) {
			SwfTag tagObj = pTagList.get(i);
			if (SwfTag.isAboutSoundTag(tagObj.tag)) {
				log("データ系タグ除外：" + tagObj.tag);
			}
			else {
				// Header size follows from the parse: 2 bytes, plus 4 when the size was in long
				// form.
				int tagHeadSize=2;
				if (tagObj.isLongType) {
					tagHeadSize+=4;
				}
				long wraitePosTagHead = channel.position();
				wb = slice(tagObj.position,tagHeadSize);
				channel.write(wb);

				//Sprite再帰
				if (tagObj.tag == SwfTag.TAG_ID_DefineSprite) {
					// beforePose marks where the sprite's data starts in the output, so the
					// recomputed size covers the 4-byte id and frame count plus every child
					// written; children totalling 20 bytes give 24.
					long beforePose = channel.position();
					wb = slice(tagObj.dataPosition,4);
					channel.write(wb); //SpriteID,FrameCount

					//出力：再帰
					ArrayList<SwfTag> childList = ((SwfTagDefineSprite)tagObj).getChildList();
					writeTagListWithoutSound(channel,childList);

					int writeSize=(int)(channel.position()-beforePose);
					log("書き換えサイズ：" + channel.position() + " - " + beforePose +" ==> " + writeSize);

					//タグヘッダのサイズを実際に書き込んだサイズで書き換える
					long currentPos=channel.position() ;
					wb = sliceCopy(tagObj.position,tagHeadSize);
					// The header copy gets the new size: long form keeps its 2-byte code and takes
					// the size at offset 2, short form re-packs the tag type with the low 6 bits
					// of the size.
					if (tagObj.isLongType) {
						wb.putInt(2,writeSize);
						log("拡張サイズ書き換え：" + tagObj.dataSize + "→" + writeSize);
					} else {
						//タグ種別10bit + データサイズ6bit
						short val = (short)((tagObj.tag << 6) | (writeSize & 0x3f));
						wb.putShort(0,val);
						log("標準サイズ書き換え：" + tagObj.dataSize + "→" + writeSize + "  TagHead= =" + val);
					}
					wb.position(0);
					channel.position(tagObj.position);
					// Written at the output offset where this tag's header went, not its source
					// offset; the channel then goes back to the end of the sprite data.
					channel.write(wb,wraitePosTagHead);
					channel.position(currentPos);

					fireSwfAnalyzeEventWork(writeSize);
				} else {
					wb = slice(tagObj.dataPosition,tagObj.dataSize);
					channel.write(wb);
					log("......そのまま出力 tag=" + tagObj.tag + " WRITE pos=" + channel.position() + " WRITE size=" + channel.size());
					fireSwfAnalyzeEventWork(tagObj.dataSize);
				}
			}
		}
		log("スプライト内タグリスト終了 write pos=" + channel.position() + " write size = " + channel.size() );
	}


	/**
	 * 音声データをファイル出力する
	 */
	public void writeSoundToFile(String pBaseName,String pTimeInfoFileName) throws IOException {
		try {
			//バッファが解放済みなら再読み込み
			if (buffer_ == null) {
				super.read(getReadFileName());
				clear();
			}

			String baseName = pBaseName;
			// A trailing .mp3 or .wav in any case is cut so suffixes and extensions can be added:
			// "clip.MP3" becomes "clip".
			if (baseName.toLowerCase().endsWith(".mp3") || baseName.toLowerCase().endsWith(".wav")) {
				baseName = baseName.substring(0,baseName.length()-4);
			}
			fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_OUTPUT_SOUND_START,globalTagList_.size()+3, "音声データ抽出開始");
			// Runs before the timing pass, which writes each entry's getOutputFileName(); those
			// names are set on the tags while the sound files are written.
			nestedWriteSoundFile(tagList_,baseName);
			writeSoundStartTimeInfo(tagList_,pTimeInfoFileName);
			fireSwfAnalyzeEvent(SwfAnalyzeEvent.EVENT_ID_OUTPUT_SOUND_END,globalTagList_.size()+3, "音声データ抽出終了");
		} catch (IOException e) {
			throw e;
		} finally {
			// The buffer is released whether or not extraction succeeded; a later write reloads
			// it.
			buffer_ = null;
		}

		DebugUtil.startTime("サウンド書き出し後GC開始");
		System.gc();
		DebugUtil.checkTime("サウンド書き出し後GC終了");
	}


	/**
	 * タグリストから音声データをファイルに出力する（スプライト内は再帰）
	 */
	private void nestedWriteSoundFile(ArrayList<SwfTag> ptagList,String pBaseName) throws IOException {
		Iterator<SwfTag> ite = ptagList.iterator();

		FileOutputStream stream =null;
		FileChannel channel=null;
		// outputCnt numbers both DefineSound and stream files in this list, so names such as
		// base_sd_0.wav and base_ss_1.mp3 never share a number; each sprite list restarts at 0
		// under its own base_SP<i> prefix, i being the sprite's index in this list.
		int outputCnt = 0;
		// The stream head whose file is open; its format decides how blocks are written, and
		// writeWavSizes is called on it when its file closes.
		SwfTagSoundStreamHead openStreamHead = null;

		try {
			fireSwfAnalyzeEventSubTask("音声データ抽出中");
			int i=0;
			while(ite.hasNext()) {
				SwfTag tagObj = ite.next();
				fireSwfAnalyzeEventWork(1);

				//(1)サウンド定義タグ
				if (tagObj.tag == SwfTag.TAG_ID_DefineSound) {
					fireSwfAnalyzeEventSubTask("サウンド定義発見");
					writeDefineSoundToFile(((SwfTagDefineSound)tagObj),pBaseName,outputCnt++);

				//(2)サウンドストリームヘッダ：新しい出力ファイルを開く
				} else if (tagObj.tag == SwfTag.TAG_ID_SoundStreamHead || tagObj.tag == SwfTag.TAG_ID_SoundStreamHead2) {
					fireSwfAnalyzeEventSubTask("サウンドストリームヘッダ発見");
					// A new stream head ends the previous stream file, which gets writeWavSizes
					// before closing.
					if (stream != null){
						//２回目以降
						openStreamHead.writeWavSizes(channel);
						channel.close();
						channel = null;
						stream.close();
						stream = null;
					}
					SwfTagSoundStreamHead streamHead = (SwfTagSoundStreamHead)tagObj;
					String extStr=".wav";
					if (streamHead.format == SwfTagSoundStreamHead.SOUND_FORMAT_MP3) {
						extStr=".mp3";
					}
					//ファイル名の設定
					String fileName = pBaseName + "_ss_" + (outputCnt++) + extStr;
					streamHead.setOutputFileName(fileName);
					log("ストリームサウンド = " + fileName);
					//出力準備＆ヘッダ出力
					stream = new FileOutputStream(fileName);
					channel = stream.getChannel();
					openStreamHead = streamHead;

					if (streamHead.format == SwfTagSoundStreamHead.SOUND_FORMAT_MP3) {
						ByteBuffer mp3Head = createMp3FileHeader();
						channel.write(mp3Head);
					} else {
						//WAVファイルヘッダ出力（サイズはファイルを閉じる時に書き込む）
						channel.write(createWavFileHeader(streamHead.getWavFormat()));
					}

				//(3)サウンドストリームブロック：MP3は先頭4バイトを除いて追記
				} else if (tagObj.tag == SwfTag.TAG_ID_SoundStreamBlock) {
					fireSwfAnalyzeEventSubTask("サウンドストリームデータ発見");
					// Blocks with no open stream file, that is before any stream head in this
					// list, are ignored.
					if (channel != null) {
						log("★調査中：this.position() = " + position() + " ,this.capacity() =" + limit() + " ,this.capacity() =" + capacity());
						log("★調査中：(tagObj.dataPosition + 4) = " + (tagObj.dataPosition + 4) + "  ,(tagObj.dataSize-4) =" + (tagObj.dataSize - 4));
						// For MP3 stream data the first 4 bytes of each block, SampleCount and
						// SeekSamples, are not written; other formats carry only sound data.
						int skip = (openStreamHead.format == SwfTagSoundStreamHead.SOUND_FORMAT_MP3) ? 4 : 0;
						ByteBuffer wb = slice(tagObj.dataPosition+skip,tagObj.dataSize - skip);
						channel.write(wb);
					}

				//(4)スプライト
				} else if (tagObj.tag == SwfTag.TAG_ID_DefineSprite) {
					fireSwfAnalyzeEventSubTask("スプライト内の解析");
					// The recursive call opens its own stream files, so a stream head inside a
					// sprite does not close one opened at this level.
					ArrayList<SwfTag> subTagList = ((SwfTagDefineSprite)tagObj).getChildList();
					//再帰処理
					nestedWriteSoundFile(subTagList,pBaseName + "_SP" + i);
				}
				i++;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			// Finishes and closes the last stream file, also when an exception is propagating.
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
	 * サウンド定義からWAVまたはMP3ファイルを出力する
	 */
	private String writeDefineSoundToFile(SwfTagDefineSound pDefineSound,String pBaseName,int pOutputCnt) throws IOException {
		// 拡張子を決定
		String extStr=".wav";
		if (pDefineSound.sound_format == SwfTagDefineSound.SOUND_FORMAT_MP3) {
			extStr=".mp3";
		}
		// Example: base "clip", count 0 and MP3 format give clip_sd_0.mp3.
		String fileName = pBaseName + "_sd_" + pOutputCnt + extStr;
		pDefineSound.setOutputFileName(fileName);
		System.out.println("DefineSoundからの出力 = " + fileName);
		int dataStartPos = pDefineSound.soundDataStartPos;
		int dataSize = pDefineSound.getSoundDataSiz();

		FileOutputStream stream=null;
		try {
			//出力準備＆ヘッダ出力
			stream = new FileOutputStream(fileName);
			FileChannel channel = stream.getChannel();

			if (pDefineSound.sound_format == SwfTagDefineSound.SOUND_FORMAT_MP3) {
				//MP3ファイルヘッダ出力
				ByteBuffer mp3Head = createMp3FileHeader();
				channel.write(mp3Head);
				//SeekSamples(2byte)をスキップ
				dataStartPos = dataStartPos+2;
				dataSize=dataSize-2;
			} else {
				//WAVファイルヘッダ出力
				ByteBuffer waveHead = createWavFileHeader(pDefineSound);
				channel.write(waveHead);
			}

			// Data comes from the loaded buffer at the offset recorded during parsing, so the
			// buffer must be loaded; writeSoundToFile ensures that.
			ByteBuffer wb = slice(dataStartPos, dataSize);
			channel.write(wb);
			channel.close();
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		// The name is also stored on the tag via setOutputFileName.
		return fileName;
	}


	private ByteBuffer createWavFileHeader(SwfTagDefineSound pDefineSound) {
		// A 44-byte PCM WAV header, little-endian as RIFF requires.
		ByteBuffer waveHead = ByteBuffer.allocate(44);
		waveHead.order(ByteOrder.LITTLE_ENDIAN);
		waveHead.put((byte)'R');
		waveHead.put((byte)'I');
		waveHead.put((byte)'F');
		waveHead.put((byte)'F');
		// The RIFF size is the file size minus 8: 36 header bytes after this field plus the data.
		waveHead.putInt(36+pDefineSound.getSoundDataSiz());
		waveHead.put((byte)'W');
		waveHead.put((byte)'A');
		waveHead.put((byte)'V');
		waveHead.put((byte)'E');

		//chunk id: 'f' 'm' 't' ' '
		waveHead.put((byte)'f');
		waveHead.put((byte)'m');
		waveHead.put((byte)'t');
		waveHead.put((byte)' ');

		//Length etc
		waveHead.putInt(16); //fmtチャンクのサイズ
		waveHead.putShort((short)1); //フォーマットＩＤ（ 1:リニアPCM）
		if (pDefineSound.isStereo()) {
			waveHead.putShort((short)2);
		} else {
			waveHead.putShort((short)1);
		}
		waveHead.putInt(pDefineSound.getSampleRateValue());
		// If getDataTransRate() is 176400 at 44100 Hz, the block size written next is 4, i.e. 2
		// channels of 2 bytes.
		waveHead.putInt(pDefineSound.getDataTransRate());

		//ブロックサイズ：チャネル数×サンプルのバイト数（＝データ速度÷サンプリングレート）
		waveHead.putShort((short)(pDefineSound.getDataTransRate() / pDefineSound.getSampleRateValue()));
		if (pDefineSound.is16bits()) {
			waveHead.putShort((short)16);
		} else {
			waveHead.putShort((short)8);
		}

		//chunk id: 'd' 'a' 't' 'a'
		waveHead.put((byte)'d');
		waveHead.put((byte)'a');
		waveHead.put((byte)'t');
		waveHead.put((byte)'a');

		waveHead.putInt(pDefineSound.getSoundDataSiz());

		// clear() rewinds to 0 with limit 44 so the channel writes the whole header.
		waveHead.clear();

		return waveHead;
	}

	private ByteBuffer createMp3FileHeader() {
		// MP3出力時に先頭に付けるID3v2ヘッダ（タグ本体なし）
		final int LENGTH = 10; //10 byte
		// An ID3v2.3 header whose size field is zero, so no tag frames follow and the MP3 frames
		// start right after these 10 bytes.
		ByteBuffer mp3Head = ByteBuffer.allocate(LENGTH);
		mp3Head.put((byte)'I');
		mp3Head.put((byte)'D');
		mp3Head.put((byte)'3');
		mp3Head.put((byte)3); //[バージョン]
		mp3Head.put((byte)0); //[リビジョンナンバー]
		mp3Head.put((byte)0); //[フラグ]

		//サイズ[4バイト]
		mp3Head.put((byte)0);
		mp3Head.put((byte)0);
		mp3Head.put((byte)0);
		mp3Head.put((byte)0);

		// Rewinds so the channel writes all 10 bytes.
		mp3Head.clear();

		DebugUtil.dumpHex(mp3Head.array());

		return mp3Head;
	}


	/**
	 * サウンド出力の開始フレームを解析してファイルに出力する
	 */
	private void writeSoundStartTimeInfo(ArrayList<SwfTag> ptagList,String pInfoFileName) throws IOException {
		fireSwfAnalyzeEventSubTask("音声データ抽出中：サウンド出力の開始時間解析...開始");
		System.out.println("サウンド出力の開始時間解析...開始");
		// TimeLineChecker decides from the tag list which sounds get an entry and their start
		// frames.
		Set<ISoundPosition> soundTagSet = TimeLineChecker.checkOutableSound(ptagList);
		// With no entries, no info file is created or overwritten.
		if (soundTagSet.isEmpty()) {
			log("サウンド出力の開始時間解析結果･･･なし");
			return;
		}
		fireSwfAnalyzeEventWork(1);
		fireSwfAnalyzeEventSubTask("音声データ抽出中：サウンド出力の開始時間解析...解析結果出力中");
		// ファイルを作る。すでに存在するときは上書きされる。
		FileWriter fw = null;
		try {
			fw = new FileWriter(pInfoFileName);
			Iterator<ISoundPosition> ite = soundTagSet.iterator();
			while (ite.hasNext()) {
				fireSwfAnalyzeEventWork(1);
				ISoundPosition soundPos = ite.next();
				String filePath = soundPos.getOutputFileName();
				Set<Integer> positions = soundPos.getStartFramePossions();
				// Entries with no start frame are skipped; otherwise the first position the set's
				// iterator yields is written as "frame,path", e.g. "12,clip_ss_1.mp3".
				Integer[] posAry = positions.toArray(new Integer[]{});
				if (posAry == null || posAry.length == 0) {
					System.out.println("サウンドポジション情報なし：" + filePath);
					continue;
				}
				int fastPos = posAry[0];
				fw.write(fastPos + "," + filePath + "\n");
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
		fireSwfAnalyzeEventSubTask("音声データ抽出中：サウンド出力の開始時間解析...終了");
	}




	/**
	 * Each getter needs a completed read, which sets header_; before that it throws
	 * RuntimeException, and the assert fails first when assertions are enabled.
	 */
	public int getSwfVersion() {
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		return header_.version_;
	}

	/**
	 * Returns only the second frame-rate byte, the same one write can override.
	 */
	public int getSwfFps() {
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		return header_.frameRate_dec_;
	}

	public int getSwfFrameCount() {
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		return header_.frameCount_;
	}

	public int getSwfFileLenght() {
		assert header_ != null;
		if (header_ == null) {
			throw new RuntimeException();
		}
		return header_.fileLength_;
	}

	/**
	 * Width and height are derived by SwfHeader from the frame RECT.
	 */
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
}
