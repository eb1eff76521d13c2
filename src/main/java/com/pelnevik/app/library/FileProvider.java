package com.pelnevik.app.library;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.pelnevik.contentprovider.AuthorityNames;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves the manuals bundled in the assets, read-only, so an outside viewer can open them by
 * content URI: MANUALS_BASE followed by the asset's file name.
 */
public class FileProvider extends AbstractFileProvider {

    private static final String MANUALS_DIR = "manuals";

    public static final String MANUALS_BASE = "content://" + AuthorityNames.FILES_CONTENT_AUTHORITY + "/" + MANUALS_DIR + "/";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * An asset has no file of its own to hand out, so the manual is copied into the cache and that
     * copy is opened read-only, whatever mode is asked for.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // Only "manuals/<name>" is served; any other shape is reported as not found.
        if (segments.size() != 2 || !MANUALS_DIR.equals(segments.get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        File dir = new File(getContext().getCacheDir(), MANUALS_DIR);
        dir.mkdirs();
        String name = segments.get(1);
        // Path segments arrive decoded, so a name can hold a slash. Refusing slashes and the dot
        // names keeps the copy inside the cache's manuals directory.
        if (name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(dir, name);
        try {
            // The asset is opened by the bare name, from the root of the assets.
            copyStream(getContext().getAssets().open(segments.get(1)), file);
        } catch (IOException e) {
            // A failed copy leaves no partial file behind.
            file.delete();
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
