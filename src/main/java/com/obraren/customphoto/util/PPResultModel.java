/*
 * Plain holder for one outcome: a code, a message, and data, which pp_cilp fills with the saved
 * JPEG's path.
 */
package com.obraren.customphoto.util;

public class PPResultModel {
    public int code;
    public String msg;
    public String data;

    public PPResultModel(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
