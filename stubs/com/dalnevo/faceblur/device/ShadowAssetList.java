// Stand-in for the device's asset listing: Robolectric's lists every file below the folder with
// its path (list("stickers") gives "circles/red.png", ...), while the device's lists only the
// folder's own entries ("circles", "squares"). This one keeps each entry's first name, once.
// It is listed in robolectric.properties.
package com.dalnevo.faceblur.device;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowAssetList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) {
            return null;
        }
        Set<String> own = new LinkedHashSet<>();
        for (String name : all) {
            own.add(name.split("/", 2)[0]);
        }
        return own.toArray(new String[0]);
    }
}
