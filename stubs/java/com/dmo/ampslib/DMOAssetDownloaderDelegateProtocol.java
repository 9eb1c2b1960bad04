// Small working replacement for the asset library's delegate of downloads (not the library
// itself). Called on the download threads; userInfo is the value given to downloadAssetNamed.
package com.dmo.ampslib;

public interface DMOAssetDownloaderDelegateProtocol {
    void onAssetDownloadStarted(String userInfo);
    void onAssetDownloadProgressUpdate(String userInfo, float percent);
    void onAssetDownloadTotalProgressUpdate(float globalProgression);
    void onAssetDownloadComplete(String userInfo);
    void onAssetDownloadFailed(String userInfo, Exception error);
    void onAssetDownloadCancelled(String userInfo);
    void onAssetDownloadAllFinished();
}
