/*
 * A URI-keyed map of CacheItem records with three ways in and out: JSON (the constructor and
 * toJson), Parcel (writeToParcel and CREATOR) and the CacheStore accessors. The readers return
 * defaults for unknown URIs without touching the map. Every setter creates the entry on first use
 * through itemFor. Only status changes notify the listener, and only when the value really
 * changes.
 */
package com.norsafen.tadarusalquran;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: the tracks by URI, handed between AudioCacheService, AudioCacheSaver and
 * AudioCacheLoader as a Parcelable and kept on storage as JSON. The screens' cache tasks read
 * it from their own threads, hence the synchronized members.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Shared instance: a setter called on it changes it for every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Notified only by setStatus; it is read under the lock but called after the lock is released.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Each array element must hold all five keys; a later element with the same uri overwrites the
     * earlier one.
     */
    AudioCacheMap(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            JSONObject o = json.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheState.valueOf(o.getString("status"));
            item.downloaded = o.getBoolean("downloaded");
            item.filePath = o.getString("file");
            item.index = o.getInt("index");
            this.items.put(o.getString("uri"), item);
        }
    }

    /**
     * Synchronized so the entries cannot change mid-iteration; the array follows HashMap iteration
     * order, which is unspecified.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject o = new JSONObject();
            o.put("uri", e.getKey());
            o.put("status", item.status.name());
            o.put("downloaded", item.downloaded);
            o.put("file", item.filePath);
            o.put("index", item.index);
            json.put(o);
        }
        return json;
    }

    /**
     * Callers must hold the lock; inserting a blank CacheItem for an unseen URI means any setter
     * makes hasItem true for that URI.
     */
    private CacheItem itemFor(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fromURI, item);
        }
        return item;
    }

    @Override
    public synchronized boolean hasItem(String fromURI) {
        return this.items.containsKey(fromURI);
    }

    @Override
    public synchronized boolean isCached(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheState getStatus(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        return item != null ? item.status : CacheState.NONE;
    }

    @Override
    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        // Unknown URIs get CacheItem.empty() and, unlike with the setters, are not added to the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // Built from external storage on each call and left unsynchronized because it reads no map
        // state.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.norsafen.tadarusalquran/cache/audio").getPath();
    }

    @Override
    public synchronized String getFilePath(String fromURI) {
        CacheItem item = this.items.get(fromURI);
        // An unknown URI gives an empty string rather than null.
        return item != null ? item.filePath : "";
    }

    @Override
    public String getFileName(String fromURI) {
        return fromURI.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createFilePath(String fromURI) {
        return new File(getCacheDirectory(), getFileName(fromURI)).getPath();
    }

    /**
     * Two separately locked steps: another thread can see the new index before the new status, and
     * the listener fires only after both are set.
     */
    @Override
    public void setItemStatusAt(String fromURI, int ayat, CacheState status) {
        setItemIndex(fromURI, ayat);
        setStatus(fromURI, status);
    }

    @Override
    public synchronized void setItemIndex(String fromURI, int index) {
        itemFor(fromURI).index = index;
    }

    @Override
    public void setStatus(String fromURI, CacheState status) {
        CacheListener l;
        // The listener is copied under the lock and called outside it, so its callback runs
        // without holding this map's monitor; a status equal to the current one returns early and
        // notifies nobody.
        synchronized (this) {
            CacheItem item = itemFor(fromURI);
            if (item.status == status) {
                return;
            }
            item.status = status;
            l = this.listener;
        }
        if (l != null) {
            l.onStatusChanged(fromURI, status);
        }
    }

    @Override
    public synchronized void setFilePath(String fromURI, String filepath) {
        itemFor(fromURI).filePath = filepath;
    }

    @Override
    public synchronized void setDownloaded(String fromURI, boolean downloaded) {
        itemFor(fromURI).downloaded = downloaded;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first, then five values per entry; CREATOR reads them back in exactly
        // this order, so the two must change together.
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> e : this.items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.index);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            // The listener is not parcelled, so the rebuilt map starts without one.
            AudioCacheMap map = new AudioCacheMap();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String uri = in.readString();
                CacheItem item = new CacheItem();
                item.status = CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.filePath = in.readString();
                item.index = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
