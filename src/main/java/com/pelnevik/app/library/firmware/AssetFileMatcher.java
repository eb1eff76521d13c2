package com.pelnevik.app.library.firmware;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Helper class for searching files in the assets folder using fuzzy naming (e.g. version parts in filename)
 */
public class AssetFileMatcher {

    /**
     * Find a file in the application assets
     * @param name Filename to match, may contain all placeholders as in a regular shell, '?' and '*'
     * @param context The context to get the asset manager from
     * @return The first file found which matches the given name (shell style); null or empty names are returned
     * unchanged
     * @throws RuntimeException if no file in the assets folder matches
     */
    public static String findAssetFile(String name, Context context) {
        // Error check
        if (name == null) {
            // Null and empty names skip the asset lookup, so they never throw.
            return null;
        } else if (name.isEmpty()) {
            return name;
        }

        // Change shell style placeholders to regular expression equivalents
        String pattern = name.replace("?", ".?").replace("*", ".*?");

        // Try to match any file
        String foundFile = "";
        try {
            AssetManager am = context.getAssets();
            // Only the top-level asset folder is listed, and the first match in listing order
            // wins.
            String[] files = am.list("");
            if (files.length > 0) {
                for (String file : files) {
                    // Pattern.matches must match the whole file name. A '.' in the name is not
                    // escaped, so it matches any character, and '?' also matches zero characters.
                    if (Pattern.matches(pattern, file)) {
                        foundFile = file;
                        break;
                    }
                }
            }
        } catch (IOException e) {

        }

        // A failed listing also ends here, so read errors are reported as "not found".
        if (foundFile.isEmpty()) {
            throw new RuntimeException("File not found in assets folder: >" + name + "<");
        } else {
            return foundFile;
        }
    }
}
