/*
 * Builds an uncompressed AVI file from a series of BMP images. The first BMP supplies the frame
 * size, bit depth and colour map. Every size field is computed in advance from the frame count,
 * and the file is then written strictly front to back through a BinaryFileWriter. Callers must run
 * open, wraiteHeader, one writeBmp per frame, wraiteIdx1 and finally close, as main does. The
 * header declares totalFrames_ frames of imageBufferSize_ bytes each, so the number of writeBmp
 * calls and each image's size must match those values for the declared sizes and index offsets to
 * hold.
 */
package jp.quadevex.swf2bmp2avi.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class AviMaker
    {
        /**
         * Declared JUNK size before the colour map is subtracted. With the fixed header chunks,
         * the declared sizes add up to 2036 bytes whatever colorMapSize_ is: 12 for RIFF, 200 plus
         * the colour map for hdrl, and 1824 minus the colour map for JUNK. So the 12-byte movi
         * list header ends at file offset 2048.
         */
        private static final int    C_junkSize                      = 1816;

        private File                aviFileName_;
        private int                 frameRate_;
        private int                 totalFrames_;

        /**
         * Header values of the first frame, reused for the avih, strh and strf fields. Other
         * frames are read separately in writeBmp and contribute only their own size and pixel
         * bytes.
         */
        private BmpBinaryAccess     baseBmpInfo_;

        /**
         * Null until open runs, so any write method called before open throws
         * NullPointerException, and close does nothing.
         */
        private BinaryFileWriter    writer_;

        /**
         * Byte count taken from the base BMP; it sizes the movi list and every idx1 entry.
         */
        int                           imageBufferSize_;
        int                           colorMapSize_;
        /**
         * Value of the RIFF size field: the total file length minus the 8 bytes of the RIFF tag
         * and size.
         */
        int                           structSize_;

        /**
         * Interactive entry point that asks for several BMP files, then an AVI name. It writes a
         * 12 fps AVI using the first selected file as the base image.
         */
        public static void main(String[] pArg)
            {
                Shell shell = new Shell();
                FileDialog fd = new FileDialog(shell,SWT.OPEN|SWT.MULTI);
                String[] ext= {"*.bmp","*.*"};
                fd.setFilterExtensions(ext);
                if(fd.open()==null)
                    return;
                String[] bmpFiles = fd.getFileNames();
                String path = fd.getFilterPath();

                FileDialog fd2 = new FileDialog(shell,SWT.SAVE);
                String[] ext2= {"*.avi","*.*"};
                fd2.setFilterExtensions(ext2);
                if(fd2.open()==null)
                    return;
                // Joins the save dialog's file name to the BMP folder, so the AVI is written
                // beside the images.
                File aviFile = new File(path+File.separator+fd2.getFileName());

                AviMaker self = null;
                try{
                    // The frame count is the number of selected files, and each file gets exactly
                    // one writeBmp call in dialog order, so the precomputed sizes match the data
                    // written.
                    self = new AviMaker(aviFile,12,bmpFiles.length,path+File.separator+bmpFiles[0] );
                    self.open();
                    self.wraiteHeader();
                    for (int i = 0; i < bmpFiles.length; i++)
                        {
                            self.writeBmp(path+File.separator+bmpFiles[i]);
                        }
                    self.wraiteIdx1();
                }catch(FileNotFoundException e){
                    e.printStackTrace();
                }catch(Throwable e){
                    e.printStackTrace();
                }finally{
                    // Runs even when a step throws, so the output file is closed. Exceptions are
                    // only printed.
                    if(self!=null)
                        {
                            self.close();
                        }
                }
            }


        /**
         * Reads the base BMP and precomputes the RIFF size, which must be known before anything is
         * written because the file is written sequentially. For 2 frames of 1000 bytes,
         * structSize_ is 2048 + 2*16 + 2*1008 = 4096, giving a 4104-byte file.
         */
        public AviMaker(File pAviFileName,int pFps,int pTotalFrames,String pBaseBmpPath ) throws FileNotFoundException,Throwable
            {
                aviFileName_ = pAviFileName;
                frameRate_ = pFps;
                totalFrames_ = pTotalFrames;
                baseBmpInfo_ = new BmpBinaryAccess(pBaseBmpPath);
                imageBufferSize_ = baseBmpInfo_.getImageBufferSize();
                colorMapSize_ = baseBmpInfo_.getColorMapSize();

                //ヘッダ付き総サイズを算出
                structSize_ = 2048+totalFrames_*16+totalFrames_*( 8 + imageBufferSize_);

            }

        /**
         * Must be called before wraiteHeader and every other write method.
         */
        public void open() throws IOException
            {
                writer_ = new BinaryFileWriter();
                writer_.open(aviFileName_);
            }

        public void close()
            {
                if(writer_!=null)
                    {
                        writer_.close();
                    }
            }

        /**
         * Writes the RIFF header, then the hdrl list, the JUNK padding and the movi list header.
         * The frame chunks from writeBmp follow directly after.
         */
        public void wraiteHeader() throws IOException
            {
                writer_.put( "RIFF".getBytes() );
                writer_.putInt( structSize_ );
                writer_.put( "AVI ".getBytes() );
                writer_.writeBuffer() ;

                writeHeader_LIST_hdrl();
                writeHeader_JUNK();
                writeHeader_LIST_movi();
            }

        private void writeHeader_LIST_hdrl() throws IOException
            {
                writer_.put( "LIST".getBytes() );
                // 0xC0 is 192 bytes: the 4-byte hdrl tag, the 64-byte avih chunk, and the strl
                // list (12-byte header, 64-byte strh, 48-byte strf header). The colour map is
                // added on top.
                writer_.putInt( 0xC0 + colorMapSize_ );
                writer_.put( "hdrl".getBytes() );
                writer_.writeBuffer() ;

                writeHeader_LIST_hdrl_avih();
                writeHeader_LIST_hdrl_LIST_strl();
            }

        private void writeHeader_LIST_hdrl_avih() throws IOException
            {
                // Integer division: 12 fps gives 83333 microseconds, and a frame rate of zero
                // throws ArithmeticException.
                int avihMicroSecPerFrame = 1000000 / frameRate_;
                int avihMaxBytesPerSec = 32;
                int avihPaddingGranularity = 0; //dw
                // 0x810 sets the has-index (0x10) and trust-chunk-type (0x800) bits of the AVI
                // main header flags.
                int avihFlags = 0x810; // dw
                int avihTotalFrames = totalFrames_; // dw
                int avihInitialFrames = 0; //dw
                int avihStreams = 1; // dw
                int avihSuggestedBufferSize = baseBmpInfo_.getImageBufferSize(); // dw
                int avihWidth = baseBmpInfo_.getWidth(); // dw
                int avihHeight = baseBmpInfo_.getHeight(); // dw
                int avihReserved0 = 0; //dw
                int avihReserved1 = 0; //dw
                int avihReserved2 = 0; //dw
                int avihReserved3 = 0; //dw

                writer_.put( "avih".getBytes() );
                // 56 bytes are the fourteen four-byte fields written below.
                writer_.putInt( 56 );
                writer_.putInt( avihMicroSecPerFrame );
                writer_.putInt( avihMaxBytesPerSec);
                writer_.putInt( avihPaddingGranularity );
                writer_.putInt( avihFlags );
                writer_.putInt( avihTotalFrames );
                writer_.putInt( avihInitialFrames );
                writer_.putInt( avihStreams );
                writer_.putInt( avihSuggestedBufferSize );
                writer_.putInt( avihWidth );
                writer_.putInt( avihHeight );
                writer_.putInt( avihReserved0 );
                writer_.putInt( avihReserved1 );
                writer_.putInt( avihReserved2 );
                writer_.putInt( avihReserved3 );
                writer_.writeBuffer() ;

            }

        private void writeHeader_LIST_hdrl_LIST_strl() throws IOException
            {
                writer_.put( "LIST".getBytes() );
                // 116 bytes are the strl tag (4), the strh chunk (8+56) and the strf chunk header
                // plus BITMAPINFOHEADER (8+40).
                writer_.putInt( 16 + 56+ 44 +colorMapSize_ );
                writer_.put( "strl".getBytes() );
                writer_.writeBuffer() ;

                writeHeader_LIST_hdrl_LIST_strl_strh();
                writeHeader_LIST_hdrl_LIST_strl_strf();
            }


        private void writeHeader_LIST_hdrl_LIST_strl_strh() throws IOException
            {
                int strhfccHandler = 0; // dw
                int strhFlags = 0; // dw
                short strhwPriority = 0; //w
                short strhwLanguage = 0; //w
                int strhInitialFrames = 0; //dw
                // Playback rate is strhRate divided by strhScale, so scale 1 and rate 12 gives 12
                // frames per second.
                int strhScale = 1; //dw
                int strhRate = frameRate_ ; //dw  frame rate
                int strhStart = 0; //dw
                int strhLength = totalFrames_; //dw
                int strhSuggestedBufferSize = baseBmpInfo_.getImageBufferSize(); // dw
                int strhQuality = -1; // dw
                int strhSampleSize = 0; // dw
                int strhDummy = 0; // dw

                writer_.put( "strh".getBytes() );
                // 56 bytes cover the vids tag (4), two ints (8), two shorts (4) and ten ints (40).
                writer_.putInt( 56 );
                writer_.put( "vids".getBytes() );
                writer_.putInt( strhfccHandler );
                writer_.putInt( strhFlags );
                writer_.putShort( strhwPriority );
                writer_.putShort( strhwLanguage );
                writer_.putInt( strhInitialFrames  );
                writer_.putInt( strhScale );
                writer_.putInt( strhRate);
                writer_.putInt( strhStart );
                writer_.putInt( strhLength );
                writer_.putInt( strhSuggestedBufferSize );
                writer_.putInt( strhQuality );
                writer_.putInt( strhSampleSize );
                // Written twice so the chunk fills its declared 56 bytes.
                writer_.putInt( strhDummy );
                writer_.putInt( strhDummy );
                writer_.writeBuffer() ;

            }

        private void writeHeader_LIST_hdrl_LIST_strl_strf() throws IOException
            {
                int imageWidth = baseBmpInfo_.getWidth();
                int imageHeight = baseBmpInfo_.getHeight();
                int bitCount = baseBmpInfo_.getBitCount();
                int imageBufferSize = baseBmpInfo_.getImageBufferSize();
                int nColors = 0;
                // Only 8-bit images declare a 256-entry palette; every other depth writes 0
                // colours.
                if(bitCount==8)
                    {
                        nColors = 256;
                    }

                // The colour map is the base BMP's own, colorMapSize_ bytes, matching the size
                // added to each enclosing chunk.
                byte[] colormap = baseBmpInfo_.getColorMap();

                writer_.put( "strf".getBytes() );
                // 40-byte BITMAPINFOHEADER followed by the colour map.
                writer_.putInt( 40 + colorMapSize_ );

                writer_.putInt( 40 );
                writer_.putInt( imageWidth );
                writer_.putInt( imageHeight );
                writer_.putShort( (short)0x01 );

                int writeBitCount = bitCount;
                // A 1-bit base image is declared as 24 bits per pixel; other depths are written
                // unchanged.
                if(writeBitCount==1)
                    writeBitCount = 24;

                writer_.putShort((short)writeBitCount);

                // Compression 0 marks the frames as uncompressed bitmap data.
                writer_.putInt( 0 );
                writer_.putInt( imageBufferSize );
                writer_.putInt( 0 );
                writer_.putInt( 0 );
                writer_.putInt( nColors );
                writer_.putInt( nColors );
                writer_.put( colormap );

                writer_.writeBuffer() ;
            }

        private void writeHeader_JUNK() throws IOException
            {
                writer_.put( "JUNK".getBytes() );
                // With a colour map of 1024 bytes, for example, this declares 792 bytes and writes
                // 198 zero ints.
                writer_.putInt( C_junkSize -colorMapSize_ );
                // Integer division, so the bytes written are the declared size rounded down to a
                // multiple of 4.
                int cnt = (C_junkSize -colorMapSize_)/4;
                for (int junkIdx = 0; junkIdx < cnt; junkIdx++)
                    {
                         writer_.putInt(0x0);
                    }
                writer_.writeBuffer();
            }

        private void writeHeader_LIST_movi()throws IOException
            {
                writer_.put( "LIST".getBytes() );
                // The 4 bytes are the movi tag; each frame then adds an 8-byte chunk header plus
                // its image bytes.
                writer_.putInt( 4 +  totalFrames_*( 8 + imageBufferSize_) );
                writer_.put( "movi".getBytes() );
                writer_.writeBuffer();
            }

        /**
         * Appends one 00db chunk per call. The size field comes from this BMP, not the base, and
         * each call reads a fresh BmpBinaryAccess.
         */
        public void writeBmp(String pBmpFilePath) throws FileNotFoundException,IOException
            {
                writer_.put( "00db".getBytes() );

                System.out.println("AVIデータ出力中BMP:"+pBmpFilePath);
                BmpBinaryAccess bmp = new BmpBinaryAccess(pBmpFilePath);
                writer_.putInt( bmp.getImageBufferSize() );
                writer_.put( bmp.getSourceImage() );
                writer_.writeBuffer();
            }

        public void wraiteIdx1() throws IOException
            {
                writer_.put( "idx1".getBytes() );
                // Each index entry is 16 bytes: tag, flags, offset and size.
                writer_.putInt( totalFrames_ * 16 );
                // Offsets are measured from the movi tag, so 4 points at the first chunk header.
                // With imageBufferSize_ 1000, the entries hold 4, 1012 and 2020.
                int offset = 4 ;
                for (int idx = 0; idx < totalFrames_; idx++)
                    {
                        writer_.put( "00db".getBytes() );
                        // 16 is the key-frame flag (0x10) of an AVI index entry.
                        writer_.putInt( 16 );
                        writer_.putInt( offset );
                        writer_.putInt( imageBufferSize_ );
                        offset+=(imageBufferSize_+8);
                    }
                writer_.writeBuffer();
            }

    }
