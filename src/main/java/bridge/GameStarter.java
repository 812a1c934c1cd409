/*
 * Starts the game in two steps chosen by mode: mode 0 installs the bundled game data and then
 * posts a mode 1 instance to the UI thread, and mode 1 loads the native libraries, stores the
 * resolved native entry points in fields of the Host, and puts a GLSurfaceView rendered by the
 * Host into the layout. Any Throwable in either step goes to host.reportError instead of
 * propagating. The touch methods found here are the ones InputDispatcher invokes.
 */
package bridge;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import org.privozo.probe.GameRuntime;
import org.lorvolin.ninemm.Host;

public final class GameStarter implements Runnable {
    public final int mode;
    public final Host host;
    public final FrameLayout layout;

    public GameStarter(Host host, FrameLayout layout, int mode) {
        this.mode = mode;
        this.host = host;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Prepares the game data, then continues with mode 1 on the UI thread
                FrameLayout layout = this.layout;
                final Host host = this.host;
                Activity activity = host.activity;
                try {
                    // The InputDispatcher is built here, before mode 1 has looked up the touch
                    // methods; its dispatch returns early while host.rendererReady is false or
                    // host.failed is true.
                    GameDataInstaller.installBundledData(activity, new InputDispatcher(host));
                    // Android views may only be touched on the UI thread, so the view work of mode
                    // 1 is posted rather than run here.
                    activity.runOnUiThread(new GameStarter(host, layout, 1));
                } catch (Throwable e) {
                    host.reportError(e);
                }
                return;
            }
            default: {
                ViewGroup layout = this.layout;
                final Host host = this.host;
                Activity activity = host.activity;
                // The activity may have closed while the data was installing, so the step quits
                // without building anything.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                try {
                    Host.setStaticField("GLGame", "a", activity);
                    Host.setStaticField("GLGame", "h", activity);
                    Host.setStaticField("GLGame", "c", 0);
                    Host.setStaticField("GLGame", "i", 0);
                    Host.setStaticField("GameRenderer", "a", activity);
                    File dataDir = new File(activity.getExternalFilesDir(null), "Gloft9MHM");
                    dataDir.mkdirs();
                    // Without levels.gla in the data directory the step stops before any native
                    // library is loaded, and the message goes to reportError.
                    if (!new File(dataDir, "levels.gla").isFile()) {
                        throw new IllegalStateException("Private test data not installed");
                    }
                    // amr64game is loaded before GameRuntime.prepare and CopStory after it;
                    // prepare receives the asset manager, the data directory path, the APK path
                    // and the activity.
                    System.loadLibrary("amr64game");
                    GameRuntime.prepare(
                            activity.getAssets(),
                            dataDir.getAbsolutePath(),
                            activity.getApplicationInfo().sourceDir,
                            activity);
                    System.loadLibrary("CopStory");
                    // If any step from here on throws, the fields after it stay unset and no view
                    // is added to the layout.
                    host.drawMethod = Host.findMethod("GameRenderer", "nativeRender");
                    host.setFocusMethod = Host.findMethod("GameGLSurfaceView", "nativeSetFocus", int.class);
                    host.pauseMethod = Host.findMethod("GameGLSurfaceView", "nativePause");
                    host.resumeMethod = Host.findMethod("GameGLSurfaceView", "nativeResume");
                    host.keyDownMethod = Host.findMethod("GLGame", "nativeSetOnKeyDown", int.class);
                    host.keyUpMethod = Host.findMethod("GLGame", "nativeSetOnKeyUp", int.class);
                    host.touchPressedMethod = Host.findMethod(
                            "GLGame", "nativeTouchPressed", int.class, int.class, int.class);
                    host.touchMovedMethod = Host.findMethod(
                            "GLGame", "nativeTouchMoved", int.class, int.class, int.class);
                    host.touchReleasedMethod = Host.findMethod(
                            "GLGame", "nativeTouchReleased", int.class, int.class, int.class);
                    host.surfaceView = new GLSurfaceView(activity);
                    host.surfaceView.setEGLContextClientVersion(2);
                    // Requests 8-bit red, green and blue, no alpha, a 24-bit depth buffer and an
                    // 8-bit stencil buffer.
                    host.surfaceView.setEGLConfigChooser(8, 8, 8, 0, 24, 8);
                    host.surfaceView.setPreserveEGLContextOnPause(true);
                    // The drawing buffer is fixed at host.surfaceWidth by host.surfaceHeight while
                    // the view fills the layout, so the buffer is scaled to the view's size.
                    host.surfaceView.getHolder().setFixedSize(host.surfaceWidth, host.surfaceHeight);
                    host.surfaceView.setRenderer(host);
                    host.surfaceView.setOnTouchListener(new TouchInputHandler(host));
                    // Old children are removed, then the surface is added first and the status
                    // text last, so the text is drawn over the surface at the top right.
                    layout.removeAllViews();
                    layout.addView(host.surfaceView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    layout.addView(host.statusText, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.RIGHT));
                    host.statusText.setOnClickListener(new HideOnClickListener());
                } catch (Throwable e) {
                    host.reportError(e);
                }
                return;
            }
        }
    }
}
