/*
 * Stand-in for CSN's printer SDK callback, which no registry serves: the printer connection's events.
 */
package com.csnprintersdk.csnio.csnbase;

public interface CSNIOCallBack {

    void OnOpen();

    void OnOpenFailed();

    void OnClose();
}
