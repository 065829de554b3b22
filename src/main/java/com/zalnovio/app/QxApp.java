/*
 * Sets up the API client and session store when the application starts.
 */
package com.zalnovio.app;

import android.app.Application;

public class QxApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
        SessionStore.init(this);
    }
}
