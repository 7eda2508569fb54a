/*
 * Models the AVI header chunks as nested objects. An AviStruct owns the RIFF header, the hdrl list
 * and a JUNK chunk; the hdrl list builds its avih chunk and strl list, and the strl list builds
 * its strh and strf chunks, each in its constructor. Each chunk class holds its tag bytes, a size
 * field and payload fields whose defaults mirror values AviMaker writes, such as 56-byte avih and
 * strh sizes, flags 0x810 and quality -1. All nested classes are inner, not static, so instances
 * can only be created through an enclosing AviStruct.
 */
package jp.quadevex.swf2bmp2avi.io;

public class AviStruct
    {
        RIFFHeader riffHeader = new RIFFHeader();
        List_hdrl hdrl =new List_hdrl();
        SubChunk_JUNK junk = new SubChunk_JUNK();


        /**
         * fileSize starts at 0 and has to be set to the total file length minus 8 before it means
         * anything.
         */
        public class RIFFHeader
            {
                byte[] FOURCC = "RIFF".getBytes();
                int fileSize = 0;
                byte[] fileType = "AVI ".getBytes();
            }

        public class List_hdrl
            {
                byte[] FOURCC = "LIST".getBytes();
                /**
                 * Left at 0; the list size has to be computed from its children and the colour
                 * map.
                 */
                int size = 0;
                byte[] type = "hdrl".getBytes();
                SubChunk_avih avih;
                LIST_strl_for_video strl_for_video;

                public List_hdrl()
                    {
                        avih = new SubChunk_avih();
                        strl_for_video = new LIST_strl_for_video();
                    }
            }

        public class SubChunk_avih
            {
                byte[] FOURCC = "avih".getBytes();
                /**
                 * 56 is fixed because MainAVIHeader always has fourteen four-byte fields.
                 */
                int size = 56;
                MainAVIHeader mainAviHeader;

                public SubChunk_avih()
                    {
                        mainAviHeader = new MainAVIHeader();
                    }
            }

        public class MainAVIHeader
            {
                /**
                 * 500000 microseconds is 2 frames per second; AviMaker instead derives this from
                 * its frame rate.
                 */
                int avihMicroSecPerFrame = 500000;
                int avihMaxBytesPerSec = 32;
                int avihPaddingGranularity = 0; //dw
                int avihFlags = 0x810; // dw
                int avihTotalFrames = 0; // dw
                int avihInitialFrames = 0; //dw
                int avihStreams = 1; // dw
                int avihSuggestedBufferSize = 0; // dw
                int avihWidth = 0; // dw
                int avihHeight = 0; // dw
                int avihReserved0 = 0; //dw
                int avihReserved1 = 0; //dw
                int avihReserved2 = 0; //dw
                int avihReserved3 = 0; //dw

            }

        public class LIST_strl_for_video
            {
                byte[] FOURCC = "LIST".getBytes();
                int size = 0;
                byte[] type = "strl".getBytes();

                SubChunk_strh_for_video strh;
                SubChunk_strf_for_bmpinfo bmpinfo;

                public LIST_strl_for_video()
                    {
                        strh = new SubChunk_strh_for_video();
                        bmpinfo = new SubChunk_strf_for_bmpinfo();
                    }
            }

        public class SubChunk_strh_for_video
            {
                byte[] FOURCC = "strh".getBytes();
                int size = 56;
                byte[] type = "vids".getBytes();
                AVIStreamHeader streamHeader;

                public SubChunk_strh_for_video()
                    {
                        streamHeader = new AVIStreamHeader();
                    }
            }

        public class AVIStreamHeader
            {
                int strhfccHandler = 0; // dw
                int strhFlags = 0; // dw
                short strhwPriority = 0; //w
                short strhwLanguage = 0; //w
                int strhInitialFrames = 0; //dw
                int strhScale = 1; //dw
                /**
                 * Defaults to 0 and must be set to the frame rate, since rate divided by scale (1)
                 * gives frames per second.
                 */
                int strhRate = 0 ; //dw  frame rate
                int strhStart = 0; //dw
                int strhLength = 0; //dw
                int strhSuggestedBufferSize = 0; // dw
                int strhQuality = -1; // dw
                int strhSampleSize = 0; // dw
                int strhDummy = 0; // dw
            }

        /**
         * size stays 0 and colormap stays null until filled in; the size has to be 40 plus the
         * colour map length.
         */
        public class SubChunk_strf_for_bmpinfo
             {
                 byte[] FOURCC = "strf".getBytes();
                 int size = 0;
                 BITMAPINFOHEADER bitmapInfoHeader;
                 byte[] colormap;

                 public SubChunk_strf_for_bmpinfo()
                     {
                         bitmapInfoHeader = new BITMAPINFOHEADER();
                     }
             }

        public class BITMAPINFOHEADER
            {
                /**
                 * 40 is this header's own byte length: nine ints and two shorts.
                 */
                int biSize = 40;
                int biWidth = 0;
                int biHeight = 0;
                short biPlanes = 1;
                short biBitCount = 0;
                int biCompression = 0;
                int biSizeImage = 0;
                int biXPelsPerMeter = 0;
                int biYPelsPerMeter = 0;
                int biClrUsed = 0;
                int biClrImportant = 0;

            }
        /**
         * size and dmyDat are unset; dmyDat's length has to match size.
         */
        public class SubChunk_JUNK
            {
                byte[] FOURCC = "JUNK".getBytes();
                int size = 0;
                byte[] dmyDat;
            }
    }
