/*
 * Process-wide static state for the current printer and print job. It holds the printer's reported
 * details, which reSetCurrentPtInfo clears, and the job's bitmap and flags, which
 * reSetPtLabelPrintFinishOrExitEdit partly clears. It also holds label paper settings that neither
 * reset touches.
 */
package com.pritarel.ptlib.printer;

import android.graphics.Bitmap;

// 当前打印机与打印任务的状态
public class VsonPtConfig {
    public enum LabelPaperType {continuous, gap}

    // 已连接打印机上报的信息
    public static int ptDot = 0;
    public static String ptAddress;
    public static String ptType;
    public static int ptChip;
    public static int ptVersion;
    public static boolean supportPtOta = false;
    public static boolean supportPrintLabel = false;

    // 打印任务
    public static Bitmap printBitmap;
    public static boolean doPrintPic = false;
    public static boolean doPrintSavedLabelPic = false;
    public static LabelPaperType PT_LABEL_TYPE = LabelPaperType.continuous;
    public static int PT_TAG_HEIGHT = 0;
    public static float PT_TAG_INTERVAL = 0f;

    private static final int DOTS_PER_MM = 8;

    public static void reSetCurrentPtInfo() {
        ptDot = 0;
        ptAddress = null;
        ptType = null;
        ptChip = 0;
        ptVersion = 0;
        supportPtOta = false;
        supportPrintLabel = false;
    }

    // 已保存标签的打印结束(或退出编辑)
    public static void reSetPtLabelPrintFinishOrExitEdit() {
        doPrintSavedLabelPic = false;
        printBitmap = null;
    }

    // 打印结束时走纸 mm 毫米所需的点行数
    public static int calculationSkipNumAtPrintEnd(float mm) {
        // Rounds to whole dot lines at 8 per mm: 10 mm gives 80, and 2.3 mm gives round(18.4) =
        // 18.
        return Math.round(mm * DOTS_PER_MM);
    }
}
