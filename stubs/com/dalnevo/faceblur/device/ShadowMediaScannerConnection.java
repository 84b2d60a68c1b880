// Stand-in for the device's media scanner: Robolectric's own only records the paths, while the
// device's calls the listener back. This one records each path and then calls the listener with
// it and a uri for it. It is listed in robolectric.properties.
package com.dalnevo.faceblur.device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    public static final List<String> scannedPaths = new ArrayList<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            scannedPaths.add(path);
            if (callback != null) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }
}
