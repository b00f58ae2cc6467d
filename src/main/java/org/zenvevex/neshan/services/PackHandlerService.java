/*
 * When a network connection is present, requests new packs from PackManager on a separate thread,
 * so onHandleIntent returns immediately. Any Throwable from the request, errors included, is
 * caught and printed, so a failure does not reach the thread's uncaught-exception handler.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.zenvevex.neshan.data.request.PackManager;
import org.zenvevex.neshan.handler.AppHelper;

public class PackHandlerService extends IntentService {


    public PackHandlerService() {
        super("PackHandlerService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        runPackHandler();
    }


    private void runPackHandler() {
        if (AppHelper.hasNetworkConnection(this)) {
            final Context context = PackHandlerService.this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Request for new packs
                        PackManager.getInstance(context).requestPacks();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                }
            }).start();
        }
    }
}
