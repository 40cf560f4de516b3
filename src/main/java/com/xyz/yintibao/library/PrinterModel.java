/*
 * Describes printer models as DataBean records of print width, height unit, MTU, speed and energy
 * settings. Static getModel builds a fresh record from a hard-coded table of four model numbers
 * and returns null for anything else; ImageUtils reads printSize, size and oneLength from it. An
 * instance can instead hold a list of records, searched by model number through getModel1.
 * getLYEneragyList supplies a fixed list of energy values.
 */
package com.xyz.yintibao.library;

import java.util.ArrayList;
import java.util.List;

public class PrinterModel {
    /**
     * Filled through setData; it stays null until then, which getModel1 treats like an empty list.
     */
    private List<PrinterModel.DataBean> data;

    public List<PrinterModel.DataBean> getData() {
        return data;
    }

    public void setData(List<PrinterModel.DataBean> data) {
        this.data = data;
    }

    /**
     * Linear search returning the first record whose modelNo equals the argument, or null when the
     * list is unset, empty or has no match.
     */
    public PrinterModel.DataBean getModel1(String modelNo) {
        if (data == null || data.size() == 0) return null;
        for (PrinterModel.DataBean model : data) {
            if (model.getModelNo().equals(modelNo)) return model;
        }
        return null;
    }

    /**
     * Each call returns a new DataBean, so changes made through its setters do not reach later
     * calls. The literal sits on the left of equals, so a null modelNo yields null rather than
     * throwing. The four entries differ only in model number, name, head name, paper and print
     * width (576 for MX03, 384 for the rest) and the three energy values.
     */
    public static PrinterModel.DataBean getModel(String modelNo) {
        if ("GT01".equals(modelNo)) {
            return new PrinterModel.DataBean("GT01", "", 0, 2, 384,
                    384, 8, "GT01-", true, 200, 55, 45, 123, 83, true, 2, 4, false,
                    12000, 12000, 12000, true);
        } else if ("GT02".equals(modelNo)) {
            return new PrinterModel.DataBean("GT02", " ", 0, 2, 384,
                    384, 8, "GT02-", true, 200, 55, 45, 123, 83, true, 2, 4, false,
                    8000, 8000, 8000, true);
        } else if ("MX02".equals(modelNo)) {
            return new PrinterModel.DataBean("MX02", " ", 0, 2, 384,
                    384, 8, "MX02-", true, 200, 55, 45, 123, 83, true, 2, 4, false,
                    20000, 20000, 20000, true);
        } else if ("MX03".equals(modelNo)) {
            return new PrinterModel.DataBean("MX03", " ", 0, 2, 576,
                    576, 8, "MX03-", true, 200, 55, 45, 123, 83, true, 2, 4, false,
                    20000, 20000, 20000, true);
        }

        return null;
    }

    /**
     * Fourteen entries, seven ascending values each listed twice, from 5000 to 20000; a new list
     * is built on each call, so callers may modify it.
     */
    public static ArrayList<Integer> getLYEneragyList() {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(5000);
        list.add(5000);
        list.add(7000);
        list.add(7000);
        list.add(9500);
        list.add(9500);
        list.add(12000);
        list.add(12000);
        list.add(15000);
        list.add(15000);
        list.add(18000);
        list.add(18000);
        list.add(20000);
        list.add(20000);
        return list;
    }

    /**
     * Positional record for one model; interval, newCompress, useSPP and the three energies have
     * getters but no setters, so they are fixed at construction.
     */
    public static class DataBean {
        private boolean hasId;

        public boolean isHasId() {
            return hasId;
        }

        public void setHasId(boolean hasId) {
            this.hasId = hasId;
        }

        private int thinEneragy;
        private int moderationEneragy;
        private int deepenEneragy;

        public int getThinEneragy() {
            return thinEneragy;
        }

        public int getModerationEneragy() {
            return moderationEneragy;
        }

        public int getDeepenEneragy() {
            return deepenEneragy;
        }

        /**
         * Maps 0, 1 and 2 to thin, moderation and deepen energy; any other level, negative or too
         * large, falls back to moderation. Example: GT02 with level 5 returns 8000.
         */
        public int getEneragy(int level) {
            if (level == 0) {
                return getThinEneragy();
            } else if (level == 1) {
                return getModerationEneragy();
            } else if (level == 2) {
                return getDeepenEneragy();
            }
            return getModerationEneragy();
        }

        private int interval;

        public int getInterval() {
            return interval;
        }

        public int getImgMTU() {
            return imgMTU;
        }


        /**
         * Image and text MTU are kept apart (123 and 83 in the built-in table), and unlike most
         * settings both can be changed through setters.
         */
        private int textMTU;

        public int getTextMTU() {
            return textMTU;
        }

        public void setTextMTU(int textMTU) {
            this.textMTU = textMTU;
        }

        public void setImgMTU(int imgMTU) {
            this.imgMTU = imgMTU;
        }

        private int imgMTU;

        public boolean isNewCompress() {
            return newCompress;
        }

        private boolean newCompress;

        public boolean isUseSPP() {
            return useSPP;
        }

        private boolean useSPP;

        public void setPaperNum(int paperNum) {
            this.paperNum = paperNum;
        }

        public int getPrintSize() {
            return printSize;
        }

        public void setPrintSize(int printSize) {
            this.printSize = printSize;
        }

        /**
         * Target width in pixels that ImageUtils.fitBitmap scales images to; 384 or 576 in the
         * built-in table.
         */
        private int printSize;

        public int getPaperNum() {
            return paperNum;
        }

        private int paperNum;
        private int imgPrintSpeed;

        public int getImgPrintSpeed() {
            return imgPrintSpeed;
        }

        public void setImgPrintSpeed(int imgPrintSpeed) {
            this.imgPrintSpeed = imgPrintSpeed;
        }

        public int getTextPrintSpeed() {
            return textPrintSpeed;
        }

        public void setTextPrintSpeed(int textPrintSpeed) {
            this.textPrintSpeed = textPrintSpeed;
        }

        private int textPrintSpeed;

        public int getDevdpi() {
            return devdpi;
        }

        public void setDevdpi(int devdpi) {
            this.devdpi = devdpi;
        }

        private int devdpi;

        public String getHeadName() {
            return headName;
        }

        public void setHeadName(String headName) {
            this.headName = headName;
        }

        private String headName;
        /**
         * Divisor in ImageUtils.getPrintHeight, which then divides by 10 and rounds up; 8 for
         * every built-in model.
         */
        private int oneLength;

        public int getOneLength() {
            return oneLength;
        }

        public void setOneLength(int oneLength) {
            this.oneLength = oneLength;
        }

        private String modelNo;
        private String modelName;
        private int model;
        /**
         * ImageUtils shrinks the print width to 70% when this is 8 or 4; the built-in models all
         * use 2.
         */
        private int size;
        private int paperSize;

        /**
         * All 22 arguments are positional and most are int, so swapping two of them still
         * compiles. The built-in table passes GT01 as size 2, paper and print width 384, oneLength
         * 8, devdpi 200, image and text speed 55 and 45, image and text MTU 123 and 83, paperNum 2
         * and interval 4.
         */
        public DataBean(String modelNo, String modelName, int model, int size, int paperSize,
                        int printSize, int oneLength, String headName, boolean canChangeMTU, int devdpi, int imgPrintSpeed,
                        int textPrintSpeed, int imgMTU, int textMTU, boolean newCompress, int paperNum, int interval, boolean useSPP,
                        int thinEneragy, int moderationEneragy, int deepenEneragy, boolean hasId) {
            this.modelNo = modelNo;
            this.modelName = modelName;
            this.model = model;
            this.size = size;
            this.paperSize = paperSize;
            this.printSize = printSize;
            this.oneLength = oneLength;
            this.headName = headName;
            this.canChangeMTU = canChangeMTU;
            this.devdpi = devdpi;
            this.imgPrintSpeed = imgPrintSpeed;
            this.textPrintSpeed = textPrintSpeed;
            this.imgMTU = imgMTU;
            this.textMTU = textMTU;
            this.newCompress = newCompress;
            this.paperNum = paperNum;
            this.interval = interval;
            this.useSPP = useSPP;
            this.thinEneragy = thinEneragy;
            this.moderationEneragy = moderationEneragy;
            this.deepenEneragy = deepenEneragy;
            this.hasId = hasId;
        }

        public String getModelNo() {
            return modelNo;
        }

        public void setModelNo(String modelNo) {
            this.modelNo = modelNo;
        }

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public int getModel() {
            return model;
        }

        public void setModel(int model) {
            this.model = model;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getPaperSize() {
            return paperSize;
        }

        public void setPaperSize(int paperSize) {
            this.paperSize = paperSize;
        }


        public boolean isCanChangeMTU() {
            return canChangeMTU;
        }

        public void setCanChangeMTU(boolean canChangeMTU) {
            this.canChangeMTU = canChangeMTU;
        }

        /**
         * True for every built-in model.
         */
        private boolean canChangeMTU;
    }
}
