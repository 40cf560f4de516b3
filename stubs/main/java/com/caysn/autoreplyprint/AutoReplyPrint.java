/*
 * Replacement for the AutoReplyPrint printer SDK (com.caysn.autoreplyprint, a native library that no registry serves),
 * not its code: the members the plug-ins call, with JNA's types, and INSTANCE a Java implementation over
 * android.bluetooth (AutoReplyPrintImpl).
 */
package com.caysn.autoreplyprint;

import android.graphics.Bitmap;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface AutoReplyPrint {
    AutoReplyPrint INSTANCE = new AutoReplyPrintImpl();

    interface CP_OnBluetoothDeviceDiscovered_Callback extends Callback {
        void CP_OnBluetoothDeviceDiscovered(String deviceName, String deviceAddress, Pointer privateData);
    }

    interface CP_OnPortClosedEvent_Callback extends Callback {
        void CP_OnPortClosedEvent(Pointer handle, Pointer privateData);
    }

    /** Reports the bonded devices, then those a discovery finds, until timeout ms pass or cancel holds non-zero. */
    void CP_Port_EnumBtDevice(int timeout, IntByReference cancel, CP_OnBluetoothDeviceDiscovered_Callback onDiscovered, Pointer privateData);

    /** Opens an SPP connection to the address; Pointer.NULL if it cannot. */
    Pointer CP_Port_OpenBtSpp(String address, int autoReplyMode);

    /** Writes count bytes of the buffer; the number written, or -1. */
    int CP_Port_Write(Pointer handle, byte[] buffer, int count, int timeout);

    boolean CP_Port_Close(Pointer handle);

    boolean CP_Port_AddOnPortClosedEvent(CP_OnPortClosedEvent_Callback onClosed, Pointer privateData);

    boolean CP_Port_RemoveOnPortClosedEvent(CP_OnPortClosedEvent_Callback onClosed);

    /** Sends ESC/POS "clear buffer" (DLE DC4 8). */
    boolean CP_Printer_ClearPrinterBuffer(Pointer handle);

    /** The printer's battery level in percent, or -1 when it does not answer within timeout ms. */
    int CP_Proto_QueryBatteryLevel(Pointer handle, int timeout);

    class CP_Pos_PrintRasterImageFromData_Helper {
        /**
         * Prints the bitmap, scaled to dstw x dsth, as an ESC/POS raster image (GS v 0), binarised by error diffusion
         * when binaryzationMethod is 2 and by the middle grey otherwise; compression is not offered.
         */
        public static boolean PrintRasterImageFromBitmap(Pointer handle, int dstw, int dsth, Bitmap bitmap,
                                                         int binaryzationMethod, int compressionMethod) {
            return ((AutoReplyPrintImpl) INSTANCE).printRaster(handle, dstw, dsth, bitmap, binaryzationMethod);
        }
    }
}
