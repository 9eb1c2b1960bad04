// Small working replacement for the asset library's DMOAssetDownloader (not the library itself):
// copies one asset's file from the server address to the download folder on its own thread,
// through java.net.URL, and reports to its delegate.
package com.dmo.ampslib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

public class DMOAssetDownloader implements Runnable {

    /** Where the file is written, as the library's "file://localhost" address. */
    public static class Item {
        private final String destination;

        Item(File target) {
            destination = "file://localhost" + target.getAbsolutePath();
        }

        public String getDestination() { return destination; }
    }

    private final DMOAssetManager manager;
    private final DMOAsset serverAsset;
    private final File target;
    private final String userInfo;
    private final DMOAssetDownloaderDelegateProtocol delegate;
    private final Item item;
    private final Thread thread;
    private volatile float percentDown = 0;
    private volatile boolean cancelled = false;

    DMOAssetDownloader(DMOAssetManager manager, DMOAsset serverAsset, File target, String userInfo,
                       DMOAssetDownloaderDelegateProtocol delegate) {
        this.manager = manager;
        this.serverAsset = serverAsset;
        this.target = target;
        this.userInfo = userInfo;
        this.delegate = delegate;
        item = new Item(target);
        thread = new Thread(this, "DMOAssetDownloader " + userInfo);
    }

    public Item getItem() { return item; }

    /** From 0 to 100. */
    public float getPercentDown() { return percentDown; }

    void start() { thread.start(); }

    void cancel() {
        cancelled = true;
        thread.interrupt();
        delegate.onAssetDownloadCancelled(userInfo);
    }

    @Override
    public void run() {
        delegate.onAssetDownloadStarted(userInfo);
        try {
            URLConnection connection = new URL(manager.serverAddress() + serverAsset.getFileName()).openConnection();
            long length = connection.getContentLengthLong();
            if (length <= 0) length = serverAsset.getFileSizeOnServer();
            target.getParentFile().mkdirs();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    if (cancelled) throw new InterruptedIOException("Download cancelled");
                    out.write(buffer, 0, read);
                    done += read;
                    percentDown = length > 0 ? Math.min(100f, 100f * done / length) : 0;
                    delegate.onAssetDownloadProgressUpdate(userInfo, percentDown);
                }
            }
            if (cancelled) return;
            manager.markDownloaded(userInfo, serverAsset);
            delegate.onAssetDownloadComplete(userInfo);
            if (manager.unregister(userInfo, this)) delegate.onAssetDownloadAllFinished();
        } catch (Exception e) {
            if (cancelled) return;
            manager.unregister(userInfo, this);
            delegate.onAssetDownloadFailed(userInfo, e);
        }
    }
}
