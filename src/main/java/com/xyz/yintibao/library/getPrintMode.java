/*
 * Static pass-through returning PrinterModel.getModel's result for a name.
 */
package com.xyz.yintibao.library;

public class getPrintMode {
    private static PrinterModel model;

    public static PrinterModel.DataBean getPrintMode(String bleName) {
        return PrinterModel.getModel(bleName);
    }
}
