package org.privozo.probe;

import android.content.res.AssetManager;

public final class GameRuntime {
    /**
     * Native entry that receives the asset manager, game data directory, APK path and activity.
     */
    public static native void prepare(AssetManager assets, String dataDir, String apkPath, Object activity);
}
