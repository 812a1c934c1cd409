/*
 * Tests the install of the game data bundled in the APK, under Robolectric. Each test builds a
 * temporary APK whose assets/cache holds a JSON manifest and, when asked, every listed file as
 * zeros, then points the application's sourceDir at it. Some tests also lay out installed copies
 * with recorded fingerprints in shared preferences. The test then runs installBundledData,
 * hashStream or a full game start, and checks the failure message, the status text and the
 * NinemmCache log lines. fullApk holds the large APK with files once it is built.
 */
package bridge;

import static bridge.GameDataInstaller.ASSET_NAMES;
import static bridge.GameDataInstaller.ASSET_SHA256S;
import static bridge.GameDataInstaller.ASSET_SIZES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.solsatra.android.ANMP.Gloft9MHM.GLGameTest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.ninemm.Host;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameDataInstallerTest {
    /**
     * Built on the first useApk call with files and reused by every later one, so the manifest
     * passed to those later calls is ignored.
     */
    static File fullApk;

    /**
     * Lists each asset with the name, size and hash from GameDataInstaller's tables, except that
     * the first hash is firstHash; passing 64 zeros gives a manifest that disagrees with the
     * table.
     */
    static String manifest(int format, String firstHash) throws Exception {
        JSONArray files = new JSONArray();
        for (int i = 0; i < ASSET_NAMES.length; i++) {
            files.put(new JSONObject().put("name", ASSET_NAMES[i]).put("bytes", ASSET_SIZES[i])
                    .put("sha256", i == 0 ? firstHash : ASSET_SHA256S[i]));
        }
        return new JSONObject().put("format", format).put("package", "com.solsatra.android.ANMP.Gloft9MHM")
                .put("files", files).toString();
    }

    // An APK holding the manifest under assets/cache and, when asked, every bundled file as zeros.
    static String apk(String manifest, boolean withFiles) throws IOException {
        // The file is removed when the JVM exits, so repeated runs leave no APKs behind.
        File file = File.createTempFile("bundled", ".apk");
        file.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // A low compression level keeps writing many megabytes of zeros quick, and zeros still
            // compress well.
            zip.setLevel(1);
            zip.putNextEntry(new ZipEntry("assets/cache/manifest.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            byte[] zeros = new byte[1 << 20];
            for (int i = 0; withFiles && i < ASSET_NAMES.length; i++) {
                zip.putNextEntry(new ZipEntry("assets/cache/" + ASSET_NAMES[i]));
                // Writes each file in chunks of at most 1 MiB; a 2.5 MiB file takes 1 MiB, 1 MiB,
                // then 0.5 MiB. The int cast is safe because Math.min never exceeds the buffer
                // length.
                for (long left = ASSET_SIZES[i]; left > 0; left -= zeros.length) {
                    zip.write(zeros, 0, (int) Math.min(left, zeros.length));
                }
            }
        }
        return file.getPath();
    }

    /**
     * Without files, each call writes a fresh small APK holding the given manifest; with files,
     * the cached fullApk is used.
     */
    static Context useApk(String manifest, boolean withFiles) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        if (withFiles && fullApk == null) {
            fullApk = new File(apk(manifest, true));
        }
        // Pointing sourceDir at the temporary APK is how the test hands its bundle to the code
        // under test.
        context.getApplicationInfo().sourceDir = withFiles ? fullApk.getPath() : apk(manifest, false);
        return context;
    }

    // Lays every bundled file out at its size, with its fingerprint recorded unless it is the one
    // named.
    static void installed(Context context, String unrecorded) throws IOException {
        GLGameTest.dataDir().mkdirs();
        SharedPreferences.Editor prefs = context.getSharedPreferences("ninemm_embedded_cache_v1", 0).edit();
        for (int i = 0; i < ASSET_NAMES.length; i++) {
            File file = new File(GLGameTest.dataDir(), ASSET_NAMES[i]);
            // setLength alone gives the file its exact size, filled with zeros, without writing
            // any content.
            try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
                data.setLength(ASSET_SIZES[i]);
            }
            if (!ASSET_NAMES[i].equals(unrecorded)) {
                // A fingerprint is hash:length:lastModified, so a recorded file is trusted only
                // while its size and time are unchanged; the file that is left unrecorded must be
                // hashed again.
                prefs.putString(ASSET_NAMES[i], ASSET_SHA256S[i] + ":" + file.length() + ":" + file.lastModified());
            }
        }
        // commit writes synchronously, so the fingerprints are stored before the installer runs.
        prefs.commit();
    }

    /**
     * installBundledData and hashStream take an InputDispatcher; this one wraps a Host with its
     * own status TextView.
     */
    static InputDispatcher owner() {
        Host host = new Host(Robolectric.buildActivity(Activity.class).setup().get());
        host.statusText = new TextView(host.activity);
        return new InputDispatcher(host);
    }

    /**
     * Returns null when the install succeeds, otherwise the message of the exception it threw.
     */
    static String failure(Context context) {
        try {
            GameDataInstaller.installBundledData(context, owner());
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    static List<String> logs(String part) {
        return ShadowLog.getLogsForTag("NinemmCache").stream().map(log -> log.msg)
                .filter(line -> line.startsWith(part)).collect(Collectors.toList());
    }

    @Test
    public void verifiedBundledFilesAreReusedAndTheGameStarts() throws Exception {
        // Every file is present and recorded with the hash the manifest expects, so nothing is
        // copied and each asset logs one reuse line.
        installed(useApk(manifest(1, ASSET_SHA256S[0]), true), null);
        Host host = GLGameTest.start(false);
        assertFalse(host.failed);
        assertEquals("GAMEPORT.EXAMPLE\nPreparing game files: 100%", host.statusText.getText().toString());
        assertEquals(ASSET_NAMES.length, logs("Reusing verified data").size());
    }

    @Test
    public void badManifestsStopBeforeAnythingIsWritten() throws Exception {
        String manifest = manifest(1, ASSET_SHA256S[0]);
        // Appending 8192 spaces to an otherwise valid manifest is enough to make it rejected as
        // invalid.
        assertEquals("Invalid bundled game data manifest", failure(useApk(manifest + " ".repeat(8192), false)));
        assertEquals("Unsupported bundled game data", failure(useApk(manifest(2, ASSET_SHA256S[0]), false)));
        assertEquals("Incomplete bundled game data", failure(useApk(manifest(1, "0".repeat(64)), false)));
        // All three failures happen before the data directory is even created.
        assertFalse(GLGameTest.dataDir().exists());
    }

    @Test
    public void anUnrecordedFileIsHashedAgainThenNeedsSpaceAndAGoodCopy() throws Exception {
        Context context = useApk(manifest(1, ASSET_SHA256S[0]), true);
        // entities.gla is all zeros and has no fingerprint, so rehashing finds it invalid and it
        // must be copied again.
        installed(context, "entities.gla");
        assertEquals("Not enough free space. Free at least 1 MB and reopen the game.", failure(context));
        assertEquals(List.of("Existing data hash checked: entities.gla valid=false"), logs("Existing"));
        // With the default free space the copy is refused; 100,000 available blocks make room for
        // it.
        ShadowStatFs.registerStats(GLGameTest.dataDir(), 100_000, 100_000, 100_000);
        // The APK's copy is zeros too, so it fails its hash, and its partial file is deleted.
        assertEquals("Bundled game data is damaged. Reinstall the APK.", failure(context));
        assertFalse(new File(GLGameTest.dataDir(), ".entities.gla.ninemm-part").exists());
    }

    @Test
    public void hashStreamRejectsDataOfAnotherSize() throws Exception {
        List<String> errors = new ArrayList<>();
        for (int length : new int[]{2, 4}) {
            try {
                // With a stated length of 3, the 2-byte stream fails as incomplete and the 4-byte
                // one as the wrong size.
                GameDataInstaller.hashStream(new ByteArrayInputStream(new byte[length]), null, 3, 0, new byte[8], owner());
            } catch (IOException e) {
                errors.add(e.getMessage());
            }
        }
        assertEquals(List.of("Incomplete game data. Reopen the game to retry.", "Unexpected game data size"), errors);
    }
}
