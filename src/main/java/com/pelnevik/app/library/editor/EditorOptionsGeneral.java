/*
 * Binds and drives the editor's general options panel: speed, direction, fade, fade-in,
 * brightness, strobe and flash/latch controls for one program. update(Program) fills the widgets
 * from the program's parameters while listeners are detached. User changes then flow through the
 * listeners, either into sendSettings or straight to listener.onValueChanged / onModeSelected
 * under keys such as "s4", "s8", "s51" and "s32". The listeners share the four button check flags,
 * currentSpeed, mode and a static remembered strobe speed. bindViews must run before the rest, and
 * update before setMode, because setMode reads the stored program. Static helpers format times and
 * percentages as two-line labels.
 */
package com.pelnevik.app.library.editor;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.TalkbackPlusHelper;
import com.pelnevik.app.library.color.ViewHelper;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.programs.Program;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class EditorOptionsGeneral extends ControlPanel {
	public static final int MAX_PERCENT = 100;
	/**
	 * speedSeek gets max MAX_SPEED_VALUE - 1 (254), so its progress + 1 covers raw values 1..255.
	 */
	public static final int MAX_SPEED_VALUE = 255;
	public static final int MAX_FADE_IN = 1000;
	/**
	 * Seek progress used when a program has no positive speed; currentSpeed is then derived from
	 * progress + 1 (154).
	 */
	public static final int DEFAULT_SPEED = 153;
	/**
	 * Also the fade-in value shown when a program's CROSSFADE parameter is 0.
	 */
	public static final int DEFAULT_FADE = 100;
	private static final String TAG = "EditorOptionsGeneral";
	public static final boolean DEBUG_ENABLED = Config.DEBUG;

	private TextView flashReleaseText;
	private SeekBar releaseSeek;
	private View flashInfo;
	private TextView speedText;
	private SeekBar speedSeek;
	private TextView flashInfoText;
	private TextView strobeText;
	private ToggleButton strobeToggle;
	private ToggleButton strobeRandomToggle;
	private SeekBar customStrobeSeek;

	private TextView fadeText;
	private SeekBar fadeSeek;
	private TextView fadeInText;
	private SeekBar fadeInSeek;

	private TextView brightnessText;
	private SeekBar brightnessSeek;

	private ToggleButton flashToggle;
	private ToggleButton latchToggle;

	private ImageButton loopButton;
	private ImageButton rewindButton;
	private ImageButton stopButton;
	private ImageButton forwardButton;

	/**
	 * ImageButton has no checked state, so these flags are the source of truth; setButtonChecked
	 * keeps them and the button backgrounds in step.
	 */
	private boolean loopChecked = false;
	private boolean rewindChecked = false;
	private boolean stopChecked = false;
	private boolean forwardChecked = false;

	private View directionOption;
	private View speedOption;
	private View fadeOption;
	private View brightnessOption;
	private View flashRelease;
	private View flashContent;

	/**
	 * Speed value in program units, taken from the speed seek; sendSettings may replace it with 0
	 * (stop) or DEFAULT_SPEED (mode 2).
	 */
	private int currentSpeed;

	/**
	 * Panel mode 0..3 set by setMode; it decides which rows are visible and which values
	 * sendSettings overrides.
	 */
	private int mode = 0;

	private Program program;
	private static final int DEFAULT_STROBE_SPEED = 240;
	/**
	 * Static, so every instance shares it: remembers the custom strobe value while strobe is
	 * switched off, and is restored when it is switched back on.
	 */
	private static int savedStrobeSpeed = DEFAULT_STROBE_SPEED;

	private final SeekBar.OnSeekBarChangeListener speedSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {
			// Touching the custom strobe seek sends its current value even without movement, so
			// grabbing the bar turns strobe on at that position.
			int progress = seekBar.getProgress();
			// The +7 offset keeps custom values at 7 or above; 0..3 mean off and 4..6 mean the
			// random modes, e.g. progress 0 gives 7 and progress 9 gives 124 + 7 = 131.
			int strobe = SpeedScale.progressToSpeed(progress) + 7;
			setStrobe(strobe);
			if (listener != null) {
				listener.onValueChanged("s32", strobe, false);
			}
		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			// Programmatic setProgress calls (from setStrobe) arrive with fromUser false and are
			// not sent back.
			if (!fromUser) {
				return;
			}

			int strobe = SpeedScale.progressToSpeed(progress) + 7;
			setStrobe(strobe);
			if (listener != null) {
				listener.onValueChanged("s32", strobe, false);
			}
		}
	};

	/**
	 * Maps the "s51" direction code onto the radio-like forward/rewind/stop buttons and the loop
	 * toggle: 0 loop forward, 1 loop rewind, 2 forward once, 3 rewind once. A speed of 0 overrides
	 * this to stop and disables the speed seek, but loop keeps its value. Any other code leaves
	 * forward, rewind and loop unchecked.
	 */
	private void updateDirectionButtons(final int speed, final int direction) {
		if (DEBUG_ENABLED) {
			Log.d(TAG, "Update Direction Buttons: " + direction + "  Speed " + speed);
		}
		boolean stop = false;
		boolean forward = false;
		boolean rewind = false;
		boolean loop = false;

		boolean sliderEnabled = true;
		switch (direction) {
		case 0:
			forward = true;
			rewind = false;
			loop = true;
			break;
		case 1:
			forward = false;
			rewind = true;
			loop = true;
			break;
		case 2:
			forward = true;
			rewind = false;
			loop = false;
			break;
		case 3:
			forward = false;
			rewind = true;
			loop = false;
			break;
		}

		if (speed == 0) {
			stop = true;
			sliderEnabled = false;
			forward = false;
			rewind = false;
		}
		setButtonChecked(loopButton, loop);
		setButtonChecked(rewindButton, rewind);
		setButtonChecked(stopButton, stop);
		setButtonChecked(forwardButton, forward);

		speedSeek.setEnabled(sliderEnabled);
	}

	public EditorOptionsGeneral(final Fragment fragment) {
		super(fragment);
	}

	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			ImageButton button = (ImageButton) v;
			boolean selected = isButtonChecked(button);
			int id = button.getId();
			// Loop toggles on its own; stop, rewind and forward act as a radio group, and clicking
			// the one already checked does nothing.
			if (id == R.id.loop_button) {
				setButtonChecked(button, !selected);
				sendSettings();
			} else if ((id == R.id.stop_button || id == R.id.rew_button || id == R.id.ffw_button) && !selected) {

				setButtonChecked(forwardButton, false);
				setButtonChecked(rewindButton, false);
				setButtonChecked(stopButton, false);
				setButtonChecked(button, true);

				if (id == R.id.stop_button) {
					speedSeek.setEnabled(false);
				} else {
					speedSeek.setEnabled(true);
				}
				// The speed label shows "Stop" when stop is checked, so it is refreshed after the
				// group changes.
				updateSpeedText(currentSpeed);
				sendSettings();

			}

		}
	};
	private final View.OnClickListener strobeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.radio_strobe_onoff) {
				int strobe = 0;
				// The toggle has already flipped when onClick runs, so unchecked here means the
				// user just switched strobe off.
				if (!strobeToggle.isChecked()) {
					savedStrobeSpeed = getStrobeSpeed();
					strobe = 0;
				} else {
					// Values below 4 would mean off, so a stale value falls back to
					// DEFAULT_STROBE_SPEED (240).
					if (savedStrobeSpeed < 4) {
						savedStrobeSpeed = DEFAULT_STROBE_SPEED;
					}
					strobe = savedStrobeSpeed;
				}
				setStrobe(strobe);
				if (listener != null) {
					listener.onValueChanged("s32", strobe, false);
				}
			} else {
				int strobe = 0;
				// The random toggle's current on-text picks the code sent: 6, 5 or 4.
				if (strobeRandomToggle.getTextOn().equals(fragment.getResources().getString(R.string.editor_strobe_random))
						|| strobeRandomToggle.getTextOn().equals(
								fragment.getResources().getString(R.string.editor_strobe_random_fast))) {
					strobe = 6;
				} else if (strobeRandomToggle.getTextOn().equals(
						fragment.getResources().getString(R.string.editor_strobe_random_slow))) {
					strobe = 5;
				} else {
					strobe = 4;
				}

				setStrobe(strobe);
				if (listener != null) {
					listener.onValueChanged("s32", strobe, false);
				}
			}
		}
	};

	private View.OnClickListener flashClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.radio_flash) {
				// Flash mode is sent as release seek progress + 100, e.g. progress 400 gives 500;
				// latch mode is sent as 0.
				int releaseValue = releaseSeek.getProgress() + 100;
				if (listener != null) {
					listener.onModeSelected(releaseValue);
				}
				updateFlashState(releaseValue);
			} else {
				if (listener != null) {
					listener.onModeSelected(0);
				}
				updateFlashState(0);
			}

		}
	};

	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(final SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(final SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			if (!fromUser) {
				return;
			}
			int id = seekBar.getId();
			if (id == R.id.speed_seek) {
				// Inverse of update, which sets progress to toRawBrightness(speed) - 1.
				currentSpeed = Program.fromRawBrightness(progress + 1);
				updateSpeedText(currentSpeed);
				// Moving the speed slider while stopped switches the group to forward, so the new
				// speed is not sent as 0.
				if (isButtonChecked(stopButton)) {
					setButtonChecked(forwardButton, true);
					setButtonChecked(rewindButton, false);
					setButtonChecked(stopButton, false);
				}
				sendSettings();
			} else if (id == R.id.release_seek) {
				int value = progress + 100;
				updateReleaseText(value);
				// fromUser is already true here; the release value goes out as a mode, not as a
				// parameter.
				if (listener != null && fromUser) {
					listener.onModeSelected(value);
				}

			} else if (id == R.id.fade_seek) {
				setPercentLabelFromResource(progress, fadeText, R.string.editor_general_fade,
						fragment.getResources());
				sendSettings();
			} else if (id == R.id.fadein_seek) {
				// Fade-in goes straight out as "CROSSFADE" in centiseconds (max 1000 = 10.00 s)
				// and does not pass through sendSettings.
				int savedProgress = fadeInSeek.getProgress();
				if (listener != null) {
					listener.onValueChanged("CROSSFADE", savedProgress, false);
				}
				updateFadeInText(savedProgress);

			} else if (id == R.id.brightness_seek) {
				setPercentLabelFromResource(progress, brightnessText, R.string.editor_general_brightness,
						fragment.getResources());
				if (listener != null && fromUser) {
					listener.onValueChanged("PROGRAM_BRIGHTNESS", progress, false);
				}
			}

			return;
		}
	};

	@Override
	public void update(final Program program) {
		// Listeners are detached while widgets are filled and reattached at the end, so
		// programmatic changes do not run the callbacks and send values back.
		bindListeners(false);

		this.program = new Program(program);

		// Keys read here: "s4" speed, "s8" fade, "s51" direction, "s32" strobe, plus CROSSFADE and
		// PROGRAM_BRIGHTNESS; the same keys are written by sendSettings and the listeners.
		int speed = program.getIntParam("s4");
		int fade = program.getIntParam("s8");
		int fadein = program.getIntParam("CROSSFADE");
		fadein = fadein == 0 ? EditorOptionsGeneral.DEFAULT_FADE : fadein;
		int brightness = program.getIntParam("PROGRAM_BRIGHTNESS");
		int direction = program.getIntParam("s51");

		int strobe = program.getIntParam("s32");

		if (speed > 0) {
			currentSpeed = speed;
			speedSeek.setProgress(Program.toRawBrightness(currentSpeed) - 1);
		} else {
			speedSeek.setProgress(EditorOptionsGeneral.DEFAULT_SPEED);
			currentSpeed = Program.fromRawBrightness(EditorOptionsGeneral.DEFAULT_SPEED + 1);

		}
		fadeSeek.setProgress(fade);
		brightnessSeek.setProgress(brightness);
		fadeInSeek.setProgress(fadein);

		setPercentLabelFromResource(fade, fadeText, R.string.editor_general_fade, fragment.getResources());
		setPercentLabelFromResource(brightness, brightnessText, R.string.editor_general_brightness, fragment.getResources());
		updateReleaseText(program.getSyncMode());
		updateFadeInText(fadein);

		updateDirectionButtons(speed, direction);
		// After the stop button is set from this program's speed. The raw parameter is used, not
		// currentSpeed, so a stored speed of 0 shows the stop text.
		updateSpeedText(speed);
		setStrobe(strobe);
		updateFlashState(program.getSyncMode());
		// Flag 256 hides the brightness row; flag 512 hides the flash controls here and the
		// release row in updateFlashState.
		brightnessOption.setVisibility(program.hasFlag(256) ? View.GONE : View.VISIBLE);

		int visibility = program.hasFlag(512) ? View.GONE : View.VISIBLE;

		flashContent.setVisibility(visibility);
		flashInfo.setVisibility(visibility);

		bindListeners(true);
	}

	/**
	 * Rebuilds direction, speed and fade from the widgets and sends all three, so any one control
	 * change resends the full set.
	 */
	private void sendSettings() {
		boolean loop = isButtonChecked(loopButton);
		boolean rewind = isButtonChecked(rewindButton);

		// Direction encoding matches updateDirectionButtons: base 0 with loop or 2 without, plus 1
		// for rewind; e.g. loop off and rewind on gives 3. Modes 1 and 2 force 0.
		int direction = 0;
		if (!loop) {
			direction = 2;
		}
		if (rewind) {
			direction += 1;
		}
		if (mode == 2) {
			direction = 0;
		}
		if (mode == 1) {
			direction = 0;
		}

		if (listener != null) {
			listener.onValueChanged("s51", direction, false);
		}

		int speed = currentSpeed;
		if (isButtonChecked(stopButton)) {
			speed = 0;
		}
		// Mode 2 always sends DEFAULT_SPEED, even when stop is checked.
		if (mode == 2) {
			speed = DEFAULT_SPEED;
		}
		if (listener != null) {
			listener.onValueChanged("s4", speed, false);
		}

		// Mode overrides: 2 sends fade 0, 3 sends DEFAULT_FADE, 1 sends DEFAULT_FADE unless speed
		// is 0xFFFE or more; mode 0 sends the seek value 0..100.
		int fade = fadeSeek.getProgress();
		if (mode == 2) {
			fade = 0;
		}
		if (mode == 3) {
			fade = DEFAULT_FADE;
		}
		if (mode == 1) {
			fade = speed < 0xFFFE ? DEFAULT_FADE : 0;
		}
		if (listener != null) {
			listener.onValueChanged("s8", fade, false);
		}
	}

	/**
	 * Updates the matching flag and swaps the background drawable; an unknown id only changes the
	 * background.
	 */
	private void setButtonChecked(final ImageButton button, final boolean checked) {
		int id = button.getId();
		if (id == R.id.loop_button) {
			loopChecked = checked;
		} else if (id == R.id.rew_button) {
			rewindChecked = checked;
		} else if (id == R.id.stop_button) {
			stopChecked = checked;
		} else if (id == R.id.ffw_button) {
			forwardChecked = checked;
		}

		if (checked) {
			button.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.image_button_checked));
		} else {
			button.setBackgroundDrawable(fragment.getResources().getDrawable(R.drawable.image_button_unchecked));
		}
	}

	/**
	 * Returns false for any button other than the four direction buttons.
	 */
	private boolean isButtonChecked(final ImageButton button) {
		int id = button.getId();
		if (id == R.id.loop_button) {
			return loopChecked;
		}
		if (id == R.id.rew_button) {
			return rewindChecked;
		}
		if (id == R.id.stop_button) {
			return stopChecked;
		}
		if (id == R.id.ffw_button) {
			return forwardChecked;
		}
		return false;
	}

	/**
	 * Binds the views to the instance fields.
	 */
	@Override
	public void bindViews() {
		speedSeek = (SeekBar) fragment.getView().findViewById(R.id.speed_seek);
		speedText = (TextView) fragment.getView().findViewById(R.id.effect_time);
		// Max 254 so the speed listener's progress + 1 spans 1..255.
		speedSeek.setMax(MAX_SPEED_VALUE - 1);
		fadeSeek = (SeekBar) fragment.getView().findViewById(R.id.fade_seek);
		fadeText = (TextView) fragment.getView().findViewById(R.id.fade_seek_num);
		fadeSeek.setMax(EditorOptionsGeneral.MAX_PERCENT);

		fadeInSeek = (SeekBar) fragment.getView().findViewById(R.id.fadein_seek);
		fadeInText = (TextView) fragment.getView().findViewById(R.id.fadein_seek_num);
		fadeInSeek.setMax(MAX_FADE_IN);

		brightnessSeek = (SeekBar) fragment.getView().findViewById(R.id.brightness_seek);
		brightnessText = (TextView) fragment.getView().findViewById(R.id.brightness_seek_num);
		brightnessSeek.setMax(EditorOptionsGeneral.MAX_PERCENT);
		strobeToggle = (ToggleButton) fragment.getView().findViewById(R.id.radio_strobe_onoff);
		strobeRandomToggle = (ToggleButton) fragment.getView().findViewById(R.id.radio_strobe_random);
		customStrobeSeek = (SeekBar) fragment.getView().findViewById(R.id.custom_seek);
		// 100 steps; SpeedScale turns them into speeds 0..248.
		customStrobeSeek.setMax(100);

		strobeText = (TextView) fragment.getView().findViewById(R.id.editor_strobe_num);

		flashToggle = (ToggleButton) fragment.getView().findViewById(R.id.radio_flash);
		latchToggle = (ToggleButton) fragment.getView().findViewById(R.id.radio_latch);
		flashInfoText = (TextView) fragment.getView().findViewById(R.id.editor_flash_info_text);
		flashReleaseText = (TextView) fragment.getView().findViewById(R.id.release_seek_num);
		releaseSeek = (SeekBar) fragment.getView().findViewById(R.id.release_seek);
		loopButton = (ImageButton) fragment.getView().findViewById(R.id.loop_button);
		rewindButton = (ImageButton) fragment.getView().findViewById(R.id.rew_button);
		stopButton = (ImageButton) fragment.getView().findViewById(R.id.stop_button);
		forwardButton = (ImageButton) fragment.getView().findViewById(R.id.ffw_button);

		directionOption = fragment.getView().findViewById(R.id.editor_general_direction_option);
		speedOption = fragment.getView().findViewById(R.id.editor_general_speed_option);
		fadeOption = fragment.getView().findViewById(R.id.editor_general_fade_option);
		brightnessOption = fragment.getView().findViewById(R.id.editor_general_brightness_option);

		flashContent = fragment.getView().findViewById(R.id.flash_switch_content);
		flashRelease = fragment.getView().findViewById(R.id.flash_release);
		flashInfo = fragment.getView().findViewById(R.id.flash_switch_info);
	}

	/**
	 * Binds or unbinds the listeners for/from the instance fields depending to
	 * the {@code enable}-parameter.
	 * 
	 * @param enable
	 *            if the listeners should be binded or unbinded
	 */
	@Override
	public void bindListeners(final boolean enable) {

		// Does nothing before the fragment has a view; it also assumes bindViews has already
		// filled the fields.
		if (fragment.getView() == null) {
			return;
		}

		if (enable) {
			speedSeek.setOnSeekBarChangeListener(seekListener);
			fadeSeek.setOnSeekBarChangeListener(seekListener);
			brightnessSeek.setOnSeekBarChangeListener(seekListener);
			strobeToggle.setOnClickListener(strobeClickListener);
			strobeRandomToggle.setOnClickListener(strobeClickListener);
			customStrobeSeek.setOnSeekBarChangeListener(speedSeekListener);
			flashToggle.setOnClickListener(flashClickListener);
			latchToggle.setOnClickListener(flashClickListener);
			releaseSeek.setOnSeekBarChangeListener(seekListener);
			loopButton.setOnClickListener(buttonClickListener);
			rewindButton.setOnClickListener(buttonClickListener);
			stopButton.setOnClickListener(buttonClickListener);
			forwardButton.setOnClickListener(buttonClickListener);
			fadeInSeek.setOnSeekBarChangeListener(seekListener);
		} else {
			speedSeek.setOnSeekBarChangeListener(null);
			fadeSeek.setOnSeekBarChangeListener(null);
			brightnessSeek.setOnSeekBarChangeListener(null);
			strobeToggle.setOnClickListener(null);
			strobeRandomToggle.setOnClickListener(null);
			customStrobeSeek.setOnSeekBarChangeListener(null);
			flashToggle.setOnClickListener(null);
			latchToggle.setOnClickListener(null);
			releaseSeek.setOnSeekBarChangeListener(null);
			loopButton.setOnClickListener(null);
			rewindButton.setOnClickListener(null);
			stopButton.setOnClickListener(null);
			forwardButton.setOnClickListener(null);
			fadeInSeek.setOnSeekBarChangeListener(null);
		}
	}

	public boolean isStrobeLocked() {
		return false;
	}

	/**
	 * Label lines: values above 6 show a frequency, 6/5/4 show slow/medium/fast random, and 0..3
	 * show off. The second line is drawn at 0.8 size.
	 */
	private void updateStrobeText(int strobeValue) {
		String text = fragment.getResources().getString(R.string.editor_strobe);
		String detail = "";
		if (strobeValue > 6) {
			detail = ViewHelper.formatFrequency(strobeValue);
		} else if (strobeValue == 6) {
			detail = fragment.getResources().getString(R.string.editor_strobe_random_slow);
		} else if (strobeValue == 5) {
			detail = fragment.getResources().getString(R.string.editor_strobe_random_medium);
		} else if (strobeValue == 4) {
			detail = fragment.getResources().getString(R.string.editor_strobe_random_fast);
		} else {
			detail = fragment.getResources().getString(R.string.editor_strobe_off);
		}
		// The newline is added only when there is a detail line, so the span range starts just
		// after it.
		if (!detail.equals("")) {
			text += "\n";
		}

		Spannable s = new SpannableString(text + detail);
		s.setSpan(new RelativeSizeSpan(0.8f), text.length(), text.length() + detail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		strobeText.setText(s);
	}

	/**
	 * A positive value selects flash mode and sets the release seek to value - 100, with 0 for
	 * values 1..99; 0 or less selects latch and hides the release row.
	 */
	private void updateFlashState(int value) {
		if (value > 0) {
			int progress;
			if (value >= 100) {
				progress = value - 100;
			} else {
				progress = 0;
			}
			releaseSeek.setProgress(progress);
			updateReleaseText(value);
			// Reads program, so this branch needs update to have stored one.
			int visibility = program.hasFlag(512) ? View.GONE : View.VISIBLE;
			flashRelease.setVisibility(visibility);
			flashToggle.setChecked(true);
			latchToggle.setChecked(false);
			flashInfoText.setText(R.string.editor_flash_text_flash);
		} else {
			flashRelease.setVisibility(View.GONE);
			flashToggle.setChecked(false);
			latchToggle.setChecked(true);
			flashInfoText.setText(R.string.editor_flash_text_latch);
		}
	}

	/**
	 * The label title follows the mode (fade-in in mode 1, speed otherwise); the second line is
	 * "Stop" while the stop button is checked, otherwise value formatted as centiseconds.
	 */
	private void updateSpeedText(int value) {
		String speed = "";
		if (mode == 1) {
			speed = fragment.getResources().getString(R.string.editor_general_fadein) + "\n";
		} else {
			speed = fragment.getResources().getString(R.string.editor_general_speed) + "\n";
		}
		int indexOfSecondLine = speed.length();
		if (isButtonChecked(stopButton)) {
			speed += formatSpeedTime(0);
		} else {
			speed += formatCentiseconds(value);
		}

		Spannable s = new SpannableString(speed);
		s.setSpan(new RelativeSizeSpan(0.8f), indexOfSecondLine, speed.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		speedText.setText(s);
	}

	private void updateFadeInText(final int value) {
		String fadeIn = fragment.getResources().getString(R.string.editor_general_fadein) + "\n";
		int indexOfSecondLine = fadeIn.length();
		fadeIn += formatCentiseconds(value);

		Spannable s = new SpannableString(fadeIn);
		s.setSpan(new RelativeSizeSpan(0.8f), indexOfSecondLine, fadeIn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		fadeInText.setText(s);
	}

	private void updateReleaseText(final int value) {
		String release = fragment.getResources().getString(R.string.editor_flash_release) + "\n";
		int indexOfSecondLine = release.length();
		release += formatMilliseconds(value);

		Spannable s = new SpannableString(release);
		s.setSpan(new RelativeSizeSpan(0.8f), indexOfSecondLine, release.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		flashReleaseText.setText(s);
	}

	public static void setPercentLabelFromResource(int progress, TextView label, int resId, Resources res) {
		// Caps at MAX_PERCENT; values below 0 are not clamped.
		setPercentLabel(progress > MAX_PERCENT ? MAX_PERCENT : progress, label, res.getString(resId));
	}

	/**
	 * Builds "prefix\nNN%" with the number line at 0.8 size; e.g. 150 is shown as 100%.
	 */
	public static void setPercentLabel(int progress, TextView label, String prefix) {
		progress = progress > MAX_PERCENT ? MAX_PERCENT : progress;
		String text = prefix + "\n";
		int indexOfSecondLine = text.length();
		text += progress + "%";
		Spannable s = new SpannableString(text);
		s.setSpan(new RelativeSizeSpan(0.8f), indexOfSecondLine, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		label.setText(s);
	}

	/**
	 * Splits milliseconds into minutes, seconds and hundredths, e.g. 65430 gives 1min 05.43sec.
	 * Locale.ENGLISH keeps the digits and dot fixed, and only the German default locale gets the
	 * "sek" suffix.
	 */
	public static String formatMilliseconds(int value) {
		int min = value / 60000;
		int sec = (value % 60000) / 1000;
		int hundreds = (value % 1000) / 10;

		if (Locale.getDefault().equals(Locale.GERMANY)) {
			return String.format(Locale.ENGLISH, "%01dmin %02d.%02dsek", min, sec, hundreds);
		} else {
			return String.format(Locale.ENGLISH, "%01dmin %02d.%02dsec", min, sec, hundreds);
		}
	}

	public static String formatSpeedTime(int value) {
		// Inverts the raw value as 256 - value, so 0 becomes 256 and returns "Stop".
		value = 0xFF - value + 1;
		if (value == 256) {
			return "Stop";
		}

		// Piecewise curve in centiseconds: up to 100 adds 8, 101..200 steps by 10, above 200 steps
		// by 1000. E.g. input 200 gives 56, then 64, shown as 0min 00.64sec; input 100 gives 156,
		// then 660, shown as 0min 06.60sec; input 10 gives 246, then 47100, shown as 7min
		// 51.00sec.
		if (value <= 100) {
			value += 8;
		} else if (value <= 200) {
			value = 100 + ((value - 100) * 10);
		} else {
			value = 1100 + ((value - 200) * 1000);
		}

		int min = value / 6000;
		int sec = (value % 6000) / 100;
		int hundreds = value % 100;

		if (Locale.getDefault().equals(Locale.GERMANY)) {
			return String.format(Locale.ENGLISH, "%01dmin %02d.%02dsek", min, sec, hundreds);
		} else {
			return String.format(Locale.ENGLISH, "%01dmin %02d.%02dsec", min, sec, hundreds);
		}
	}

	/**
	 * Value is in centiseconds, e.g. 6543 gives 1min 05.43sec; the locale rule is the same as in
	 * formatMilliseconds.
	 */
	public static String formatCentiseconds(int value) {
		int min = value / 6000;
		int sec = (value % 6000) / 100;
		int hundreds = value % 100;

		if (Locale.getDefault().equals(Locale.GERMANY)) {
			return String.format(Locale.ENGLISH, "%01dmin %02d.%02dsek", min, sec, hundreds);
		} else {
			return String.format(Locale.ENGLISH, "%01dmin %02d.%02dsec", min, sec, hundreds);
		}
	}

	/**
	 * Returns the current strobe value: 0 when locked, 4 to 6 for the random
	 * modes, otherwise the custom speed offset by 7.
	 */
	public int getStrobeSpeed() {
		if (isStrobeLocked()) {
			return 0;
		}
		// The random code comes from the toggle's on-text, which setStrobe sets, so these values
		// mirror setStrobe's 4/5/6 mapping.
		if (strobeRandomToggle.isChecked()) {
			if (strobeRandomToggle.getTextOn().equals(fragment.getResources().getString(R.string.editor_strobe_random_fast))) {
				return 4;
			} else if (strobeRandomToggle.getTextOn().equals(fragment.getResources().getString(R.string.editor_strobe_random_medium))) {
				return 5;
			} else {
				return 6;
			}

		}
		// Same mapping as the custom seek listener: progress 9 gives 124 + 7 = 131.
		return SpeedScale.progressToSpeed(customStrobeSeek.getProgress()) + 7;
	}

	/**
	 * Puts the strobe controls in line with a strobe code: 3 or less is off, 4..6 are the random
	 * modes, and 7 or more is custom. The custom case sets the seek from value - 7, e.g. 131 gives
	 * speedToProgress(124) = 9. The seek listener ignores this change because fromUser is false.
	 */
	public void setStrobe(int progress) {
		updateStrobeText(progress);

		boolean enabled = true;
		enabled = progress > 3;
		// Off disables the custom seek and resets the random toggle's on-text to the plain label.
		if (!enabled) {
			strobeToggle.setChecked(false);
			strobeRandomToggle.setChecked(false);
			customStrobeSeek.setEnabled(enabled);
			strobeRandomToggle.setTextOn(fragment.getResources().getString(R.string.editor_strobe_random));
			return;
		}
		strobeToggle.setChecked(true);
		customStrobeSeek.setEnabled(enabled);
		if (progress == 4) {
			strobeRandomToggle.setTextOn(fragment.getResources().getString(R.string.editor_strobe_random_fast));
			strobeRandomToggle.setChecked(true);
		} else if (progress == 5) {
			strobeRandomToggle.setTextOn(fragment.getResources().getString(R.string.editor_strobe_random_medium));
			strobeRandomToggle.setChecked(true);
		} else if (progress == 6) {
			strobeRandomToggle.setTextOn(fragment.getResources().getString(R.string.editor_strobe_random_slow));
			strobeRandomToggle.setChecked(true);
		} else {
			strobeRandomToggle.setTextOn(fragment.getResources().getString(R.string.editor_strobe_random));
			strobeRandomToggle.setChecked(false);
			customStrobeSeek.setProgress(SpeedScale.speedToProgress(progress - 7));
		}
	}

	public void disableStrobeToggle() {
		strobeToggle.setEnabled(false);
	}

	public void enableStrobeToggle() {
		strobeToggle.setEnabled(true);
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	/**
	 * Shows or hides the option rows for the mode and keeps it for sendSettings. Flag 64 hides
	 * direction and speed, and flag 32 hides fade in mode 0. Modes 1 and 2 hide direction, and
	 * mode 2 also hides speed. Whether the fade-in row shows depends on
	 * TalkbackPlusHelper.isTalkbackPlus(), except in mode 1, where it is hidden.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		int general = program.hasFlag(64) ? View.GONE : View.VISIBLE;
		int fade = program.hasFlag(32) ? View.GONE : View.VISIBLE;
		if (mode == 0) {
			fadeOption.setVisibility(fade);
			directionOption.setVisibility(general);
			speedOption.setVisibility(general);
			if (TalkbackPlusHelper.isTalkbackPlus()) {
				fadeInText.setVisibility(View.VISIBLE);
				fadeInSeek.setVisibility(View.VISIBLE);
			} else {
				fadeInText.setVisibility(View.GONE);
				fadeInSeek.setVisibility(View.GONE);
			}

		} else if (mode == 3) {
			fadeOption.setVisibility(View.GONE);
			directionOption.setVisibility(general);
			speedOption.setVisibility(general);
			if (TalkbackPlusHelper.isTalkbackPlus()) {
				fadeInText.setVisibility(View.VISIBLE);
				fadeInSeek.setVisibility(View.VISIBLE);
			} else {
				fadeInText.setVisibility(View.GONE);
				fadeInSeek.setVisibility(View.GONE);
			}

		} else if (mode == 1) {
			fadeOption.setVisibility(View.GONE);
			directionOption.setVisibility(View.GONE);
			speedOption.setVisibility(general);
			fadeInText.setVisibility(View.GONE);
			fadeInSeek.setVisibility(View.GONE);
		} else if (mode == 2) {
			fadeOption.setVisibility(View.GONE);
			directionOption.setVisibility(View.GONE);
			speedOption.setVisibility(View.GONE);
			if (TalkbackPlusHelper.isTalkbackPlus()) {
				fadeInText.setVisibility(View.VISIBLE);
				fadeInSeek.setVisibility(View.VISIBLE);
			} else {
				fadeInText.setVisibility(View.GONE);
				fadeInSeek.setVisibility(View.VISIBLE);
			}
		}

		// The speed label's title depends on mode, so it is rebuilt after the mode changes.
		updateSpeedText(currentSpeed);

	}

}
