/*
 * Draws 30 anti-aliased white circles in a single horizontal row, each sized from the view's
 * height.
 */
package com.pelnevik.app.library.dmx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a row of white circles, one for each of the first 30 channels
 *
 */
public class DMXChannelsView extends View{

	
	public DMXChannelsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DMXChannelsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DMXChannelsView(Context context) {
		super(context);
	}

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		paint.setColor(0xffffffff);
		
		// The radius is half the canvas height, so each circle touches the top and bottom edges.
		int cradius = canvas.getHeight()/2;
		
		for (int i=0;i<30;i++)
			drawChannel(canvas, i, cradius);

	}
	
	private void drawChannel(Canvas canvas, int channel, int radius){
		
		int spacing = 6;
		int diameter = radius*2;
		
		// Centers are one diameter plus 6 pixels apart; with a height of 20, the radius is 10 and
		// channel 2 sits at x = 2*(20+6)+10 = 62.
		int x = channel * (diameter + spacing) + radius;
		int y = radius;
		
		canvas.drawCircle(x, y, radius, paint);
		
	}
	
}
