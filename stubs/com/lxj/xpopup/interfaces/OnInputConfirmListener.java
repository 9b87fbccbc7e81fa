/*
 * Stand-in for XPopup's input listener, which no registry serves.
 */
package com.lxj.xpopup.interfaces;

public interface OnInputConfirmListener {

    void onConfirm(String text);
}
