package com.solsatra.android.ANMP.Gloft9MHM;

/**
 * The engine's resource loader. init is implemented by the engine.
 */
public class GLResLoader {
  public static native void init();
}
