/*
 * Application subclass that initialises the LitePal database once, when the process starts, and
 * holds the one shared serial driver in a static field.
 */
package com.raldebex.xuning;

import android.app.Application;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import org.litepal.LitePal;

public class MyApp extends Application {

    // Created by MainActivity.onCreate; every serial path goes through it.
    public static CH34xUARTDriver driver;

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
    }
}
