/*
 * Collects bytes in a growable ByteBuffer, which is little-endian unless the constructor is given
 * false, and writes them to a file through a FileChannel. The normal sequence is open(), then
 * relative put* calls, then writeBuffer(), then close(). Relative puts grow the buffer through
 * checkBuffer in 1024-byte blocks. Absolute (index) puts and the position/limit wrappers act on
 * the current buffer without growing it, so earlier bytes can be patched. writeBuffer() sends what
 * has been written and drops the buffer, so the next relative put starts a fresh buffer at offset
 * 0, while the channel keeps appending.
 */
package jp.quadevex.swf2bmp2avi.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import jp.quadevex.swf2bmp2avi.util.DebugUtil;

/**
 * バイナリファイルを書き込むためのユーティリティクラス. <br>
 */
public class BinaryFileWriter {

    /**
     * Null until the first relative put, and null again after each writeBuffer(); the wrapper
     * methods that do not call checkBuffer need a live buffer.
     */
    protected ByteBuffer buffer_;
    /**
     * Applied to every buffer checkBuffer allocates; when false, buffers keep ByteBuffer's default
     * big-endian order.
     */
    private boolean isLittleEndian_;
    private File file_;
    private FileOutputStream stream_ = null;
    private FileChannel channel_ = null;
    private static final int C_BUFF_APPEND_BROCK_SIZE = 1024;

    public BinaryFileWriter() {
        // Defaults to little-endian output.
        this(true);
    }

    public BinaryFileWriter(boolean pIsLittelEndian) {
        isLittleEndian_ = pIsLittelEndian;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the channel and stream if the caller never called close(); close() nulls both,
        // so running it twice does nothing.
        close();
        super.finalize();
    }

    /**
     * Dumps the whole capacity, including bytes never written. clear() and the full get() leave
     * the position at capacity, and the printed limit equals capacity.
     */
    public void dbgDipsBuff() {
        buffer_.clear();
        byte temp[] = new byte[buffer_.capacity()];
        buffer_.get(temp);
        System.out.println("==バッファ内容出力===" + "実サイズ( " + buffer_.limit() + " / " + buffer_.capacity() + " )");
        DebugUtil.dumpHex(temp);
    }


    public void open(File pAviFile) throws IOException {
        file_ = pAviFile;
        // FileOutputStream creates the file or truncates an existing one, so each open() starts an
        // empty file.
        stream_ = new FileOutputStream(file_);
        channel_ = stream_.getChannel();
    }

    public void close() {
        // The channel is closed before the stream, and each reference is nulled so a repeated
        // close() skips it.
        if ((channel_ != null) && channel_.isOpen()) {
            try {
                channel_.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            channel_ = null;
        }
        if (stream_ != null) {
            try {
                stream_.flush();
                stream_.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            stream_ = null;
        }
    }


    public int writeBuffer() throws IOException {
        // flip() sets the limit to the current position and the position to 0, so only bytes up to
        // the last relative put are written, in a single channel write whose count is returned.
        buffer_.flip();
        int cnt = channel_.write(buffer_);
        buffer_ = null;
        return cnt;
    }

    /**
     * Ensures room for pAddSize more bytes at the current position. With capacity 1024, position
     * 1000 and pAddSize 100, oversize is 76, so newSize = 1024*(0+1)+1024 = 2048. With pAddSize
     * 2100, oversize is 2076, so newSize = 1024*3+1024 = 4096. Only bytes 0..position are copied,
     * so absolute puts beyond the position are not carried over.
     */
    protected ByteBuffer checkBuffer(int pAddSize) {
        if (buffer_ == null) {
            buffer_ = ByteBuffer.allocate(C_BUFF_APPEND_BROCK_SIZE);
            if (isLittleEndian_) {
                buffer_.order(ByteOrder.LITTLE_ENDIAN);
            }
        }

        int oversize = pAddSize - (buffer_.capacity() - buffer_.position());
        if (oversize <= 0) {
            return buffer_;
        }

        int newSize = C_BUFF_APPEND_BROCK_SIZE * ((oversize / C_BUFF_APPEND_BROCK_SIZE) + 1) + buffer_.capacity();

        ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
        if (isLittleEndian_) {
            newBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        int pos = buffer_.position();
        // array() works here because allocate() gives a heap buffer.
        newBuffer.put(buffer_.array(), 0, pos);

        buffer_ = newBuffer;
        buffer_.position(pos);

        return buffer_;
    }

    /**
     * Affects only the current buffer; a buffer created later by checkBuffer takes its order from
     * isLittleEndian_ again.
     */
    public final ByteBuffer order(ByteOrder bo) {
        return buffer_.order(bo);
    }

    public ByteBuffer put(byte b) {
        checkBuffer(1);
        return buffer_.put(b);
    }

    public ByteBuffer put(byte[] src, int offset, int length) {
        checkBuffer(length);
        return buffer_.put(src, offset, length);
    }

    public final ByteBuffer put(byte[] src) {
        checkBuffer(src.length);
        return buffer_.put(src);
    }

    public ByteBuffer put(ByteBuffer src) {
        // Reserves src.limit() bytes, which covers src.remaining() whenever src's position is 0 or
        // more.
        checkBuffer(src.limit());
        return buffer_.put(src);
    }

    /**
     * Absolute puts skip checkBuffer: the index plus the value's width must fit within the current
     * limit, and they are used to patch bytes already reserved.
     */
    public ByteBuffer put(int index, byte b) {
        return buffer_.put(index, b);
    }

    public ByteBuffer putChar(char value) {
        checkBuffer(2);

        return buffer_.putChar(value);
    }

    public ByteBuffer putChar(int index, char value) {
        return buffer_.putChar(index, value);
    }

    public ByteBuffer putDouble(double value) {
        checkBuffer(8);

        return buffer_.putDouble(value);
    }

    public ByteBuffer putDouble(int index, double value) {
        return buffer_.putDouble(index, value);
    }

    public ByteBuffer putFloat(float value) {
        checkBuffer(4);

        return buffer_.putFloat(value);
    }

    public ByteBuffer putFloat(int index, float value) {
        return buffer_.putFloat(index, value);
    }

    public ByteBuffer putInt(int index, int value) {
        return buffer_.putInt(index, value);
    }

    public ByteBuffer putInt(int value) {
        checkBuffer(4);

        return buffer_.putInt(value);
    }

    public ByteBuffer putLong(int index, long value) {
        return buffer_.putLong(index, value);
    }

    public ByteBuffer putLong(long value) {
        checkBuffer(8);

        return buffer_.putLong(value);
    }

    public ByteBuffer putShort(int index, short value) {
        return buffer_.putShort(index, value);
    }

    public ByteBuffer putShort(short value) {
        checkBuffer(2);

        return buffer_.putShort(value);
    }


    public final int position() {
        return buffer_.position();
    }

    /**
     * Moving the position back lets relative puts overwrite earlier bytes; growth afterwards
     * copies only up to this position.
     */
    public final Buffer position(int newPosition) {
        return buffer_.position(newPosition);
    }

    public final Buffer mark() {
        return buffer_.mark();
    }

    public final Buffer reset() {
        return buffer_.reset();
    }

    public final Buffer clear() {
        return buffer_.clear();
    }

    public final Buffer flip() {
        return buffer_.flip();
    }

    public final Buffer rewind() {
        return buffer_.rewind();
    }

    public final int capacity() {
        return buffer_.capacity();
    }


    public final int limit() {
        return buffer_.limit();
    }

    public final Buffer limit(int pNewLimit) {
        return buffer_.limit(pNewLimit);
    }

    protected ByteBuffer getBuffer() {
        return buffer_;
    }

    protected ByteBuffer slice() {
        return buffer_.slice();
    }


    protected ByteBuffer slice(int pPosition, int pSize) {
        // clear() first, so pPosition and pSize are absolute offsets. The buffer keeps that
        // position and limit afterwards, and the returned slice shares its content.
        clear();
        buffer_.position(pPosition);
        buffer_.limit(pPosition + pSize);
        return buffer_.slice();
    }

    public String getReadFileName() {
        // file_ is the File given to open(), so this is only valid after open().
        return file_.getAbsolutePath();
    }


}
