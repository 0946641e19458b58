/*
 * Starts loading the face model right away when the device finishes booting or this app's package
 * is replaced, using state held on the application object.
 */
package com.pelvazo.android.face_api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_BOOT_COMPLETED:
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                    Log.i("AcmeFaceModel", "Preloading face model (" + intent.getAction() + ")");
                    final FaceApp app = (FaceApp) context.getApplicationContext();
                    // Cancels any pending run of the application's preload task on the main-thread
                    // handler before calling load directly.
                    app.handler.removeCallbacks(app.preloadTask);
                    app.getModelLoader().load();
                    return;
            }
        }
    }
}
