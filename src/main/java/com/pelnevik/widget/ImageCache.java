package com.pelnevik.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Loads drawables by resource name and keeps them. Every call sets the bounds again, because
 * callers draw the same drawable in several places and change its bounds.
 */
public class ImageCache {
    private final Context context;
    /**
     * This one map holds loaded drawables under their name and rendered bitmaps under name@WxH.
     * Each entry is a single shared instance, so its bounds are whatever the last call set.
     */
    private final HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();
    private int width, height, offsetX, offsetY;

    public ImageCache(Context context) {
        this.context = context;
    }

    // The square (or rectangle) that getDrawable fills and getScaledDrawable centres in
    public void setTargetArea(int w, int h, int offsetX, int offsetY) {
        this.width = w;
        this.height = h;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    // 0 when no drawable has that name
    public int getResourceId(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public Drawable getDrawable(String name) {
        Drawable d = load(name);
        if (d != null) d.setBounds(offsetX, offsetY, offsetX + width, offsetY + height);
        return d;
    }

    public Drawable getScaledDrawable(String name, float scale) {
        Drawable d = load(name);
        if (d != null) {
            // The scaled rectangle is centred in the target area. Example: width 100 and scale 0.5
            // give w = 50 and left = offsetX + 25.
            int w = (int) (width * scale);
            int h = (int) (height * scale);
            int left = offsetX + (width - w) / 2;
            int top = offsetY + (height - h) / 2;
            d.setBounds(left, top, left + w, top + h);
        }
        return d;
    }

    // A bitmap of the given size, so that callers can draw on a copy of it
    public Drawable getDrawableSized(String name, int w, int h) {
        // The size is part of the key, so each name and size pair is rendered once.
        String key = name + "@" + w + "x" + h;
        Drawable sized = drawables.get(key);
        if (sized == null) {
            Drawable d = load(name);
            if (d == null) return null;
            // At least 1x1, since Bitmap.createBitmap rejects a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
            // This changes the bounds of the shared unsized drawable too; the next getDrawable or
            // getScaledDrawable call sets them again.
            d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            d.draw(new Canvas(bitmap));
            sized = new BitmapDrawable(context.getResources(), bitmap);
            drawables.put(key, sized);
        }
        // Sized to w by h at the target offset, not to the target area.
        sized.setBounds(offsetX, offsetY, offsetX + w, offsetY + h);
        return sized;
    }

    private Drawable load(String name) {
        Drawable d = drawables.get(name);
        if (d == null) {
            int id = getResourceId(name);
            // Names with no drawable are not stored, so they are looked up again on every call.
            if (id == 0) return null;
            d = context.getResources().getDrawable(id, context.getTheme());
            drawables.put(name, d);
        }
        return d;
    }
}
