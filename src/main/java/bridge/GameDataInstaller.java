/*
 * Copies the game's data files out of the app's own package into a directory under external app
 * storage, and verifies each one by SHA-256 before the game uses it. A first pass reads the
 * bundled manifest and checks that it matches the three built-in tables and the zip entries, so
 * nothing is written when the package is inconsistent. A second pass does one of two things for
 * each file. It reuses a copy already on disk when a fingerprint cached in shared preferences
 * matches, or when a fresh hash matches. Otherwise it streams the entry through hashStream into a
 * hidden partial file, syncs it and renames it into place. Progress is posted to the UI through
 * ProgressRunnable, both per chunk and after each file.
 */
package bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.lorvolin.ninemm.Host;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GameDataInstaller {
    /**
     * The three arrays are parallel, so entry i of each describes the same file. The manifest must
     * list the files in exactly this order.
     */
    public static final String[] ASSET_NAMES = {
        "actors.gla", "automat.gla", "effects.gla", "entities.gla",
        "solsatra.m4v", "levels.gla", "location_001_latino.gla",
        "location_002_nightclub.gla", "location_003_poorurban.gla",
        "location_004_urban_street.gla", "location_005_policestation.gla",
        "location_006_diner.gla", "location_007_latinodistrict.gla",
        "location_009_policestation_boss.gla", "location_011_mexico_jungle.gla",
        "location_012_final_battle.gla", "location_main_menu.gla",
        "menu_hud.gla", "oconf.bar", "particlesystems.gla",
        "sounds_hi.glza", "strings.gla", "weapons.gla",
        "Xpria_strings.gla"
    };
    /**
     * Exact byte lengths. A copy or existing file of any other length is rejected or replaced.
     */
    public static final long[] ASSET_SIZES = {
        111_773_948L, 40_650L, 1_492_340L, 16L, 1_391_112L,
        32_893_028L, 146_723_083L, 91_189_082L, 139_957_302L,
        178_902_550L, 85_384_525L, 120_763_551L, 114_989_818L,
        8_024_750L, 82_712_999L, 62_601_121L, 26_883_341L,
        154_308_481L, 78L, 1_822_161L, 386_650_165L, 846_150L,
        2_933_226L, 1_106_522L
    };
    /**
     * Lowercase hex digests, compared as strings with the lowercase hex that hashStream returns.
     */
    public static final String[] ASSET_SHA256S = {
        "030f8c6718e08ad29e9ebc76152bca7118e161ee56d93c20eb107dbafffb896d",
        "838af3508805dbe3fe6cfb94a242bd7324f79650ba1c8c56375415fb81bf1c70",
        "b039373c1ee4ce7e62c94a367eee2386a0dbb9b5067cd0e8dda817bfdee69a44",
        "68bd8301408b42279046f42ae1a34006de7fb825edf32a3657c8f0fc8643aa05",
        "01b6ffc3439a44e17aba953a429590f121bdb907cc4f95c65e072a417ba1fde1",
        "982b4fd6e4d54128db5bc6ba3241e44889babdc44dec1ccadf68500be5c20e5c",
        "2cde57339f50b6f9892d69202d9e017bd3f8766db9bd3b8a8860e4786d08d878",
        "0d3c7ec6fd7ceec4714e805c6e96d38bec6950cfb10292155dbd59424265c165",
        "9e427ca4bde493c721afe97666d7397acac1b5a7ff31f34afac3d18be70dd749",
        "99d4d09793fc01f4e180a366ebd7a08531bcc31b0748859a8f9191d19d5d2aa3",
        "b95bcd13ca0daa4de4e8ea115c1eaf0ec71018aeca355b3b128d161572393603",
        "87ae69cb71188fdb1062f0bef2a2d5e769a94d159c9ff836d7a45db47cb1e2af",
        "f14cdf23de3ad2ff22d137ec256d73319d772f72052eb3156daa6714c542e94c",
        "bf5b2740be5e189708181ef41f87359f3556ec9d86f7c69c7296241781445c4f",
        "0639158ea96977a325b5452ba4877fcc6555348906df47cb2f8dff9dd9a53202",
        "9a4b151581774c5162efcb9e2eab019d53eb5c56ae7c59d04003244c98f9d20c",
        "cd1f10a2782bb2f74560527d7006e71b0abfca43cb7a7cecc96a7dc2ed0db1b0",
        "8188298572486394619445b46ad390fa271951f9d11d3da3432392a4586547bd",
        "9585551bb391d577d9e9e84daa621a34b9a994d4edb18de875b46dff7a33817d",
        "7ad65a29363d326b7069a8457d08d5dc4f6484642e61104edb996af2237f3c95",
        "97406a36ae1baa5c00d7f3058d7507e2e17db6f3a153cc5a8945c99f6308efa9",
        "8457cc577785af2c85af3417d2d58205c391a49963ab83af031df810e2c71151",
        "4015a5b722be41d6059cc19e535b807bfcac06229145921dd5398164806a8a8c",
        "e77bb4443445aa18aa4177ed29d6fd2f8ec727b351f8d9449d4669343c2f6d94"
    };

    /**
     * Static and synchronized on the class, so only one install runs at a time in the process. It
     * returns without doing anything when the package carries no manifest.
     */
    public static synchronized void installBundledData(Context context, InputDispatcher owner)
            throws ErrnoException, IOException, NoSuchAlgorithmException,
                   JSONException {
        try (ZipFile zip = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry manifestEntry = zip.getEntry("assets/cache/manifest.json");
            if (manifestEntry == null) return;
            // ZipEntry.getSize returns -1 when the size is unknown, so the lower bound also
            // rejects entries without a recorded size.
            if (manifestEntry.getSize() < 1L || manifestEntry.getSize() > 8192L) {
                throw new IOException("Invalid bundled game data manifest");
            }
            ByteArrayOutputStream manifest = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(manifestEntry)) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Enforces the 8192-byte cap on the bytes actually read as well, not only on
                    // the size declared in the entry header.
                    if (manifest.size() + read > 8192) {
                        throw new IOException("Game data manifest too large");
                    }
                    manifest.write(chunk, 0, read);
                }
            }
            JSONObject metadata = new JSONObject(manifest.toString("UTF-8"));
            JSONArray metadataFiles = metadata.getJSONArray("files");
            // Format, package name and file count must all agree with this build before any file
            // entry is looked at.
            if (metadata.getInt("format") != 1 ||
                    !context.getPackageName().equals(metadata.getString("package")) ||
                    metadataFiles.length() != ASSET_NAMES.length) {
                throw new IOException("Unsupported bundled game data");
            }

            int index;
            // This validation pass checks every name, size and digest against the tables and
            // confirms each zip entry exists. That lets the copy loop later call getEntry without
            // a null check.
            for (index = 0; index < ASSET_NAMES.length; index++) {
                JSONObject file = metadataFiles.getJSONObject(index);
                ZipEntry embedded = zip.getEntry("assets/cache/" + ASSET_NAMES[index]);
                if (!ASSET_NAMES[index].equals(file.getString("name")) ||
                        file.getLong("bytes") != ASSET_SIZES[index] ||
                        !ASSET_SHA256S[index].equals(file.getString("sha256")) ||
                        embedded == null ||
                        embedded.getSize() != ASSET_SIZES[index]) {
                    throw new IOException("Incomplete bundled game data");
                }
            }

            // getExternalFilesDir returns null when shared storage is not available.
            File externalFiles = context.getExternalFilesDir(null);
            if (externalFiles == null) {
                throw new IOException("Game storage unavailable");
            }
            File targetDirectory = new File(externalFiles, "Gloft9MHM");
            // mkdirs is attempted only when the directory is missing. A failure there aborts the
            // whole install.
            if (!targetDirectory.isDirectory() && !targetDirectory.mkdirs()) {
                throw new IOException("Game data storage is unavailable");
            }
            SharedPreferences verifiedPrefs =
                    context.getSharedPreferences("ninemm_embedded_cache_v1", Context.MODE_PRIVATE);
            // A single 1 MiB buffer is reused for every hash and copy in this run.
            byte[] buffer = new byte[1024 * 1024];
            long completedBytes = 0L;

            for (index = 0; index < ASSET_NAMES.length; index++) {
                File output = new File(targetDirectory, ASSET_NAMES[index]);
                // The canonical parent must equal the canonical target directory, so the asset
                // name resolves directly inside it.
                if (!output.getCanonicalFile().getParentFile().equals(targetDirectory.getCanonicalFile())) {
                    throw new IOException("Invalid game data path");
                }
                // The partial file is a dot-prefixed sibling in the same directory, which keeps
                // the later rename within one filesystem.
                File partial = new File(targetDirectory, "." + ASSET_NAMES[index] + ".ninemm-part");
                if (!partial.getCanonicalFile().getParentFile().equals(targetDirectory.getCanonicalFile())) {
                    throw new IOException("Invalid game data path");
                }
                // The fingerprint joins the expected digest with the file's current length and
                // modification time. A match with the stored value lets the file skip rehashing.
                String fingerprint = ASSET_SHA256S[index] + ":" + output.length() + ":" + output.lastModified();
                boolean verified = output.isFile() && output.length() == ASSET_SIZES[index] &&
                        fingerprint.equals(verifiedPrefs.getString(ASSET_NAMES[index], ""));
                // If the size is right but the fingerprint does not match, the existing file is
                // hashed in place with no output stream. Nothing is copied on this path.
                if (!verified && output.isFile() && output.length() == ASSET_SIZES[index]) {
                    try (InputStream existing = new FileInputStream(output)) {
                        verified = ASSET_SHA256S[index].equals(
                                hashStream(existing, null, ASSET_SIZES[index], completedBytes, buffer, owner));
                    }
                    Log.i("NinemmCache", "Existing data hash checked: " +
                            ASSET_NAMES[index] + " valid=" + verified);
                }
                // A partial file left by an interrupted earlier run is removed before any new copy
                // starts.
                if (partial.exists() && !partial.delete()) {
                    throw new IOException("Cannot clear incomplete game data");
                }

                if (verified) {
                    Log.i("NinemmCache", "Reusing verified data: " + ASSET_NAMES[index]);
                } else {
                    StatFs stats = new StatFs(targetDirectory.getAbsolutePath());
                    // Require 32 MB of headroom beyond the file itself
                    if (stats.getAvailableBytes() < ASSET_SIZES[index] + 32L * 1024 * 1024) {
                        // Rounds up to whole MiB. For example, 40,650 bytes gives (40,650 +
                        // 1,048,575) >> 20 = 1 MB.
                        long needed = (ASSET_SIZES[index] + ((1L << 20) - 1)) >> 20;
                        throw new IOException("Not enough free space. Free at least " +
                                needed + " MB and reopen the game.");
                    }
                    long started = SystemClock.elapsedRealtime();
                    try {
                        try (InputStream input = zip.getInputStream(
                                zip.getEntry("assets/cache/" + ASSET_NAMES[index]));
                                FileOutputStream out = new FileOutputStream(partial)) {
                            String hash = hashStream(input, out, ASSET_SIZES[index], completedBytes,
                                    buffer, owner);
                            // On a digest mismatch the exception leaves through the finally block,
                            // which deletes the partial file. The existing output is left
                            // untouched.
                            if (!ASSET_SHA256S[index].equals(hash)) {
                                throw new IOException("Bundled game data is damaged. Reinstall the APK.");
                            }
                            // Syncing before the rename ensures the data is on disk before it
                            // appears under the final name.
                            out.getFD().sync();
                        }
                        // Os.rename maps to rename(2), which replaces any existing output in one
                        // step. A failure surfaces as ErrnoException.
                        Os.rename(partial.getAbsolutePath(), output.getAbsolutePath());
                        Log.i("NinemmCache", "Installed and SHA256 verified: " +
                                ASSET_NAMES[index] + " bytes=" + ASSET_SIZES[index] +
                                " ms=" + (SystemClock.elapsedRealtime() - started));
                    } finally {
                        // After a successful rename the partial file no longer exists, so this
                        // only cleans up after a failure.
                        if (partial.exists() && !partial.delete()) {
                            Log.w("NinemmCache", "Incomplete data will be retried next launch");
                        }
                    }
                }
                // The length and timestamp are read again after the rename or reuse, so the next
                // launch's fingerprint at the top of the loop matches. commit writes
                // synchronously.
                verifiedPrefs.edit()
                        .putString(ASSET_NAMES[index], ASSET_SHA256S[index] + ":" +
                                output.length() + ":" + output.lastModified())
                        .commit();
                // Reused and copied files both add their expected size. After the first file, for
                // example, 111,773,948 × 100 / 1,753,389,999 = 6%.
                completedBytes += ASSET_SIZES[index];
                // 1753389999 is the sum of ASSET_SIZES
                int percent = (int) (completedBytes * 100L / 1753389999L);
                owner.host.activity.runOnUiThread(new ProgressRunnable(owner.host, percent));
            }
            Log.i("NinemmCache", "Bundled game data ready");
        }
    }

    /**
     * Reads the stream to its end, feeding every chunk to SHA-256 and, when output is non-null,
     * also writing it there. Progress is reported as (progressBase + bytes so far) over the total.
     * It returns the digest as 64 lowercase hex characters, or throws when the byte count differs
     * from expectedBytes.
     */
    public static String hashStream(InputStream input, FileOutputStream output,
            long expectedBytes, long progressBase, byte[] buffer, InputDispatcher owner)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0L;
        // Starting at zero makes the first chunk post a progress update.
        long lastUiUpdate = 0L;
        int read;

        while ((read = input.read(buffer)) != -1) {
            copied += read;
            // An oversized stream fails on the chunk that crosses the limit, before that chunk is
            // hashed or written.
            if (copied > expectedBytes) {
                throw new IOException("Unexpected game data size");
            }
            digest.update(buffer, 0, read);
            if (output != null) {
                output.write(buffer, 0, read);
            }
            long now = SystemClock.elapsedRealtime();
            // Throttles UI posts to at most one every 250 ms.
            if (now - lastUiUpdate >= 250L) {
                int percent = (int) ((progressBase + copied) * 100L /
                        1753389999L);
                owner.host.activity.runOnUiThread(new ProgressRunnable(owner.host, percent));
                lastUiUpdate = now;
            }
        }
        // Catches a stream that ends early, which the per-chunk check cannot see.
        if (copied != expectedBytes) {
            throw new IOException("Incomplete game data. Reopen the game to retry.");
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Masking to 0–255 makes each byte yield exactly two hex digits, for example 0x0a
            // gives "0a".
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }
}
