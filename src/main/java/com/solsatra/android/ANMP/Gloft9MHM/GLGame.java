package com.solsatra.android.ANMP.Gloft9MHM;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import org.lorvolin.ninemm.Host;

/**
 * The game's activity. The host fills the static fields and drives the natives, which the engine
 * implements.
 */
public class GLGame extends Activity {
  public static Context a = null;
  public static Context h = null;
  public static int c = 0;
  public static int i = 0;
  // EGL config branch: 1 asks for the spec with depth, 0 for the one without
  public static int d = 0;

  public static native void nativeInit();

  public static native void nativeSetOnKeyDown(int keyCode);

  public static native void nativeSetOnKeyUp(int keyCode);

  public static native void nativeTouchPressed(int x, int y, int id);

  public static native void nativeTouchMoved(int x, int y, int id);

  public static native void nativeTouchReleased(int x, int y, int id);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Host.start(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Host.resume();
  }

  @Override
  protected void onPause() {
    Host.pause();
    super.onPause();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return Host.key(keyCode, true) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return Host.key(keyCode, false) || super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Host.destroy();
  }
}
