/*
 * Wraps one heap ByteBuffer holding a whole file. read loads the file into a buffer of exactly the
 * file's length, little-endian unless the constructor says otherwise, and write saves the buffer's
 * full capacity back out. In between, callers and subclasses work on the buffer through delegate
 * methods that pass straight to the ByteBuffer and share its position and limit, and through slice
 * helpers that return views or copies of a byte range. Because read leaves the position at the end
 * of the data, the buffer has to be cleared, flipped, rewound or positioned before relative gets.
 * The delegates throw NullPointerException until read or a subclass assigns buffer_.
 */
package jp.quadevex.swf2bmp2avi.io;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import jp.quadevex.swf2bmp2avi.util.DebugUtil;

import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class BinaryFileAccess
    {
        /**
         * Protected so subclasses can read or replace it directly; null until read runs.
         */
        protected ByteBuffer buffer_ ;
        /**
         * Applied only when read allocates the buffer. False keeps ByteBuffer's default big-endian
         * order.
         */
        private boolean isLittleEndian ;

        /** 読込ファイル名 */
        private String readFileName_;

        /**
         * Defaults to little-endian byte order.
         */
        public BinaryFileAccess() {this(true);}
        public BinaryFileAccess(boolean pIsLittelEndian){isLittleEndian = pIsLittelEndian;}

        /**
         * Debug entry point: loads a file picked in a dialog and prints it as hex.
         */
        public static void main(String[] pArg)
            {
                try
                    {
                        BinaryFileAccess self = new BinaryFileAccess();
                        Shell shell = new Shell();
                        FileDialog fd = new FileDialog(shell);
                        String[] ext= {"*.swf","*.*"};
                        fd.setFilterExtensions(ext);
                        String f = fd.open();
                        if(f!=null)
                            {
                                self.read(f);
                                self.dbgDipsBuff();
                            }
                    }
                catch (FileNotFoundException ex)
                    {
                        ex.printStackTrace();
                    }
                catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }

            }

        /**
         * clear moves the position to 0 without erasing anything, so the dump covers the whole
         * capacity. The method prints free and total memory before and after allocating a copy and
         * after filling it, and leaves the position at the capacity.
         */
        public void dbgDipsBuff()
            {
                buffer_.clear();

                System.gc();

                System.out.println("--: "+
                        Runtime.getRuntime().freeMemory()+" / "+Runtime.getRuntime().totalMemory()+" ..."+
                        ((Runtime.getRuntime().freeMemory()*100)/Runtime.getRuntime().totalMemory())+"%" );

                // Allocates a full second copy of the buffer, so memory use doubles during the
                // dump.
                byte[] bytes = new byte[buffer_.capacity()];

                System.out.println("--: "+
                        Runtime.getRuntime().freeMemory()+" / "+Runtime.getRuntime().totalMemory()+" ..."+
                        ((Runtime.getRuntime().freeMemory()*100)/Runtime.getRuntime().totalMemory())+"%" );

                buffer_.get(bytes);

                System.out.println("--: "+
                        Runtime.getRuntime().freeMemory()+" / "+Runtime.getRuntime().totalMemory()+" ..."+
                        ((Runtime.getRuntime().freeMemory()*100)/Runtime.getRuntime().totalMemory())+"%" );

                DebugUtil.dumpHex(bytes);
            }

        public void read(String pFileName)
                throws IOException
            {
                // try-with-resources closes the stream even when reading throws.
                try (FileInputStream fileInputStream = new FileInputStream(pFileName))
                    {
                        FileChannel channel = fileInputStream.getChannel();
                        // The buffer is sized to the file length cast to int.
                        buffer_ = ByteBuffer.allocate((int)channel.size());
                        if(isLittleEndian)
                            buffer_.order(ByteOrder.LITTLE_ENDIAN);
                        // After this call the position equals the number of bytes read, not 0.
                        channel.read(buffer_);
                        channel.close();
                    }
                // Assigned only after the read completes, so an exception leaves the previous name
                // in place.
                readFileName_ = pFileName;
            }

        public void write(String pFileName) throws IOException
            {
                try (FileOutputStream file = new  FileOutputStream(pFileName))
                    {
                        FileChannel fc = file.getChannel();

                        // clear sets the position to 0 and the limit to the capacity, so the whole
                        // buffer is written whatever its earlier position and limit were;
                        // afterwards the position is at the end.
                        buffer_.clear();
                        fc.write(buffer_);
                        fc.close();
                    }
            }

        /**
         * Reads from the current position until a zero byte or the end of the buffer. The zero
         * byte is consumed but not returned, so the bytes 'A', 'B', 0, 'C' read from position 0
         * give "AB" and leave the position at 3.
         */
        public String getBufString()
            {
                ByteArrayOutputStream str = new ByteArrayOutputStream();
                while(buffer_.hasRemaining())
                    {
                        byte b =get();
                        if(b==0x00)
                            break;
                        // The bytes are collected and decoded together as UTF-8, so multi-byte
                        // characters such as Japanese text come back whole.
                        str.write(b);
                    }
                return str.toString(StandardCharsets.UTF_8);
            }


        /*****************************************************************************************************************
         *                                  Delegate method
         *                                  ByteBuffer Methods
         ****************************************************************************************************************/
        public byte get()
            {
                // Relative gets advance the position by the value's size and throw
                // BufferUnderflowException when too few bytes remain before the limit.
                return buffer_.get();

            }

        public ByteBuffer get(byte[] dst, int offset, int length)
            {
                return buffer_.get(dst, offset, length);
            }

        public ByteBuffer get(byte[] dst)
            {
                return buffer_.get(dst);
            }

        public byte get(int index)
            {
                // Index forms read at an absolute offset and leave the position unchanged.
                return buffer_.get(index);
            }

        public char getChar()
            {
                return buffer_.getChar();
            }

        public char getChar(int index)
            {
                return buffer_.getChar(index);
            }

        public double getDouble()
            {
                return buffer_.getDouble();
            }

        public double getDouble(int index)
            {
                return buffer_.getDouble(index);
            }

        public float getFloat()
            {
                return buffer_.getFloat();
            }

        public float getFloat(int index)
            {
                return buffer_.getFloat(index);
            }

        public int getInt()
            {
                // Reads four bytes in the buffer's order: little-endian bytes 01 00 00 00 give 1,
                // and big-endian gives 16777216.
                return buffer_.getInt();
            }

        public int getInt(int index)
            {
                return buffer_.getInt(index);
            }

        public long getLong()
            {
                return buffer_.getLong();
            }

        public long getLong(int index)
            {
                return buffer_.getLong(index);
            }

        public short getShort()
            {
                return buffer_.getShort();
            }

        public short getShort(int index)
            {
                return buffer_.getShort(index);
            }

        public final ByteBuffer order(ByteOrder bo)
            {
                // Changes how later multi-byte gets and puts interpret bytes. The constructor's
                // flag is not updated.
                return buffer_.order(bo);
            }

        public ByteBuffer put(byte b)
            {
                // The buffer never grows, so relative puts past the limit throw
                // BufferOverflowException.
                return buffer_.put(b);
            }

        public ByteBuffer put(byte[] src, int offset, int length)
            {
                return buffer_.put(src, offset, length);
            }

        public final ByteBuffer put(byte[] src)
            {
                return buffer_.put(src);
            }

        public ByteBuffer put(ByteBuffer src)
            {
                return buffer_.put(src);
            }

        public ByteBuffer put(int index, byte b)
            {
                return buffer_.put(index, b);
            }

        public ByteBuffer putChar(char value)
            {
                return buffer_.putChar(value);
            }

        public ByteBuffer putChar(int index, char value)
            {
                return buffer_.putChar(index, value);
            }

        public ByteBuffer putDouble(double value)
            {
                return buffer_.putDouble(value);
            }

        public ByteBuffer putDouble(int index, double value)
            {
                return buffer_.putDouble(index, value);
            }

        public ByteBuffer putFloat(float value)
            {
                return buffer_.putFloat(value);
            }

        public ByteBuffer putFloat(int index, float value)
            {
                return buffer_.putFloat(index, value);
            }

        public ByteBuffer putInt(int index, int value)
            {
                return buffer_.putInt(index, value);
            }

        public ByteBuffer putInt(int value)
            {
                return buffer_.putInt(value);
            }

        public ByteBuffer putLong(int index, long value)
            {
                return buffer_.putLong(index, value);
            }

        public ByteBuffer putLong(long value)
            {
                return buffer_.putLong(value);
            }

        public ByteBuffer putShort(int index, short value)
            {
                return buffer_.putShort(index, value);
            }

        public ByteBuffer putShort(short value)
            {
                return buffer_.putShort(value);
            }

        public final int position()
            {
                return buffer_.position();
            }

        public final Buffer position(int newPosition)
            {
                return buffer_.position(newPosition);
            }

        public final Buffer mark()
            {
                return buffer_.mark();
            }

        public final Buffer reset()
            {
                return buffer_.reset();
            }

        public final Buffer clear()
            {
                return buffer_.clear();
            }

        public final Buffer flip()
            {
                // Sets the limit to the current position and the position to 0, so just-written
                // bytes can be read back.
                return buffer_.flip();
            }

        public final Buffer rewind()
            {
                return buffer_.rewind();
            }

        public final int capacity()
            {
                return buffer_.capacity();
            }

        public final int limit()
            {
            return buffer_.limit();
            }

        public final Buffer limit(int pNewLimit)
            {
                return buffer_.limit(pNewLimit);
            }


            /*****************************************************************************************************************
             *                   Method for subclass
             ****************************************************************************************************************/

            /**
             * バッファを返す。
             * @return
             */
            protected ByteBuffer getBuffer(){return buffer_;}

            /**
             *現在の状態（バッファポジション/リミット/インデックス）から親からの相対的にスライスしたバッファ（同じ配列を共有する）を返す。
             * @return
             */
            protected ByteBuffer slice()
                {
                    // The view shares content with buffer_ and runs from its position to its
                    // limit. ByteBuffer.slice gives the view big-endian order, unlike slice(int,
                    // int).
                    return buffer_.slice();
                }

      /**
       * 引数のバッファポジション、サイズの位置／長さをスライスしバイトオーダを合わせたバッファ（同じ配列を共有する）を返す。
       * @param pPosition
       * @param pSize
       * @return
       */
            protected ByteBuffer slice(int pPosition, int pSize)
                {
                    // Saved so the caller's position and limit are unchanged after slicing.
                    int beforePos   = buffer_.position();
                    int beforeLimit = buffer_.limit();

                    // The position moves before the limit is widened, so pPosition must not exceed
                    // the current limit, and pPosition+pSize must fit within the capacity.
                    buffer_.position(pPosition);
                    buffer_.limit(pPosition+pSize);

                    // For capacity 100, slice(10, 20) gives a 20-byte view of bytes 10 to 29;
                    // writes through it change buffer_.
                    ByteBuffer childBuff = buffer_.slice();
                    childBuff.order(buffer_.order());

                    // The limit is restored first so that a saved position beyond the temporary
                    // limit is accepted.
                    buffer_.limit(beforeLimit);
                    buffer_.position(beforePos);

                    return  childBuff;

                }

      /**
       * 引数のバッファポジション、サイズの位置／長さをスライスしコピーしたバッファを返す。
       * @param pPosition
       * @param pSize
       * @return
       */
            protected ByteBuffer sliceCopy(int pPosition, int pSize)
            {
                ByteBuffer slice = slice(pPosition,pSize);
                // A separate array, so later changes to the copy or to buffer_ do not affect each
                // other.
                ByteBuffer copyBuff = ByteBuffer.allocate(slice.capacity());
                copyBuff.put(slice);
                copyBuff.order(slice.order());
                // Resets the copy's position to 0 and its limit to its full size so it can be read
                // from the start.
                copyBuff.clear();

                return copyBuff ;
            }

            /*****************************************************************************************************************
             *                   Getter/Setter
             *****************************************************************************************************************/

            public String getReadFileName() { return readFileName_;}
            /**
             * Lets subclasses record a name when they load the buffer without read.
             */
            protected void setReadFileName(String pFileName)
                {
                    readFileName_ = pFileName;
                }
    }
