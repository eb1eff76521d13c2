/*
 * Draws a Program as a tile. Mode 0 shows an effect preview with its four colours, and other modes
 * show a function icon plus a caption. It also owns a hint label and a progress bar, created on
 * first use, that show hold, swipe and latched hints and a countdown during a flash. While
 * attached, the tile redraws on tap-sync changes (mode 1) or brightness changes (mode 2). A
 * program must be set before the tile is attached or drawn, because those steps read it without a
 * null check; in edit mode initViews supplies one.
 */
package com.pelnevik.app.library.programs;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.MasterBrightness;
import com.pelnevik.app.library.brightness.BrightnessValue;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.tilepager.Tile;
import com.pelnevik.widget.ModeIconRenderer;

public class ProgramTile extends Tile {
	private ModeIconRenderer renderer;
	private Program program;
	
	private TextView hintView = null;
	private ProgressBar progressBar = null;

	/**
	 * Records which background drawable is applied, so onDraw only swaps it when the sync mode
	 * flips.
	 */
	public boolean flashBackground = false;

    /**
     * Created in the first startHold call. It switches the label to the swipe hint.
     */
    Runnable hideHintTask = null;
    
    AnimationSet animationSet = null;
    AlphaAnimation fadeAnimation = null;

	/**
	 * Posted by startHold when a hold delay is given.
	 */
	private final Runnable holdHintTask = new Runnable() {
		@Override
		public void run() {
            hintView.setText(R.string.hold_to_flash);
            hintView.setVisibility(View.VISIBLE);
            hintView.clearAnimation();
		}
	};

	public ProgramTile(Context context) {
	    super(context);

	    initViews();
    }

	public ProgramTile(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    initViews();
    }

	public ProgramTile(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    initViews();
    }
	
	/**
	 * Listener subscriptions are chosen in onAttachedToWindow, so changing to a program with
	 * another mode while attached does not change them.
	 */
	public void setProgram(Program program) {
		this.program = program;
		invalidate();
	}
	
	public Program getProgram() {
		return program;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// The label is sized to the inner width by baseSize, and the bar to the inner width by a
		// quarter of baseSize. For example, width 200, border 8 and baseSize 40 give a 184×40
		// label and a 184×10 bar.
		if(hintView != null && width > 0) {
            final int hintWidth = MeasureSpec.makeMeasureSpec(width - (border * 2), MeasureSpec.EXACTLY);
            final int hintHeight = MeasureSpec.makeMeasureSpec((int) baseSize, MeasureSpec.EXACTLY);

			hintView.measure(hintWidth, hintHeight);
		}

        if(progressBar != null && width > 0) {
            final int barWidth = MeasureSpec.makeMeasureSpec(width - (border * 2), MeasureSpec.EXACTLY);
            final int barHeight = MeasureSpec.makeMeasureSpec((int) baseSize / 4, MeasureSpec.EXACTLY);
            progressBar.measure(barWidth, barHeight);
        }
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(hintView != null && hintView.getVisibility() != View.GONE) {
            hintView.layout(border,
                    border,
                    getWidth() - border,
                    border + hintView.getMeasuredHeight());
		}

        // Places the bar just above a baseSize strip at the bottom. For example, height 200,
        // baseSize 40 and border 8 give top 142 and bottom 152.
        if(progressBar != null && progressBar.getVisibility() != View.GONE) {
            progressBar.layout(border,
                    (int)(getHeight() - baseSize - (baseSize / 4f) - border),
                    getWidth() - border,
                    (int)(getHeight() - baseSize - border));
        }
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		renderer.setPadding(offsetX, gap, offsetX, 0);
		
		if(hintView != null) {
			hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(labelTextSize * 1));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching removes both listeners regardless of mode.
		if(program.getMode() == 1) {
			TapSyncHelper.addListener(invalidateListener);
		}
		if(program.getMode() == 2) {
			MasterBrightness.addListener(syncListener);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		TapSyncHelper.removeListener(invalidateListener);
		MasterBrightness.removeListener(syncListener);
	}

	/**
	 * Only onChanged matters here: it repaints so the tap-sync caption shows the current tempo.
	 */
	private final TapSyncHelper.TapSyncListener invalidateListener = new TapSyncHelper.TapSyncListener() {
		@Override
		public void onTimeout() {
		}
		
		@Override
		public void onChanged() {
			invalidate();
		}
		
		@Override
		public void onReset() {
		}
	};
	
	private final MasterBrightness.BrightnessListener syncListener = new MasterBrightness.BrightnessListener() {
		@Override
		public void onBrightnessChanged(BrightnessValue value, boolean fade) {
			invalidate();
		}
	};
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The flash styling of the label applies only to mode 0 programs with a sync mode above 0.
		boolean flash = false;
		String caption;
		if(program.getMode() == 0) {
			renderer.layout(getWidth(), getHeight());
			renderer.drawEffect(canvas,
					program.getIndex(),
					new ColorModel[] {
						program.getColor(0),
						program.getColor(1),
						program.getColor(2),
						program.getColor(3),
						},
					program.getDelayTime(),
					program.getColorMode() != 0,
					program.getSyncMode() != 0);
			caption = program.getName();
			flash = program.getSyncMode() > 0;
		} else {
            renderer.layout(getWidth(), getHeight());
			renderer.drawFunctionIcon(canvas, program.getMode());
			caption = getFunctionName();
		}
		showLabelWithStyle(canvas, caption, program.getIntParam("s32") != 0, flash);

		// A sync mode above 0 gives the flash background in any mode.
		if(program.getSyncMode() > 0) {
			if(flashBackground == false) {
				setBackgroundResource(R.drawable.program_tile_background_flash_tile);
				flashBackground = true;
			}
		} else {
			if(flashBackground) {
				setBackgroundResource(R.drawable.program_tile_background);
				flashBackground = false;
			}
		}
		super.onDraw(canvas);
	}

    @Override
    public long getDbId() {
        return program.getDbId();
    }

    @Override
    public void setDbId(long id) {
        program.setDbId(id);
    }

    /**
     * With holdTime 0 the hold hint shows immediately; otherwise it is posted after holdTime ms.
     * After 400 ms the swipe hint always replaces it. Because showSwipeHint removes holdHintTask,
     * a holdTime above 400 means the hold hint never appears.
     */
    public void startHold(int holdTime) {
		ensureHintViews();
        removeCallbacks(hideHintTask);
		removeCallbacks(holdHintTask);
        if(holdTime == 0) {
            hintView.setText(R.string.hold_to_flash);
            hintView.clearAnimation();
            hintView.setVisibility(View.VISIBLE);
        } else {
            postDelayed(holdHintTask, holdTime);
        }
        progressBar.setVisibility(View.INVISIBLE);
        if(hideHintTask == null) {
            hideHintTask = new Runnable() {
                @Override
                public void run() {
                    showSwipeHint();
                }
            };
        }
        postDelayed(hideHintTask, 400);
	}
	
	public void showSwipeHint() {
		ensureHintViews();
		removeCallbacks(hideHintTask);
		removeCallbacks(holdHintTask);
		// Mode 4 (strobe) tiles hint at changing speed; all other modes hint at latching.
		if(getProgram() != null && getProgram().getMode() == 4) {
			hintView.setText(R.string.swipe_to_change_speed);
		} else {
			hintView.setText(R.string.swipe_to_latch);
		}
		hintView.setVisibility(View.VISIBLE);
		hintView.clearAnimation();
	}
		
	public void showLatchedHint() {
		ensureHintViews();
		removeCallbacks(hideHintTask);
		removeCallbacks(holdHintTask);
		hintView.setText(R.string.latched);
		hintView.setVisibility(View.VISIBLE);
		hintView.clearAnimation();
	}

    ValueAnimator progressAnimator = null;
	/**
	 * A flashTime of -1 hides the label at once. Any other value fades a visible label to
	 * transparent over one second. A positive flashTime also drains the bar from 1000 to 0 over
	 * that many milliseconds. For example, 2000 empties it in two seconds, while 0 or -1 cancel a
	 * running countdown.
	 */
	public void startFlashFade(int flashTime) {
        ensureHintViews();
        removeCallbacks(hideHintTask);
        removeCallbacks(holdHintTask);

        if(flashTime != -1) {
            if(fadeAnimation == null) {
                fadeAnimation = new AlphaAnimation(1f, 0f);
                fadeAnimation.setDuration(1000);
                fadeAnimation.setStartOffset(0);
                fadeAnimation.setFillAfter(true);
                fadeAnimation.setInterpolator(new AccelerateInterpolator());
            } else {
                // Resetting lets the same animation instance play again from full opacity.
                fadeAnimation.reset();
                fadeAnimation.setStartOffset(0);
            }
            if(hintView.getVisibility() == View.VISIBLE) {
                hintView.setText(R.string.hold_to_flash);
                hintView.startAnimation(fadeAnimation);
            }
        } else {
            hintView.setVisibility(View.INVISIBLE);
        }
        if(flashTime > 0) {
            if(progressAnimator == null) {
                progressAnimator = new ValueAnimator();
                progressAnimator.setIntValues(1000, 0);
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        progressBar.setProgress((Integer)animation.getAnimatedValue());
                    }
                });
                progressAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            } else {
                // Cancelling triggers onAnimationCancel, which hides the bar, and the start()
                // below shows it again.
                progressAnimator.cancel();
            }
            progressAnimator.setDuration(flashTime);
            progressAnimator.start();
        } else if(progressAnimator != null) {
            progressAnimator.cancel();
        }
	}

	/**
	 * Mode 1 adds the current tempo on a second line and mode 4 uses the program's own name. Any
	 * other mode, or a missing context, gives an empty string.
	 */
	public String getFunctionName() {
        String result = "";
		final Context context = getContext();
        if(context != null) {
            switch(program.getMode()) {
                case 2:
                    result = context.getString(R.string.function_tile_blackout);
                    break;
                case 1:
                    result = context.getString(R.string.function_tile_tapsync);
                    result += "\n" + TapSyncHelper.describeTempo();
                    break;
                case 4:
                    result = getProgram().getName();
                    break;
            }
        }
		return result;
	}

	@Override
	public long getTileId() {
		return program != null ? program.getDbId() : super.getTileId();
	}

	// the hint views are created on first use only
	private void ensureHintViews() {
        // The label and bar are always created together, so a non-null hintView means progressBar
        // exists too. Both start GONE, so onLayout skips them until a hint is shown.
        if(hintView != null) {
            return;
        }

        hintView = new TextView(getContext());
        hintView.setText(R.string.hold_to_flash);
        hintView.setTextColor(Color.BLACK);
        hintView.setBackgroundColor(0xE0CDCDCD);
        hintView.setEllipsize(TextUtils.TruncateAt.END);
        hintView.setHorizontallyScrolling(false);
        hintView.setMaxLines(3);
        hintView.setGravity(Gravity.CENTER);
        hintView.setVisibility(View.GONE);
        addView(hintView);

        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        // The range 0 to 1000 matches the values that startFlashFade animates.
        progressBar.setProgress(1000);
        progressBar.setMax(1000);
        progressBar.setClickable(false);
        progressBar.setHorizontalScrollBarEnabled(true);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);
	}

	@Override
	protected void initViews() {
		super.initViews();
        setBackgroundResource(R.drawable.program_tile_background);
		// Gives the layout preview a default program, since onDraw and attachment need one.
		if(isInEditMode()) {
			program = new Program();
			program.resetDefaults();
			program.setMode(0);
		}
		renderer = new ModeIconRenderer(getContext());
	}

	@Override
	protected boolean getAllowSelect() {
		// Tiles whose program has a sync mode above 0 cannot be selected; a tile with no program
		// can.
		return getProgram() == null || getProgram().getSyncMode() <= 0;
	}

	@Override
	public int getPosition() {
		return program.getPosition();
	}
}
