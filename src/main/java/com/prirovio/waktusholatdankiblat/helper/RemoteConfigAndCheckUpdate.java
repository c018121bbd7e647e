/*
 * Fetches a remote JSON config over the network and reports an integer version through
 * RemoteConfigAndCheckUpdaterInterface.onRemoteVersion. A successful response also has its Hijri
 * adjustment settings and interstitial interval copied into the private "andi_prayer_time"
 * preferences. A version of 0 means the request failed, the body could not be parsed, or the key
 * was missing. The callback runs on OkHttp's dispatcher thread, not the caller's.
 */
package com.prirovio.waktusholatdankiblat.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.prirovio.waktusholatdankiblat.config.MyConfigPrayer;
import com.prirovio.waktusholatdankiblat.interfaces.RemoteConfigAndCheckUpdaterInterface;

import java.io.IOException;
import java.util.Objects;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigAndCheckUpdate {

    public RemoteConfigAndCheckUpdate(){
    }

    public void fetchRemoteConfig(final Context appContext, final RemoteConfigAndCheckUpdaterInterface callback){
        // Without a context there is nowhere to store settings, so the caller gets 0 at once and
        // no request is made.
        if (appContext == null){
            callback.onRemoteVersion(0);
            return;
        }

        // FORCE_NETWORK makes OkHttp skip its cache, so an old cached version is not reported.
        final Request request = new Request.Builder()
                .url(MyConfigPrayer.getRemoteConfigUrl() + "?success=true")
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();

        HttpClientSingleton.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // A network error reports 0, the same value a missing version key gives.
                callback.onRemoteVersion(0);
                call.cancel();
            }
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                int remote_version = 0;
                if(response.isSuccessful() && response.body() != null){
                    final String data = response.body().string();

                    try {
                        JSONObject json = new JSONObject(data);
                        // The version sits under the package-name key; optInt gives 0 when it is
                        // absent or not numeric.
                        remote_version = json.optInt("com.prirovio.waktusholatdankiblat");
                        SharedPreferences sharedPreferences = Objects.requireNonNull(appContext).
                                getSharedPreferences("andi_prayer_time", Context.MODE_PRIVATE);

                        // Missing keys fall back to false / 0 and are still stored
                        boolean hijriUsingUmm = json.optBoolean("hijriUsingUmm");
                        int adjustHijrRemoteUmm = json.optInt("adjustHijrRemoteUmm");
                        int adjustHijrRemoteJoda = json.optInt("adjustHijrRemoteJoda");
                        long minuteToShowInterstitial = json.optLong("minuteToShowInterstitial");

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("hijriUsingUmm" , hijriUsingUmm);
                        editor.putInt("adjustHijrRemoteUmm" , adjustHijrRemoteUmm);
                        editor.putInt("adjustHijrRemoteJoda" , adjustHijrRemoteJoda);
                        editor.putLong("minuteToShowInterstitial" , minuteToShowInterstitial);

                        // apply updates the in-memory preferences at once and writes to disk
                        // later.
                        editor.apply();

                    }catch (JSONException e) {
                        // If a later step fails, the version parsed so far is kept, so a nonzero
                        // version can be reported even though the settings were not stored.
                        e.printStackTrace();
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                try {
                    // The response is closed before the callback, even after a parse failure, so
                    // its connection is released.
                    response.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
                callback.onRemoteVersion(remote_version);
            }
        });

    }


}
