/*
 * Loads fonts from the app's assets by name and keeps each loaded Typeface in a static map so
 * later lookups skip the asset read. Callers try getTypeface first and fall back to loadTypeface.
 * loadTypeface tries the .ttf file and then the .otf file under fonts/, and caches whichever one
 * loads.
 */
package org.obdevik.deco.android.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.zaltador.logging.Log;

import java.util.HashMap;

/**
 * Helper class to load and cache Typeface objects by name.
 */
public final class TypefaceManager {
    private static final String LOGTAG = TypefaceManager.class.getSimpleName();

    // Initializes the map
    private static final HashMap<String, Typeface> TypefaceMap = new HashMap<String, Typeface>();

    public static Typeface getTypeface(String fontName) {
        return TypefaceMap.get(fontName);
    }

    public static Typeface loadTypeface(Context context, String fontName) {
        AssetManager assetMgr = context.getAssets();

        // For "BPreplay" this reads fonts/BPreplay.ttf; only if that yields null is
        // fonts/BPreplay.otf tried.
        Typeface typeface = loadTypeface(assetMgr, buildPath(fontName, ".ttf"));
        if (typeface != null) {
            TypefaceMap.put(fontName, typeface);
        } else {
            typeface = loadTypeface(assetMgr, buildPath(fontName, ".otf"));

            if (typeface != null) {
                TypefaceMap.put(fontName, typeface);
            }
        }

        // Return typeface or null
        return typeface;
    }

    private static Typeface loadTypeface(AssetManager assetMgr, String path) {
        Typeface typeface = null;

        try {
            // Any Throwable from createFromAsset, such as a missing asset, is logged and turned
            // into a null return.
            typeface = Typeface.createFromAsset(assetMgr, path);
        } catch (Throwable t) {
            Log.e(LOGTAG, "Could not load typeface: " + path);
            return typeface;
        }

        Log.i(LOGTAG, "Loaded typeface: " + path);

        return typeface;
    }

    private static String buildPath(String fontName, String extension) {
        StringBuilder sb = new StringBuilder("fonts/").append(fontName).append(extension);
        return sb.toString();
    }
}
