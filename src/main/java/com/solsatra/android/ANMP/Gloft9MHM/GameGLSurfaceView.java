package com.solsatra.android.ANMP.Gloft9MHM;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game's own GL surface: an ES 2 context, the game's config chooser and GameRenderer.
 */
public class GameGLSurfaceView extends GLSurfaceView {
  // a: frames only clear, b: nativePause is pending, c: frames render
  public static boolean a = false;
  public static boolean b = false;
  public static boolean c = false;

  public GameGLSurfaceView(Context context) {
    super(context);
    setEGLContextClientVersion(2);
    setEGLConfigChooser(new GameGLSurfaceView$ConfigChooser(8, 8, 8, 0, 24, 8));
    setRenderer(new GameRenderer(context, this));
  }

  public static native void nativeSetFocus(int focus);

  public static native void nativePause();

  public static native void nativeResume();
}
