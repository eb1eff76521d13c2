/*
 * Produces sized icon Drawables for LightCommand targets from named image resources through an
 * ImageCache, and draws them onto a Canvas. layout and getIconForSize both derive a square icon
 * edge from the given area minus padding, so setPadding has to come before them for padding to
 * count. getIcon adds the padding back to the last edge so the size is recomputed unchanged. Sets
 * of more than five lights get their count drawn onto a copy of the generic set image, using one
 * shared Paint.
 */
package com.pelnevik.app.library.target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnevik.app.library.target.LightCommand.CommandType;
import com.pelnevik.widget.ImageCache;

public class LightIconFactory {

    private ImageCache iconCache;
    /**
     * Shared by every count overlay, so text size and alignment stay set from the previous call.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    
    private int minTextSize;
 
    private int iconSize = 0;
    private Context context = null;
    
    public LightIconFactory(Context context) {
    	iconCache = new ImageCache(context);
    	// Twelve density-scaled pixels, the floor for overlay text, e.g. density 2.0 gives 24.
    	minTextSize = (int) ((context.getResources().getDisplayMetrics().density * 12f));
        this.context = context;
    }
    
    /**
     * The edge is the smaller inner dimension, e.g. 100×80 with padding 10 on all sides gives
     * min(80, 60) = 60; padding is passed on as the cache's offset.
     */
    public void layout( int width, int height ) {
    	iconSize = Math.min(
                width - paddingLeft - paddingRight,
                height - paddingTop - paddingBottom);
        iconCache.setTargetArea(iconSize, iconSize, paddingLeft, paddingTop);
    }
    
    public Drawable getIcon( LightCommand light ) {
    	// With edge 60 and padding 10 this asks for 80×80, which getIconForSize turns back into
    	// 60.
    	return getIconForSize(light,iconSize + paddingLeft + paddingRight, iconSize + paddingTop + paddingBottom );
    }
    
    public void drawIcon( Canvas canvas, LightCommand light ) {
    	Drawable image = getIcon(light);
    	// Multi-set, NONE and unknown types yield null and draw nothing; otherwise the drawable
    	// draws within whatever bounds it already has.
    	if(image!=null) {
    		image.draw(canvas);
    	}
    }
    
    public void setPadding( int left, int top, int right, int bottom ) {
    	paddingLeft = left;
    	paddingTop = top;
    	paddingRight = right;
    	paddingBottom = bottom;
    }
    
    /**
     * Returns 0 for non-model targets; the name is built the same way as the model icon in
     * getIconForSize.
     */
    public int getModelIconId( LightCommand light ) {
    	if(light.getType() != CommandType.BY_MODEL) {
    		return 0;
    	} else {
            String resourceName = "modelID_" + light.modelId;
            return iconCache.getResourceId(resourceName);
    	}
    }
    
    public Drawable getIconForSize( LightCommand light, int width, int height ) {
    	// Overwrites the shared edge even when light is null, so later getIcon calls use this
    	// size.
    	iconSize = Math.min(
                width - paddingLeft - paddingRight,
                height - paddingTop - paddingBottom);
    	if(light==null) {
        	return null;
        }
    	switch( light.getType() ) {
    	// Multi-set types break out of the switch and get null.
    	case CommandType.MULTI_SET:
    	case CommandType.MULTI_SET_1:
    	case CommandType.MULTI_SET_2:
    	case CommandType.MULTI_SET_3:
    	case CommandType.MULTI_SET_4:
    	case CommandType.MULTI_SET_5:
    	case CommandType.MULTI_SET_6:
    	case CommandType.MULTI_SET_7:
    		break;
    	case CommandType.ALL_LIGHTS: {
    		String resourceName = "all_lights";
    		return iconCache.getDrawableSized(resourceName, iconSize, iconSize);
    	}
    	case CommandType.TAPPING_WITH_INFO:
        case CommandType.BY_TAPPING : {
    		String resourceName = "tapping";
    		return iconCache.getDrawableSized(resourceName, iconSize, iconSize);
    	}
        case CommandType.BY_MODEL: {
            String resourceName = "modelID_" + light.modelId;
            return iconCache.getDrawableSized(resourceName, iconSize, iconSize);
        }
        case CommandType.BY_GROUP: {
            return iconCache.getDrawableSized("groups", iconSize, iconSize);
        }
        case CommandType.BY_SET: {
        	// Sizes 1–4 have their own icons; 5, and anything else including 0 or negative, gets
        	// set_5 unchanged.
        	switch( light.setSize ) {
        	case 1:
        		return iconCache.getDrawableSized("set_1", iconSize, iconSize);
        	case 2:
        		return iconCache.getDrawableSized("set_2", iconSize, iconSize);
        	case 3:
        		return iconCache.getDrawableSized("set_3", iconSize, iconSize);
        	case 4:
        		return iconCache.getDrawableSized("set_4", iconSize, iconSize);
        	default: {
        		Drawable ret = iconCache.getDrawableSized("set_5", iconSize, iconSize);
        		
        		  // Above 5 the generic icon gets the number drawn on top
        		  if(light.setSize>5) {
                      // Assumes the cache returned a BitmapDrawable; drawing goes onto a new
                      // bitmap of the same size and config, so the cached one is left unaltered.
                      Bitmap bitmap = ((BitmapDrawable) ret).getBitmap();
                      Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                      Canvas newCanvas = new Canvas(mutableBitmap);

                      paint.setStyle(Paint.Style.FILL);
                      paint.setColor(Color.WHITE); // Text Color
                      // A fifth of the width, raised to the floor, e.g. width 60 at density 2.0
                      // gives 12, raised to 24.
                      int textSize = mutableBitmap.getWidth() / 5;
                      textSize = textSize < minTextSize ? minTextSize : textSize;
                      paint.setTextSize(textSize);
                      paint.setTextAlign(Paint.Align.CENTER);
                      paint.setStyle(Paint.Style.FILL);
                      paint.setColor(Color.WHITE); // Text Color
                      
                      int xPos = (mutableBitmap.getWidth() / 2);
                      // Ascent is negative and descent positive, so subtracting their average
                      // moves the baseline down until the text is centred vertically.
                      int yPos = (mutableBitmap.getHeight() / 2) - (int) ((paint.descent() + paint.ascent()) / 2);
                      
                      newCanvas.drawBitmap(bitmap, 0, 0, paint);
                      newCanvas.drawText(String.valueOf(light.setSize),
                             xPos, yPos, paint);
                      BitmapDrawable b = new BitmapDrawable(context.getResources(), mutableBitmap);
                      // Copies the cached icon's bounds so the new drawable is drawn where that
                      // icon would have been.
                      b.setBounds(ret.getBounds());
                      return b;
                      
                 }
        		  
        		  return ret;
        	}
        		
        	}
        }
        }
    	return null;
    }
    
}
