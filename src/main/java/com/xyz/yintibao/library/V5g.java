/*
 * Turns a bitmap into one hex-encoded command stream for the model looked up by name. getPrintData
 * passes the bitmap through ImageUtils.fitBitmap, reduces it to a 0/1 pixel array with
 * bitmapToBWPix, and has eachLinePixToCmdB encode every row as run-length bytes or packed bits,
 * each row in its own frame closed by a CRC8 byte and 0xFF. It then places that block between
 * fixed quality, lattice, speed, paper-feed, finish and state-query frames in a fixed order. The
 * packageLength field is reset by getPrintData before eachLinePixToCmdB adds to it, so the two
 * must run in that order.
 */
package com.xyz.yintibao.library;

import android.content.Context;
import android.graphics.Bitmap;

import com.xyz.yintibao.tools.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;

public class V5g {

    private static V5g instance;
    private String TAG="V5g";
    /**
     * Two-entry tables indexed by a pixel value of 0 or 1, giving 0 or that bit's weight; bit 0
     * needs no table because the pixel value itself is its weight.
     */
    private static int[] bitWeight7 = new int[]{0, 128};
    private static int[] bitWeight6 = new int[]{0, 64};
    private static int[] bitWeight5 = new int[]{0, 32};
    private static int[] bitWeight4 = new int[]{0, 16};
    private static int[] bitWeight3 = new int[]{0, 8};
    private static int[] bitWeight2 = new int[]{0, 4};
    private static int[] bitWeight1 = new int[]{0, 2};
    private Context context;
    private BaseLoaderCallback mOpenCVCallback;

    /**
     * Presets for print levels 1 to 5 chosen by getQuality; they differ only in the byte at index
     * 6 and the byte after it.
     */
    protected byte[] quality1=new byte[]{0x51,0x78,(byte)0xA4,0x00,0x01,0x00,0x31,(byte)0x97,(byte)0xFF};
    protected byte[] quality2=new byte[]{0x51,0x78,(byte)0xA4,0x00,0x01,0x00,0x32,(byte)0x9E,(byte)0xFF};
    protected byte[] quality3=new byte[]{0x51,0x78,(byte)0xA4,0x00,0x01,0x00,0x33,(byte)0x99,(byte)0xFF};
    protected byte[] quality4=new byte[]{0x51,0x78,(byte)0xA4,0x00,0x01,0x00,0x34,(byte)0x8C,(byte)0xFF};
    protected byte[] quality5=new byte[]{0x51,0x78,(byte)0xA4,0x00,0x01,0x00,0x35,(byte)0x8B,(byte)0xFF};

    /**
     * Appended once per feed count in getPrintData, the 300dpi variant when the model reports 300
     * dpi; both are 10 bytes long.
     */
    protected byte[] paper=new byte[]{0x51,0x78,(byte)0xA1,0x00,0x02,0x00,0x30,0x00,(byte)0xF9,(byte)0xFF};

    protected byte[] paper_300dpi=new byte[]{0x51,0x78,(byte)0xA1,0x00,0x02,0x00,0x48,0x00,(byte)0xF3,(byte)0xFF};

    private int packageLength;

    protected byte[] updateDev=new byte[]{0x51,0x78,(byte)0xA9,0x00,0x01,0x00,0x00,0x00,(byte)0xFF};
    protected byte[] getDevState=new byte[]{0x51,0x78,(byte)0xA3,0x00,0x01,0x00,0x00,0x00,(byte)0xFF};
    protected byte[] getDevInfo=new byte[]{0x51,0x78,(byte)0xA8,0x00,0x01,0x00,0x00,0x00,(byte)0xFF};
    /**
     * getPrintModel returns one of these two; each is 9 bytes and counts toward the 28 or 18 fixed
     * bytes reserved in eachLinePixToCmdB.
     */
    protected byte[] print_img=new byte[]{0x51,0x78,(byte)0xBE,0x00,0x01,0x00,0x00,0x00,(byte)0xFF};
    protected byte[] print_text=new byte[]{0x51,0x78,(byte)0xBE,0x00,0x01,0x00,0x01,0x07,(byte)0xFF};
    protected byte[] getDevId=new byte[]{0x51,0x78,(byte)0xBB,0x00,0x01,0x00,0x01,0x07,(byte)0xFF};
    /**
     * printLattice is copied just before the row frames and finishLattice after the feed frames;
     * each array is 19 bytes.
     */
    protected byte[] printLattice=new byte[]{0x51,0x78,(byte)0xA6,0x00,0x0B,0x00,(byte)0xAA,0x55,0x17,0x38,0x44,0x5F,0x5F,0x5F,0x44,0x38,0x2C,(byte)0xA1,(byte)0xFF} ;
    protected byte[] finishLattice=new byte[]{0x51,0x78,(byte)0xA6,0x00,0x0B,0x00,(byte)0xAA,0x55,0x17,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x17,0x11,(byte)0xFF} ;

    /**
     * Print types understood by getPrintModel; getPrintData always passes IMG_PRINT_TYPE.
     */
    private int TEXT_PRINT_TYPE = 0;
    private int IMG_PRINT_TYPE = 1;
    private String bleName="";
    private boolean hasWriteId = false;
    private String deviceId = "";
    public V5g(String name) {
        bleName=name;
    }

    /**
     * 获取打印数据
     *
     * @param bitmap
     * @return
     */
    public  String getPrintData(Bitmap bitmap,int printSpeed,int printLevel,int energy){
        PrinterModel.DataBean printMode=getPrintMode.getPrintMode(bleName);
        Bitmap newbitmap=ImageUtils.fitBitmap(bitmap,bleName);

        // Resets the running byte count that eachLinePixToCmdB extends with every frame it writes,
        // so it must come before that call.
        packageLength=printLattice.length+9;
        // The fitted bitmap's width is used as the row width, so allPix.length divides into whole
        // rows.
        byte[] printCmdByte = eachLinePixToCmdB(bitmapToBWPix(newbitmap),energy, printSpeed, newbitmap.getWidth(), IMG_PRINT_TYPE);
        int offset=0;
        int dataSize=0;

        // Must equal the sum of every copy below: quality (9), printLattice (19), the row block, a
        // speed frame (9), getPaperNum feed frames of 10 bytes, finishLattice (19) and getDevState
        // (9); with 2 feeds that is 85 bytes plus the rows.
        dataSize=getQuality(printLevel).length+printLattice.length+printCmdByte.length+
                getPrintSpeed(25).length
                +printMode.getPaperNum()* paper.length
                +finishLattice.length+getDevState.length;
        byte[] data=new byte[dataSize];

        byte[] temp =getQuality(printLevel);

        System.arraycopy(temp,0,data,offset,temp.length);
        offset+=temp.length;

        System.arraycopy(printLattice,0,data,offset,printLattice.length);

        offset+=printLattice.length;

        System.arraycopy(printCmdByte,0,data,offset,printCmdByte.length);

        offset+=printCmdByte.length;


        // This speed frame always carries 25; printSpeed only reaches the speed frame inside the
        // row block.
        temp=getPrintSpeed(25);
        System.arraycopy(temp,0,data,offset,temp.length);
        offset+=temp.length;

        // A dpi other than 200 or 300 falls back to the 200 dpi frame; advancing by paper.length
        // holds for both frames since they are the same length.
        for (int i = 0; i < printMode.getPaperNum(); i++) {
            if(printMode.getDevdpi()==200){
                System.arraycopy(paper,0,data,offset,paper.length);
            }else if(printMode.getDevdpi()==300){
                System.arraycopy(paper_300dpi,0,data,offset,paper_300dpi.length);
            }else{
                System.arraycopy(paper,0,data,offset,paper.length);
            }

            offset+=paper.length;
        }

        System.arraycopy(finishLattice,0,data,offset,finishLattice.length);
        offset+=finishLattice.length;

        // The state query is the last frame, so offset reaches dataSize exactly here.
        System.arraycopy(getDevState,0,data,offset,getDevState.length);

        return ConvertUtils.BinaryToHexString(data);
    }

    /**
     * Levels 1 to 4 map to their presets; any other value, including 0, negatives and anything
     * above 5, yields quality5.
     */
    private byte[] getQuality(int printLevel) {
        if(1==printLevel){
            return quality1;
        }else if(2==printLevel){
            return quality2;
        }else if(3==printLevel){
            return quality3;
        }else if(4==printLevel){
            return quality4;
        }else
            return quality5;
    }


    /**
     * 将一维图像像素数据转为指令字节数组
     *
     * @param allPix 一维图像像素数据 1是黑色，0是白色
     * @param printSpeed 打印机打印速度
     * @param widthPix   每次打印多大宽度的图片
     * @return
     */
    private byte[] eachLinePixToCmdB(byte[] allPix,int energy, int printSpeed, int widthPix,  int printModel) {
        // Output is an optional 10-byte energy frame, the 9-byte print-type frame, the 9-byte
        // speed frame, then one frame per row: 0x51 0x78, a type byte (0xA2 raw bits, 0xBF runs),
        // 0x00, payload length, 0x00, payload, CRC8 of the payload and 0xFF, so 8 bytes plus
        // payload. Pixels must be 0 or 1 because they index the bitWeight tables and are
        // concatenated as digits.
        byte bbuf[];
        int nL;
        // nL is one row's packed-bit size, e.g. 384 pixels give 48 bytes, and also the cap beyond
        // which run encoding is dropped for that row.
        int height = allPix.length / widthPix;
        nL = widthPix / 8;
        int cutPage = 0;
        int pntAddr;
        int posDataStart = 0;
        // offset starts past the 10-byte energy frame and is set to 0 when no energy frame is
        // written.
        int offset = 10;
        byte[] printModelbyte;
        byte[] pageCmdByte;
        String sentCmd = "";

        List<Byte> cmdByteList = new ArrayList<>();
        List<Byte> byteList = new ArrayList<>();

        // The 28 fixed bytes are 10 energy + 9 type + 9 speed; without energy only 18.
        if(0!=energy){
            printModelbyte=new byte[height * widthPix + 28];
            byte[] enerage=getEnerageByte(energy);
            System.arraycopy(enerage,0,printModelbyte,0,enerage.length);
            packageLength+=enerage.length;
        }else{
            printModelbyte=new byte[height * widthPix + 18];
            offset=0;
        }
        byte[] model=getPrintModel(printModel);
        System.arraycopy(model,0,printModelbyte,offset,model.length);
        offset+=model.length;
        packageLength+=model.length;

        byte[] speed=getPrintSpeed(printSpeed);
        System.arraycopy(speed,0,printModelbyte,offset,speed.length);
        // Row frames start after the 9-byte speed frame; pntAddr is the write cursor from here on.
        pntAddr=offset+9;
        packageLength+=9;

        for (int h = 0; h < height; h++) {
            boolean hasStuff = false;

            // cutPage counts bytes actually written (8 overhead bytes per row plus its payload,
            // later the fixed prefix), so the final copy trims the oversized buffer.
            cutPage += 8;
            int len = 0;
            byte pixel = 0x00;
            byte lastPixel;
            int aHeight;
            cmdByteList.clear();
            byteList.clear();
            // Each change of pixel value flushes the previous run through dataTrim; e.g. 10 black
            // then 374 white pixels give 0x8A, 0x7F, 0x7F, 0x78.
            for (int i = 0; i < widthPix; i++) {
                lastPixel = pixel;
                pixel = allPix[posDataStart + i];
                if (i == 0 || lastPixel == pixel) {
                    len++;
                } else {
                    dataTrim(len, lastPixel, byteList);
                    len = 1;
                }
                if (pixel != 0x00 && !hasStuff) {
                    //如果该行有点，就是有内容
                    hasStuff = true;
                }
                // Once the runs already exceed the packed size the row is sent as raw bits
                // instead, so encoding stops early.
                if (byteList.size() > nL) {
                    break;
                }
                // The last run is flushed only when the row has a black pixel; an all-white row
                // leaves byteList empty and is handled after the loop.
                if (i == widthPix - 1 && len != 0 && hasStuff) {
                    dataTrim(len, pixel, byteList);
                    len = 0;
                }
            }
            posDataStart += widthPix;
            if (byteList.size() > nL) {
                // 压缩后比原始数据长，改为逐位打包的原始数据
                cmdByteList.clear();
                // Rewinds to the row start, because posDataStart was already moved past this row.
                posDataStart -= widthPix;
                // 0xFF marks the list as raw so the frame code picks 0xA2 and strips the marker;
                // each packed byte holds 8 pixels, the first pixel in bit 0.
                cmdByteList.add((byte) 0xFF);
                for (int j = 0; j < nL; j++) {
                    pixel = (byte) (bitWeight7[allPix[posDataStart + 7]] + bitWeight6[allPix[posDataStart + 6]]
                            + bitWeight5[allPix[posDataStart + 5]] + bitWeight4[allPix[posDataStart + 4]]
                            + bitWeight3[allPix[posDataStart + 3]] + bitWeight2[allPix[posDataStart + 2]]
                            + bitWeight1[allPix[posDataStart + 1]] + allPix[posDataStart + 0]);
                    posDataStart += 8;
                    cmdByteList.add(pixel);
                }
            } else {
                cmdByteList.addAll(byteList);
            }
            // An all-white row becomes white runs covering the width, e.g. 384 pixels give 0x7F,
            // 0x7F, 0x7F, 0x03.
            if (!hasStuff && cmdByteList.size() == 0) {
                dataTrim(len, pixel, cmdByteList);
            }
            if (cmdByteList.size() > 0) {
                aHeight = cmdByteList.size();
                bbuf = new byte[aHeight];
                for (int i = 0; i < cmdByteList.size(); i++) {
                    bbuf[i] = cmdByteList.get(i);
                }
                cutPage += cmdByteList.size();
                sentCmd = Integer.toHexString(aHeight);
                printModelbyte[pntAddr + 0] = 0x51;
                printModelbyte[pntAddr + 1] = 0x78;
                // A run list never exceeds nL entries, so 0xFF first plus exactly nL+1 entries can
                // only mean raw; its length field reports nL and cutPage drops the marker byte.
                if (bbuf[0] == (byte) 0xFF && aHeight == nL + 1) {
                    printModelbyte[pntAddr + 2] = (byte) 0xA2;
                    cutPage -= 1;
                    sentCmd = Integer.toHexString(nL);
                } else {
                    printModelbyte[pntAddr + 2] = (byte) 0xBF;
                }
                printModelbyte[pntAddr + 3] = 0x00;
                printModelbyte[pntAddr + 4] = ConvertUtils.hexString2Bytes(sentCmd)[0];
                printModelbyte[pntAddr + 5] = 0x00;
                if (bbuf[0] == (byte) 0xFF && aHeight == nL + 1) {
                    System.arraycopy(bbuf,1,printModelbyte,pntAddr+6,aHeight-1);
                } else {
                    System.arraycopy(bbuf,0,printModelbyte,pntAddr+6,aHeight);
                }
                if (bbuf[0] == (byte) 0xFF && aHeight == nL + 1) {
                    // The CRC8 covers only the payload; the cursor and packageLength then advance
                    // by 8 plus the payload length.
                    printModelbyte[pntAddr + 6 + nL] = ConvertUtils.calcCrc8(printModelbyte, pntAddr + 6, nL);
                    printModelbyte[pntAddr + 7 + nL] = (byte) 0xFF;
                    pntAddr += 8;
                    pntAddr += nL;
                    packageLength+= 8;
                    packageLength+=nL;

                } else {
                    printModelbyte[pntAddr + 6 + aHeight] = ConvertUtils.calcCrc8(printModelbyte, pntAddr + 6, aHeight);
                    printModelbyte[pntAddr + 7 + aHeight] = (byte) 0xFF;
                    pntAddr += 8;
                    pntAddr += aHeight;
                    packageLength+= 8;
                    packageLength+=aHeight;

                }
            }
        }

        // Adds the fixed prefix size so pageCmdByte holds exactly the bytes written.
        if(0!=energy) {
            cutPage+=28;
            pageCmdByte = new byte[cutPage];
        }else{
            cutPage+=18;
            pageCmdByte = new byte[cutPage];
        }
        System.arraycopy(printModelbyte,0, pageCmdByte,0, pageCmdByte.length);
        return pageCmdByte;
    }

    /**
     * Energy's hex string is converted and its bytes are written index 1 first, then index 0,
     * followed by a CRC8 over those two bytes.
     */
    private byte[] getEnerageByte(int energy) {
        byte[] bytes=new byte[]{0x51,0x78,(byte)0xAF,0x00,0x02,0x00,0,0,0,(byte)0xFF};
        bytes[6]=ConvertUtils.hexString2Bytes(Integer.toHexString(energy))[1];
        bytes[7]=ConvertUtils.hexString2Bytes(Integer.toHexString(energy))[0];
        bytes[8]=ConvertUtils.calcCrc8(bytes,6,2);
        bytes[9]=(byte)0xFF;
        return bytes;
    }

    /**
     * The single data byte is the first converted byte of printSpeed's hex string, followed by its
     * CRC8.
     */
    private byte[] getPrintSpeed(int printSpeed) {
        byte[] bytes=new byte[]{0x51,0x78,(byte)0xBD,0x00,0x01,0x00,0,0,(byte)0xFF};
        bytes[6]=ConvertUtils.hexString2Bytes(Integer.toHexString(printSpeed))[0];
        bytes[7]=ConvertUtils.calcCrc8(bytes,6,1);
        bytes[8]=(byte)0xFF;
        return bytes;
    }

    /**
     * Returns the shared preset array itself; any type other than the two constants gives null.
     */
    private byte[] getPrintModel(int printType) {
        if(printType==TEXT_PRINT_TYPE)
            return print_text;
        if(IMG_PRINT_TYPE==printType)
            return print_img;
        return null;
    }

    /**
     * 修剪数据
     *
     * @param num
     * @param pixel
     * @param cmdByteList
     */
    private void dataTrim(int num, byte pixel, List<Byte> cmdByteList) {
        // Each run byte holds the pixel value in bit 7 and a count of 1 to 127 in the low 7 bits;
        // longer runs split into 127-pixel chunks, e.g. 300 black pixels give 0xFF, 0xFF, 0xAE,
        // and a count of 0 adds nothing.
        String lineData = "";
        while (num > 127) {
            lineData = lineData + pixel + toBinary(127);
            cmdByteList.add(conver2HexToByte(lineData)[0]);
            num -= 127;
            lineData = "";
        }
        if (num > 0) {
            String pixR = toBinary(num);
            lineData = lineData + pixel;
            // Pads the count to 7 digits so the pixel digit lands in bit 7.
            if (pixR.length() < 8) {
                int dif = 8 - 1 - pixR.length();
                for (int f = 0; f < dif; f++) {
                    lineData = lineData + "0";
                }
            }
            lineData = lineData + pixR;
            cmdByteList.add(conver2HexToByte(lineData)[0]);
        }
    }

    /**
     * 将逗号分隔的二进制字符串转化为byte字节
     *
     * @param binaryStr
     * @return
     */
    private byte[] conver2HexToByte(String binaryStr) {
        // dataTrim never adds commas, so this yields one byte; an 8-digit string starting with 1
        // wraps to a negative byte on the cast.
        String[] tmp = binaryStr.split(",");
        byte[] rsl = new byte[tmp.length];
        for (int i = 0; i < rsl.length; i++) {
            rsl[i] = (byte) Long.parseLong(tmp[i], 2);
        }
        return rsl;
    }

    /**
     * 十进制转二进制
     *
     * @param num
     * @return
     */
    private String toBinary(int num) {//10进制参数,转换为2进制
        // Returns an empty string for 0; the callers here pass only 1 to 127.
        StringBuilder s = new StringBuilder();
        int two = 2;//二进制
        while (num != 0) {
            s.append(num % two);
            num /= two;
        }
        return s.reverse().toString();
    }

    /**
     * 根据一张bitmap的像素点数据 来匹配new一个每个像素点大小的byte数组。
     * 用于装这个bitmap的数据，可以将0xFF,0xFF,0xFF的像素点认为是白色，
     * 否则为是黑色
     *
     * @param bitmap
     * @return
     */
    private byte[] bitmapToBWPix(Bitmap bitmap) {
        // Only an exact 0xFFFFFFFF pixel (opaque white) becomes 0; every other colour, transparent
        // white included, becomes 1.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        byte[] data = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap
                .getHeight());
        for (int i = 0; i < bitmap.getHeight(); i++) {
            for (int j = 0; j < bitmap.getWidth(); j++) {
                if (pixels[bitmap.getWidth() * i + j] == 0xffffffff) {
                    data[bitmap.getWidth() * i + j] = 0x00;
                } else {
                    data[bitmap.getWidth() * i + j] = 0x01;

                }
            }
        }
        return data;
    }


    /**
     * Uses the lowest 8 bits of each int as gray; pixels above the average minus 13 become 0, all
     * others become 1. xSize and ySize must be non-zero for the average.
     */
    private void format_K_threshold(int[] orgpixels, int xSize, int ySize, byte[] desbits) {
        int grayTotal = 0;
        int k = 0;
        int i, j, gray;
        for (i = 0; i < ySize; ++i) {
            for (j = 0; j < xSize; ++j) {
                gray = orgpixels[k++] & 0xff;
                grayTotal += gray;
            }
        }

        // e.g. an average of 140 sets the cutoff at 127, so gray 128 gives 0 and gray 127 gives 1.
        int grayave = grayTotal / ySize / xSize;
        k = 0;
        int kgray = grayave - 13;
        for (i = 0; i < ySize; ++i) {
            for (j = 0; j < xSize; ++j) {
                gray = orgpixels[k] & 0xff;
                if (gray == 0) {
                    desbits[k] = 1;
                } else if (gray > kgray) {
                    desbits[k] = 0;
                } else {
                    desbits[k] = 1;
                }
                k++;
            }
        }
    }

}
