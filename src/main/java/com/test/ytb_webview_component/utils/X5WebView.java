/*
 * WebView of the com.tencent.smtt.sdk library with the (Context, AttributeSet) constructor that
 * layout inflation calls.
 */
package com.test.ytb_webview_component.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class X5WebView extends WebView {
    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
