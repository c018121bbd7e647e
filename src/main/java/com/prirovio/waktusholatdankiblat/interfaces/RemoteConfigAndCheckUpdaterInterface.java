/*
 * Callback that receives a remote version number as an Integer.
 */
package com.prirovio.waktusholatdankiblat.interfaces;

public interface RemoteConfigAndCheckUpdaterInterface {
    void onRemoteVersion(Integer remoteVersion);
}
