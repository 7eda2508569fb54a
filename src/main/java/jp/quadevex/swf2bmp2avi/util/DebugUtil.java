/*
 * Static helpers for console debugging: hex dumps of a file or byte array, fixed-width hex and
 * binary text for single values, a free-memory percentage and a simple stopwatch. The file dump
 * reads the whole file into one buffer and passes it to the array dump, which prints rows of 16
 * bytes built with byte2HexStr. startTime and checkTime share the static timeCheck field, so
 * startTime must run first, and each checkTime measures from the previous call.
 */
package jp.quadevex.swf2bmp2avi.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DebugUtil {

    /**
     * 指定ファイルをバイナリダンプします。
     * @param pFileName ファイルパス（絶対パスか、プロジェクト直下からの相対パス）
     * @throws IOException 
     */
    public static void dumpHex(String pFileName) throws IOException {
        FileInputStream fis = new FileInputStream(pFileName);
        FileChannel fch = fis.getChannel();
        ByteBuffer bb = ByteBuffer.allocate((int) fch.size());
        fch.read(bb);
        fch.close();
        dumpHex(bb.array());
    }
    /**
     * バイナリダンプします。
     * @param pByteData ダンプしたいバイナリデータ 
     */
    public static void dumpHex(byte[] pByteData) {
        // The short form starts at offset 0 with a limit of 64.
        dumpHex(pByteData, 0, 64);
    }
    /**
     * バイナリダンプします。
     * @param pByteData ダンプしたいバイナリデータ 
     * @param pStart ダンプ開始バイト位置
     * @param pLimit ダンプ終了バイト位置
     */
    public static void dumpHex(byte[] pByteData, int pStart, int pLimit ) {
        System.out.println("バイトダンプ START:" + pStart + " , LIMIT:" + pLimit + "]   全バイト数=" + pByteData.length );
        String _buff = "";
        int i = pStart;
        for (; i < pByteData.length; i++) {
            if (i % 16 > 0) {
                _buff += " ";
            }
            _buff += byte2HexStr(pByteData[i]);
            // A row is printed after every 16th byte and labelled with the index of its last byte,
            // e.g. bytes 0 to 15 print as "[15]" followed by 16 values.
            if ((i + 1) % 16 == 0) {
                System.out.println("[" + i + "]\t" + _buff);
                _buff = "";
            }
            if (i > pLimit) {
                break;
            }
        }
        // Bytes of an unfinished row are printed here, labelled with the index where the loop
        // stopped.
        if (_buff.length() > 0) {
            System.out.println("[" + i + "]\t" + _buff);
        }
    }

    public static String byte2HexStr(byte pVal) {
        String _buff = "";
        // Only 0x00 to 0x0F need a leading zero, because masking with 0xFF turns negative bytes
        // into 0x80 to 0xFF, which already have two digits, e.g. 0x0A gives "0a" and (byte)0xF3
        // gives "f3".
        if (pVal >= 0x00 && pVal < 0x10) {
            _buff += "0";
        }
        _buff += Integer.toHexString(pVal & 0xFF);
        return _buff;
    }

    public static String short2Bin(short pVal) {
        // Padding with zeros and keeping the last 16 characters gives a fixed width, e.g. 5
        // becomes "0000000000000101".
        String _bin = "0000000000000000" + Integer.toBinaryString(pVal & 0xFFFF);
        if (_bin.length() > 16) {
            _bin = _bin.substring(_bin.length() - 16);
        }
        return _bin;
    }

    public static String byte2Bin(byte pVal) {
        String _bin = "00000000" + Integer.toBinaryString(pVal & 0xFF);
        if (_bin.length() > 8) {
            _bin = _bin.substring(_bin.length() - 8);
        }
        return _bin;
    }

    /**
     * 空きメモリ状況を返します。
     * @return 空きメモリ状況 e.g:"(FreeMem:34%)" 
     */
    public static String getFreeMem() {
        long _free = Runtime.getRuntime().freeMemory();
        long _total = Runtime.getRuntime().totalMemory();

        // Integer division truncates the share of free memory within the heap currently allocated.
        return "(FreeMem:" + (_free * 100 / _total) + "%)";
    }

    private static long timeCheck = 0;

    
    /**
     * 経過時間の計測（計測開始）を行います。
     * 結果は標準出力に出力されます。
     * @param pMsg 計測名 
     */
    public static void startTime(String pMsg) {
        timeCheck = System.currentTimeMillis();
        System.out.println(getFreeMem() + pMsg);
    }

    
    /**
     * 経過時間の計測（計測終了）を行います。
     * 結果は標準出力に出力されます。
     * @param pMsg 計測名 
     */
    public static void checkTime(String pMsg) {
        long now = System.currentTimeMillis();
        System.out.println((getFreeMem() + (float) (now - timeCheck)) + "..." + pMsg);
        timeCheck = System.currentTimeMillis();
    }

}
