package com.pelvazo.android.face_api;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.pelvazo.android.face_api.model.FaceModelLoader;

import kotlin.jvm.internal.Intrinsics;

public final class FaceApp extends Application {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public FaceModelLoader modelLoader;

    public final FaceModelLoader getModelLoader() {
        if (modelLoader != null) {
            return modelLoader;
        }
        // Throws because the loader has not been initialized yet
        Intrinsics.throwUninitializedPropertyAccessException("modelLoader");
        // Unreachable, as that call always throws; it tells the compiler the method never falls
        // through without a value.
        throw null;
    }

    /**
     * 10000 milliseconds, that is ten seconds.
     */
    public long timeoutMillis = 10000L;

    public final DelayedTask preloadTask = new DelayedTask(18, this);

    @Override
    public final void onCreate() {
        super.onCreate();
        // Must be assigned before the getModelLoader() call below, which fails while the field is
        // null.
        modelLoader = new FaceModelLoader(this);
        final FaceModelLoader loader = getModelLoader();
        final FaceAppListener listener = new FaceAppListener(10, this);
        // The listener is registered before the task is posted and load() is called, so it is
        // already in the list when loading starts.
        loader.listeners.add(listener);
        loader.handler.post(new ModelLoaderTask(loader, 17, listener));
        getModelLoader().load();
    }
}
