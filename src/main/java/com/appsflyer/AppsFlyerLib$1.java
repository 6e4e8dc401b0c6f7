/*
 * Callback that copies each entry of a response map into the conversion data it holds, saves that
 * map as JSON under "deeplinkAttribution" while the context is still reachable, then passes it to
 * AppsFlyerLib.access$3200; on error it saves the unchanged data and forwards the message to
 * onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements t.c {
    private AppsFlyerLib lib;
    /**
     * ˊ writes into this same map instance, so whoever passed it in sees the merged entries.
     */
    private Map conversionData;
    private WeakReference contextReference;

    AppsFlyerLib$1(AppsFlyerLib lib, Map conversionData, WeakReference contextReference) {
        this.lib = lib;
        this.conversionData = conversionData;
        this.contextReference = contextReference;
    }

    @Override
    public final void ˏ(String error) {
        // When ॱˊ is null the save is skipped as well, not just the failure call.
        if (AppsFlyerLib.ॱˊ != null) {
            saveDeepLinkAttribution(this.conversionData);
            AppsFlyerLib.ॱˊ.onAttributionFailure(error);
        }
    }

    @Override
    public final void ˊ(Map<String, String> map) {
        Iterator iterator = map.keySet().iterator();
        while (true) {
            // Saving and forwarding run only after every entry is copied, so both see the full
            // merged map; a key already present takes the incoming value.
            if (!iterator.hasNext()) {
                saveDeepLinkAttribution(this.conversionData);
                AppsFlyerLib.access$3200(this.conversionData);
                return;
            }
            Object key = iterator.next();
            this.conversionData.put(key, map.get(key));
        }
    }

    // Stores the attribution data as JSON while the context is still alive.
    private void saveDeepLinkAttribution(Map<String, String> map) {
        // If the context has been garbage-collected, the write is skipped instead of failing.
        if (this.contextReference.get() != null) {
            String json = new JSONObject(map).toString();
            AppsFlyerLib.access$1400((Context) this.contextReference.get(), "deeplinkAttribution", json);
        }
    }
}
