/*
 * Draws square sort and set tiles onto a canvas, using drawables from an ImageCache sized to the
 * current tile. setInsets and updateSize fix the tile area, and getSortDrawable maps numeric sort
 * ids to named images. drawTile uses the item's label id to choose between a sort image, a set
 * image, or a set image with its number painted on top.
 */
package com.pelnevik.app.library.connection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnevik.widget.ImageCache;

public class SortTileRenderer  {
	private ImageCache cache;
	
	private int insetLeft = 0;
	private int insetTop = 0;
	private int insetRight = 0;
	private int insetBottom = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int minTextSize;
	private Context context = null;
	private int tileSize = 0;
	
	public SortTileRenderer(Context targetContext) {
		cache = new ImageCache(targetContext);
		// Smallest text size in pixels, 12 density-independent pixels; at density 2 it is 24.
		minTextSize = (int)(12 * targetContext.getResources().getDisplayMetrics().density);
		context = targetContext;
	}
	
	public void updateSize(int w, int h) {
		// The tile is the largest square inside the inset area; with w 200, h 150 and insets of 10
		// each, min(180, 130) gives 130. setInsets must come before this call to take effect.
		tileSize = Math.min(w - insetLeft - insetRight, h - insetTop - insetBottom);
		
		cache.setTargetArea(tileSize, tileSize, insetLeft, insetTop);
	}
	
	public int getModelResId(int id) {
		if (id < 255) {
			return cache.getResourceId("modelID_" + Integer.toString(id));
		}
		
		return 0;
	}

	/**
	 * The ids listed below map to fixed images, ids under 255 map to modelID_ images, and any
	 * other id returns null.
	 */
	public Drawable getSortDrawable(int sortID) {
		cache.setTargetArea(tileSize , tileSize, insetLeft, insetTop);

		Drawable d = null;
		
		switch(sortID) {
		case 258:
			d = cache.getDrawable("sort_sets");
			break;
		case 262:
			d = cache.getDrawable("sort_source");
			break;
		case 261:
			d = cache.getDrawable("sort_alarm");
			break;
		case 260:
			d = cache.getDrawable("sort_type");
			break;
		case 259:
			d = cache.getDrawable("sort_dbm");
			break;
		case 257:
			d = cache.getDrawable("sort_dmx");
			break;
		case 265:
			d = cache.getDrawable("sort_crmx");
			break;
		case 264:
			d = cache.getDrawable("sort_battery");
			break;
		case 263:
			d = cache.getDrawable("sort_name");
			break;
			
		case 455:
			d = cache.getDrawable("sort_noset");
			break;
			
		case 360:
			d = cache.getDrawable("sort_filter_alarm");
			break;
			
		case 357:
			d = cache.getDrawable("sort_input_crmx");
			break;
			
		case 359:
			d = cache.getDrawable("sort_input_detecting");
			break;
			
		case 358:
			d = cache.getDrawable("sort_input_app");
			break;
			
		case 356:
			d = cache.getDrawable("sort_firmware_old");
			break;
			
		case 510:
			d = cache.getDrawable("sort_nofilter");
			break;
			
		default:
			if (sortID < 255) {
				d = cache.getDrawable("modelID_" + Integer.toString(sortID));
			}
		}
		
		return d;
	}

	public void drawTile(Canvas c, SortTile.TileItem item) {
		Drawable d = null;

		if (item == null) {
			return;
		}
		// Label ids from 511 up carry a sort id offset by 511, so 769 draws sort_sets (258). Ids
		// 256 to 510 go straight to getSortDrawable in the last branch, and 255 or lower draw a
		// set image chosen by item.index.
		if (item.labelResId >= 511) {
			d = getSortDrawable(item.labelResId - 511);
			
			if (d != null) {
				d.draw(c);
			}
		} else if (item.labelResId <= 255) {
			switch(item.index) {
			case 1:
				d = cache.getDrawable("set_1");
				break;
				
			case 2:
				d = cache.getDrawable("set_2");
				break;
				
			case 3:
				d = cache.getDrawable("set_3");
				break;
				
			case 4:
				d = cache.getDrawable("set_4");
				break;
				
			default:
				d = cache.getDrawable("set_5");

				if (item.index > 5) {
					// Draw the set number on top of the generic set image
					Bitmap b = ((BitmapDrawable)d).getBitmap();
					Bitmap bmOverlay = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
					Canvas canvas = new Canvas(bmOverlay);
					// Text is a fifth of the bitmap width but at least minTextSize, so a 100-pixel
					// bitmap at density 3 uses 36 rather than 20.
					int textSize = canvas.getWidth() / 5;
					
					if (textSize < minTextSize) {
						textSize = minTextSize;
					}
					
					paint.setTextSize(textSize);
					paint.setTextAlign(Paint.Align.CENTER);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(0xFFFFFFFF);
					int x = (canvas.getWidth() / 2);
					// Ascent is negative, so subtracting half of descent plus ascent centres the
					// text vertically about the middle.
					int y = (canvas.getHeight() / 2) - (int) ((paint.descent() + paint.ascent()) / 2);
					canvas.drawBitmap(b, 0, 0, paint);
					canvas.drawText(String.valueOf(item.index), x, y, paint);
					
					BitmapDrawable overlay = new BitmapDrawable(context.getResources(), bmOverlay);
					// Reuses the cached drawable's bounds so the overlay lands where set_5 would
					// have.
					overlay.setBounds(d.getBounds());
					d = overlay;
				}
				break;
			}
			
			if (d != null) {
				d.draw(c);
			}
		} else {
			d = getSortDrawable(item.labelResId);
			
			if (d != null) {
				d.draw(c);
			}			
		}
	}

	public void setInsets(int left, int top, int right, int bottom) {
		this.insetLeft = left;
		this.insetTop = top;
		this.insetRight = right;
		this.insetBottom = bottom;
	}

}
