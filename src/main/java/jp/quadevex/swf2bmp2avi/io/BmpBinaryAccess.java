/*
 * Parses a BMP file read by the superclass and fills the header fields, the palette and optionally
 * the pixel bytes. The constructors call read() at once. read() walks the file header and then an
 * info header whose layout follows infoHeaderSize_, skipping the extended and bit-field fields by
 * size. It then takes the palette and, when isDataRead_ is set, reads the pixel bytes from
 * offsetBits_. 1-bit images are expanded to 24 bits per pixel with 4-byte aligned rows, so
 * getImageBufferSize() and getSourceImage() describe the expanded form.
 */
package jp.quadevex.swf2bmp2avi.io;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BmpBinaryAccess extends BinaryFileAccess {

    /**
     * The first two file bytes, each cast to char.
     */
    private char[] typeCd_;
    private int size_;
    private int reserved1_;
    private int reserved2_;
    private int offsetBits_;
    private int infoHeaderSize_;
    private int width_;
    private int height_;
    private int bitCount_;
    private int biPlanes_;
    private int compression_;
    private int imageSize_;
    private int pixelsPerMeterX_;
    private int pixelsPerMeterY_;
    private int colorsUsed_;
    private int colorsImportant_;


    private byte[] colorMap_;
    private byte[] sourceImage_;
    /**
     * When false, read() returns right after bitCount_, so compression, colour counts, colorMap_
     * and sourceImage_ stay at their defaults (0 or null).
     */
    private boolean isDataRead_;


    /**
     * BMPバイナリファイル読み込み・解析を行うためのクラス.
     *
     * @param pFileName 読み込みファイル名.
     * @throws FileNotFoundException 該当ファイルが存在しない場合.
     * @throws IOException           読み込み時のエラー.
     */
    public BmpBinaryAccess(String pFileName) throws FileNotFoundException, IOException {

        // Reads pixel data by default.
        this(pFileName, true);
    }

    public BmpBinaryAccess(String pFileName, boolean pIsDataRead) throws FileNotFoundException, IOException {
        super(true);
        isDataRead_ = pIsDataRead;
        read(pFileName);
    }

    /**
     * BMPバイナリデータを読み込む.
     *
     * @param pFileName 読み込みファイル名.
     * @throws IOException 読み込み時のエラー.
     */
    @Override
    public void read(String pFileName) throws IOException {
        super.read(pFileName);
        // BITMAPFILEHEADER（先頭14バイト）
        clear();
        typeCd_ = new char[2];
        typeCd_[0] = (char) get();    /* マジックナンバー（ASCIIコード"BM"のバイナリ） */
        typeCd_[1] = (char) get();
        size_ = getInt();          /* BMPファイルのサイズ(byte)  */
        reserved1_ = getShort();     /* 予約領域1                  */
        reserved2_ = getShort();     /* 予約領域2                  */
        offsetBits_ = getInt();    /* BMPファイルの先頭から画像データまでのオフセットbyte  */
        // 情報ヘッダ: 幅、高さ、bit数・・等々の「画像の基本情報」
        infoHeaderSize_ = getInt();  /* Information構造体のサイズ  */
        // The 12-byte core header stores width and height as 16-bit values and has no compression
        // or colour-count fields.
        if (infoHeaderSize_ == 12) {
            /* Microsoft OS/2　v1形式(BITMAPCOREHEADER)の場合 */
            width_ = getShort();
            height_ = getShort();
            biPlanes_ = getShort();
            bitCount_ = getShort();
            if (!isDataRead_) {
                return;
            }
        } else {
            /* Windows形式(BITMAPINFOHEADER)の場合        */
            width_ = getInt();     /* 画像幅 [pixel]  */
            height_ = getInt();     /* 画像高さ [pixel]  */
            biPlanes_ = getShort();  /* プレーン数([=1]通常画像)          */
            bitCount_ = getShort();  /* ビットカウント(1*4*8*16*24*32のいずれか) */
            if (!isDataRead_) {
                return;
            }
            compression_ = getInt();           /* 圧縮形式(BI_RGB,BI_RLE8,BI_RLE4) */
            imageSize_ = getInt();    /* 画像データのサイズ                */
            pixelsPerMeterX_ = getInt();  /* 解像度:横[pixel/m]                */
            pixelsPerMeterY_ = getInt();  /* 解像度:縦[pixel/m]                */
            colorsUsed_ = getInt();   /* 実際に使用される色数              */
            colorsImportant_ = getInt();   /* 必要な色数                        */
            // Each threshold matches the cumulative header size after the fields read before it. A
            // 108-byte header reads 3+1+1+9+3 = 17 ints (68 bytes) after the 40 already read,
            // ending exactly at 108. A size between thresholds reads only up to the largest
            // threshold it reaches, and all these values are discarded.
            if (infoHeaderSize_ > 40) {
                /* BITMAPINFOHEADERV4/V5用     */
                if (infoHeaderSize_ >= 52) {
                    getInt();
                    getInt();
                    getInt();
                }
                if (infoHeaderSize_ >= 56) {
                    getInt();
                }
                if (infoHeaderSize_ >= 60) {
                    getInt();
                }
                if (infoHeaderSize_ >= 96) {
                    int bV4Endpoints[] = new int[9];
                    for (int ii = 0; ii < 9; ii++) {
                        bV4Endpoints[ii] = getInt();
                    }
                }
                if (infoHeaderSize_ >= 108) {
                    getInt();
                    getInt();
                    getInt();
                }
                if (infoHeaderSize_ >= 112) {
                    getInt();
                }
                if (infoHeaderSize_ >= 120) {
                    getInt();
                    getInt();
                }
                if (infoHeaderSize_ >= 124) {
                    getInt();
                }
            }
            // A plain 40-byte header with compression 3 and 16 or 32 bits is followed by three
            // 4-byte colour masks, which are read and discarded here.
            if (infoHeaderSize_ == 40) {
                /* BITMAPINFOHEADERV3(1～32bit画像)用 */
                if ((bitCount_ == 16) || (bitCount_ == 32)) {
                    /* BI_BITFIELDS のときはカラーマスクを読み飛ばし */
                    if (compression_ == 3) {
                        getInt();
                        getInt();
                        getInt();
                    }
                }
            }
        }
        int colormapSize;
        byte[] colormap;
        /* 必要なら読み飛ばし／パレット色数計算  24bit以上はパレットなし！   */
        if ((bitCount_ == 1) ||
                (bitCount_ == 4) ||
                (bitCount_ == 8) ||
                ((infoHeaderSize_ != 12) && (colorsUsed_ >= 1))) {
            /* パレットがある場合はパレット色数だけRGBQUAD構造体の分だけ */
            int ii;
            // Consumes the colorsUsed_ entries beyond those the colormap below takes, 3 bytes each
            // for the 12-byte header and 4 otherwise. With a 12-byte header colorsUsed_ is never
            // set, so it stays 0 and nothing is consumed here.
            for (ii = getColorMapSize() / 4; ii < colorsUsed_; ii++) {
                if (infoHeaderSize_ == 12) {
                    get();       /* Blue  */
                    get();       /* Green */
                    get();       /* Red   */
                } else {
                    get();       /* Blue  */
                    get();       /* Green */
                    get();       /* Red   */
                    get();       /* 予約(0) */
                }
            }
        }
        // Fixed sizes from getColorMapSize(): 8 bytes for 1-bit and 1024 for 8-bit; other depths
        // read none. A non-zero colorsUsed_ fills only that many entries; the rest stay 0.
        colormapSize = getColorMapSize();
        colormap = new byte[colormapSize];
        get(colormap, 0, (colorsUsed_ > 0) ? Math.min(colorsUsed_ * 4, colormapSize) : colormapSize);
        // Kept even when getColorMapSize() is 0, as an empty array.
        colorMap_ = colormap;

        if (isDataRead_) {
            int imageBufferSize;
            // A 1-bit image is sized as 24 bits because loadBufferWithConvert1BitTo24Bit stores 3
            // bytes per pixel.
            if (getBitCount() == 1) {
                /* 1bit画像は24bitに展開して格納する */
                checkImageBufferSize(getWidth(), getHeight(), 24);
                imageBufferSize = getImageBufferSize(getWidth(), getHeight(), 24);
            } else {
                checkImageBufferSize(getWidth(), getHeight(), getBitCount());
                imageBufferSize = getImageBufferSize();
            }
            // Pixel bytes are read from offsetBits_, where the file header says they start.
            position(offsetBits_);
            // Both branches size this array through the same row formula as getImageBufferSize(),
            // so it matches what the loaders fill.
            sourceImage_ = new byte[imageBufferSize];
            if (getBitCount() == 1) {
                loadBufferWithConvert1BitTo24Bit(colormap, sourceImage_);
            } else {
                get(sourceImage_);
            }
        }
    }


    /**
     * The size of the pixel data as loaded: a 1-bit image is held expanded to 24 bits.
     */
    public int getImageBufferSize() {
        return getImageBufferSize(getWidth(), getHeight(), (getBitCount() == 1) ? 24 : getBitCount());
    }

    /**
     * Rejects negative values, including the negative heights of top-down BMPs, and rejects sizes
     * whose padded row times height exceeds Integer.MAX_VALUE. For w=100 at 24 bits, lineSize =
     * (2400+31)/32*4 = 300. A height of 0 passes.
     */
    private static void checkImageBufferSize(int w, int h, int pBitCount) throws IOException {
        if ((w < 0) || (h < 0) || (pBitCount < 0)) {
            throw new IOException("Invalid BMP image size: " + w + "x" + h + " " + pBitCount + "bit");
        }
        long lineSize = ((long) w * pBitCount + 31) / 32 * 4;
        if ((h > 0) && (lineSize > Integer.MAX_VALUE / h)) {
            throw new IOException("Invalid BMP image size: " + w + "x" + h + " " + pBitCount + "bit");
        }
    }

    /**
     * Rounds bits per row up to whole 32-bit words. For w=10 at 8 bits, (80+31)/32 = 3 words,
     * giving 12 bytes per row; at 24 bits, (240+31)/32 = 8 words, giving 32 bytes per row.
     */
    public static int getImageBufferSize(int w, int h, int pbitCount) {
        // 一行のバイト数は 4 の倍数に揃えられている。
        int wk = (w * pbitCount + 31) / 32;
        int scanLinePadSize = wk * 4;
        return scanLinePadSize * h;
    }

    /**
     * Only 1 and 8 bits get a palette buffer; 4-bit images get 0, so read() stores no palette for
     * them.
     */
    public int getColorMapSize() {
        int bitCount = getBitCount();
        int colormapSize;
        if (bitCount == 1) {
            colormapSize = (1 << 3);
        } else if (bitCount == 8) {
            colormapSize = (1 << 10);
        } else {
            colormapSize = 0;
        }
        return colormapSize;
    }

    public int getWidth() {
        return width_;
    }

    public int getHeight() {
        return height_;
    }

    public int getBitCount() {
        return bitCount_;
    }

    /**
     * Builds a two-entry table from the first three palette bytes of each entry, in file order.
     * The stride is 3 bytes for the 12-byte header and 4 otherwise. Each source bit then becomes
     * those three bytes in pImageBuffer.
     */
    private byte[] loadBufferWithConvert1BitTo24Bit(byte[] pColormap, byte[] pImageBuffer) throws IOException {
        int imageWidth = getWidth();
        int imageHeight = getHeight();
        byte[][] rgbQuad = new byte[2][4];
        int colormapIdx = 0;
        for (int rgbColorIdx = 0; rgbColorIdx < 2; rgbColorIdx++) {
            for (int rgbIdx = 0; rgbIdx < 3; rgbIdx++) {
                rgbQuad[rgbColorIdx][rgbIdx] = pColormap[colormapIdx++];
            }
            if (infoHeaderSize_ != 12) {
                colormapIdx++; /* 予約(0) */
            }
        }

        // Padding bytes after the ceil(w/8) data bytes of a source row. For w=10, 3-(9%32/8) = 2,
        // and 2 data bytes plus 2 padding bytes make 4; for w=33, the result is 3, making 5+3 = 8.
        int scanLinePadSize = 3 - ((imageWidth - 1) % 32 / 8);
        // Each output row holds 3w bytes, and padding that to a multiple of 4 needs w%4 bytes. For
        // w=10, 30+2 = 32, matching getImageBufferSize(10, h, 24) per row.
        int outputPadSize = imageWidth % 4;

        int imageIdx = 0;
        for (int heightIdx = 0; heightIdx < imageHeight; heightIdx++) {
            int widthIdx = 0;
            while (widthIdx < imageWidth) {
                // A new byte is read when widthIdx is a multiple of 8. Its bits are taken from the
                // high bit down, so bit 7 is the leftmost pixel, and the loop stops early at the
                // row end.
                if ((widthIdx % 8) == 0) {
                    int dataByte = get();
                    int rgbColorIdx;
                    for (int bitIdx = 0; bitIdx < 8; bitIdx++) {
                        if ((dataByte & (0x80 >> bitIdx)) == 0) {
                            rgbColorIdx = 0;
                        } else {
                            rgbColorIdx = 1;
                        }
                        for (int rgbIdx = 0; rgbIdx < 3; rgbIdx++) {
                            pImageBuffer[imageIdx++] = rgbQuad[rgbColorIdx][rgbIdx];
                        }
                        widthIdx++;
                        if (widthIdx == imageWidth) {
                            break;
                        }
                    }
                }
            }
            /* 未使用バイトを読み飛ばし(=pad bit)     */
            for (int ii = 0; ii < scanLinePadSize; ii++) {
                get();
            }
            // Zero bytes keep each output row 4-byte aligned.
            for (int ii = 0; ii < outputPadSize; ii++) {
                pImageBuffer[imageIdx++] = 0;
            }
        }
        // Returns the same array it was given, now filled.
        return pImageBuffer;
    }

    /**
     * Returns the stored array itself, so changes by the caller show in this object.
     */
    public byte[] getColorMap() {
        return colorMap_;
    }

    public byte[] getSourceImage() {
        return sourceImage_;
    }

}
