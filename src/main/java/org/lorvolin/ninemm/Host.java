/*
 * Connects an Android activity to a game whose classes sit under
 * com.solsatra.android.ANMP.Gloft9MHM and are reached only by reflection. start builds a
 * full-screen layout with a status line and hands the rest to a GameStarter thread. As the
 * GLSurfaceView renderer, the first onSurfaceChanged runs the game's init methods and each later
 * frame calls the stored draw method. pause and resume change the volatile active flag from other
 * threads and queue work on the GL thread, where applyMode turns that change into focus, pause or
 * resume calls. Any failure sets failed, which stops rendering and shows the error text.
 */
package org.lorvolin.ninemm;

import bridge.EventQueue;
import bridge.GameStarter;
import bridge.HostTaskRunnable;
import bridge.InputDispatcher;
import bridge.ReflectiveInvokeRunnable;
import bridge.TextInputRunnable;
import bridge.TextUpdater;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public final class Host implements GLSurfaceView.Renderer {
    public final Activity activity;
    public TextView statusText;

    public GLSurfaceView surfaceView;

    public AlertDialog dialog;

    public Method touchPressedMethod;

    public Method drawMethod;

    public Method keyUpMethod;

    public Method keyDownMethod;

    public Method resumeMethod;

    public Method pauseMethod;

    public Method setFocusMethod;

    public Method touchReleasedMethod;

    public Method touchMovedMethod;

    /**
     * Requested run state, written by pause and resume off the GL thread; applyMode compares it
     * with modeApplied.
     */
    public volatile boolean active = true;

    /**
     * Set only after all game init calls in onSurfaceChanged succeed; applyMode, onDrawFrame and
     * key do nothing before then.
     */
    public volatile boolean rendererReady = false;

    /**
     * Set by reportError and never cleared here, so one failure stops all further drawing, mode
     * changes and key forwarding.
     */
    public volatile boolean failed = false;

    /**
     * Mode last passed to the game; it starts true, so a host that is active from the start needs
     * no resume call.
     */
    public boolean modeApplied = true;

    public final EventQueue touchQueue = new EventQueue();

    /**
     * Frames drawn since lastFrameTime, a System.nanoTime value; together they give the FPS text
     * shown about once per second.
     */
    public int frameCount = 0;

    public long lastFrameTime = 0;

    /**
     * Placeholder size until onSurfaceChanged reports the real one.
     */
    public int surfaceWidth = 960;

    public int surfaceHeight = 540;

    public static volatile boolean keyboardShown = false;

    public static volatile byte[] keyboardTextBytes = new byte[0];

    /**
     * Host made by the latest start call; the static key, keyboard, pause and resume entry points
     * go through it and do nothing while it is null.
     */
    public static Host current;

    public Host(Activity activity) {
        this.activity = activity;
    }

    public static void start(Activity activity) {
        final Host host = new Host(activity);
        current = host;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final FrameLayout root = new FrameLayout(activity);
        host.statusText = new TextView(activity);
        host.statusText.setText("SAMPLESITE.EXAMPLE\nPreparing game files");
        host.statusText.setTextColor(Color.WHITE);
        host.statusText.setBackgroundColor(0x99000000);
        host.statusText.setPadding(10, 5, 10, 5);
        host.statusText.setTextSize(12f);

        activity.setContentView(root);
        root.addView(host.statusText);

        // Preparation runs on its own thread so start returns at once with the status text
        // visible.
        Thread starter = new Thread(new GameStarter(host, root, 0), "9mm-prepare");
        starter.start();
    }

    // Sets a static field of a game class by reflection.
    public static void setStaticField(String className, String fieldName, Object value) throws ClassNotFoundException,
            IllegalAccessException, NoSuchFieldException {
        // className is relative to the game package, so "GLGame" resolves to
        // com.solsatra.android.ANMP.Gloft9MHM.GLGame; setAccessible allows private fields, and the
        // null target means the field must be static.
        Field field = Class.forName("com.solsatra.android.ANMP.Gloft9MHM.".concat(className)).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    // Applies a pending pause/resume state change to the game.
    public final void applyMode() {
        // Acts only when active differs from the last applied mode, and never before init or after
        // a failure. active is read once, so a change made meanwhile is applied by the next call.
        boolean mode = active;
        if (!rendererReady || failed || modeApplied == mode) {
            return;
        }
        try {
            // Touches queued under the old mode are dispatched before the game is told about the
            // change.
            touchQueue.flush(new InputDispatcher(this));
            setFocusMethod.invoke(null, mode ? 1 : 0);
            if (mode) {
                resumeMethod.invoke(null);
            } else {
                pauseMethod.invoke(null);
            }
            modeApplied = mode;
            // Resetting the counters keeps time spent paused out of the next FPS figure.
            frameCount = 0;
            lastFrameTime = System.nanoTime();
        } catch (Throwable e) {
            reportError(e);
        }
    }

    public final void reportError(Throwable error) {
        // Reflective calls wrap the game's own exception, so its cause is what gets logged and
        // shown.
        if (error instanceof InvocationTargetException) {
            error = error.getCause();
        }
        Log.e("NINEMM", "Compatibility probe failed", error);
        failed = true;
        final String text = error.toString();
        // This is usually reached from the GL thread, so the status text is changed through the UI
        // thread.
        activity.runOnUiThread(new TextUpdater(1, text, this));
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i("NINEMM", "GPU " + gl.glGetString(GL10.GL_RENDERER) + " extensions=" + gl.glGetString(GL10.GL_EXTENSIONS));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (failed) {
            return;
        }
        try {
            // The first size change runs the three init calls in this order and later changes only
            // resize; rendererReady becomes true only after all three succeed, so a failure midway
            // leaves it false and sets failed.
            if (!rendererReady) {
                findMethod("GLResLoader", "init").invoke(null);
                findMethod("GLGame", "nativeInit").invoke(null);
                findMethod("GameRenderer", "nativeInit", int.class, int.class, int.class).invoke(null, width, height, 0);
                rendererReady = true;
                lastFrameTime = System.nanoTime();
            } else {
                findMethod("GameRenderer", "nativeResize", int.class, int.class).invoke(null, width, height);
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!rendererReady || failed) {
            return;
        }
        // A pending pause or resume reaches the game before drawing; the check below then skips
        // the frame while paused or after applyMode failed.
        applyMode();
        if (!active || failed) {
            return;
        }
        // Queued touches are delivered on the GL thread just before each draw.
        touchQueue.flush(new InputDispatcher(this));
        try {
            drawMethod.invoke(null);
            ++frameCount;
            long now = System.nanoTime();
            // The rate divides by the real elapsed time: 58 frames over 1,020,000,000 ns gives
            // 56.9. Locale.ROOT keeps a dot as the decimal mark.
            if (now - lastFrameTime >= 1000000000l) {
                double fps = frameCount * 1000000000.0 / (now - lastFrameTime);
                String text = String.format(Locale.ROOT, "%.1f FPS", fps);
                activity.runOnUiThread(new TextUpdater(0, text, this));
                frameCount = 0;
                lastFrameTime = now;
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    public static Method findMethod(String className, String name, Class... parameters) throws ClassNotFoundException,
            NoSuchMethodException {
        // Resolves names the same way as setStaticField; parameters must match the declared types
        // exactly, so nativeResize needs two int.class entries.
        Class<?> target = Class.forName("com.solsatra.android.ANMP.Gloft9MHM.".concat(className));
        Method method = target.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    public static void destroy() {
        // Ends the whole process at once instead of finishing the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean key(int keyCode, boolean down) {
        Host host = current;
        if (host == null || host.surfaceView == null || !host.rendererReady || host.failed) {
            return false;
        }
        // Only Back and Menu are consumed and forwarded on the GL thread. Other keys return
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Queued so that the game's key handling runs on the GL thread, the thread its drawing
            // uses.
            host.surfaceView.queueEvent(new ReflectiveInvokeRunnable(down, host, keyCode));
            return true;
        }
        return false;
    }

    public static void keyboard(int visible, String text, int flags) {
        Host host = current;
        if (host == null) {
            return;
        }
        // visible and text are handed to the UI thread for the soft keyboard change.
        TextInputRunnable action = new TextInputRunnable(visible, text, host);
        host.activity.runOnUiThread(action);
    }

    public static byte[] keyboardText() {
        // A copy is returned so callers cannot change the shared array.
        return keyboardTextBytes.clone();
    }

    public static int keyboardVisible() {
        return keyboardShown ? 1 : 0;
    }

    public static void pause() {
        Host host = current;
        if (host == null) {
            return;
        }
        host.active = false;
        // Touches still pending are dropped instead of being delivered after the pause.
        host.touchQueue.reset();
        if (host.surfaceView != null) {
            // Continuous frames stop, and the queued task still gets a turn on the GL thread,
            // where mode changes are applied.
            host.surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            host.surfaceView.queueEvent(new HostTaskRunnable(host, 0));
        }
    }

    public static void resume() {
        Host host = current;
        if (host == null) {
            return;
        }
        host.active = true;
        if (host.surfaceView != null) {
            // Here the task is queued before continuous rendering restarts.
            host.surfaceView.queueEvent(new HostTaskRunnable(host, 0));
            host.surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }
    }

    public static void swap() {
        // Uses the display and draw surface current on the calling thread, so it only presents a
        // frame when called on the GL thread.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetCurrentDisplay();
        EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        egl.eglSwapBuffers(display, surface);
    }
}
