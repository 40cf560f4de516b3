/*
 * Static helpers that finish command frames with a CRC8 byte and 0xFF, log them and return them as
 * hex text.
 */
package com.xyz.yintibao.library;

import android.util.Log;

import com.xyz.yintibao.tools.ConvertUtils;

public class V5gCMD {
    private static String TAG="V5gCMD";
    private static byte[] paper=new byte[]{0x51,0x78,(byte)0xA1,0x00,0x02,0x00,0x30,0x00,(byte)0xF9,(byte)0xFF};
    private static byte[] paper_300dpi=new byte[]{0x51,0x78,(byte)0xA1,0x00,0x02,0x00,0x48,0x00,(byte)0xF3,(byte)0xFF};

    /**
     * Writes into the caller's array: the CRC8 of the given range goes in the second-last byte.
     */
    public static String getCrc8CMD(byte[] cmdbyte,int offset,int dataLen){
        int len=cmdbyte.length;
        cmdbyte[len-2]=ConvertUtils.calcCrc8(cmdbyte,offset,dataLen);
        cmdbyte[len-1]=(byte)0xFF;
        String s= ConvertUtils.BinaryToHexString(cmdbyte);
        Log.i(TAG, "getCrc8CMD: "+s);
        return s;
    }
    public static String flowControl(){
        byte[]   cmdByte=new byte[]{0x51,0x78,(byte)0xAE,0x00,0x01,0x00,0x00,0x00,0x00};
        cmdByte[7]=ConvertUtils.calcCrc8(cmdByte,6,1);
        cmdByte[8]=(byte)0xFF;

        String s=ConvertUtils.BinaryToHexString(cmdByte);
        Log.i(TAG, "flowControl: "+s);
        return s;
    }
    /**
     * A 10-byte data array is used with its CRC8 over bytes 6 and 7 rewritten in place; null or
     * any other length selects the 300 dpi or default preset, whose CRC is left as stored.
     */
    public static String getFeedPage(int dpi, byte[] data) {
        byte[] cmd;
        boolean hasCrc8=true;
        if (data == null || data.length != 10) {
            hasCrc8 = false;
            if (dpi == 300) {
                cmd= paper_300dpi;
            }else{
                cmd=paper;
            }
        }else {
            cmd=data;
        }

        if(hasCrc8) {
            int len = 10;
            cmd[len - 2] = ConvertUtils.calcCrc8(cmd, 6, 2);
            cmd[len - 1] = (byte) 0xFF;
        }
        String s=ConvertUtils.BinaryToHexString(cmd);
        Log.i(TAG, "getFeedPage: "+s);
        return s;
    }
}
