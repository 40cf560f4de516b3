/*
 * Listener with one method per stage of a data transfer.
 */
package com.pritarel.ptlib.impl;

public interface PtDataTransitCallBack {
    void onPrepare();

    void onTransiting();

    void onFinish();
}
