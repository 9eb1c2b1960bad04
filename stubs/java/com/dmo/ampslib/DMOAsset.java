// Small working replacement for the asset library's DMOAsset (not the library itself): one entry
// of a catalog, read from and written to JSON with the same field names as the server's
// catalog.json.
package com.dmo.ampslib;

import org.json.JSONException;
import org.json.JSONObject;

public class DMOAsset {

    private final String name;
    private String version;
    private String fileName;
    private final String quality;
    private final String locale;
    private long sizeOnServer;
    private long sizeUncompressed;
    private final boolean archive;
    private final boolean compound;
    private boolean downloaded;
    private boolean verified;

    DMOAsset(JSONObject json) throws JSONException {
        name = json.getString("name");
        version = json.getString("version");
        fileName = json.getString("fileName");
        quality = json.optString("quality");
        locale = json.optString("locale");
        sizeOnServer = json.getLong("sizeOnServer");
        sizeUncompressed = json.getLong("sizeUncompressed");
        archive = json.optBoolean("archive");
        compound = json.optBoolean("compound");
        downloaded = json.optBoolean("downloaded");
        verified = json.optBoolean("verified");
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", name).put("version", version).put("fileName", fileName)
                .put("quality", quality).put("locale", locale).put("sizeOnServer", sizeOnServer)
                .put("sizeUncompressed", sizeUncompressed).put("archive", archive).put("compound", compound)
                .put("downloaded", downloaded).put("verified", verified);
    }

    /** The local entry now describes the file fetched for the server's entry. */
    void takeFileOf(DMOAsset server) {
        fileName = server.fileName;
        sizeOnServer = server.sizeOnServer;
        sizeUncompressed = server.sizeUncompressed;
    }

    public String getAssetName() { return name; }
    public String getAssetVersion() { return version; }
    public void setAssetVersion(String assetVersion) { version = assetVersion; }
    public String getFileName() { return fileName; }
    public String getAssetQuality() { return quality; }
    public String getLocale() { return locale; }
    public long getFileSizeOnServer() { return sizeOnServer; }
    public long getFileSizeUncompressed() { return sizeUncompressed; }
    public boolean isArchive() { return archive; }
    public boolean isCompoundAsset() { return compound; }
    public boolean isDownloaded() { return downloaded; }
    public void setDownloaded(boolean isDownloaded) { downloaded = isDownloaded; }
    public boolean isVerified() { return verified; }
    public void setVerified(boolean isVerified) { verified = isVerified; }
}
