/*
 * Starts fir.im crash collection when the app process is created, before the base onCreate runs.
 */
package com.briverix.readinghelperstu.crach;

import android.app.Application;

import im.fir.sdk.FIR;

/**
 * 初始化 fir.im 崩溃收集的 Application
 */
public class CrachApplication extends Application {


    
    @Override
    public void onCreate() {
        FIR.init(this);
        super.onCreate();
    }

}
