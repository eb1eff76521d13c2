/*
 * Builds one square, clickable icon per effect group and keeps one icon selected, centring it with
 * a posted smooth scroll and reporting it to the listener. setProgram finds the group holding the
 * program's effect, colours every icon, then reports that group as the first selection. Taps
 * report later choices as next ones. Touch downs, ups and cancels are forwarded as drag start and
 * end before the normal scroll handling. setCollapsed halves or restores the height, using the
 * first layout height it reads.
 */
package com.pelnevik.app.library.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.color.EffectsHelper;
import com.pelnevik.app.library.programs.Program;

/**
 * Horizontally scrolling strip of the effect groups, one icon each, drawn in the program's
 * colours. Tapping a group selects it; the listener also hears when the strip is being dragged, so
 * the surrounding scroll view can keep out of the way.
 */
public class EffectPickerView extends HorizontalScrollView {

	public interface Listener {
		void onGroupSelected(EffectsHelper.EffectGroup group, boolean isNext, boolean isFirst);

		void onDragStart();

		void onDragEnd();
	}

	private final LinearLayout strip;
	private EffectsHelper.EffectGroup[] groups;
	private EffectIconSelectelableView[] icons;
	/**
	 * -1 means no icon is selected yet; select() only clears the old icon once this is 0 or more.
	 */
	private int selected = -1;
	private Listener listener;
	/**
	 * 0 means not yet recorded; setCollapsed stores the layout height on its first call that finds
	 * layout params.
	 */
	private int expandedHeight = 0;

	public EffectPickerView(Context context) {
		this(context, null);
	}

	public EffectPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		groups = MyApplication.instance.getThemeResources().getGroups();
		icons = new EffectIconSelectelableView[groups.length];
		for (int i = 0; i < groups.length; i++) {
			final int index = i;
			EffectIconSelectelableView icon = new EffectIconSelectelableView(context);
			icon.setEffectId(groups[i].groupId);
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index, true, false);
				}
			});
			icons[i] = icon;
			// Width 0 is a placeholder; onMeasure sets each icon's width to the strip's inner
			// height before measuring.
			strip.addView(icon, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The icons are square, as wide as the strip is high.
		int size = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		// For example, a 96 px tall strip with 8 px top and bottom padding gives icons 80 px wide.
		for (EffectIconSelectelableView icon : icons) {
			icon.getLayoutParams().width = size;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (listener != null) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				listener.onDragStart();
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				listener.onDragEnd();
			}
		}
		// Returns super's result, so the listener never consumes the event; ACTION_DOWN also
		// arrives for plain taps, so onDragStart fires on those too.
		return super.dispatchTouchEvent(event);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Selects the group holding the program's effect and reports it as the first selection.
	 */
	public void setProgram(Program program) {
		// Stays at the first group when no group holds the program's effect.
		int index = 0;
		for (int i = 0; i < groups.length; i++) {
			if (groups[i].hasEffect(program.getIndex())) {
				index = i;
				break;
			}
		}
		setColors(program.getColor(0), program.getColor(1), program.getColor(2), program.getColor(3), false);
		select(index, false, true);
	}

	private void select(int index, boolean isNext, boolean isFirst) {
		if (selected >= 0) {
			icons[selected].setSelected(false);
		}
		selected = index;
		icons[index].setSelected(true);
		final View icon = icons[index];
		// Posted so the scroll reads positions after layout; an icon at left 400 and 80 wide in a
		// 320 wide strip scrolls to 400 - 120 = 280, which centres it.
		post(new Runnable() {
			@Override
			public void run() {
				smoothScrollTo(icon.getLeft() - (getWidth() - icon.getWidth()) / 2, 0);
			}
		});
		if (listener != null) {
			listener.onGroupSelected(groups[index], isNext, isFirst);
		}
	}

	/**
	 * Collapsed, the strip takes half its height, leaving room to the open colour panel.
	 */
	public void setCollapsed(boolean collapsed) {
		if (getLayoutParams() == null) {
			return;
		}
		if (expandedHeight == 0) {
			expandedHeight = getLayoutParams().height;
		}
		// For example, an expanded height of 120 becomes 60 when collapsed.
		getLayoutParams().height = collapsed ? expandedHeight / 2 : expandedHeight;
		requestLayout();
	}

	public void setColors(ColorModel color1, ColorModel color2, ColorModel color3, ColorModel color4, boolean fromUser) {
		for (int i = 0; i < groups.length; i++) {
			// Only a group's first slot decides its icon's reverse flag; a null first slot counts
			// as not reversed.
			EffectsHelper.Effect first = groups[i].getEffects()[0];
			icons[i].setEffectColors(color1, color2, color3, color4, first != null && first.reverse);
		}
	}
}
