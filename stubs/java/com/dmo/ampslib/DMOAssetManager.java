// Small working replacement for the asset library's DMOAssetManager (not the library itself).
// The asset server's base address is the system property "amps.server" (ending in "/", http: or
// file:); its catalog is <base>catalog.json, a JSON array of assets, and each file is
// <base><fileName>. The local catalog says which assets are known and downloaded.
package com.dmo.ampslib;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DMOAssetManager {

    private final File downloadDir;
    private final Map<String, DMOAsset> localCatalog = Collections.synchronizedMap(new LinkedHashMap<String, DMOAsset>());
    private volatile Map<String, DMOAsset> serverCatalog = new LinkedHashMap<String, DMOAsset>();
    private final Map<String, DMOAssetDownloader> currentDownload = new ConcurrentHashMap<String, DMOAssetDownloader>();

    // Application, language, quality, versions, device and screen would select the server's
    // catalog; this replacement has one catalog per server address.
    public DMOAssetManager(String downloadPath, String applicationName, String language, String quality,
                           String appVersion, String deviceType, String screenSize) {
        downloadDir = new File(downloadPath);
        downloadDir.mkdirs();
    }

    String serverAddress() throws IOException {
        String base = System.getProperty("amps.server");
        if (base == null || base.isEmpty()) throw new IOException("The amps.server setting is not set");
        return base;
    }

    // The flag is not used: this replacement always reads the whole catalog from the server.
    public void downloadAssetCatalogFromServerBuildAssetCatalog(boolean flag, final DMOAssetManagerDelegateProtocol delegate) {
        new Thread("DMOAssetManager catalog") {
            @Override
            public void run() {
                try (InputStream in = new URL(serverAddress() + "catalog.json").openStream()) {
                    serverCatalog = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    delegate.assetManagerServerListDidFailWithError(e);
                    return;
                }
                delegate.assetManagerServerListDidFinishLoading();
            }
        }.start();
    }

    private static Map<String, DMOAsset> parse(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        Map<String, DMOAsset> catalog = new LinkedHashMap<String, DMOAsset>();
        for (int i = 0; i < array.length(); i++) {
            DMOAsset asset = new DMOAsset(array.getJSONObject(i));
            catalog.put(asset.getAssetName(), asset);
        }
        return catalog;
    }

    /** Server assets missing from the local catalog are added to it, as not downloaded. */
    public void appendNewServerAssetsToLocalAssetCatalog() {
        for (DMOAsset asset : serverCatalog.values()) {
            if (!localCatalog.containsKey(asset.getAssetName())) {
                try {
                    localCatalog.put(asset.getAssetName(), new DMOAsset(asset.toJson().put("downloaded", false).put("verified", false)));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public Map<String, DMOAsset> getCurrentLocalAssetCatalog() { return localCatalog; }

    public DMOAsset assetNamed(String name) { return localCatalog.get(name); }

    public String latestVersionForAssetNamed(String name) {
        DMOAsset server = serverCatalog.get(name);
        return server == null ? null : server.getAssetVersion();
    }

    public boolean serverHasNewerVersionForAssetNamed(String name) {
        String latest = latestVersionForAssetNamed(name);
        DMOAsset local = localCatalog.get(name);
        return latest != null && local != null && !latest.equals(local.getAssetVersion());
    }

    public Map<String, DMOAssetDownloader> getCurrentDownload() { return currentDownload; }

    /** Registers the download under userInfo, then copies the file on its own thread. */
    public void downloadAssetNamed(String name, String version, boolean archive, boolean compound, String userInfo,
                                   DMOAssetDownloaderDelegateProtocol delegate) {
        DMOAsset asset = serverCatalog.get(name);
        if (asset == null) asset = localCatalog.get(name);
        if (asset == null) throw new IllegalArgumentException("Unknown asset " + name);
        DMOAssetDownloader downloader = new DMOAssetDownloader(this, asset, new File(downloadDir, asset.getFileName()), userInfo, delegate);
        currentDownload.put(userInfo, downloader);
        downloader.start();
    }

    void markDownloaded(String name, DMOAsset server) {
        DMOAsset local = localCatalog.get(name);
        if (local != null) {
            local.takeFileOf(server);
            local.setDownloaded(true);
        }
    }

    /** Returns true when no download is left. */
    boolean unregister(String userInfo, DMOAssetDownloader downloader) {
        synchronized (currentDownload) {
            currentDownload.remove(userInfo, downloader);
            return currentDownload.isEmpty();
        }
    }

    public void stopAllDownloads() {
        for (String userInfo : currentDownload.keySet()) {
            DMOAssetDownloader downloader = currentDownload.remove(userInfo);
            if (downloader != null) downloader.cancel();
        }
    }

    public boolean isAssetFileDownloadedNamed(String fileName, long size) {
        File file = new File(downloadDir, fileName);
        return file.isFile() && file.length() == size;
    }

    // This replacement does not tell network types apart, so the setting changes nothing.
    public void setNetworkUseWifiOnly(boolean wifiOnly) { }

    public void saveLocalAssetCatalogStateToFileAtPath(String path) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (DMOAsset asset : localCatalog.values()) array.put(asset.toJson());
        Files.write(new File(path).toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Throws when the file is missing or unreadable. */
    public void restoreLocalAssetCatalogStateFromFileAtPath(String path) throws IOException, JSONException {
        Map<String, DMOAsset> restored = parse(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        localCatalog.clear();
        localCatalog.putAll(restored);
    }
}
