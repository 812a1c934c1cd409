/*
 * Drives the native game from GLSurfaceView callbacks: onSurfaceCreated initialises the native
 * side with the display size, onSurfaceChanged forwards resizes, and onDrawFrame either clears to
 * black or calls nativeRender depending on flags held in GameGLSurfaceView. The context, keyboard
 * helper and surface view are kept in static fields shared by every instance. The static keyboard
 * and buffer-swap helpers forward to Host.
 */
package com.solsatra.android.ANMP.Gloft9MHM;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.lorvolin.ninemm.Host;

class GameRenderer implements GLSurfaceView.Renderer {
  public static Context a = null;
  public static boolean b = false;
  private static u keyboard = null;
  private static GameGLSurfaceView surfaceView = null;
  private static int renderState = 0;
  // Number of frames cleared to black since the surface was created
  public int c = 0;

  public GameRenderer(Context context, GameGLSurfaceView surfaceView) {
    a = context;
    // The keyboard object is built from the context just stored in a.
    keyboard = new u(a, surfaceView);
    GameRenderer.surfaceView = surfaceView;
  }

  public static void destroy() {
    // Only the context is cleared; the keyboard and surface view stay referenced.
    a = null;
  }

  public static u getKeyboard() {
    return keyboard;
  }

  public static byte[] getKeyboardText() {
    return Host.keyboardText();
  }

  /**
   * Returns 0 whatever the extension string contains.
   */
  private static int getTextureCompression(GL10 gl10) {
    String extensions = gl10.glGetString(GL10.GL_EXTENSIONS);
    int atc = extensions.indexOf("GL_AMD_compressed_ATC_texture");
    int pvr = extensions.indexOf("GL_IMG_texture_compression_pvrtc");
    Log.d("Solsatra", "[Render] Got TextureCompression PVRT...!");
    return 0;
  }

  public static int isKeyboardVisible() {
    return Host.keyboardVisible();
  }

  private native void nativeDestroy();

  private static native void nativeInit(int width, int height, int renderType);

  private static native void nativeRender();

  private static native void nativeResize(int width, int height);

  public static native void onKeyboardFinish();

  public static void setKeyboard(int type, String title, int maxLength) {
    Host.keyboard(type, title, maxLength);
  }

  public static void swapEGLBuffers() {
    Host.swap();
  }

  @Override
  public void onDrawFrame(GL10 gl10) {
    if (GameGLSurfaceView.a) {
      gl10.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
      gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
      // The pause request is used once: nativePause runs on the first frame that sees b set, and
      // then b is cleared.
      if (GameGLSurfaceView.b) {
        GameGLSurfaceView.nativePause();
        GameGLSurfaceView.b = false;
      }
    } else {
      // Clearing stops after 30 frames, while nativeRender runs on every frame that
      // GameGLSurfaceView.c allows, cleared or not.
      if (this.c < 30) {
        gl10.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl10.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        this.c++;
      }
      if (GameGLSurfaceView.c) {
        nativeRender();
      }
      gl10.glDisable(GL10.GL_POLYGON_OFFSET_FILL);
    }
  }

  @Override
  public void onSurfaceChanged(GL10 gl10, int width, int height) {
    nativeResize(width, height);
  }

  @Override
  public void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig) {
    Log.d("Solsatra", "[GameRenderer] onSurfaceCreated!");
    String extensions = gl10.glGetString(GL10.GL_EXTENSIONS);
    int atc = extensions.indexOf("GL_AMD_compressed_ATC_texture");
    int pvr = extensions.indexOf("GL_IMG_texture_compression_pvrtc");
    Log.d("Solsatra", "[Render] Got TextureCompression PVRT...!");
    GLGame.c = 0;
    // a must hold an Activity here, or the cast throws.
    Display defaultDisplay = ((Activity) a).getWindowManager().getDefaultDisplay();
    int width = defaultDisplay.getWidth();
    int height = defaultDisplay.getHeight();
    // Make width the shorter side
    if (width >= height) {
      int swap = width;
      width = height;
      height = swap;
    }
    GLResLoader.init();
    Log.d("Solsatra", "[Render] before nativeinit...!");
    GLGame.nativeInit();
    Log.d("Solsatra", "[Render] after nativeinit...!");
    // The longer side goes first: a 1080x2400 display gives width 1080 and height 2400, so this
    // calls nativeInit(2400, 1080, GLGame.i).
    nativeInit(height, width, GLGame.i);
    Log.d("Solsatra", "[Render] Nativeinit... OK!");
    // Resetting c restarts the 30 black frames each time the surface is created again.
    this.c = 0;
  }
}
