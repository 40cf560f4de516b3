/*
 * Listener for a state check, answered by onStateOk or onStateNg.
 */
package com.pritarel.ptlib.impl;

public interface PtStateCheckCallBack {
    void onStateOk();

    void onStateNg();
}
