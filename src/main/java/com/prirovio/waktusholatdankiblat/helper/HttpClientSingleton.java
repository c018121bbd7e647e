/*
 * Lazily builds one shared OkHttpClient; the lock keeps concurrent first calls from building two.
 */
package com.prirovio.waktusholatdankiblat.helper;

import okhttp3.OkHttpClient;

public class HttpClientSingleton {
    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient(){
        if (client == null)
            client = new OkHttpClient();
        return client;
    }
}
