/*
 * Keeps the quick dials as a JSON array of {displayName, uri} objects under one preference key and
 * mirrors it in an in-memory list that getItemCount and getItem read. The constructor loads the
 * list and then starts listening to the preferences. Any write of the key, including the one
 * migrate makes, goes through that listener, which reloads the list before telling every
 * registered callback, so callbacks always see the reloaded list. migrate writes only while the
 * key is absent, so the provisioning seeds the storage at most once.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.softphone.actionbutton.ActionButtonItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The quick dials shown as in-call action buttons, kept in the shared preferences "quickDial".
 * The provisioning lists them as {@code <quickDial><item><displayName/><uri/></item></quickDial>};
 * {@link QuickDialUtil#migrate()} moves that list into the storage once. Whenever the stored list
 * changes, the storage reloads it and tells its callbacks.
 */
public class QuickDialStorage {
    private static final Log LOG = new Log(QuickDialStorage.class);
    private static final String KEY_ITEMS = "items";

    private final SharedPreferences mPrefs;
    @Nullable
    private final Xml mProvisioned;
    private final List<ActionButtonItem> mItems = new ArrayList<>();
    /** Held weakly, so a callback needs no unregistering. */
    private final Set<ChangeCallback> mCallbacks = Collections.newSetFromMap(new WeakHashMap<>());
    /** Kept here because the preferences hold their listeners weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = (prefs, key) -> {
        // Other keys in the same preferences leave the list alone.
        if (!KEY_ITEMS.equals(key))
            return;
        load();
        // Iterates over a copy, so a callback that registers another callback, or an entry the
        // weak map drops meanwhile, can't disturb the loop.
        for (ChangeCallback callback : new ArrayList<>(mCallbacks))
            callback.onStorageChanged();
    };

    public QuickDialStorage(@Nullable Xml provisioned) {
        mPrefs = AndroidUtil.getApplicationContext().getSharedPreferences("quickDial", Context.MODE_PRIVATE);
        mProvisioned = provisioned;
        // Loading before registering gives a filled list from the start; the listener covers only
        // later changes.
        load();
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener);
    }

    public void addChangeCallback(@NonNull ChangeCallback callback) {
        mCallbacks.add(callback);
    }

    public int getItemCount() {
        return mItems.size();
    }

    @NonNull
    public ActionButtonItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Copies the provisioned quick dials into the storage, unless it already holds a list.
     */
    void migrate() {
        // An existing key counts as already migrated, even an empty array, so a user who removed
        // every quick dial doesn't get the provisioned ones back.
        if (mProvisioned == null || mPrefs.contains(KEY_ITEMS))
            return;
        JSONArray items = new JSONArray();
        try {
            for (Xml item : mProvisioned.getChildren()) {
                String name = item.getChildValue("displayName");
                String uri = item.getChildValue("uri");
                // Items lacking a name or a URI are skipped rather than stored half empty.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(uri))
                    items.put(new JSONObject().put("displayName", name).put("uri", uri));
            }
        } catch (JSONException e) {
            LOG.error("Failed to migrate quick dials: %s", e);
            return;
        }
        // apply writes asynchronously; the preference listener then reloads mItems and notifies
        // the callbacks.
        mPrefs.edit().putString(KEY_ITEMS, items.toString()).apply();
    }

    private void load() {
        // The list is cleared first, so on bad JSON it keeps only the items parsed before the
        // error: [{"displayName":"A","uri":"1"},{"uri":"2"}] leaves item A and logs an error.
        mItems.clear();
        try {
            // A missing key reads as an empty array, giving no items.
            JSONArray items = new JSONArray(mPrefs.getString(KEY_ITEMS, "[]"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                mItems.add(new ActionButtonItem(item.getString("displayName"), item.getString("uri")));
            }
        } catch (JSONException e) {
            LOG.error("Invalid quick dial storage: %s", e);
        }
    }

    /**
     * Told when the stored quick dials change.
     */
    public interface ChangeCallback {
        void onStorageChanged();
    }
}
