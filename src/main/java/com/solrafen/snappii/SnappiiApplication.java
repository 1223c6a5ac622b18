/*
 * Keeps the application context and a Config built from the server_base_url string resource in
 * static fields, both set once in onCreate, so code without a Context of its own can reach them.
 */
package com.solrafen.snappii;

import android.app.Application;
import android.content.Context;

import com.snappii_corp.oil_and_gas_risk_assessment_summary.R;
import com.solrafen.snappii.config.Config;

public class SnappiiApplication extends Application {
    private static Context context;
    private static Config config;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        config = new Config(getString(R.string.server_base_url));
    }

    /**
     * Null until onCreate has run, which Utils.getLocalString checks for.
     */
    public static Context getContext() {
        return context;
    }

    public static Config getConfig() {
        return config;
    }
}
