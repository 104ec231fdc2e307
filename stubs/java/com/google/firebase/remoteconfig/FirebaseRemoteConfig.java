// Stand-in for the remote-config service (not served here). Getters return the activated values,
// else the defaults. fetch() reads a JSON object of values from the URL in the system property
// "firebase.remoteconfig.url" on a background thread; without the property, or when the read
// fails, the task completes unsuccessfully. activateFetched() makes the fetched values current and
// keeps them in the app's own storage, so they stay active across starts.
// stubs/server serves such an object at GET /remote-config.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds defaults as strings and a single pending fetched map. fetch ignores its cache-expiration
 * argument and requests the URL again on every call, unlike the service, which answers from its
 * cache until the expiration passes. Getters read the stored active values on each call and fall
 * back to the defaults key by key.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(settings);
    }

    public synchronized void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) defaults.put(e.getKey(), String.valueOf(e.getValue()));
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        final Task<Void> task = new Task<>();
        final String url = System.getProperty("firebase.remoteconfig.url");
        if (url == null) {
            task.complete(false);
            return task;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> values = new HashMap<>();
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    JSONObject json = new JSONObject(out.toString("UTF-8"));
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        values.put(key, String.valueOf(json.get(key)));
                    }
                } catch (Exception e) {
                    task.complete(false);
                    return;
                }
                synchronized (FirebaseRemoteConfig.this) {
                    fetched = values;
                }
                task.complete(true);
            }
        }).start();
        return task;
    }

    private static SharedPreferences active() {
        return ActivityThread.currentApplication().getSharedPreferences("remote_config_active", Context.MODE_PRIVATE);
    }

    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        SharedPreferences.Editor editor = active().edit().clear();
        for (Map.Entry<String, String> e : fetched.entrySet()) editor.putString(e.getKey(), e.getValue());
        editor.commit();
        fetched = null;
        return true;
    }

    private synchronized String value(String key) {
        return active().getString(key, defaults.get(key));
    }

    public String getString(String key) {
        String v = value(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(value(key));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(value(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
