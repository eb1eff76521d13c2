package com.pelnevik.app.library.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelnevik.app.library.color.ColorModel;
import com.pelnevik.app.library.color.EffectsHelper;
import com.pelnevik.app.library.programs.Program;

import java.util.ArrayList;

/**
 * Horizontally scrolling strip of the effects of one group, one icon each, drawn in the program's
 * colours; the effect of the program is shown selected. Tapping an effect selects it.
 */
public class EffectSubPickerView extends HorizontalScrollView {

	public interface Listener {
		void onEffectSelected(EffectsHelper.Effect effect, boolean isNext, boolean isFirst);
	}

	private final LinearLayout strip;
	private final ArrayList<EffectsHelper.Effect> effects = new ArrayList<EffectsHelper.Effect>();
	private final ArrayList<EffectIconSelectelableView> icons = new ArrayList<EffectIconSelectelableView>();
	/**
	 * Kept so icons built later by setGroup get the program's colours. The entries stay null until
	 * setColors is called.
	 */
	private final ColorModel[] colors = new ColorModel[4];
	/**
	 * Compared against effectId. -1 matches no effect, so nothing is shown selected.
	 */
	private int programIndex = -1;
	private Listener listener;
	private int expandedHeight = 0;

	public EffectSubPickerView(Context context) {
		this(context, null);
	}

	public EffectSubPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The icons are square, as wide as the strip is high.
		int size = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		for (EffectIconSelectelableView icon : icons) {
			icon.getLayoutParams().width = size;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the program's effect as selected, when the group shown holds it.
	 */
	public void setProgram(Program program) {
		programIndex = program.getIndex();
		setColors(program.getColor(0), program.getColor(1), program.getColor(2), program.getColor(3), false);
		showSelected(programIndex);
	}

	/**
	 * Shows the effects of the group. A newly chosen group (isNext) selects its first effect and
	 * reports it, so the editor applies that effect.
	 */
	public void setGroup(EffectsHelper.EffectGroup group, boolean isNext) {
		// The strip, effects and icons are rebuilt together, so index i means the same effect in
		// all three.
		strip.removeAllViews();
		effects.clear();
		icons.clear();
		for (EffectsHelper.Effect effect : group.getEffects()) {
			// Slots past the group's content are empty
			if (effect == null) {
				continue;
			}
			// An index into effects and icons, not into the group's slots. Skipped slots take no
			// number: slots [a, empty, b] give b index 1.
			final int index = effects.size();
			EffectIconSelectelableView icon = new EffectIconSelectelableView(getContext());
			icon.setEffectId(effect.effectId);
			icon.setChaser(effect.blinking ? 0x80 : 0);
			// Before any setColors call, icons stay uncoloured until setColors reaches them.
			if (colors[0] != null) {
				icon.setEffectColors(colors[0], colors[1], colors[2], colors[3], effect.reverse);
			}
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index, true);
				}
			});
			effects.add(effect);
			icons.add(icon);
			strip.addView(icon, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
		}
		// An empty group selects and reports nothing.
		if (isNext && !effects.isEmpty()) {
			select(0, false);
		} else {
			showSelected(programIndex);
		}
	}

	private void showSelected(int effectId) {
		for (int i = 0; i < effects.size(); i++) {
			icons.get(i).setSelected(effects.get(i).effectId == effectId);
		}
	}

	private void select(int index, boolean isFirst) {
		EffectsHelper.Effect effect = effects.get(index);
		// Remembered so a later setGroup without isNext marks this effect again.
		programIndex = effect.effectId;
		showSelected(programIndex);
		if (listener != null) {
			// isNext is always true here, whether the call comes from a tap or from a new group.
			listener.onEffectSelected(effect, true, isFirst);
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
		getLayoutParams().height = collapsed ? expandedHeight / 2 : expandedHeight;
		requestLayout();
	}

	public void setColors(ColorModel color1, ColorModel color2, ColorModel color3, ColorModel color4, boolean fromUser) {
		colors[0] = color1;
		colors[1] = color2;
		colors[2] = color3;
		colors[3] = color4;
		for (int i = 0; i < icons.size(); i++) {
			icons.get(i).setEffectColors(color1, color2, color3, color4, effects.get(i).reverse);
		}
	}
}
