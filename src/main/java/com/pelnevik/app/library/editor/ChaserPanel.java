/*
 * Holds the chaser editor panel: three seek bars for fade, aggressiveness and BPM, their labels,
 * and the blocks that can be hidden or collapsed. update reads "s64", "s36" and the program level
 * into the views while the listeners are detached, then attaches them again. The aggressiveness
 * and BPM bars snap to six steps at multiples of max/5. Each aggressiveness step is turned into a
 * parity and mode, packed into chaserSettings with the emphasis flag, and reported as "s36". Fade
 * is reported as "s64" and BPM as "s7006".
 */
package com.pelnevik.app.library.editor;

import android.animation.LayoutTransition;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.color.ChaserConfig;
import com.pelnevik.app.library.color.EffectsHelper.EffectConstants;
import com.pelnevik.app.library.programs.Program;

import java.text.DecimalFormat;

public class ChaserPanel extends ControlPanel {

	public static final int MAX_VALUE_16BIT = 65535;
	
	private final static int MAX_PERCENT = 100;
	
	private final static int MAX_FADE = 255;
	
	/**
	 * Replaced by update with the config built from "s36"; saveSettings writes the aggressiveness
	 * step and the emphasis flag into it before reporting its packed value.
	 */
	public ChaserConfig chaserSettings = new ChaserConfig(0);

	private SeekBar fadeSeek;

	private SeekBar aggressivenessSeek;

	private SeekBar bpmSeek;

	private TextView fadeNumText;

	private TextView aggressivenessNumText;

	private TextView bpmNumText;

	/**
	 * Kept inverted in the packed value: saveSettings passes 1 to setBit7 when this is false, and
	 * update sets it true when getBit7 reads 0.
	 */
	private boolean emphasized = false;
	
	private LinearLayout emphasisBlock;

	private View headlineTop;

	private View headlineTopBar;

	private View headlineBottom;

	private View headlineBottomBar;
	
	private LinearLayout fadeBlock;
	
	private ViewGroup bpmRangeBlock;
	
	public ChaserPanel(Fragment fragment) {
		super(fragment);
	}

	@Override
	public void bindViews() {
		View view = fragment.getView();
		fadeSeek = (SeekBar) view.findViewById(R.id.Color_fade_seek);
		fadeNumText = (TextView) view.findViewById(R.id.Color_fade_seek_num);
		EditorOptionsGeneral.setPercentLabelFromResource(39, fadeNumText, R.string.editor_chaser_fade, fragment.getResources());
		// Fade progress runs from 0 to MAX_FADE, so its labels divide by 2.55 to get a percent:
		// progress 128 shows 50.
		fadeSeek.setMax(MAX_FADE);

		bpmRangeBlock = (ViewGroup) view.findViewById(R.id.editor_chaser_bpm_range_block);
		bpmSeek = (SeekBar) view.findViewById(R.id.Color_bpm_seek);
		bpmNumText = (TextView) view.findViewById(R.id.Color_fade_bpm_num);

		emphasisBlock = (LinearLayout) view.findViewById(R.id.editor_chaser_emphasis_block);

		aggressivenessSeek = (SeekBar) view.findViewById(R.id.editor_chaser_aggressiveness_seek);
		aggressivenessNumText = (TextView) view.findViewById(R.id.editor_chaser_aggresssiveness_num);

		headlineTop = view.findViewById(R.id.editor_chaser_headline_top);
		headlineTopBar = view.findViewById(R.id.editor_chaser_headline_top_bar);
		headlineBottom = view.findViewById(R.id.editor_chaser_headline_bottom);
		headlineBottomBar = view.findViewById(R.id.editor_chaser_headline_bottom_bar);

		fadeBlock= (LinearLayout) view.findViewById(R.id.editor_chaser_fade_block);
	}

	@Override
	public void bindListeners(boolean val) {
		// Passing false detaches all three listeners, so setProgress calls made by code report
		// nothing back.
		if (val) {
			fadeSeek.setOnSeekBarChangeListener(fadeListener);
			aggressivenessSeek.setOnSeekBarChangeListener(aggressivenessListener);
			bpmSeek.setOnSeekBarChangeListener(bpmListener);
		} else {
			fadeSeek.setOnSeekBarChangeListener(null);
			aggressivenessSeek.setOnSeekBarChangeListener(null);
			bpmSeek.setOnSeekBarChangeListener(null);
		}
	}

	public int getChaserMode() {
		return chaserSettings.getPackedValue();
	}

	public void setEmphasized(boolean val) {
		emphasized = val;
	}

	public boolean isEmphasized() {
		return emphasized;
	}

	/**
	 * Parity and mode come from the aggressiveness bar's current step, so the bar should already
	 * be snapped to a step when this runs.
	 */
	public void saveSettings(boolean commit) {

		chaserSettings.setBit6(getAggressivenessParity());
		chaserSettings.setBits23(getAggressivenessMode());
		chaserSettings.setBit7(!emphasized ? 1 : 0);
		
		if (listener != null) {
			listener.onValueChanged("s36", chaserSettings.getPackedValue(), true);
		}
	}

	@Override
	public void update(Program program) {
		// The listeners stay detached while the views are filled; otherwise fadeListener, which
		// reacts to changes made by code too, would send "s64" straight back.
		bindListeners(false);

		fadeSeek.setProgress(program.getIntParam("s64"));
		EditorOptionsGeneral.setPercentLabelFromResource((int) (program.getIntParam("s64") / 2.55), fadeNumText, R.string.editor_chaser_fade, fragment.getResources());
		int chaserMode = program.getIntParam("s36");

		ChaserConfig chaser = new ChaserConfig(chaserMode);
		chaserSettings = chaser;

		int mode = chaser.getMode();
		int parity = chaser.getBit6();

		if (chaser.getBit7() == 0) {
			emphasized = true;
		} else {
			emphasized = false;
		}

		applyAggressiveness(mode, parity);

		// The program level becomes the BPM step, and the bar is placed at the level times a fifth
		// of its max.
		applyBpm(program.getLevel());

		bindListeners(true);
	}

	/**
	 * Inverse of getAggressivenessMode and getAggressivenessParity: (mode 1, parity 0..1) gives steps
	 * 0..1, (mode 0, parity 0..1) steps 2..3, mode 3 step 4, mode 2 step 5.
	 */
	private void applyAggressiveness(int mode, int parity) {
		int seekVal = 0;
		switch (mode) {
		case 0:
			if (parity == 0) {
				seekVal = 2;
			} else {
				seekVal = 3;
			}

			break;
		case 1:
			if (parity == 0) {
				seekVal = 0;
			} else {
				seekVal = 1;
			}

			break;
		case 2:
			seekVal = 5;
			break;
		case 3:
			seekVal = 4;
			break;
		}

		// Steps sit at multiples of max/5: with max 100, step 3 puts the progress at 60.
		aggressivenessSeek.setProgress((aggressivenessSeek.getMax() / 5) * seekVal);
		showFadeValue(seekVal, aggressivenessNumText, R.string.editor_chaser_aggresiveness, fragment.getResources());
	}

	private void applyBpm(int level) {
		bpmSeek.setProgress((bpmSeek.getMax() / 5) * level);
		showBpmLabel(level, bpmNumText, R.string.editor_chaser_bpm, fragment.getResources());
	}

	private int getAggressivenessParity() {
		// Integer division gives the step: with max 100, progress 60 is step 3, so parity is 1,
		// and getAggressivenessMode gives mode 0.
		switch (aggressivenessSeek.getProgress() / (aggressivenessSeek.getMax() / 5)) {
		case 0:
		case 2:
		case 4:
			return 0;
		case 1:
		case 3:
			return 1;
		default:
			return 0;
		}
	}

	private int getAggressivenessMode() {
		// Steps 0 and 1 share mode 1, and steps 2 and 3 share mode 0, so only the parity tells the
		// two steps of a pair apart.
		switch (aggressivenessSeek.getProgress() / (aggressivenessSeek.getMax() / 5)) {
		case 0:
		case 1:
			return 1;
		case 2:
			return 0;
		case 3:
			return 0;
		case 4:
			return 3;

		case 5:
			return 2;
		default:
			return 0;
		}
	}

	private final SeekBar.OnSeekBarChangeListener fadeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The label and the "s64" report happen only while a listener is set. This listener
			// also fires for changes made by code, which is why update detaches it.
			if (listener != null) {
				EditorOptionsGeneral.setPercentLabelFromResource((int) (progress / 2.55), fadeNumText, R.string.editor_chaser_fade, fragment.getResources());
				listener.onValueChanged("s64", progress, false);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// nothing
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// nothing
		}
	};

	private SeekBar.OnSeekBarChangeListener bpmListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// nothing
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release the tolerance widens to max/6 + 1, which is 17 for max 100. The bands
			// then overlap and the first match wins: progress 30 snaps to step 1 and progress 50
			// to step 2.
			int bucket = bucketOf(seekBar, (seekBar.getMax() / 6) + 1);

			if (bucket != -1) {
				setBucketProgress(seekBar, bucket);
			}

			showBpmLabel(bucket, bpmNumText, R.string.editor_chaser_bpm, fragment.getResources());

			listener.onValueChanged("s7006", bucket, true);

		}

		// Gives step 0 or 5 within tolerance of either end, steps 1 to 4 within tolerance of their
		// multiple of max/5, and -1 otherwise. With max 100 and tolerance 5, progress 42 gives 2
		// and progress 50 gives -1.
		public int bucketOf(SeekBar sb, int tolerance) {
			int pr = sb.getProgress();

			if (pr <= tolerance) {
				return 0;
			} else if (pr >= sb.getMax() - tolerance) {
				return 5;
			}

			int limit = (sb.getMax() / 5) * 1;

			if (pr >= limit - tolerance && pr <= limit + tolerance) {
				return 1;
			}

			limit = (sb.getMax() / 5) * 2;

			if (pr >= limit - tolerance && pr <= limit + tolerance) {
				return 2;
			}

			limit = (sb.getMax() / 5) * 3;

			if (pr >= limit - tolerance && pr <= limit + tolerance) {
				return 3;
			}

			limit = (sb.getMax() / 5) * 4;

			if (pr >= limit - tolerance && pr <= limit + tolerance) {
				return 4;
			}

			return -1;
		}

		public void setBucketProgress(SeekBar sb, int bucket) {
			sb.setProgress((sb.getMax() / 5) * bucket);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// During a drag only progress within 5 of a step snaps. The snapping setProgress comes
			// back here with fromUser false, so it does not recurse.
			if (fromUser) {
				int bucket = bucketOf(seekBar, 5);

				if (bucket != -1) {
					setBucketProgress(seekBar, bucket);

					showBpmLabel(bucket, bpmNumText, R.string.editor_chaser_bpm, fragment.getResources());
					listener.onValueChanged("s7006", bucket, true);

				}

			}

		}

	};

	private final SeekBar.OnSeekBarChangeListener aggressivenessListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				int bucket = bucketOf(seekBar, 5);

				if (bucket != -1) {
					setBucketProgress(seekBar, bucket);

					showFadeValue(bucket, aggressivenessNumText, R.string.editor_chaser_aggresiveness, fragment.getResources());

					// Each snapped step is saved at once, so the packed "s36" value follows the
					// drag.
					saveSettings(false);
				}

			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// nothing
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int bucket = bucketOf(seekBar, (seekBar.getMax() / 6) + 1);

			if (bucket != -1) {
				setBucketProgress(seekBar, bucket);
			}

			showFadeValue(bucket, aggressivenessNumText, R.string.editor_chaser_aggresiveness, fragment.getResources());

			// Odd steps (1 and 3) have parity 1. For them the fade is moved to 102 (shown as 40)
			// whenever it lies outside that band, and the new "s64" is reported before saving.
			if (getAggressivenessParity() > 0) {
				int fadePr = fadeSeek.getProgress();

				// keep the fade between 30% and 60% of its range
				if (fadePr < 76.5) {
					fadePr = 102;
				}

				if (fadePr > 153.0) {
					fadePr = 102;
				}

				fadeSeek.setProgress(fadePr);

				EditorOptionsGeneral.setPercentLabelFromResource((int) (fadePr / 2.55), fadeNumText, R.string.editor_chaser_fade, fragment.getResources());

				listener.onValueChanged("s64", fadePr, false);
			}

			saveSettings(false);
		}

		// Snaps in the same way as bucketOf in bpmListener.
		public int bucketOf(SeekBar sb, int tolerance) {
			int pr = sb.getProgress();

			if (pr <= tolerance) {
				return 0;
			} else if (pr >= sb.getMax() - tolerance) {
				return 5;
			}

			int limit = (sb.getMax() / 5) * 1;

			if (pr >= limit - tolerance && pr <= limit + tolerance) {
				return 1;
			}

			limit = (sb.getMax() / 5) * 2;

			if (pr >= limit - tolerance && pr <= limit + tolerance) {
				return 2;
			}

			limit = (sb.getMax() / 5) * 3;

			if (pr >= limit - tolerance && pr <= limit + tolerance) {
				return 3;
			}

			limit = (sb.getMax() / 5) * 4;

			if (pr >= limit - tolerance && pr <= limit + tolerance) {
				return 4;
			}

			return -1;
		}

		public void setBucketProgress(SeekBar sb, int bucket) {
			sb.setProgress((sb.getMax() / 5) * bucket);
		}

	};

	/**
	 * Shows the step minus 2 with an explicit sign on a second line: step 0 shows -2, step 2 shows
	 * +0 and step 5 shows +3. Steps above 5 are capped at 5 first.
	 */
	public static void showFadeValue(int val, TextView view, int resStrId, Resources res) {

		if (val > 5) {
			val = 5;
		}

		String msg = res.getString(resStrId) + "\n";

		int pos = msg.length();

		DecimalFormat dc = new DecimalFormat("+0;-0");

		val -= 2;

		msg = msg + dc.format(val);

		Spannable st = new SpannableString(msg);
		// The span starts after the newline, so only the number is shrunk to 80%.
		st.setSpan(new RelativeSizeSpan(0.8f), pos, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(st);
	}

	public static void showBpmLabel(int bucket, TextView view, int resStrId, Resources res) {

		if (bucket > 5) {
			bucket = 5;
		}

		String msg = res.getString(resStrId) + "\n";

		int pos = msg.length();

		// The range text is read from EffectConstants.BPM_RANGES at the step index.
		msg = msg + EffectConstants.BPM_RANGES[bucket];

		Spannable st = new SpannableString(msg);

		st.setSpan(new RelativeSizeSpan(0.8f), pos, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(st);
	}
	
	public void setHeadlineVisible(boolean visible) {
		
		// Headlines, bars and blocks are hidden or shown together. setCollapsed reads
		// headlineTop's visibility, so this call decides whether a later expand can show the
		// blocks at all.
		int visibility = !visible ? View.GONE : View.VISIBLE;
		
		fadeBlock.setVisibility(visibility);
		emphasisBlock.setVisibility(visibility);
		headlineTop.setVisibility(visibility);
		headlineBottom.setVisibility(visibility);
		headlineTopBar.setVisibility(visibility);
		headlineBottomBar.setVisibility(visibility);
		bpmRangeBlock.setVisibility(visibility);
	}

	/**
	 * Collapsed, the panel keeps its headlines and hides the blocks under them; the blocks only
	 * come back while the headlines are shown.
	 */
	public void setCollapsed(boolean collapsed) {
		int visibility = collapsed || headlineTop.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE;
		fadeBlock.setVisibility(visibility);
		emphasisBlock.setVisibility(visibility);
		bpmRangeBlock.setVisibility(visibility);
	}

	/**
	 * With animation on, the panel's blocks fade in and out as they are shown and hidden.
	 */
	public void setAnimate(boolean animate) {
		((ViewGroup) fadeBlock.getParent()).setLayoutTransition(animate ? new LayoutTransition() : null);
	}
}
