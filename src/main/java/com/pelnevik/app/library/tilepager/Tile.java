/*
 * Implements a square, checkable grid tile that sizes its content from its measured width and can
 * show a title in one of two ways: as an overlay TextView label along its bottom edge, or as text
 * painted straight onto a canvas with a fading right edge. onMeasure picks a large or small mode
 * and a base size. onSizeChanged derives the label text size, icon bounds, padding and horizontal
 * offsets from that base size, and onLayout pins the label to the bottom. The checked flag drives
 * the background's drawable state and survives instance-state save and restore through SavedState.
 * Static helpers pack a page and an index into one int, 16 bits each.
 */
package com.pelnevik.app.library.tilepager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.pelnevik.app.library.R;

/**
 * The Tile class represents a Tile in a TilePager.
 * 
 */
public class Tile extends ViewGroup implements Checkable
{
	public static final String TAG = "Tile";
	public static final boolean DEBUG = false;
	public static final int MAX_POSITION = 0xFFFF; // positions stored as 16bit + 16bit
	public static final int SPAN_FLAG = 0x10000000;
	
	// shader for the fading text, replaced once the text height is known
	private Shader shader = 
            new LinearGradient(
                    0,		//x0
                    0,		//y0
                    0,		//x1
                    50,		//y1
                    new int[] 
                            {
                                0xFF00FF00,
                                0xFF0000FF,
                            },
                    new float[] { 
                            0,      // GREEN
                            1.0f}, // BLUE
                    Shader.TileMode.CLAMP
            );
	/**
	 * Used only by drawFadingText, which sets its text size and shader and caches them by
	 * lastHeight.
	 */
	final Paint textPaint = new Paint( Paint.ANTI_ALIAS_FLAG);

    private final DisplayMetrics metrics;

    /**
     * Width above which a tile counts as large: 180 dp in pixels, for example 540 px at density 3.
     */
    public final int sizeThreshold;
    public int border = 0;
	private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
	};

    /**
     * 10.8 dp in pixels; drawFadingText uses it as the lower bound for the painted text size and
     * half of it as the text padding.
     */
    private final int minTextWidth;
	
	protected Paint paint;
	private Rect textBounds;


    /**
     * Height of the text strip for which textSize, textBaseline and the shader were last computed;
     * -1 forces the first computation.
     */
    private int lastHeight = -1;
    private int textBaseline = 0;
    private int textSize = 0;
    public int textPadding = 0;
    /**
     * Set in onMeasure; it is the label height and the basis for the label text size and icon size
     * in onSizeChanged.
     */
    public float baseSize = 0;


    private TextView label = null;
	protected float labelTextSize = 0;
	private Drawable flashIcon;
    private boolean checked;

    /**
     * isLarge, gap, contentWidth and offsetX are recomputed on every size change; offsetX is the
     * horizontal inset on each side and contentWidth the width left between the two insets.
     */
    public boolean isLarge = false;
    public int gap;
    public int contentWidth;
    public int offsetX;
    
    /**
     * Kept only for the getters below; this class does not act on the drag position or the drop
     * flag itself.
     */
    private int startDragPosition;
    private boolean dropOnAction = false;

	public Tile(Context context) 
	{
		super(context);		
		metrics = getResources().getDisplayMetrics();
		sizeThreshold =(int)(180.0f * metrics.density);
		minTextWidth = (int)(10.8f * getResources().getDisplayMetrics().density);
		initViews();
	}

	public Tile(Context context, AttributeSet attrs) 
	{
		super(context, attrs);		
        metrics = getResources().getDisplayMetrics();
		sizeThreshold =(int)(180.0f * metrics.density);
		minTextWidth = (int)(10.8f * metrics.density);
		initViews();
	}

	public Tile(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
        metrics = getResources().getDisplayMetrics();
		sizeThreshold =(int)(180.0f * metrics.density);
		minTextWidth = (int)(10.8f * metrics.density);
		initViews();
	}

	/**
	 * Only the width spec is used. A width above sizeThreshold selects large mode with baseSize at
	 * 22% of the width, otherwise 33%; for example, 600 px at density 3 exceeds 540, so baseSize
	 * is 132. The label is measured exactly at the width minus both borders and baseSize tall.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int sizeSpecWidth = widthMeasureSpec;

		int sizeWidth = MeasureSpec.getSize(sizeSpecWidth);
		if (sizeWidth > sizeThreshold)
		{
			isLarge = true;
			baseSize = sizeWidth * 0.22f;
		}
		else
		{
			isLarge = false;
			baseSize = sizeWidth * 0.33f;
		}
		
		if (label != null && sizeWidth > 0)
		{
		    int childWidthSpec = MeasureSpec.makeMeasureSpec(sizeWidth - 2 * border, MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec((int)baseSize, MeasureSpec.EXACTLY);
		    label.measure(childWidthSpec, childHeightSpec);
		}

		// tiles are always square
		int dim = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
        
        // Both measured dimensions come from the same value built from the width spec; the height
        // spec is ignored.
        setMeasuredDimension(dim, dim);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    if (label != null) 
	    {
		    // border is applied as a margin around the label
		    int edge = (getHeight() - label.getMeasuredHeight() - border);
		    // The label's top is edge, so its bottom lands exactly border pixels above the tile's
		    // bottom.
		    label.layout(border, edge, getWidth() - border, edge + label.getMeasuredHeight());
	    }
	}
	
	/**
	 * Runs after onMeasure, so it relies on the baseSize and isLarge set there. Example in large
	 * mode with w=600 and baseSize=132: available=468, gap=46, offsetX=(600-376)/2=112 and
	 * contentWidth=376. In small mode gap and offsetX are twice the border, and contentWidth is w
	 * minus four borders.
	 */
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		labelTextSize = (int) (baseSize / 2.7f);
		if (label != null)
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
		
		// flashIcon is loaded only outside edit mode, and its bounds must be set before
		// showLabelWithStyle passes it to setCompoundDrawables, which draws a drawable at the
		// bounds it already has.
		if (isInEditMode() == false)
			flashIcon.setBounds(0, 0, (int)(baseSize * 0.7), (int)(0.7 * baseSize));
		// showLabelWithStyle compares the label's left padding with this value; drawFadingText
		// later overwrites it with half of minTextWidth.
		textPadding = (int)(w * 0.04);
		
        if (isLarge)
        {
            int available = (int)(w - baseSize);
            gap = (int)(available * 0.1f);
            offsetX = (w - (available - gap - gap)) / 2;
        }
        else
        {
            gap = border * 2;
            offsetX = gap;
        }
        
        contentWidth = w - 2 * offsetX;
	}

	@Override protected void onDraw(Canvas canvas) 
	{
		   super.onDraw(canvas);  // Calls the super implementation to draw the View normally
	}
	public void showLabel(Canvas canvas, String string, boolean showIcon) 
	{
		showLabelWithStyle(canvas, string, showIcon, false /* starred */);
	}

	/**
	 * Assumes initViews has created the label; it only sets GONE and leaves text and drawables for
	 * the next show.
	 */
	public void hideLabel()
	{
	    if (label.getVisibility() == View.VISIBLE)
	      	label.setVisibility(View.GONE);
	}

    /**
     * Makes the overlay label visible and requests layout only on the change from hidden. Starred
     * labels are black on light grey, others white on dark grey. Text, icon and padding are each
     * set only when they differ from the current value, so repeated calls avoid needless updates.
     */
    public void showLabelWithStyle(Canvas canvas, String string, boolean showIcon, boolean starred)
	{
	      if (label.getVisibility() != View.VISIBLE)
	      {
	      	label.setVisibility(View.VISIBLE);
	      	requestLayout();
	      }
	      
	      if (starred)
	      {
	          label.setTextColor(Color.BLACK);
	          label.setBackgroundColor(0xE0CDCDCD);
	      }
	      else
	      {
	          label.setTextColor(Color.WHITE);
	          label.setBackgroundColor(0xC0404040);
	      }
          if (!label.getText().toString().equals(string))
            label.setText(string);

          // Index 2 of the left, top, right, bottom array is the right drawable. The icon is added
          // only if that slot is empty and removed only if it holds flashIcon, so any other right
          // drawable is left alone.
          Drawable children[] = label.getCompoundDrawables(); 
	      if (showIcon)
	      {
	          if (children[2] == null)
	        	  label.setCompoundDrawables(null, null, flashIcon, null);
	      }
	      else
	      {
	          if (children[2] == flashIcon)
	              label.setCompoundDrawables(null, null, null, null);
	      }
	      if (label.getPaddingLeft() != textPadding)
	    	  label.setPadding(textPadding, 0, textPadding, 0);
	}

	/**
	 * Paints labelText into the strip from top to the bottom of the tile instead of using the
	 * label view, then hides the label so only one title shows. Metrics and shader are recomputed
	 * only when the strip height changes.
	 */
	void drawFadingText(Canvas canvas, String labelText, int top)
	{
		int height = getHeight() - top;
		
		if (lastHeight != height)
		{
			// calculate the height of the text
			lastHeight = height;
			// Text size is the strip height divided by 3.6, raised to minTextWidth unless that
			// exceeds 90% of the height. Example with height 90 and minTextWidth 32: 90/3.6=25,
			// the floor stays 32 because 81 is larger, so textSize becomes 32.
			textSize = (int) ((float)height / 3.6f);
			int newMinLabel = minTextWidth;
			
			if (newMinLabel >= (int)(height * 0.9))
				newMinLabel = (int)(height * 0.9);			
			if (textSize < newMinLabel)
				textSize = newMinLabel;

			textPadding = minTextWidth / 2;
			
			textPaint.setTextSize(textSize);
			// ascent is negative, so subtracting ascent plus descent and halving centres the
			// glyphs vertically in the strip.
			textBaseline = top + (int)((height - textPaint.descent() - textPaint.ascent()) / 2);				

			// Horizontal gradient over the last three text paddings, white at its start and black
			// from 66% on; CLAMP keeps everything to its left white.
			shader = 
	         new LinearGradient(
	                 getWidth() - textPadding * 3,	//x0
	                 textBaseline,		//y0
	                 getWidth(),		//x1
	                 textBaseline,		//y1
	                 new int[] 
	                         {
	                             0xFFFFFFFF,
	                             0xFF000000,
	                             0xFF000000
	                         },
	                 new float[] { 
	                         0, 
	                         0.66f,
	                         
	                         0.7f}, 
	                 Shader.TileMode.CLAMP
	         );
		}
		
		int labelWidth = 0;
		int textLeftX = getWidth() / 2;
		Paint.Align alignment;

		// The bounds are measured with textPaint, so they reflect the computed text size.
		textPaint.getTextBounds(labelText, 0, labelText.length(), textBounds);
		labelWidth = textBounds.width() + textPadding;

		if (isInEditMode() == false)
			textPaint.setShader(shader);

		textPaint.setTextSize(textSize);
		textPaint.setStyle(Paint.Style.FILL);			
		textPaint.setColor(Color.WHITE);

        // Text that fits together with its padding is centred on the tile; longer text starts at
        // textPadding so its end runs under the fade at the right.
        if (labelWidth < getWidth()) 
        	alignment = Paint.Align.CENTER;
        else 
        {            
        	alignment = Paint.Align.LEFT;
        	textLeftX = textPadding;
        }
		textPaint.setTextAlign(alignment);

		if (isInEditMode() == false)
			canvas.drawText(labelText, textLeftX, textBaseline, textPaint);
		if (label.getVisibility() == View.VISIBLE)
		{
		  	label.setVisibility(View.GONE);
		}
	}

	/**
	 * Called from every constructor. Background and flash icon are loaded only outside the layout
	 * editor. The label starts GONE and is ellipsized at the end after two lines. border is read
	 * here, before any measure pass uses it.
	 */
	@SuppressLint("SetTextI18n") 
	protected void initViews()
	{
	    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    textBounds = new Rect();
	    

        if (isInEditMode() == false)
        	setBackgroundResource(R.drawable.tile_background);

	     
        if (isInEditMode() == false)
            flashIcon = getResources().getDrawable(R.drawable.flash);

		// create the layout of the label
	     label = new TextView(getContext());
	     label.setText("dummy");
	     label.setTextColor(0xFFFFFFFF);
	     label.setBackgroundColor(0xC0404040);
	     label.setEllipsize(TextUtils.TruncateAt.END);
	     label.setHorizontallyScrolling(false);
	     label.setMaxLines(2);
	     label.setVisibility(View.GONE);
	     this.addView(label);	     
	    
	    border = getResources().getDimensionPixelSize(R.dimen.tile_border_width);
	}

    public void setStartDragPosition(int position)
    {
        startDragPosition = position;
    }

    public int getStartDragPosition()
    {
        return startDragPosition;
    }

	public void setIsDropOnAction(boolean onAction)
	{
		dropOnAction = onAction;
	}
	
	public boolean getDropOnAction()
	{
		return dropOnAction;
	}

    /**
     * Puts the page in the upper 16 bits and the position in the lower. Example: page 2, position
     * 5 gives 0x20005, for which getPage returns 2 and getIndex 5. A position above MAX_POSITION
     * is reported through Log.wtf but still packed.
     */
    public static int packPosition(int page, int position)
    {
    	if (position > MAX_POSITION)
    		Log.wtf(TAG, "wrong pos! > 0xFFFF");
        return (page << 16) | position;
    }
    
    /**
     * Formats a packed value as page/index, for example 0x20005 as 2/5.
     */
    public static String toPositionString(int position)
    {
    	return getPage(position) + "/" + getIndex(position);
    }
    
    /**
    * Change the checked state of this view.
    * 
    * @param checked The new checked state
    */
   @Override
   public void setChecked(boolean checked) {
       // Refreshing only on a real change avoids redundant drawable-state updates.
       if (this.checked != checked) 
       {
           this.checked = checked;
           refreshDrawableState();
       }
   }

   /**
    * @return The current checked state of the view
    */
   @Override
   public boolean isChecked() {
       return checked;
   }

   /**
    * Change the checked state of the view to the inverse of its current state
    *
    */
   @Override
   public void toggle() {
       setChecked(!checked);
   }

   @Override
   protected int[] onCreateDrawableState(int extraSpace) {
       // One extra slot is requested so state_checked can be merged into the returned array.
       final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
       if (isChecked()) {
           mergeDrawableStates(drawableState, CHECKED_STATE_SET);
       }
       return drawableState;
   }
	   
   /**
    * set the background color depending on the state
    */
   @Override
   protected void drawableStateChanged() 
   {
       super.drawableStateChanged();
       // Pushes the current states, including checked, to the background so a state-aware
       // background can change with them.
       final Drawable background = getBackground();
       if (background != null) 
       {
    	   background.setState(getDrawableState());
           invalidate();
       }
   }
   
   protected boolean getAllowSelect()
   {
       return true;
   }

   @Override
   public Parcelable onSaveInstanceState() 
   {
       // Force our ancestor class to save its state
       Parcelable superState = super.onSaveInstanceState();
       SavedState ss = new SavedState(superState);

       ss.checked = isChecked();
       return ss;
   }

   @Override
   public void onRestoreInstanceState(Parcelable state) 
   {
       // Expects the SavedState produced by onSaveInstanceState; any other Parcelable fails the
       // cast.
       SavedState ss = (SavedState) state;

       super.onRestoreInstanceState(ss.getSuperState());
       setChecked(ss.checked);
       requestLayout();
   }

   static class SavedState extends BaseSavedState {
       boolean checked;

       /**
        * Constructor called from {@link Tile#onSaveInstanceState()}
        */
       SavedState(Parcelable superState) {
           super(superState);
       }

       /**
        * Constructor called from {@link #CREATOR}
        */
       private SavedState(Parcel in) {
           super(in);
           // checked is written with writeValue as a boxed Boolean after the super state, so it is
           // read back with readValue in the same order.
           checked = (Boolean) in.readValue(null);
       }

       @Override
       public void writeToParcel(Parcel out, int flags) {
           super.writeToParcel(out, flags);
           out.writeValue(checked);
       }

       @Override
       public String toString() {
           return "CheckableLinearLayout.SavedState{"
                   + Integer.toHexString(System.identityHashCode(this))
                   + " checked=" + checked + "}";
       }

	    /**
	     * Required for Parcelable; createFromParcel and newArray delegate to the two helper
	     * methods below.
	     */
	    public static final Parcelable.Creator<SavedState> CREATOR
	            = new Parcelable.Creator<SavedState>() {
	        @Override
	        public SavedState createFromParcel(Parcel in) {
	    		return parseParcel(in);
	        }

	        @Override
	        public SavedState[] newArray(int size) 
	        {
	            return allocArray(size);
	        }
			public SavedState parseParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] allocArray(int size) {
				return new SavedState[size];
			}
	    };
	}

	public void setDbId(long id) 
	{
		// nothing to do
	}

    /**
     * Fixed values: getPosition yields MAX_POSITION, which unpacks to page 0 and index 0xFFFF, and
     * both ids are -1.
     */
    public long getTileId() { return -1; }
    public int getPosition() { return Tile.MAX_POSITION; }
    public long getDbId() { return -1; } 

    /**
     * Inverses of packPosition: getPage uses an arithmetic shift and getIndex masks the low 16
     * bits.
     */
    public static int getPage(int position) { return position >> 16; }
    public static int getIndex(int position) { return (position & 0xFFFF); }
}
