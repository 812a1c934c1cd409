/*
 * Drives the installer activity under Robolectric and checks which screen, texts, buttons, dialogs
 * and toasts each state produces. Each test gets an activity that is already built and set up, so
 * the launch licence dialog is already showing. Tests then set fields such as downloadMode,
 * requiredSpace or stateCode before calling setLayout, because setLayout reads them when it fills
 * in the screen. Tracking.baseUrl and the default Locale are saved first and put back in finally
 * blocks. A loopback server socket receives tracking requests so that their request lines can be
 * compared.
 */
package com.solsatra.android.ANMP.Gloft9MHM.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.solsatra.android.ANMP.Gloft9MHM.GLGame;
import com.solsatra.android.ANMP.Gloft9MHM.GLUtils.Device;
import com.solsatra.android.ANMP.Gloft9MHM.GLUtils.Encrypter;
import com.solsatra.android.ANMP.Gloft9MHM.R;
import com.solsatra.android.ANMP.Gloft9MHM.installer.utils.Tracking;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest {
    /**
     * JUnit creates a new test instance for each method, so every test gets a fresh activity;
     * setup() takes it through create, start and resume before any test code runs.
     */
    final GameInstaller installer = Robolectric.buildActivity(GameInstaller.class).setup().get();

    /**
     * Only views in the current content are found, so call this after the setLayout whose texts
     * are checked; an id that is missing or is not a TextView throws.
     */
    String text(int id) {
        return ((TextView) installer.findViewById(id)).getText().toString();
    }

    /**
     * Reads the body text through the framework's standard message id, which AlertDialog uses for
     * its message.
     */
    String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // The first request line that reaches the server; it answers 204.
    static String request(ServerSocket server) throws Exception {
        // Blocks until one client connects, or throws once the server's timeout passes; the socket
        // closes when the try block ends.
        try (Socket socket = server.accept()) {
            // Only the request line is read; the headers are left unread.
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            // A 204 reply has no body, so the client can finish its request without waiting for
            // content.
            socket.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return line;
        }
    }

    @Test
    public void launchShowsTheRefusedLicenceDialogThatNoKeyDismisses() {
        // No action is needed first: building the activity in the field initializer already left
        // this dialog on screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(installer.getString(R.string.LICENSE_NOT_LICENSED), message(dialog));
        // dispatchKeyEvent returns true for both the press and the release of Back, meaning the
        // dialog consumed them, and the dialog then stays open.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void licenceResultsLeadToTheirDialogsOrTheGame() {
        // Idling the main looper lets any work the click posted run before the layout is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.layout.gi_layout_license_info, installer.currentLayout);
        // The {GAME_NAME} placeholder in the message resource is replaced with the app name.
        assertEquals(installer.getString(R.string.LICENSE_MESSAGE).replace("{GAME_NAME}",
                installer.getString(R.string.app_name)), text(R.id.txMessageLicense));

        // A second handler bound to the same activity lets the test call the callbacks directly,
        // without a licence check.
        LicenseResultHandler handler = new LicenseResultHandler(installer);
        // The flag is set before b() so that b() shows the refused dialog asserted below.
        installer.useLicenseFailedDialog = true;
        handler.b();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(installer.getString(R.string.LICENSE_REFUSED), message(refused));
        // a() starts GLGame and finishes the installer.
        handler.a();
        assertEquals(GLGame.class.getName(), shadowOf(installer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(installer.isFinishing());
        // Once finishing, only c() still shows its dialog.
        handler.a();
        handler.b();
        // No second launch was queued. assertSame shows that b() opened no new dialog after the
        // activity began finishing.
        assertNull(shadowOf(installer).getNextStartedActivity());
        assertSame(refused, ShadowAlertDialog.getLatestAlertDialog());
        handler.c();
        assertEquals(installer.getString(R.string.LICENSE_CHECK_FAILED), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void everyScreenShowsWithItsButtonsClosingTheInstaller() throws Exception {
        // Each setLayout must record the layout set just before it, starting from the screen the
        // launch left.
        int previous = installer.currentLayout;
        // Walks every layout resource by reflection, so a newly added layout is covered too;
        // getInt(null) reads the static id.
        for (Field layout : R.layout.class.getFields()) {
            installer.setLayout(layout.getInt(null));
            assertEquals(previous, installer.previousLayout);
            assertEquals(layout.getInt(null), installer.currentLayout);
            // Every button that getButtons collects from the current screen must already have a
            // click listener.
            for (Button button : installer.getButtons()) {
                assertTrue(button.hasOnClickListeners());
            }
            previous = installer.currentLayout;
        }
        // No screen in the walk reported an error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The layout reached last depends on the order in which getFields returns R.layout's
        // fields, which reflection does not fix; the test needs only that its first button closes
        // the installer.
        installer.getButtons().get(0).performClick();
        assertTrue(installer.isFinishing());
    }

    @Test
    public void screenTextsFollowTheDownloadMode() {
        // downloadMode is read when setLayout builds the screen, so it is set before each call.
        installer.downloadMode = 1;
        installer.setLayout(R.layout.gi_layout_download_anytime);
        assertEquals(installer.getString(R.string.DOWNLOAD_ANYTIME_MESSAGE_MINIMAL), text(R.id.txDownloadAnytime));
        installer.setLayout(R.layout.gi_layout_download_files_no_wifi_question);
        assertEquals(installer.getString(R.string.LATER), text(R.id.bt_ly_download_files_no_wifi_question_no));
        assertEquals(installer.getString(R.string.ERROR_NO_WIFI_DETECTED_MINIMAL), text(R.id.txtDownloadNoWifiQ));

        installer.downloadMode = 0;
        installer.setLayout(R.layout.gi_layout_download_files_no_wifi_question);
        // In mode 0 the No button is hidden, the waiting bar is shown, and Yes reads USE_WIFI.
        assertEquals(View.INVISIBLE, installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no).getVisibility());
        assertEquals(View.VISIBLE, installer.findViewById(R.id.WaitingBar01).getVisibility());
        assertEquals(installer.getString(R.string.USE_WIFI), text(R.id.bt_ly_download_files_no_wifi_question_yes));

        installer.downloadMode = 2;
        installer.setLayout(R.layout.gi_layout_download_files_no_wifi_question);
        assertEquals(installer.getString(R.string.DOWNLOAD_FILES_NO_WIFI_QUESTION_3G_ORANGE_IL), text(R.id.txtDownloadNoWifiQ));
        installer.setLayout(R.layout.gi_layout_download_anytime);
        assertEquals(installer.getString(R.string.DOWNLOAD_ANYTIME_MESSAGE_3G_ORANGE_IL), text(R.id.txDownloadAnytime));
        installer.setLayout(R.layout.gi_layout_confirm_3g);
        assertEquals(installer.getString(R.string.DOWNLOAD_FILES_THROUGH_CARRIER_QUESTION_3G_ORANGE_IL), text(R.id.txtDownloadQ));
        installer.setLayout(R.layout.gi_layout_waiting_for_wifi);
        assertEquals(installer.getString(R.string.ERROR_NO_WIFI_DETECTED_3G_ORANGE_IL), text(R.id.txMessageInfo));
        installer.setLayout(R.layout.gi_layout_confirm_waiting_for_wifi);
        assertEquals(installer.getString(R.string.USE_3G_ORANGE_IL), text(R.id.bt_ly_confirm_waiting_for_wifi_carrier));
    }

    @Test
    public void screenTextsFollowStorageSizeAndState() {
        // Sizes are in MB: 500 needed minus 320 free gives the 180 MB in the second message.
        installer.requiredSpace = 500;
        installer.availableSpace = 320;
        // With storage removed, the message gives only the required size.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        installer.setLayout(R.layout.gi_layout_sd_space_info);
        assertEquals("No external storage was found. The game needs 500 MB on it.", text(R.id.txSdSpaceText));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installer.setLayout(R.layout.gi_layout_sd_space_info);
        assertEquals("Not enough space. Free at least 180 MB more.", text(R.id.txSdSpaceText));

        // 3,500,000 is shown as a whole 4 MB in both the question and the download message.
        GameInstaller.m_iRealRequiredSize = 3_500_000;
        installer.setLayout(R.layout.gi_layout_download_files_question);
        assertEquals("The game needs 4 MB of extra data. Download it now?", text(R.id.txtDownloadQ));
        // The download message is checked with connectionType 1, whose text mentions Wi-Fi.
        installer.connectionType = 1;
        installer.setLayout(R.layout.gi_layout_download_files);
        assertEquals("Downloading 4 MB. Keep the phone and its Wi-Fi on.", text(R.id.txMessageInfo));

        // stateCode 29 with waitingForLaunch set gives the no-new-version text and a visible OK
        // button. stateCode 0 hides the button and shows the waiting bar instead.
        installer.stateCode = 29;
        installer.waitingForLaunch = true;
        installer.setLayout(R.layout.gi_layout_success_downloaded);
        assertEquals(installer.getString(R.string.STATE_NO_NEW_VERSION), text(R.id.txtMessageInfo));
        assertEquals(View.VISIBLE, installer.findViewById(R.id.bt_ly_success_downloaded_ok).getVisibility());
        installer.stateCode = 0;
        installer.setLayout(R.layout.gi_layout_success_downloaded);
        assertEquals(View.INVISIBLE, installer.findViewById(R.id.bt_ly_success_downloaded_ok).getVisibility());
        assertEquals(View.VISIBLE, installer.findViewById(R.id.WaitingBar01).getVisibility());
    }

    @Test
    public void aScreenWithoutACaseIsOnlySetAndAFailingOneReportsError21() {
        // A framework layout has no case in setLayout, so it is only recorded as current and gives
        // no buttons.
        installer.setLayout(android.R.layout.simple_list_item_1);
        assertEquals(android.R.layout.simple_list_item_1, installer.currentLayout);
        assertTrue(installer.getButtons().isEmpty());
        // With a null file list the verifying screen fails, and the failure surfaces as a toast
        // naming error 21, not as a thrown exception.
        installer.filesToVerify = null;
        installer.setLayout(R.layout.gi_layout_verifying_files);
        assertEquals("The installer stopped with error 21.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDeviceNotSupportedScreenSendsOneTrackingHit() throws Exception {
        // Saved so that the finally block can restore the address tracking uses in other tests.
        String baseUrl = Tracking.baseUrl;
        // Port 0 picks any free port. Binding to loopback with a backlog of 1 keeps the server
        // local. The 10-second timeout makes accept throw instead of hanging when no hit arrives.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10_000);
            Tracking.baseUrl = "http://127.0.0.1:" + server.getLocalPort() + "/hit";
            installer.setLayout(R.layout.gi_layout_mkp_device_not_supported);
            // The device id goes through Encrypter.crypt before it is sent, and enc=1 is always
            // the last parameter.
            assertEquals("GET /hit?game=9MHM&event=MKP_DEVICE_NOT_SUPPORTED&d=" + Encrypter.crypt(Device.getDeviceId())
                    + "&enc=1 HTTP/1.1", request(server));
            // Check modes 1 and 2 put their parameter before enc=1.
            Constructor<?> hit = Class.forName(Tracking.class.getPackage().getName() + ".TrackingRequest")
                    .getDeclaredConstructor(String.class, int.class);
            // TrackingRequest is not public, so its constructor is made accessible by reflection.
            hit.setAccessible(true);
            for (int mode = 1; mode <= 2; mode++) {
                // The request runs on its own thread so that this thread is free to accept it in
                // request().
                new Thread((Runnable) hit.newInstance("&event=E", mode)).start();
                assertEquals("GET /hit?game=9MHM&event=E&check=" + mode + "&enc=1 HTTP/1.1", request(server));
            }
        } finally {
            // Restored even when an assertion or the socket timeout fails the test.
            Tracking.baseUrl = baseUrl;
        }
    }

    @Test
    public void downloadScreensLoadTheAdAndShowItOnceLoaded() {
        // Saved so that later tests run under the JVM's own default locale.
        Locale locale = Locale.getDefault();
        try {
            // Each pair gives a locale language and the code expected in the ad URL: ko gives kr,
            // fr stays fr, and nl gives en.
            String[][] languages = {{"ko", "kr"}, {"fr", "fr"}, {"nl", "en"}};
            for (String[] language : languages) {
                Locale.setDefault(new Locale(language[0]));
                installer.setLayout(R.layout.gi_layout_download_files_ads);
                WebView view = installer.findViewById(R.id.wvAd);
                // The expected URL is the template with its three placeholders filled in, plus
                // enc=1.
                String url = GameInstaller.INSTALLER_ADS_URL.replace("#GAME#", "9MHM").replace("#LANG#", language[1])
                        .replace("#ID#", Encrypter.crypt(Device.getDeviceId())) + "&enc=1";
                assertEquals(url, shadowOf(view).getLastLoadedUrl());
                // The ad view stays hidden until its page reports that it has finished loading.
                assertEquals(View.INVISIBLE, view.getVisibility());
                // Calling the client's onPageFinished directly plays the end of loading without
                // any network.
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
                assertEquals(View.VISIBLE, view.getVisibility());
            }
        } finally {
            Locale.setDefault(locale);
        }
    }
}
