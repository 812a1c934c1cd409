package org.privozo.probe;

import android.content.res.AssetManager;

public final class GameRuntime {
    /**
     * Native entry that receives the asset manager, APK path and internal files directory.
     */
    public static native void prepare(AssetManager assets, String apkPath, String internalFiles, Object resourceLoader);
}
