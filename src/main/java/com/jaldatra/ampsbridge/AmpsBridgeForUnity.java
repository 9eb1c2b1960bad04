/*
 * Bridges a Unity game to an asset library: it checks a server catalog for newer assets, downloads
 * them, unpacks zip archives and reports each step to Unity through UnitySendMessage. On first
 * init it purges stored files when the game version changes, creates the DMOAssetManager and
 * restores the saved local catalog. The usual call order is AmpsManager_Init, then
 * AmpsManager_CheckForUpdates, then AmpsManager_DownloadFiles once the check has set
 * sNewAssetAvailable. The library's callbacks then drive a pending-download counter, and the
 * sequence ends in finishDownloadSequence, which notifies Unity and saves the catalog. Download
 * starts and the library callbacks share this object's lock, because the counter and the progress
 * list are shared.
 */
package com.jaldatra.ampsbridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.util.Log;

import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;
import com.jaldatra.extendedunityplayer.IExtendedUnityPlayerListener;
import com.dmo.ampslib.DMOAsset;
import com.dmo.ampslib.DMOAssetDownloader;
import com.dmo.ampslib.DMOAssetDownloaderDelegateProtocol;
import com.dmo.ampslib.DMOAssetManager;
import com.dmo.ampslib.DMOAssetManagerDelegateProtocol;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements the library's downloader and manager callback interfaces and, when registered, the
 * player lifecycle listener, so one object receives every event.
 */
public class AmpsBridgeForUnity implements DMOAssetDownloaderDelegateProtocol, DMOAssetManagerDelegateProtocol, IExtendedUnityPlayerListener
{
    public AmpsBridgeForUnity() { }

    /**
     * Created when the class loads; every piece of bridge state is per instance, so callers must
     * go through this same object to share it.
     */
    public static AmpsBridgeForUnity instance = new AmpsBridgeForUnity();

    // Send Constants to Unity
    private String kParamSeparator = "|||";
    /**
     * Fixed Unity receiver for per-asset success and failure messages and progress messages, while
     * check-for-update results and the global finish go to sUnityAmpsManagerName.
     */
    private String skUnityAmpsManagerName = "AmpsWrapperSingleton";
    private String skDownloadSucceed = "AmpsDownloadSucceed";
    private String skCheckForUpdateFailed = "AmpsCheckForUpdateFailed";
    private String skCheckForUpdateSucceed = "AmpsCheckForUpdateSucceed";
    private String skAmpDownloadSucceeded = "AmpsDownloadSucceeded";
    private String skAmpDownloadFailed = "AmpsDownloadFailed";
    private String skGlobalDownloadDidFinish = "AmpsGlobalDownloadDidFinish";
    private String skDownloadDidCompletePercentage = "AmpsDownloadDidCompletePercentageEvent";
	private String skCatalogFilePath = "AmpsAssetCatalogList";

    /**
     * Set by UpdateCatalog when any catalog entry needs an update; cleared only by a finished
     * sequence with zero download errors.
     */
    private boolean sNewAssetAvailable = false; // Will get true after Check for update succeed.
    /**
     * Incremented by each failure callback and reset at the start of DownloadAssets; a nonzero
     * value keeps sNewAssetAvailable set after the sequence.
     */
    private int downloadErrorCount = 0;
    /**
     * Pending counted downloads; ProcessDownloadEvent decrements it and ends the sequence when it
     * reaches zero. Forced assets never touch it.
     */
    private int toDownloadAsset = 0;

    private boolean logEnabled = true;

    private enum AmpsErrorTypes
    {
        AmpsConnectionError,
        AmpsInsufficientSpace,
        AmpsFailToStartDownload,
        AmpsFailOnVerify,
        AmpsOtherError,
    };

    /**
     * Stays null until the first AmpsManager_Init, which is also the guard that makes the purge
     * and the setup run once.
     */
    private DMOAssetManager assetManager = null;

    /**
     * Receiver name passed by Unity on each init; used for check-for-update results and the global
     * finish message.
     */
    private String sUnityAmpsManagerName;

	/**
	 * Counted downloads in flight, keyed by asset name; progress updates read it and
	 * finishDownloadSequence clears it.
	 */
	Map<String, DownloadingAsset> downloadingList = new HashMap<String, DownloadingAsset>();

    /**
     * Highest overall progress reported so far, so the value sent to Unity never drops; reset to
     * zero when a sequence finishes.
     */
    private float lastProgress = 0.0f;

	/**
	 * Pairs an asset with its latest download percentage so the overall progress can be weighted
	 * by file size.
	 */
	private class DownloadingAsset
	{
		public DMOAsset asset;
		public float ratio = 0.0f;
		public DownloadingAsset(DMOAsset inAsset)
		{
			asset = inAsset;
		}
	};

    /**
     * Only the first call, while assetManager is null, purges, builds the manager and restores the
     * catalog; later calls just replace the Unity receiver name. The screenSize argument gets
     * "&pageSize=1000" appended before it reaches the manager.
     */
    public void AmpsManager_Init(String ampsManagerSingletonName, boolean enableLogs,
                                 String applicationName, String language, String qualityMode, String appVersion, String deviceType, String screenSize, String GameVersion)
    {
		logEnabled = enableLogs;

        if( assetManager == null )
        {
			{
				// Decides whether stored files belong to another game version: a missing
				// PurgeRevision file or a first line differing from GameVersion after trimming
				// triggers a purge. An empty file (readLine returns null) or a read error leaves
				// the files in place.
				boolean deleteBundles = false;
				File purgeFile = new File(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + "/PurgeRevision");
				if (purgeFile.exists())
				{
					try {
						BufferedReader input = new BufferedReader(new FileReader(purgeFile));
						String version = input.readLine();
						if (version != null && GameVersion.trim().equals(version.trim()) == false)
						{
							deleteBundles = true;
							Log("AmpsManager - Existing bundles are outdated");
						}
						input.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					deleteBundles = true;
					Log("No existing bundle version file found");
				}
				// The purge empties both the internal and the external files folders.
				// PurgeRevision lives in the internal one and is deleted with it, so it is
				// rewritten below; the saved catalog file is also removed, so RestoreCatalog will
				// then fail and only log it.
				if (deleteBundles)
				{
					Log("AmpsManager - Deleting existant bundles");
					File datafolder = UnityPlayer.currentActivity.getFilesDir();
					File sdCardFolder = UnityPlayer.currentActivity.getExternalFilesDir(null);
					Log("AmpsManager - Deleting : " + datafolder.getAbsolutePath());
					DeleteFoldersContent(datafolder);
					Log("AmpsManager - Deleting : " + sdCardFolder.getAbsolutePath());
					DeleteFoldersContent(sdCardFolder);
					try {
						// Records the current GameVersion so the next launch with the same version
						// keeps its files.
						purgeFile.createNewFile();
						BufferedWriter output = new BufferedWriter(new FileWriter(purgeFile));
						output.write(GameVersion);
						output.flush();
						output.close();
					}catch(IOException e)
					{
						Log("AmpsManager - recreating file : " + e.getMessage());
					}
				}
			}

			Log("AmpsManager - Initialisation of the bridge");
			// Downloads go into a "files" subfolder of the app's internal files directory;
			// isSufficientFileSpaceForAssetNamed and the final directory listing use that same
			// path.
			assetManager = new DMOAssetManager(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + "/files",
                                                applicationName, language, qualityMode, appVersion, deviceType, screenSize + "&pageSize=1000");

			// Turns the bare catalog file name into an absolute path. This happens once because it
			// sits inside the assetManager null check; running it again would prefix the path
			// twice.
			skCatalogFilePath = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + "/" + skCatalogFilePath;

			// Log status of library

            Log("Init amps settings : " +
                    applicationName + " , " + language + " , " + qualityMode + " , " + appVersion + " , " + deviceType + " , " + screenSize );

			Log("AmpsManager_Init: files will be downloaded to '"+UnityPlayer.currentActivity.getFilesDir().getAbsolutePath()+ "/files'");


            // Exact class comparison, so only an activity of exactly ExtendedUnityPlayer registers
            // the bridge for pause and destroy callbacks; a subclass would not.
            if(UnityPlayer.currentActivity.getClass() == ExtendedUnityPlayer.class)
            {
                ((ExtendedUnityPlayer)UnityPlayer.currentActivity).AddListener(this);
            }

            // Restores which assets were already fetched so they are not downloaded again; it must
            // run after the manager exists.
            RestoreCatalog();

			// Lets downloads use mobile data as well as Wi-Fi.
			assetManager.setNetworkUseWifiOnly(false);
        }

        // Assigned on every call, so a later init can point the check-for-update and global-finish
        // messages at another Unity object.
        sUnityAmpsManagerName = ampsManagerSingletonName;
    }

	/**
	 * Deletes each top-level entry whose name does not contain "savegame"; a matching folder is
	 * kept whole with everything inside it. A missing or unlistable folder is skipped.
	 */
	private void DeleteFoldersContent(File folder)
	{
		if( folder.exists() == false || folder.listFiles() == null )
			return;
		for( final File data : folder.listFiles() )
		{
			String filename = data.getName();
			// The savegame exemption applies only at this level; DeleteFolderRecursively removes
			// everything below a folder it is given.
			if( filename.contains("savegame") == false )
			{
				if( data.isFile() == false )
				{
					DeleteFolderRecursively(data);
				}
				else
					data.delete();
			}
			Log("AmpsManager - " + filename + " is deleted ? " + (data.exists() == false));
		}
	}

	/**
	 * Depth-first delete: children are removed before their parent because File.delete only
	 * removes empty folders.
	 */
	private void DeleteFolderRecursively(File datafolder)
	{
		for( final File data : datafolder.listFiles() )
		{
			String filename = data.getName();
			if( data.isFile() == false )
				DeleteFolderRecursively(data);
			data.delete();
			Log("AmpsManager - " + filename + " is deleted ? " + (data.exists() == false));
		}
		datafolder.delete();
	}

    /**
     * Downloads one asset on request, outside the DownloadAssets sequence. It returns true once a
     * download was requested, and false when the asset is unknown, already current, lacks space,
     * or the start threw.
     */
    public synchronized boolean AmpsManager_DownloadFile(String assetName)
    {
		Log("AmpsManager - DownloadFile STARTED: " + assetName);
		boolean returnValue = false;
		// Returns null for an unknown asset, an asset that is up to date, or one without enough
		// free space; the last case has already sent a failure to Unity.
		DMOAsset asset = GetValidAssetToDownload(assetName);
		if( asset == null )
		{
			Log("AmpsManager - DownloadFile FAILED: " + assetName);
		}
		else
		{
			try
			{
				Log("Starting download of :: " + assetName + " || " + assetManager.serverHasNewerVersionForAssetNamed(assetName));
				// The entry is registered before the download starts so progress callbacks can
				// find it. Forced assets are neither listed nor counted, as in DownloadAssets.
				boolean isCounted = IsForcedDownload(assetName) == false;
				if (isCounted)
					downloadingList.put(assetName, new DownloadingAsset(asset));
				DownloadAsset(asset);
				if (isCounted)
					++toDownloadAsset;
				returnValue = true;
			}
			catch (Exception e)
			{
				Log("There was an exception while downloading " + asset.getAssetName() + " :: " + e.getMessage());
				return returnValue;
			}
			Log("AmpsManager - DownloadFile : " + assetName);
		}
		return returnValue;
    }

    /**
     * Runs only after a check for updates has found new assets; otherwise it just logs and Unity
     * gets no message.
     */
    public void AmpsManager_DownloadFiles()
    {
		Log("AmpsManager - AmpsManager_DownloadFiles");
        // Prepare Download
		if(!sNewAssetAvailable)
		{
			Log("AmpsManager - No new asset available, please call Check For Update first");
		}
		else {
			DownloadAssets();
		}
    }

    /**
     * With skipping requested, Unity immediately gets the global finish message, as if a download
     * sequence had completed.
     */
    public void AmpsManager_CheckForUpdates(boolean isSkippingCheckForUpdate)
    {
        Log("AmpsManager - Check for update");
        if(!isSkippingCheckForUpdate)
        {
            CheckForUpdates();
        }
        else
        {
            UnitySendMessage(sUnityAmpsManagerName, skGlobalDownloadDidFinish, "");
        }
    }

    public void AmpsManager_StopAllDownloads()
    {
        StopDownloads();
    }

    // Log Function to be able to disable it and make it all in one place
    private void Log(String data)
    {
        if(logEnabled)
        {
            Log.d("BHVR-AMPS-Lib", data);
        }
    }

    // Call this when we want to send message to Unity
    private void UnitySendMessage(String objectName, String methodName, String data)
    {
        UnityPlayer.UnitySendMessage(objectName, methodName, data);
    }


    /**
     * Forced assets are ignored here because they are never counted. For others the count drops,
     * and reaching exactly zero ends the sequence, so each counted asset must report once, through
     * either completion or failure.
     */
    private void ProcessDownloadEvent(String name)
    {
		if (IsForcedDownload(name) == false)
		{
			toDownloadAsset--;

			Log("Download Asset count :: " + toDownloadAsset);

			if (toDownloadAsset == 0)
			{
				finishDownloadSequence();
			}
		}
    }

    private void StopDownloads()
    {
        if(assetManager != null)
        {
            assetManager.stopAllDownloads();
        }
    }

    /**
     * Logs the tree under a path for diagnostics; finishDownloadSequence calls it on the download
     * folder and the files folder.
     */
    private void listDirectory(String path)
    {
        Log("---------------------- Directory :: " + path);
        File file = new File(path);
        File[] files = file.listFiles();
        for(int i = 0; i < files.length; i++)
        {
            Log("--:" + files[i].toString());
            if(files[i].isDirectory())
            {
                listInnerDirectory(files[i]);
            }
        }
    }

    private void listInnerDirectory(File rootFile)
    {
        File[] files = rootFile.listFiles();
        for(int i = 0; i < files.length; i++)
        {
            Log("--:" + files[i].toString());
            if(files[i].isDirectory())
            {
                listInnerDirectory(files[i]);
            }
        }
    }

	/**
	 * Assets whose names contain ".json", "Image_Upsell" or "Image_DisneyBanner" are fetched right
	 * after the update check and kept out of the counter and progress list.
	 */
	private boolean IsForcedDownload(String name)
	{
		return(name.contains(".json") || name.contains("Image_Upsell") || name.contains("Image_DisneyBanner"));
	}

	/**
	 * Starts downloads for forced assets that are missing or have a newer server version, without
	 * counting them, so their completion never ends a sequence.
	 */
	private void ForcedDownloadStart()
	{
		// Prepare names
		List<String> currentCatalog = new ArrayList<String>();
		// Names are copied to a list first, so the loop does not walk the manager's live key set
		// while it starts downloads.
		for (String eachName : assetManager.getCurrentLocalAssetCatalog().keySet())
		{
			currentCatalog.add(eachName);
		}

		// Start forced download
		for (String eachName : currentCatalog)
		{
			if (IsForcedDownload(eachName))
			{
				DMOAsset asset = assetManager.getCurrentLocalAssetCatalog().get(eachName);

				Log("(Force) Looking at :: " + eachName + " || " + asset.isDownloaded() + " || " + assetManager.serverHasNewerVersionForAssetNamed(eachName));
				if (asset.isDownloaded() == false || assetManager.serverHasNewerVersionForAssetNamed(eachName) == true)
				{
					DownloadAsset(asset);
				}
			}
		}
	}

	/**
	 * Returns the catalog entry only when it should be downloaded: unknown names and entries that
	 * are downloaded with no newer server version give null.
	 */
	private DMOAsset GetValidAssetToDownload(String assetName)
	{
		DMOAsset returnValue = assetManager.getCurrentLocalAssetCatalog().get(assetName);
		if (returnValue == null)
		{
			Log("Asset '" + assetName+"' could not be found in the AssetCatalog !");
		}
		else {
			Log("Looking at :: " + assetName + " || Is downloaded :: " + returnValue.isDownloaded() + " || Has a newer version :: " + assetManager.serverHasNewerVersionForAssetNamed(assetName));
			if (returnValue.isDownloaded() == true && assetManager.serverHasNewerVersionForAssetNamed(assetName) == false)
			{
				returnValue = null;
			} else {
				// Marks the asset not downloaded before the space check, so an entry refused for
				// lack of space is also left marked not downloaded.
				returnValue.setDownloaded(false);
				if (isSufficientFileSpaceForAssetNamed(assetName) == false) {
					NotifyUnityDownloadFailed(assetName, "There is not enough memory available.",
							AmpsErrorTypes.AmpsInsufficientSpace);
					returnValue = null;

				}
			}
		}
		return returnValue;
	}

    /**
     * Requires at least 10485760 bytes (10 × 1024 × 1024) to remain after the uncompressed asset.
     * Example: 50 MiB free and a 45 MiB asset leave 5 MiB, which is below 10 MiB, so the result is
     * false. An asset missing from the catalog counts as size 0.
     */
    private boolean isSufficientFileSpaceForAssetNamed(String assetName) {
        boolean returnValue = true;
        String docsDir = UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + "/files";
        long fileSize = 0;
        DMOAsset asset = assetManager.getCurrentLocalAssetCatalog().get(assetName);
        if(asset != null) {
            fileSize = asset.getFileSizeUncompressed();
        }
        StatFs stat = new StatFs(docsDir);
        long free_memory = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        long minMem = 10485760;
        if (free_memory - fileSize < minMem)
        {
            returnValue = false;
        }

        return returnValue;
    }

    // The library calls back on its own threads. Starting downloads and handling their callbacks
    // hold this bridge's lock, so the count and the progress list are complete before a callback
    // reads them.
    private synchronized void DownloadAssets()
    {
		// Counters are reset here, not in finishDownloadSequence, so the error count from the last
		// sequence stays visible until a new one starts.
		toDownloadAsset = 0;
		downloadErrorCount = 0;

		// Prepare names
		List<String> currentCatalog = new ArrayList<String>();
		for (String eachName : assetManager.getCurrentLocalAssetCatalog().keySet())
		{
			currentCatalog.add(eachName);
		}

		for (String eachName : currentCatalog)
		{
			// Forced assets were already started by ForcedDownloadStart during the update check.
			if (IsForcedDownload(eachName) == false) // Skip special asset, since they have already been downloaded.
			{
				DMOAsset asset = GetValidAssetToDownload(eachName);
				if( asset != null )
				{
					try
					{
						Log("Starting download of :: " + eachName + " || " + assetManager.serverHasNewerVersionForAssetNamed(eachName));
						downloadingList.put(eachName, new DownloadingAsset(asset));
						DownloadAsset(asset);
						++toDownloadAsset;
						// Failure callbacks from other threads wait for this lock, so the count
						// can only be nonzero here if the failure was reported within the call on
						// this thread. The loop then stops, and that failure callback has already
						// ended the sequence.
						if (downloadErrorCount > 0)
						{
							Log("A race condition has happened during the download of files, so we are stopping the sequences.");
							return;
						}
					}
					catch (Exception e)
					{
						Log("There was an exception while downloading " + asset.getAssetName() + " :: " + e.getMessage());
					}
				}
			}
		}

		// When nothing needed downloading, no callback will arrive, so the sequence is finished
		// right away to still notify Unity.
		if (toDownloadAsset == 0)
			finishDownloadSequence();
	}

	/**
	 * Ends a download sequence: clears the progress list, clears sNewAssetAvailable only when no
	 * errors occurred, resets progress, tells Unity, logs the file tree and saves the catalog.
	 */
	private void finishDownloadSequence()
	{
		downloadingList.clear();
		if (downloadErrorCount == 0)
		{
			sNewAssetAvailable = false;
		}
		lastProgress = 0.0f;
		UnitySendMessage(sUnityAmpsManagerName, skGlobalDownloadDidFinish, "");

		listDirectory(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath() + "/files");
		listDirectory(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath());

		SaveCatalog();
	}

    /**
     * Scans the local catalog after a server check. Every entry that is not downloaded, not
     * verified, or older than the server counts as an update. If there is any, it starts forced
     * downloads and reports the total size and free space to Unity; otherwise it sends errorMsg as
     * a failed check.
     */
    private void UpdateCatalog(String errorMsg)
    {
        int count = 0;
        long bytes = 0;

        List<String> currentCatalog = new ArrayList<String>();
        for (String eachName : assetManager.getCurrentLocalAssetCatalog().keySet())
        {
            currentCatalog.add(eachName);
        }

        for (String eachName : currentCatalog)
        {
            DMOAsset asset = assetManager.getCurrentLocalAssetCatalog().get(eachName);
            // All three conditions are needed for an entry to count as current; an entry that
            // downloaded but was never verified is fetched again.
            if( asset.isDownloaded() && asset.isVerified() && assetManager.serverHasNewerVersionForAssetNamed(eachName) == false)
            {
                Log("====SameVersion====" + asset.getAssetName() + ", " + asset.getAssetVersion() + ", " + asset.getAssetQuality() + ", " + asset.getFileName() + " , " + asset.getLocale() + " , installed: " + asset.isDownloaded() + ", verified: " + asset.isVerified());
                continue;
            }
            Log("====ToUpdate====" + asset.getAssetName() + ", " + asset.getAssetVersion() + ", " + asset.getAssetQuality() + ", " + asset.getFileName() + " , " + asset.getLocale() + " , installed: " + asset.isDownloaded() + ", verified: " + asset.isVerified());
            sNewAssetAvailable = true;
            ++count;
            bytes += asset.getFileSizeOnServer();
        }
        Log("UpdateCatalog : " + count);
        if(sNewAssetAvailable)
        {
			ForcedDownloadStart();

			StatFs stat = new StatFs(UnityPlayer.currentActivity.getFilesDir().getAbsolutePath());
			// Free space is computed in MiB. Example: a 4096-byte block is 0.00390625 MiB, so
			// 1,000,000 available blocks give 3906 MiB.
			float blockSize = stat.getBlockSize() / (float) 1048576;
			long memoryAvailable = (long) (stat.getAvailableBlocks() * blockSize);
			// The payload is "updateMiB|freeMiB" and the update size uses integer division.
			// Example: 157286400 bytes and 3906 MiB free send "150|3906".
			UnitySendMessage(sUnityAmpsManagerName, skCheckForUpdateSucceed, (bytes / 1048576) + "|" + memoryAvailable);
        }
        else
        {
            UnitySendMessage(sUnityAmpsManagerName, skCheckForUpdateFailed, errorMsg);
        }
    }

	// Store acquired asset so that application will not redownload it.
	private void RestoreCatalog()
    {
		// Loads which assets are already stored from skCatalogFilePath. A missing or unreadable
		// file is only logged, leaving the catalog as the manager built it.
		try {
			assetManager.restoreLocalAssetCatalogStateFromFileAtPath(skCatalogFilePath);
			Log("Success in Restoring file " + skCatalogFilePath);
		} catch (Exception e) {
			Log("Error in Restoring file " + skCatalogFilePath + " -- " + e.getMessage());
		}
    }

	/**
	 * Saves which assets are stored so the next launch skips them; it runs at the end of each
	 * sequence and on player pause or destroy. Errors are only logged.
	 */
	private void SaveCatalog()
	{
		Log("Saving the downloaded assets catalog");
		try {
			assetManager.saveLocalAssetCatalogStateToFileAtPath(skCatalogFilePath);
			Log("Success in saving file " + skCatalogFilePath);
		} catch (Exception e) {
			Log("Error in saving file " + skCatalogFilePath + " -- " + e.getMessage());
		}
	}

    /**
     * The server catalog request runs asynchronously; its result arrives in
     * assetManagerServerListDidFinishLoading or assetManagerServerListDidFailWithError. Without a
     * network Unity is told at once.
     */
    private void CheckForUpdates()
    {
        Log("CheckForUpdates : Network is accessible :: " + IsNetworkReachable(UnityPlayer.currentActivity.getApplicationContext()));
        if(IsNetworkReachable(UnityPlayer.currentActivity.getApplicationContext()) == true)
        {
			assetManager.downloadAssetCatalogFromServerBuildAssetCatalog(false, this);
        }
        else
        {
            UnitySendMessage(sUnityAmpsManagerName, skCheckForUpdateFailed, "BHVR - NoConnection to download Catalog");
        }
    }

    /**
     * True when either the mobile or the Wi-Fi network reports connected; a missing network type
     * counts as disconnected, and any exception gives false.
     */
    public boolean IsNetworkReachable(Context appContext)
    {
        boolean returnValue = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // check for mobile data connectivity
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            boolean mobileConn = false;
            if (info == null) {
                mobileConn = false;
            } else {
                mobileConn = info.isConnected();
            }

            // check for wifi data connectivity
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (cm.getActiveNetworkInfo() != null)
            {
                Log("Active connection type :: " + cm.getActiveNetworkInfo().getType());
            }
            else{
                Log("There is no active network info");
            }

            boolean wifiConn;
            if (wifiInfo == null)
            {
                wifiConn = false;
            }
            else
            {
                wifiConn = wifiInfo.isConnected();
            }

            if (wifiConn == true || mobileConn == true) {
                returnValue = true;
            }
        } catch (Exception ex) {
            Log(ex.getMessage());
        }

        return returnValue;
    }

    /**
     * Requests the download only when the asset is missing or outdated. It uses the server's
     * latest version and falls back to the asset's own version; the asset name is passed as user
     * info, so it comes back as the callback argument.
     */
    private void DownloadAsset(DMOAsset asset) {
        Log("DownloadAsset - item " + asset.getAssetName() + " - " + asset.getFileName());

        if (asset.isDownloaded() == false || assetManager.serverHasNewerVersionForAssetNamed(asset.getAssetName()) == true)
        {
            String downloadVersion = assetManager.latestVersionForAssetNamed(asset.getAssetName());
            downloadVersion = (downloadVersion == null) ? asset.getAssetVersion() : downloadVersion;
            if (downloadVersion != null)
            {
                // Locks the manager itself; the progress handler takes the same lock before
                // reading the manager's current downloads.
                synchronized (assetManager) {
                    assetManager.downloadAssetNamed(asset.getAssetName(), downloadVersion, asset.isArchive(), asset.isCompoundAsset(), asset.getAssetName(), this);
                }
            }
            else
            {
                Log("Version for asset {" + asset.getAssetName() +"} was null !");
            }
        }
    }

    /**
     * Payload is the asset name and file name joined by "|||".
     */
    private void NotifyUnityDownloadSucceeded(String assetName, String fileName)
    {
        String returnValue = assetName + kParamSeparator + fileName;
        UnitySendMessage(skUnityAmpsManagerName, skAmpDownloadSucceeded, returnValue);
    }

    /**
     * Payload is "name|||message|||type", where the type is the enum constant's name.
     */
    private void NotifyUnityDownloadFailed(String assetName, String errorMsg, AmpsErrorTypes errorType)
    {
        String returnValue = assetName + kParamSeparator + errorMsg + kParamSeparator + errorType;
        UnitySendMessage(skUnityAmpsManagerName, skAmpDownloadFailed, returnValue);
    }

    /**
     * Reports a progress of "0" once the library signals that all of its downloads have ended.
     */
    @Override
    public void onAssetDownloadAllFinished() {
        UnitySendMessage(skUnityAmpsManagerName, skDownloadDidCompletePercentage, "0");
    }

	/**
	 * Creates the missing folders from the top down by recursing to the parent before calling
	 * mkdir.
	 */
	private void createDirHierarchy(File file)
	{
		if( file.getPath() != "" && file.exists() == false )
		{
			createDirHierarchy(file.getParentFile());
			file.mkdir();
		}
	}

    /**
     * Checks the stored file against either the server size or the uncompressed size. A matching
     * file is marked verified, and a zip is extracted with one success message per file; a
     * mismatch marks the asset not downloaded. Either way the counter is updated afterwards.
     */
    @Override
    public synchronized void onAssetDownloadComplete(String userInfo) {
        String assetName = userInfo;
        if(assetName == null)
        {
            Log("DownloadSucceeded - ERROR assetName is NULL");
			ProcessDownloadEvent(assetName);
        }
        else {

            DMOAsset asset = assetManager.getCurrentLocalAssetCatalog().get(assetName);
            if (assetManager.isAssetFileDownloadedNamed(asset.getFileName(), asset.getFileSizeOnServer()) == true ||
                    assetManager.isAssetFileDownloadedNamed(asset.getFileName(), asset.getFileSizeUncompressed()) == true) {
                DMOAsset downloadedAsset = assetManager.assetNamed(assetName);
                downloadedAsset.setAssetVersion(assetManager.latestVersionForAssetNamed(asset.getAssetName()));

                DMOAssetDownloader downloader = assetManager.getCurrentDownload().get(assetName);
                String url = downloader.getItem().getDestination();
                if (asset.getFileName().contains("zip")) {
					String fileNameHeader = "file://localhost";
					String folder = url.replace(fileNameHeader, "");
					folder = folder.substring(0, folder.lastIndexOf("/"));

					String zipFile = url.replace(fileNameHeader, "");
					try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile)))
					{
						ZipEntry ze = zis.getNextEntry();

						byte[] buffer = new byte[1024];
						// The canonical folder path ends with a separator, so a sibling folder
						// whose name merely starts the same way does not pass the prefix check.
						String folderCanonicalPath = new File(folder).getCanonicalPath() + File.separator;
						for (; ze != null; ze = zis.getNextEntry())
						{
							String element = ze.getName();
							File newFile = new File(folder + File.separator + element);
							// Entries whose resolved path falls outside the archive's folder (for
							// example through "..") are skipped rather than written.
							if (newFile.getCanonicalPath().startsWith(folderCanonicalPath) == false)
							{
								Log("Skipping zip entry outside of target folder [" + element + "]");
								continue;
							}
							// An entry name without a dot is treated as a folder and only created.
							if (element.contains(".") == false)
							{
								newFile.mkdirs();
								continue;
							}

							createDirHierarchy(newFile.getParentFile());

							try (FileOutputStream fos = new FileOutputStream(newFile))
							{
								for (int len = zis.read(buffer); len > 0; len = zis.read(buffer))
								{
									fos.write(buffer, 0, len);
								}
							}

							String localPath = folder + File.separator + element;
							// Just get the name of the file
							localPath = localPath.substring(localPath.lastIndexOf("/") + 1);
							localPath = localPath.substring(0, localPath.contains(".") ? localPath.indexOf(".") : localPath.length()); // Remove extension only for this

							localPath += kParamSeparator + folder + File.separator + element;
							UnitySendMessage(skUnityAmpsManagerName, skDownloadSucceed, localPath);
						}

						// The asset is marked verified only when every entry was processed without
						// an exception; a failed extraction leaves it unverified, so UpdateCatalog
						// lists it again.
						zis.closeEntry();
						asset.setVerified(true);
					}
					catch (Exception e)
					{
						Log("There was an exception while unzipping[ " + url + "] -- " + e.getMessage() + " " + e.toString());
						e.printStackTrace();
					}
                } else {
                    asset.setVerified(true);
                    Log("UnitySendMessage - " + skUnityAmpsManagerName + " - " + skDownloadSucceed);

                    String urlLinkParameter = assetName + kParamSeparator + url;
                    UnitySendMessage(skUnityAmpsManagerName, skDownloadSucceed, urlLinkParameter);
                }
            } else {
                asset.setDownloaded(false);
                Log("Error - isAssetFileNamed failed - " + asset.getFileName());
            }

            // Runs for both matching and mismatching files, so a size mismatch still counts toward
            // ending the sequence.
            ProcessDownloadEvent(assetName);
        }
    }

    /**
     * Cancellations are only logged; they neither change the counter nor end the sequence.
     */
    @Override
    public void onAssetDownloadCancelled(String userInfo) {
        String assetName = userInfo;
        Log("DownloadCancelled - " + assetName);
    }

    @Override
    public void onAssetDownloadStarted(String userInfo) {
        String assetName = userInfo;
        Log("DownloadStarted - " + assetName);
    }

    /**
     * Any failure stops all downloads and ends the sequence, with the error count kept so
     * sNewAssetAvailable stays set for a retry.
     */
    @Override
    public synchronized void onAssetDownloadFailed(String userInfo, Exception paramException) {
        String assetName = userInfo;
        Log("DownloadFailed - " + assetName + " , " + paramException.getMessage());

        String errorMsg = paramException.getMessage();
        AmpsErrorTypes errorType = AmpsErrorTypes.AmpsOtherError;

        // Counted before the stop call, so the check in DownloadAssets sees a failure reported
        // during its own start call.
        downloadErrorCount++;
        NotifyUnityDownloadFailed(assetName, errorMsg, errorType);

		try {
			assetManager.stopAllDownloads();
		}
		catch(Exception e){}
		// When this was the last counted download, ProcessDownloadEvent finishes the sequence.
		ProcessDownloadEvent(assetName);
		// ProcessDownloadEvent ends the sequence only when the count reaches zero; this covers the
		// other cases (counted downloads still pending, or a forced asset). Each failure callback
		// therefore ends the sequence exactly once.
		if (toDownloadAsset != 0 || IsForcedDownload(assetName))
			finishDownloadSequence();
    }

    /**
     * Updates this asset's percentage and sends Unity a size-weighted overall progress for the
     * counted downloads in the list.
     */
    @Override
    public synchronized void onAssetDownloadProgressUpdate(String userInfo, float paramFloat) {
        String assetName = userInfo;
		if( IsForcedDownload(assetName) == false )
		{
			DownloadingAsset data = downloadingList.get(assetName);
			synchronized (assetManager)
			{
				// The percentage is read from the manager's live download under the manager's
				// lock, which DownloadAsset also takes.
				data.ratio = assetManager.getCurrentDownload().get(data.asset.getAssetName()).getPercentDown();
			}
			float sizeToDownload = 0;
			float sizeDownloaded = 0;
			for(DownloadingAsset value : downloadingList.values())
			{
				sizeToDownload += value.asset.getFileSizeOnServer();
				sizeDownloaded += value.ratio * value.asset.getFileSizeOnServer();
			}
			if (sizeToDownload == 0) {
				lastProgress = 0;
				UnitySendMessage(skUnityAmpsManagerName, skDownloadDidCompletePercentage, "0");
			} else {
				// Example: assets of 200 and 300 bytes at 50 and 100 give 50×200 + 100×300 =
				// 40000, divided by 500×100, which is 0.8.
				float globalPercent = sizeDownloaded / (sizeToDownload * 100);
				// Clamping to the last value keeps the progress sent to Unity from going down.
				globalPercent = Math.max(globalPercent, lastProgress);
				lastProgress = globalPercent;
				UnitySendMessage(skUnityAmpsManagerName, skDownloadDidCompletePercentage, globalPercent + "");
			}
		}
	}

    @Override
    public void onAssetDownloadTotalProgressUpdate(float globalProgression) {
    }

    /**
     * The server catalog arrived: new server entries are added to the local catalog before
     * UpdateCatalog scans it, and a scan that finds nothing reports "No new asset Available".
     */
    @Override
    public void assetManagerServerListDidFinishLoading() {
        Log("assetManagerServerListDidFinishLoading - Check For Update succeed");
        assetManager.appendNewServerAssetsToLocalAssetCatalog();
        UpdateCatalog("No new asset Available");
    }

    /**
     * Even after a failed request, the local catalog is scanned, so assets left unverified from
     * earlier runs can still be offered as updates.
     */
    @Override
    public void assetManagerServerListDidFailWithError(java.lang.Throwable paramThrowable) {
        Log("assetManagerServerListDidFailWithError: " + paramThrowable.getMessage());
        UpdateCatalog("BHVR - Was initial connection, but fail to download Catalog");
    }

    /**
     * Saves the catalog when the player is destroyed, so downloads finished in this session are
     * not fetched again.
     */
    @Override
    public void onUnityPlayerDestroy()
    {
        Log("AmpsManager - OnApplicationWillEnterBackground");
        SaveCatalog();
    }

    /**
     * Saves on pause as well, since the app may be killed in the background without a destroy
     * callback.
     */
    @Override
    public void onUnityPlayerPause()
    {
        Log("AmpsManager - OnApplicationWillEnterBackground");
        SaveCatalog();
    }

    /**
     * Resume needs no action; the catalog stays in memory while paused.
     */
    @Override
    public void onUnityPlayerResume()
    {

    }

};
