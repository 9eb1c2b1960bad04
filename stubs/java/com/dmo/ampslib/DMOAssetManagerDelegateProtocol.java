// Small working replacement for the asset library's delegate of the catalog load (not the
// library itself). Called on the loading thread.
package com.dmo.ampslib;

public interface DMOAssetManagerDelegateProtocol {
    void assetManagerServerListDidFinishLoading();
    void assetManagerServerListDidFailWithError(Throwable error);
}
