/*
 * Holds a streaming-sound head tag's fields and the set of global frames on which the head
 * appears. For streams that are not MP3, the class also helps write them as WAV. getWavFormat
 * builds a DefineSound with the same rate, size and channel codes and an empty body. After all
 * sample data has been written, writeWavSizes fills the two size fields of the header.
 */
package jp.quadevex.swf2bmp2avi.io.swf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.TreeSet;

/**
 * Streaming sound, with the frames on which its head tag appears.
 */
public class SwfTagSoundStreamHead extends SwfTag implements ISoundPosition
{
	/**
	 * Only these two formats are named here.
	 */
	public static final int SOUND_FORMAT_ADPCM=1;
	public static final int SOUND_FORMAT_MP3=2;
	
	public SwfTagSoundStreamHead(SwfTag pBaseTag)
	{
		super(pBaseTag);
	}
	
	public int reserved;
	public int playbackRate;
	public int playbackSize;
	public int playbackStereo;
	public int format;
	public int soundRate;
	public int soundSize;
	public int soundStereo;
	public short sampleSize;
	public short latencySeek;
	
	private String outputFileName_;
	private Set<Integer> startFramePossions = new TreeSet<Integer>();

	/**
	 * MP3以外のストリームをWAVで出力するための、同じ形式のサウンド定義（データ長0。サイズは
	 * writeWavSizesで書き込む）
	 */
	public SwfTagDefineSound getWavFormat() {
		// The copy constructor carries over dataPosition and dataSize. With position 100 and size
		// 8, the start position becomes 108, so getSoundDataSiz gives 8 - (108 - 100) = 0.
		SwfTagDefineSound wavInfo = new SwfTagDefineSound(this);
		wavInfo.sound_rate = soundRate;
		wavInfo.sound_is_16bits = soundSize;
		wavInfo.sound_is_stereo = soundStereo;
		wavInfo.soundDataStartPos = dataPosition + dataSize;
		return wavInfo;
	}

	/**
	 * MP3以外のストリームのWAVファイルに、書き込んだデータ量でRIFFとdataのサイズを書き込む
	 */
	public void writeWavSizes(FileChannel pChannel) throws IOException {
		if (format == SOUND_FORMAT_MP3) {
			return;
		}
		// Sizes come from the channel's current length. A 1044-byte file gets 1036 at offset 4 and
		// 1000 at offset 40, which fits a 44-byte header.
		int fileSize = (int)pChannel.size();
		ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		pChannel.write(size.putInt(0, fileSize - 8), 4);
		// The first write moved the buffer's position to its end, so clear is needed before the
		// second write can send four bytes again.
		size.clear();
		pChannel.write(size.putInt(0, fileSize - 44), 40);
	}

	public String getOutputFileName() {
		return outputFileName_;
	}
	
	public void setOutputFileName(String outputFileName) {
		outputFileName_ = outputFileName;
	}

	public void addStartFrame(int pFrame) {
		startFramePossions.add(pFrame);
	}
	
	public Set<Integer> getStartFramePossions() {
		return startFramePossions;
	}

}
