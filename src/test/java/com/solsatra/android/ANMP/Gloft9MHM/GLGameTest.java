/*
 * Tests the game host under Robolectric through the engine's native calls, each of which logs one
 * line under the Engine tag. start builds GLGame, whose Host prepares the engine once levels.gla
 * exists, and ready adds a view layout and a surface size so that touches get scaled. The tests
 * drive Host callbacks and GLGame's lifecycle and keys, then compare the logged engine calls. They
 * also check the touch EventQueue, the text-entry dialog, failure handling, the EGL config chooser
 * against proxy configs and GameRenderer's clearing and pausing. The static game controller and
 * the GameGLSurfaceView flags are shared between tests, so tests that change the flags reset them.
 */
package com.solsatra.android.ANMP.Gloft9MHM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import bridge.EventQueue;
import bridge.InputDispatcher;
import bridge.TouchInputHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.ninemm.Host;
import org.privozo.probe.GuestClasses;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GLGameTest {
    /**
     * The controller of the most recent start; static so that other test classes can reach the
     * activity.
     */
    public static ActivityController<GLGame> game;

    /**
     * The directory that the engine's prepare call receives as its first argument.
     */
    public static File dataDir() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Gloft9MHM");
    }

    // Starts GLGame as the licence check would, with levels.gla in place when asked, and waits for
    // the start to build the surface or fail.
    public static Host start(boolean withData) throws Exception {
        if (withData) {
            dataDir().mkdirs();
            // An empty levels.gla is enough for the start to go past the data check.
            new FileOutputStream(new File(dataDir(), "levels.gla")).close();
        }
        game = Robolectric.buildActivity(GLGame.class).setup();
        // Host.start, called from GLGame.onCreate, sets current; the rest of the start finishes
        // asynchronously.
        Host host = Host.current;
        waitFor(() -> host.surfaceView != null || host.failed);
        return host;
    }

    // A started game whose 1080 by 720 view has reported an 800 by 480 surface.
    static Host ready() throws Exception {
        Host host = start(true);
        host.surfaceView.layout(0, 0, 1080, 720);
        // Scales touches by 800/1080 horizontally and 480/720 vertically, so a view point of (540,
        // 360) becomes (400, 240).
        host.onSurfaceChanged(null, 800, 480);
        return host;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), draining the main looper each
        // time, then drains it once more before the final check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    // What reached the engine stand-in, one line a call, filtered by a part of the line.
    public static List<String> engine(String part) {
        return ShadowLog.getLogsForTag("Engine").stream().map(log -> log.msg)
                .filter(line -> line.contains(part)).collect(Collectors.toList());
    }

    static void touch(Host host, int action, float x, float y) {
        // A single-pointer event, so every touch here uses pointer id 0.
        host.surfaceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Installed as drawMethod by reflection, so that drawing a frame throws.
     */
    public static void failingCall() {
        throw new IllegalStateException("engine call failed");
    }

    @Test
    public void startWithoutTestDataStopsBeforeTheEngine() throws Exception {
        // Without levels.gla the start fails with a status message and no engine call at all.
        Host host = start(false);
        assertTrue(host.statusText.getText().toString().endsWith("Private test data not installed"));
        assertTrue(engine("").isEmpty());
    }

    @Test
    public void startPreparesTheEngineAndPutsTheStatusOverTheSurface() throws Exception {
        Host host = start(true);
        // prepare is the first and only engine call at start; it receives the data directory and
        // the APK path.
        assertEquals(List.of("prepare(" + dataDir().getAbsolutePath() + ", "
                + game.get().getApplicationInfo().sourceDir + ")"), engine(""));
        ViewGroup root = (ViewGroup) host.surfaceView.getParent();
        // The surface is child 0 and the status text child 1, so the text is drawn over the game.
        assertSame(host.surfaceView, root.getChildAt(0));
        assertSame(host.statusText, root.getChildAt(1));
        assertTrue(shadowOf(host.surfaceView).getOnTouchListener() instanceof TouchInputHandler);
    }

    @Test
    public void surfaceChangesInitThenResizeAndFramesRenderWithFps() throws Exception {
        Host host = ready();
        // The first size change (from ready) ran the init chain; this second one only resizes.
        host.onSurfaceChanged(null, 1024, 600);
        // Backdating the previous frame by two seconds makes the next frame update the FPS text.
        host.lastFrameTime = System.nanoTime() - 2_000_000_000L;
        host.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("GLResLoader.init()", "GLGame.nativeInit()", "GameRenderer.nativeInit(800, 480, 0)",
                "GameRenderer.nativeResize(1024, 600)", "GameRenderer.nativeRender()"), engine("").subList(1, 6));
        assertTrue(host.statusText.getText().toString().matches("\\d+\\.\\d FPS"));
    }

    @Test
    public void touchesReachTheEngineScaledAtTheNextFrame() throws Exception {
        Host host = ready();
        // 540 and 360 scale to 400 and 240, and 1080 by 720 to 800 by 480.
        touch(host, MotionEvent.ACTION_DOWN, 540, 360);
        touch(host, MotionEvent.ACTION_MOVE, 270, 180);
        touch(host, MotionEvent.ACTION_MOVE, 1080, 720);
        touch(host, MotionEvent.ACTION_UP, 1080, 720);
        // Touches are only queued until the next frame is drawn.
        assertTrue(engine("nativeTouch").isEmpty());
        host.onDrawFrame(null);
        // The two moves of one pointer are coalesced.
        assertEquals(List.of("GLGame.nativeTouchPressed(400, 240, 0)", "GLGame.nativeTouchMoved(800, 480, 0)",
                "GLGame.nativeTouchReleased(800, 480, 0)"), engine("nativeTouch"));
    }

    @Test
    public void fullTouchQueueRestartsWithHeldPointersAndCancelReleasesThem() throws Exception {
        Host host = ready();
        // The 127 down-up pairs nearly fill the queue, so the following events overflow it; after
        // the restart only the pointer still held is delivered, pressed at its latest scaled point
        // (400, 240), then released.
        for (int i = 0; i < 127; i++) {
            touch(host, MotionEvent.ACTION_DOWN, 0, 0);
            touch(host, MotionEvent.ACTION_UP, 0, 0);
        }
        touch(host, MotionEvent.ACTION_DOWN, 0, 0);
        touch(host, MotionEvent.ACTION_MOVE, 540, 360);
        touch(host, MotionEvent.ACTION_UP, 540, 360);
        host.onDrawFrame(null);
        assertEquals(List.of("GLGame.nativeTouchPressed(400, 240, 0)", "GLGame.nativeTouchReleased(400, 240, 0)"),
                engine("nativeTouch"));

        touch(host, MotionEvent.ACTION_DOWN, 270, 180);
        host.onDrawFrame(null);
        // A cancel is delivered as a release at the cancel point, scaled from (270, 180) to (200,
        // 120).
        touch(host, MotionEvent.ACTION_CANCEL, 270, 180);
        host.onDrawFrame(null);
        assertEquals(List.of("GLGame.nativeTouchPressed(200, 120, 0)", "GLGame.nativeTouchReleased(200, 120, 0)"),
                engine("nativeTouch").subList(2, 4));
        // Paused, the game gets no touches.
        Host.pause();
        touch(host, MotionEvent.ACTION_DOWN, 270, 180);
        // Paused, the down never marks pointer 0 as touched.
        assertFalse(host.touchQueue.touched[0]);
        // The pause reaches the engine asynchronously, hence the wait.
        waitFor(() -> engine("nativePause").size() == 1);
    }

    @Test
    public void eventQueueReleasesHeldPointersAndDropsUnheldOnes() throws Exception {
        Host host = ready();
        EventQueue queue = host.touchQueue;
        queue.push(1, 1, 1, 0);
        // These values go to the engine unscaled. A second press of held pointer 0 first releases
        // it at (1, 1); the move and release of pointer 7, which was never pressed, produce
        // nothing.
        queue.push(1, 2, 2, 0);
        queue.push(2, 5, 5, 7);
        queue.push(0, 5, 5, 7);
        queue.flush(new InputDispatcher(host));
        assertEquals(List.of("GLGame.nativeTouchPressed(1, 1, 0)", "GLGame.nativeTouchReleased(1, 1, 0)",
                "GLGame.nativeTouchPressed(2, 2, 0)"), engine("nativeTouch"));
        // A reset of a full queue drops what is pending, and its marker releases what is held.
        for (int i = 0; i < 256; i++) {
            queue.push(1, 9, 9, 3);
        }
        queue.reset();
        // After the reset only the marker is left, and flushing it releases pointer 0, still held
        // at (2, 2), as the fourth touch call.
        assertEquals(1, queue.count);
        queue.flush(new InputDispatcher(host));
        assertEquals("GLGame.nativeTouchReleased(2, 2, 0)", engine("nativeTouch").get(3));
    }

    @Test
    public void backAndMenuKeysReachTheEngineAndOthersAreNotConsumed() throws Exception {
        ready();
        // Back (4) and Menu (82) are consumed and forwarded, while 29 is neither consumed nor
        // sent.
        assertTrue(game.get().onKeyDown(4, new KeyEvent(KeyEvent.ACTION_DOWN, 4)));
        assertTrue(game.get().onKeyUp(82, new KeyEvent(KeyEvent.ACTION_UP, 82)));
        assertFalse(game.get().onKeyDown(29, new KeyEvent(KeyEvent.ACTION_DOWN, 29)));
        // Key calls reach the engine asynchronously, so only their set is checked, not their
        // order.
        waitFor(() -> engine("nativeSetOnKey").size() == 2);
        assertTrue(engine("nativeSetOnKey").containsAll(List.of("GLGame.nativeSetOnKeyDown(4)", "GLGame.nativeSetOnKeyUp(82)")));
    }

    @Test
    public void pauseAndResumeReachTheEngine() throws Exception {
        ready();
        game.pause();
        waitFor(() -> engine("GameGLSurfaceView.").size() == 2);
        game.resume();
        waitFor(() -> engine("GameGLSurfaceView.").size() == 4);
        // Each pause drops the focus before pausing the engine, and each resume restores the focus
        // before resuming.
        assertEquals(List.of("GameGLSurfaceView.nativeSetFocus(0)", "GameGLSurfaceView.nativePause()",
                "GameGLSurfaceView.nativeSetFocus(1)", "GameGLSurfaceView.nativeResume()"), engine("GameGLSurfaceView."));
    }

    @Test
    public void textEntryStoresTheTextAndFinishesTheKeyboard() throws Exception {
        ready();
        // Opens the entry dialog with "name" already filled in and marks the keyboard visible.
        GameRenderer.setKeyboard(1, "name", 12);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("name", input.getText().toString());
        assertEquals(1, GameRenderer.isKeyboardVisible());
        input.setText("Zoë");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> engine("onKeyboardFinish").size() == 1);
        assertEquals(0, GameRenderer.isKeyboardVisible());
        // The text is stored as UTF-8 bytes, so "Zoë" is four bytes because ë takes two.
        assertTrue(Arrays.equals("Zoë".getBytes(StandardCharsets.UTF_8), GameRenderer.getKeyboardText()));

        // Mode 0 closes an open entry without finishing it.
        GameRenderer.setKeyboard(1, null, 12);
        GameRenderer.setKeyboard(0, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, GameRenderer.isKeyboardVisible());
        // Closing with mode 0 adds no second onKeyboardFinish.
        assertEquals(1, engine("onKeyboardFinish").size());
    }

    @Test
    public void aFailingEngineCallShowsAndStopsDrawingResizingAndKeys() throws Exception {
        Host host = ready();
        host.drawMethod = GLGameTest.class.getDeclaredMethod("failingCall");
        host.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The exception's toString becomes the status text.
        assertEquals("java.lang.IllegalStateException: engine call failed", host.statusText.getText().toString());
        int calls = engine("").size();
        host.onSurfaceChanged(null, 640, 360);
        host.onDrawFrame(null);
        assertFalse(Host.key(4, true));
        // After a failure, resizing, drawing and keys make no engine calls, and key returns false
        // so the key goes unconsumed.
        assertEquals(calls, engine("").size());
        host.statusText.performClick();
        // Clicking the failure text hides it.
        assertEquals(View.GONE, host.statusText.getVisibility());
    }

    @Test
    public void engineCallbacksSwapAndDestroyAndTheGameEndsTheProcess() throws Exception {
        start(true);
        // Swapping buffers needs the device EGL library loaded into EGL10's class loader first.
        DeviceEgl.load();
        GameRenderer.swapEGLBuffers();
        GameRenderer.destroy();
        assertNull(GameRenderer.a);
        game.destroy();
        // Destroying the game ends the process instead of leaving it running.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void guestClassesFindsTheGameByItsInternalName() throws Exception {
        // The lookup takes the slash-separated internal name and returns the very GLGame class.
        assertSame(GLGame.class, GuestClasses.find("com/solsatra/android/ANMP/Gloft9MHM/GLGame"));
    }

    // An EGL whose configs are the given attribute and value pairs.
    static EGL10 egl(List<EGLConfig> made, int[]... configs) {
        for (int[] config : configs) {
            // One distinct object per attribute array, so indexOf finds a config's array by
            // identity.
            made.add(new EGLConfig() {});
        }
        return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class},
                (proxy, method, args) -> {
                    // For eglChooseConfig every config matches whatever is asked; args[2] is the
                    // output array (null when only the count is queried) and args[4] receives the
                    // count.
                    if (method.getName().equals("eglChooseConfig")) {
                        if (args[2] != null) {
                            made.toArray((EGLConfig[]) args[2]);
                        }
                        ((int[]) args[4])[0] = made.size();
                        return true;
                    }
                    // Any other call is treated as eglGetConfigAttrib: args[1] is the config,
                    // args[2] the attribute and args[3] the output; an attribute that is absent
                    // returns false.
                    int index = made.indexOf(args[1]);
                    for (int i = 0; index >= 0 && i < configs[index].length; i += 2) {
                        if (configs[index][i] == (int) args[2]) {
                            ((int[]) args[3])[0] = configs[index][i + 1];
                            return true;
                        }
                    }
                    return false;
                });
    }

    @Test
    public void configChooserPicksTheSmallestDistance() throws Exception {
        DeviceEgl.load();
        // Asks for 8-bit red, green and blue, no alpha, 24-bit depth and 8-bit stencil.
        GameGLSurfaceView$ConfigChooser chooser = new GameGLSurfaceView$ConfigChooser(8, 8, 8, 0, 24, 8);
        // depth, stencil, red, green, blue, alpha and, for depth 16, the colour type
        int[] deep565 = {12325, 24, 12326, 8, 12324, 5, 12323, 6, 12322, 5, 12321, 0};
        int[] deep888 = {12325, 24, 12326, 8, 12324, 8, 12323, 8, 12322, 8, 12321, 0};
        int[] shallow888 = {12325, 16, 12326, 8, 12324, 8, 12323, 8, 12322, 8, 12321, 0, 12514, 12515};
        int[] shallowWrongType = {12325, 16, 12326, 8, 12514, 12514};
        int[] deepNoStencil = {12325, 24, 12326, 0};
        List<EGLConfig> made = new ArrayList<>();
        EGL10 egl = egl(made, deep565, deep888);
        // The 888 config beats the 565 one at equal depth, and d stays 0.
        assertSame(made.get(1), chooser.chooseConfig(egl, null));
        assertEquals(0, GLGame.d);
        made.clear();
        egl = egl(made, deep565, shallow888);
        // shallow888, at depth 16 with the colour-type pair, beats deep565, and d becomes 1.
        assertSame(made.get(1), chooser.chooseConfig(egl, null));
        assertEquals(1, GLGame.d);
        made.clear();
        // None qualifies: the wrong colour type, no stencil, or depth 8, so the result is null.
        assertNull(chooser.chooseConfig(egl(made, shallowWrongType, deepNoStencil, new int[]{12325, 8}), null));
        made.clear();
        try {
            // With no configs at all the chooser throws instead of returning null.
            chooser.chooseConfig(egl(made), null);
            throw new AssertionError("no config matched");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void gameSurfaceRendererInitsInOrderAndClearsTheFirstFrames() throws Exception {
        start(true);
        GameGLSurfaceView view = new GameGLSurfaceView(game.get());
        // The renderer is read from GLSurfaceView's private field because the view keeps no other
        // handle to it.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GameRenderer renderer = (GameRenderer) field.get(view);
        int[] clears = new int[1];
        // The GL proxy counts glClear calls and returns an empty string for glGetString.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> {
                    clears[0] += method.getName().equals("glClear") ? 1 : 0;
                    return method.getName().equals("glGetString") ? "" : null;
                });
        renderer.onSurfaceCreated(gl, null);
        Display display = game.get().getWindowManager().getDefaultDisplay();
        int longer = Math.max(display.getWidth(), display.getHeight());
        int shorter = Math.min(display.getWidth(), display.getHeight());
        // onSurfaceCreated runs the init chain with the display's longer side first.
        assertEquals(List.of("GLResLoader.init()", "GLGame.nativeInit()",
                "GameRenderer.nativeInit(" + longer + ", " + shorter + ", 0)"), engine("").subList(1, 4));
        GameGLSurfaceView.c = true;
        for (int i = 0; i < 31; i++) {
            renderer.onDrawFrame(gl);
        }
        // With c set, all 31 frames render, and the first 30 also clear.
        assertEquals(30, clears[0]);
        assertEquals(31, engine("nativeRender").size());
        GameGLSurfaceView.a = true;
        GameGLSurfaceView.b = true;
        // With a set, frames only clear; the pending pause (b) reaches the engine once, over two
        // frames, and b is cleared.
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertEquals(1, engine("nativePause").size());
        assertFalse(GameGLSurfaceView.b);
        // Resets the static flags so that later tests start with frames not rendering.
        GameGLSurfaceView.a = false;
        GameGLSurfaceView.c = false;
    }
}
