/*
 * Tests drive AmpsBridgeForUnity through init, update checks, downloads, purges and catalog
 * saving, all against a server reached through the amps.server system property. Progress and
 * results are read as Unity messages from TestHost.messages. TestHost.await returns the first
 * matching message logged since the last ShadowLog.clear, so the tests clear the log before each
 * step whose answer they wait for. Most tests use the stubs/amps-server folder. Others build their
 * own catalog in a temporary folder with serve, or start a local HTTP server.
 */
package com.jaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.jaldatra.ampsbridge.AmpsBridgeForUnity;
import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 15 to 21: the asset bridge against the asset library replacement and server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmpsBridgeForUnityTest {

    /**
     * Prefixes of the per-asset messages; fields inside the data are separated by "|||", as in
     * name|||location or name|||reason|||code.
     */
    private static final String SUCCEED = "AmpsWrapperSingleton.AmpsDownloadSucceed(\"";
    private static final String FAILED = "AmpsWrapperSingleton.AmpsDownloadFailed(\"";
    private static final String PROGRESS = "AmpsWrapperSingleton.AmpsDownloadDidCompletePercentageEvent(\"";
    /**
     * Ends a download sequence; it carries empty data.
     */
    private static final String FINISHED = "Amps.AmpsGlobalDownloadDidFinish(\"\")";
    /**
     * The check's answer when no newer asset is listed.
     */
    private static final String NOTHING_NEW = "Amps.AmpsCheckForUpdateFailed(\"No new asset Available\")";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final ActivityController<ExtendedUnityPlayer> controller = TestHost.launch();
    private final ExtendedUnityPlayer activity = controller.get();
    private final File files = activity.getFilesDir();
    private final File downloads = new File(files, "files");
    /**
     * Not final, so that a test can build a new bridge to act as a fresh launch.
     */
    private AmpsBridgeForUnity bridge = new AmpsBridgeForUnity();

    @Before
    public void device() {
        // A connected wifi network and 50000 free 4 KiB blocks in the files folder.
        TestHost.device(activity, 50000);
        // Points the bridge at the stubs/amps-server folder as a file URI; serve() and the HTTP
        // server test replace this value.
        System.setProperty("amps.server", new File("stubs/amps-server").toURI().toString());
    }

    private void init(String gameVersion) {
        // Only the last argument changes between tests; it is the game version compared with the
        // PurgeRevision file.
        bridge.AmpsManager_Init("Amps", true, "game", "en", "hd", "1.0", "android", "1080x1920", gameVersion);
    }

    /** Checks for updates and returns the check's answer. */
    private String check() throws InterruptedException {
        // Cleared first because await scans every message logged so far, so an answer from an
        // earlier check would otherwise be returned at once.
        ShadowLog.clear();
        bridge.AmpsManager_CheckForUpdates(false);
        return TestHost.await("Amps.AmpsCheckForUpdate");
    }

    /** Checks, then waits for the forced asset of the stand-in server. */
    private void checkAndFetchForced() throws InterruptedException {
        assertTrue(check().startsWith("Amps.AmpsCheckForUpdateSucceed"));
        TestHost.await(SUCCEED + "Config.json|||");
        // Cleared again so that later awaits cannot match the forced asset's messages.
        ShadowLog.clear();
    }

    private static void write(File file, String text) throws IOException {
        // Creates the parent folders that nested paths such as cache/deep need.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String entry(String name, String fileName, long size, boolean archive) {
        // One catalog entry whose locale and quality match the values given to init. The one size
        // is used both on the server and uncompressed, and archive marks a zip that is to be
        // extracted.
        return "{\"name\":\"" + name + "\",\"version\":\"1\",\"fileName\":\"" + fileName + "\",\"quality\":\"hd\",\"locale\":\"en\","
                + "\"sizeOnServer\":" + size + ",\"sizeUncompressed\":" + size + ",\"archive\":" + archive + ",\"compound\":false}";
    }

    /** Makes the folder the server, with a catalog of the given entries. */
    private static void serve(File server, String... entries) throws IOException {
        // The catalog is a JSON array in catalog.json at the folder's root.
        write(new File(server, "catalog.json"), "[" + String.join(",", entries) + "]");
        System.setProperty("amps.server", server.toURI().toString());
    }

    @Test
    public void initWipesOutdatedFilesButSavegamesAndListensToThePause() throws Exception {
        File external = activity.getExternalFilesDir(null);
        write(new File(files, "old.bundle"), "old");
        write(new File(files, "cache/deep/old.bin"), "old");
        write(new File(files, "my_savegame.dat"), "progress");
        write(new File(external, "old_external.bin"), "old");
        // With no PurgeRevision file yet, init wipes the files and external folders, keeps
        // my_savegame.dat and records "2.0".
        init("2.0");
        assertFalse(new File(files, "old.bundle").exists());
        assertFalse(new File(files, "cache").exists());
        assertFalse(new File(external, "old_external.bin").exists());
        assertTrue(new File(files, "my_savegame.dat").exists());
        assertEquals("2.0", new String(Files.readAllBytes(new File(files, "PurgeRevision").toPath()), StandardCharsets.UTF_8));

        // The catalog list file is expected only after the activity pauses.
        controller.pause();
        assertTrue(new File(files, "AmpsAssetCatalogList").exists());
    }

    @Test
    public void purgeRunsOnlyForAnotherGameVersion() throws Exception {
        File old = new File(files, "old.bundle");
        write(old, "old");
        // Spaces and a newline around "2.0" still match version 2.0, so nothing is wiped.
        write(new File(files, "PurgeRevision"), " 2.0 \n");
        init("2.0");
        assertTrue(old.exists());

        // An empty PurgeRevision file leaves the files in place even for version 3.0.
        write(new File(files, "PurgeRevision"), "");
        bridge = new AmpsBridgeForUnity();
        init("3.0");
        assertTrue(old.exists());

        // A stored "2.0" against version "3.0" differs, so this init wipes old.bundle.
        write(new File(files, "PurgeRevision"), "2.0");
        bridge = new AmpsBridgeForUnity();
        init("3.0");
        assertFalse(old.exists());
    }

    @Test
    public void checkFindsNewAssetsAndFetchesTheForcedOnesAtOnce() throws Exception {
        init("1.0");
        assertEquals("Amps.AmpsCheckForUpdateSucceed(\"0|195\")", check());
        // Config.json is fetched right after the check, without any download call.
        String forced = TestHost.await(SUCCEED + "Config.json|||");
        assertEquals(SUCCEED + "Config.json|||file://localhost" + new File(downloads, "Config.json") + "\")", forced);
        assertTrue(new File(downloads, "Config.json").isFile());
        assertFalse(new File(downloads, "Bundle_Level1.unity3d").exists());
    }

    @Test
    public void checkFailsWithoutNetworkOrCatalogAndASkippedCheckFinishes() throws Exception {
        init("1.0");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network info for wifi or mobile, the check fails before asking for the catalog.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("Amps.AmpsCheckForUpdateFailed(\"BHVR - NoConnection to download Catalog\")", check());

        // Restores wifi; the new empty folder has no catalog.json, which gives the second kind of
        // failure.
        TestHost.device(activity, 50000);
        System.setProperty("amps.server", temp.newFolder().toURI().toString());
        assertEquals("Amps.AmpsCheckForUpdateFailed(\"BHVR - Was initial connection, but fail to download Catalog\")", check());

        // A check told to skip sends FINISHED; it is looked up without waiting.
        bridge.AmpsManager_CheckForUpdates(true);
        assertTrue(TestHost.messages().contains(FINISHED));
    }

    @Test
    public void downloadFilesFetchesEveryAssetAndExtractsZips() throws Exception {
        init("1.0");
        checkAndFetchForced();
        bridge.AmpsManager_DownloadFiles();
        TestHost.await(FINISHED);

        List<String> messages = TestHost.messages();
        assertTrue(messages.contains(SUCCEED + "Bundle_Level1|||file://localhost" + new File(downloads, "Bundle_Level1.unity3d") + "\")"));
        assertTrue(messages.contains(SUCCEED + "Title|||" + downloads + "/Title.bytes\")"));
        // Hero's path keeps the Pack/ folder it is stored under.
        assertTrue(messages.contains(SUCCEED + "Hero|||" + downloads + "/Pack/Hero.bytes\")"));
        assertEquals("Hero placeholder\n", new String(Files.readAllBytes(new File(downloads, "Pack/Hero.bytes").toPath()), StandardCharsets.UTF_8));

        List<Float> progress = new ArrayList<Float>();
        // Only the progress messages sent before FINISHED are taken.
        for (String message : messages.subList(0, messages.indexOf(FINISHED))) {
            // Strips the prefix and the closing quote and parenthesis, so `…Event("0.5")` gives
            // 0.5.
            if (message.startsWith(PROGRESS)) progress.add(Float.parseFloat(message.substring(PROGRESS.length(), message.length() - 2)));
        }
        // Progress must never go down; the list is printed if it does.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        assertEquals(1f, progress.get(progress.size() - 1), 0);

        assertTrue(new File(files, "AmpsAssetCatalogList").exists());
        // Once every asset has been fetched, a new check finds nothing new.
        assertEquals(NOTHING_NEW, check());
    }

    @Test
    public void downloadFileFetchesOneOutdatedAsset() throws Exception {
        init("1.0");
        checkAndFetchForced();
        assertTrue(bridge.AmpsManager_DownloadFile("Bundle_Level1"));
        TestHost.await(SUCCEED + "Bundle_Level1|||");
        TestHost.await(FINISHED);
        assertTrue(new File(downloads, "Bundle_Level1.unity3d").isFile());
        assertFalse(new File(downloads, "Bundle_Pack.zip").exists());
        // An asset already fetched, and a name not in the catalog, both make DownloadFile return
        // false.
        assertFalse(bridge.AmpsManager_DownloadFile("Bundle_Level1"));
        assertFalse(bridge.AmpsManager_DownloadFile("Unknown"));
    }

    @Test
    public void nothingIsDownloadedBeforeASuccessfulCheck() throws Exception {
        init("1.0");
        // Without a successful check, neither download call sends any message.
        bridge.AmpsManager_DownloadFiles();
        assertFalse(bridge.AmpsManager_DownloadFile("Bundle_Level1"));
        assertTrue(TestHost.messages().isEmpty());
        assertFalse(new File(downloads, "Bundle_Level1.unity3d").exists());
    }

    @Test
    public void aFileMissingOnTheServerFailsAndEndsTheSequence() throws Exception {
        // The catalog lists missing.bin, but the folder does not contain it.
        serve(temp.newFolder(), entry("Missing", "missing.bin", 10, false));
        init("1.0");
        check();
        bridge.AmpsManager_DownloadFiles();
        String failed = TestHost.await(FAILED);
        assertTrue(failed, failed.startsWith(FAILED + "Missing|||") && failed.endsWith("|||AmpsOtherError\")"));
        TestHost.await(FINISHED);
        synchronized (bridge) { } // the failure callback holds the bridge's lock until it returns
        assertEquals(1, Collections.frequency(TestHost.messages(), FINISHED));
    }

    @Test
    public void aForcedAssetFetchedByNameLeavesTheSequenceToTheOthers() throws Exception {
        File server = temp.newFolder();
        // Promo.json is listed but not yet written; plain.bin holds "{}", 2 bytes, matching its
        // entry.
        serve(server, entry("Promo.json", "Promo.json", 2, false), entry("Plain", "plain.bin", 2, false));
        write(new File(server, "plain.bin"), "{}");
        init("1.0");
        check();
        // The check tries Promo.json at once, and the attempt fails because the file is absent.
        TestHost.await(FAILED + "Promo.json|||"); // not on the server yet
        // Waits until the failure callback returns before writing the file and clearing the log,
        // so that the callback cannot overlap the next steps.
        synchronized (bridge) { }
        write(new File(server, "Promo.json"), "{}");
        ShadowLog.clear();
        assertTrue(bridge.AmpsManager_DownloadFile("Promo.json"));
        TestHost.await(SUCCEED + "Promo.json|||");
        assertTrue(bridge.AmpsManager_DownloadFile("Plain"));
        TestHost.await(FINISHED);
        // After both assets, progress reaches 1.0.
        assertTrue(TestHost.messages().contains(PROGRESS + "1.0\")"));
    }

    @Test
    public void tooLittleSpaceRefusesTheAsset() throws Exception {
        // 2560 blocks of 4096 bytes is 10,485,760 bytes, 10 MiB.
        TestHost.device(activity, 2560);
        init("1.0");
        checkAndFetchForced();
        bridge.AmpsManager_DownloadFiles();
        // Checked without waiting, so the refusal is expected before DownloadFiles returns.
        assertTrue(TestHost.messages().contains(FAILED + "Bundle_Level1|||There is not enough memory available.|||AmpsInsufficientSpace\")"));
        TestHost.await(FINISHED);
        assertFalse(new File(downloads, "Bundle_Level1.unity3d").exists());
    }

    @Test
    public void zipEntriesLeavingTheFolderAreSkipped() throws Exception {
        File server = temp.newFolder();
        File archive = new File(server, "Evil.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String name : new String[] {"../Escape.txt", "Inside.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name.
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The entry's size is the real archive length, and archive is true so that it gets
        // extracted.
        serve(server, entry("Evil", "Evil.zip", archive.length(), true));
        init("1.0");
        check();
        bridge.AmpsManager_DownloadFiles();
        TestHost.await(FINISHED);
        assertTrue(TestHost.messages().contains(SUCCEED + "Inside|||" + downloads + "/Inside.txt\")"));
        // "../Escape.txt" from the downloads folder resolves to files/Escape.txt, which is where
        // an escaped entry would land.
        assertFalse(new File(files, "Escape.txt").exists());
        assertFalse(TestHost.messages().toString().contains("Escape"));
    }

    @Test
    public void stopAllDownloadsCancelsTheTransfersUnderWay() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // For assets, half is 1000 zero bytes; for the catalog, it is replaced by the JSON
            // body.
            byte[] half = new byte[1000];
            if (exchange.getRequestURI().getPath().endsWith("catalog.json")) {
                half = ("[" + entry("Slow", "slow.bin", 2000, false) + "]").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, half.length);
            } else {
                // Declares 2000 bytes, matching the entry's size, sends the first half and flushes
                // it so the client sees 50%, then blocks on the latch for up to 10 s.
                exchange.sendResponseHeaders(200, 2 * half.length);
                exchange.getResponseBody().write(half);
                exchange.getResponseBody().flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // Sends the whole catalog, or the second half of an asset once the latch is released.
            exchange.getResponseBody().write(half);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("amps.server", "http://localhost:" + server.getAddress().getPort() + "/");
            init("1.0");
            check();
            assertTrue(bridge.AmpsManager_DownloadFile("Slow"));
            // 1000 of 2000 bytes gives a progress of 0.5.
            TestHost.await(PROGRESS + "0.5\")");
            bridge.AmpsManager_StopAllDownloads();
            boolean cancelled = false;
            // Looks for the cancellation line among the library's log entries.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BHVR-AMPS-Lib")) cancelled |= item.msg.equals("DownloadCancelled - Slow");
            assertTrue(cancelled);
            release.countDown();
            // A cancelled asset stays pending, so it can be requested again and succeeds.
            assertTrue("the cancelled asset is still to fetch", bridge.AmpsManager_DownloadFile("Slow"));
            TestHost.await(SUCCEED + "Slow|||");
        } finally {
            // Releasing again in finally keeps the handler from blocking server.stop if an
            // assertion failed earlier.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void catalogSavedOnPauseIsRestoredByTheNextLaunch() throws Exception {
        init("1.0");
        checkAndFetchForced();
        bridge.AmpsManager_DownloadFiles();
        TestHost.await(FINISHED);
        File catalog = new File(files, "AmpsAssetCatalogList");
        // The file is deleted so that the pause must write it anew.
        assertTrue(catalog.delete());
        controller.pause();
        assertTrue(catalog.exists());

        bridge = new AmpsBridgeForUnity();
        init("1.0");
        // The new bridge, at the same game version, does no purge and uses the saved catalog, so
        // the check finds nothing new and nothing is fetched again.
        assertEquals(NOTHING_NEW, check());
        assertFalse(TestHost.messages().toString().contains(SUCCEED));
    }
}
