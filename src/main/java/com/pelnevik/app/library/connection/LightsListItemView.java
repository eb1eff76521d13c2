/*
 * Renders one row of a lights list, either a header row summarising the connection or a row for a
 * single LightNode. bind() stores the node and position, picks the model icon, sets the check
 * state and then calls updateContent(). updateContent() builds the styled second line, chooses
 * what the right-hand text and alert button show, and sets the battery and identify state. Taps on
 * the row, check, identify and alert buttons are passed to an ItemListener with the node id and,
 * where needed, the position. editorMode, viewOverride and the sort/filter query steer
 * updateContent, and only the latter two redraw the row when they change.
 */
package com.pelnevik.app.library.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnevik.app.library.MyApplication;
import com.pelnevik.app.library.R;
import com.pelnevik.app.library.bluetooth.BluetoothStatusFormatter;
import com.pelnevik.app.library.bluetooth.CoreService;
import com.pelnevik.app.library.bluetooth.IdSelectionSender;
import com.pelnevik.app.library.config.Config;
import com.pelnevik.app.library.firmware.BatteryStatus;
import com.pelnevik.app.library.target.LightCommand;
import com.pelnevik.app.library.target.LightIconFactory;
import com.pelnevik.widget.BatteryView;

public class LightsListItemView extends RelativeLayout {
	public static final String TAG = "LightsListItemView";
	public static final boolean DEBUG = Config.DEBUG;

	/**
	 * Values for editorMode, which is read on every click and every updateContent; setting it
	 * through setSetEditorMode does not redraw the row by itself.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_DISABLED = 1;
	public static final int MODE_EDITING = 2;

	public static final int REQUEST_CODE = 0x2711;

	private View rootView;

	private boolean checked = false;
	/**
	 * Reused icon request; bind() overwrites its type and modelId each time before asking
	 * iconLoader for a resource id.
	 */
	private LightCommand iconRequest = new LightCommand();
	private LightIconFactory iconLoader;

	/**
	 * Read once in each constructor and used as the background that marks the checked state.
	 */
	private final int highlightColor;

	private TextView nameView;
	private TextView secondLineView;
	private TextView dmxAddressView;
	private BatteryView batteryView;
	private ImageButton alertButton;
	private ImageButton checkButton;
	private ImageButton identifyButton;

	/**
	 * Starts as an empty node and is replaced by reference in bind(), so the row always reads the
	 * caller's object.
	 */
	private LightNode lightInfo = new LightNode();
	private SelectionQuery sortAndFilter = null;

	ItemListener listener = null;

	/**
	 * 0 gives the normal status text; 1 shows the node flags and 2 the signal text in the second
	 * line, skipping the power and input checks.
	 */
	private int viewOverride = 0;
	/**
	 * Stays -1 until bind() supplies the list position that the click callbacks report.
	 */
	private int position = -1;
	private View checkBackgroundView = null;

	private int editorMode = 0;
	/**
	 * Only the header text reads this count.
	 */
	private int lightsCount = 0;
	
	android.support.v4.content.CursorLoader broadcastManager = null;

	public LightsListItemView(Context context) {
		super(context);
		highlightColor = getResources().getColor(android.R.color.holo_blue_dark);
		init(context);
	}

	public LightsListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		highlightColor = getResources().getColor(android.R.color.holo_blue_dark);
		init(context);
	}

	public LightsListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		highlightColor = getResources().getColor(android.R.color.holo_blue_dark);
		init(context);
	}

	private void init(Context context) {
		// With attachToRoot true the inflater returns this view itself, so every child is looked
		// up beneath it.
		rootView = LayoutInflater.from(context).inflate(R.layout.list_item_lights_list, this, true);
		iconLoader = new LightIconFactory(context);

		checkBackgroundView = rootView.findViewById(R.id.node_list_item_check_button_2);

		nameView = (TextView) rootView.findViewById(R.id.node_list_item_light_name);
		secondLineView = (TextView) rootView.findViewById(R.id.node_list_item_2ndline);
		dmxAddressView = (TextView) rootView.findViewById(R.id.node_list_item_dmx_address);
		batteryView = (BatteryView) rootView.findViewById(R.id.node_editor_battery_icon);
		checkButton = (ImageButton) rootView.findViewById(R.id.node_list_item_check_button);
		alertButton = (ImageButton)  rootView.findViewById(R.id.node_list_item_alert_button);

		// isInEditMode() is true in the layout editor preview, where no click listeners are
		// attached.
		if (!isInEditMode()) {
			checkButton.setOnClickListener(checkClickListener);
			checkButton.setOnLongClickListener(checkLongClickListener);
		}

		identifyButton = (ImageButton) rootView.findViewById(R.id.node_editor_identify_button);
		if (!isInEditMode()) {
			identifyButton.setOnClickListener(identifyClickListener);
			identifyButton.setOnLongClickListener(identifyLongClickListener);
		}

		if (DEBUG) Log.d(TAG, "init");

		// In editing mode a row tap toggles the check, and the editing branch of
		// setCheckedAnimated applies it at once despite the animation flag; in other modes it
		// reports the node id and position.
		OnClickListener itemClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DEBUG) Log.i(TAG, "OnClick received");
				if (editorMode == MODE_EDITING) {
					toggleCheckedAnimated();
				} else if (LightsListItemView.this.listener != null) {
					LightsListItemView.this.listener.onItemClick(lightInfo.nodeId, position);
				}
			}
		};
		// In editing mode the listener gets the state the check would flip to, without changing
		// it, and the press is consumed; otherwise false leaves the long press unconsumed.
		OnLongClickListener itemLongClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (editorMode == MODE_EDITING) {
					if (LightsListItemView.this.listener != null)
						LightsListItemView.this.listener.onItemLongClick(!isChecked());
					return true;
				} else
					return false;
			}
		};
		setOnClickListener(itemClickListener);
		setOnLongClickListener(itemLongClickListener);
		setClickable(true);
	}

	/**
	 * Taps are ignored in disabled mode; updateContent also detaches this listener in that mode.
	 */
	private final OnClickListener checkClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (editorMode == MODE_DISABLED) return;
			toggleCheckedAnimated();
		}
	};

	/**
	 * Reports the negated check state without changing it; returning true stops a click from
	 * following the long press.
	 */
	private final OnLongClickListener checkLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (editorMode == MODE_DISABLED) return false;
			if (LightsListItemView.this.listener != null) {
				LightsListItemView.this.listener.onItemLongClick(!isChecked());
			}
			return true;
		}
	};

	public boolean isChecked() {
		return checked;
	}

	/**
	 * If the state is already value, only the editing-mode highlight is redrawn. In editing mode the change is applied at once to
	 * the background view behind the check button. Otherwise, with jiggle set, the flip animation
	 * plays first and this method is called again with jiggle false when it ends, so the state and
	 * listener call only happen after the animation.
	 */
	public void setCheckedAnimated(final boolean value, boolean jiggle) {
		if (checked == value) {
			if (editorMode == MODE_EDITING) {
				checkButton.setBackgroundColor(Color.TRANSPARENT);
				checkBackgroundView.setBackgroundColor(isChecked() ? highlightColor : Color.TRANSPARENT);
			}
			return;
		} else if (editorMode == MODE_EDITING) {
			checked = value;
			checkButton.setBackgroundColor(Color.TRANSPARENT);
			if (isChecked())
				checkBackgroundView.setBackgroundColor(highlightColor);
			else
				checkBackgroundView.setBackgroundColor(Color.TRANSPARENT);
			if (LightsListItemView.this.listener != null) {
				LightsListItemView.this.listener.onCheckedChanged(lightInfo.nodeId, value);
			}
		} else if (jiggle) {
			// The animation end re-enters with jiggle false, so the state changes only then. Two
			// quick toggles both read the old checked value and ask for the same new state, so the
			// second end finds checked == value and returns. If the mode became editing meanwhile,
			// the editing branch applies.
			Animation an = AnimationUtils.loadAnimation(getContext(),R.anim.flip_anim);
			an.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {}
				@Override
				public void onAnimationRepeat(Animation arg0) {}
				@Override
				public void onAnimationEnd(Animation arg0) {
					setCheckedAnimated(value, false);
				}
			});
			checkButton.startAnimation(an);
			refreshDrawableState();

		} else {
			// Outside editing mode the check button itself is coloured, not the background view
			// behind it.
			checked = value;
			if (isChecked())
				checkButton.setBackgroundColor(highlightColor);
			else
				checkButton.setBackgroundColor(Color.TRANSPARENT);
			if (LightsListItemView.this.listener != null)
				LightsListItemView.this.listener.onCheckedChanged(lightInfo.nodeId, value);
		}
	}

	public void setChecked(boolean value) {
		setCheckedAnimated(value, false);
	}

	public void setListener(ItemListener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks carry the node id; the position is the one last given to bind().
	 */
	public interface ItemListener {
		void onIdentifyToggled(long lightId, boolean isIdentifying);

		void onItemClick(long lightId, int position);

		void onCheckedChanged(long lightId, boolean checked);

		void onItemLongClick(boolean checkState);

		void onIdentifyLongClick();

		void onStandbyClick(long id, int pos);

		void onPowerOnClick(long id, int pos);

		void onAlarmClick(long id, int pos);
	}

	public LightNode getLightInfo() {
		return lightInfo;
	}

	private final OnClickListener identifyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Flips the local selection and reports the new state; updateContent later resets it
			// from IdSelectionSender.containsId.
			v.setSelected(!v.isSelected());

			if (LightsListItemView.this.listener != null) {
				LightsListItemView.this.listener.onIdentifyToggled(lightInfo.nodeId, v.isSelected());
			}
		}
	};

	private final OnLongClickListener identifyLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Flips the selection too, but the listener is told nothing about the new state.
			v.setSelected(!v.isSelected());
			if (LightsListItemView.this.listener != null) {
				LightsListItemView.this.listener.onIdentifyLongClick();
			}
			return true;
		}
	};

	/**
	 * This and the two listeners below are put on alertButton by updateContent, and only in normal
	 * mode.
	 */
	private final OnClickListener powerOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (LightsListItemView.this.listener != null)
				LightsListItemView.this.listener.onPowerOnClick(lightInfo.nodeId, position);
		}
	};

	private final OnClickListener standbyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (LightsListItemView.this.listener != null)
				LightsListItemView.this.listener.onStandbyClick(lightInfo.nodeId, position);
		}
	};

	private final OnClickListener alarmClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (LightsListItemView.this.listener != null)
				LightsListItemView.this.listener.onAlarmClick(lightInfo.nodeId, position);
		}
	};

	@SuppressLint("SetTextI18n")
    private void refreshHeader() {
		/** when displaying a special "header" row */
		checkButton.setClickable(false);
		// Alert button and address text go GONE while identify goes INVISIBLE and keeps its space;
		// each visibility write is guarded so an unchanged view is not set again.
		if (alertButton.getVisibility() != View.GONE)
            alertButton.setVisibility(View.GONE);
		if (dmxAddressView.getVisibility() != View.GONE)
            dmxAddressView.setVisibility(View.GONE);
		if (identifyButton.getVisibility() != View.INVISIBLE)
            identifyButton.setVisibility(View.INVISIBLE);

		secondLineView.setText(Integer.toString(lightsCount) + " " + getResources().getString(R.string.lights_connected));
		secondLineView.setTextColor(getResources().getColor(R.color.text_gray));

		// With no core service the header shows the offline string and hides the battery;
		// otherwise it shows the service status text, and the battery only while the device is
		// connected and its level is known.
		CoreService service = MyApplication.instance.getCoreService();
		if (service == null) {
			nameView.setText(BluetoothStatusFormatter.format(getResources().getString(R.string.connection_offline), getContext()));
			if (batteryView.getVisibility() != View.INVISIBLE)
                batteryView.setVisibility(View.INVISIBLE);
		} else {
			nameView.setText(BluetoothStatusFormatter.format(service.getStatusText(), getContext()));
			nameView.setTextColor(getResources().getColor(R.color.text_gray));
			BatteryStatus bat = service.getInfoManager();
			if (service.getDeviceState().isConnected() && bat.isKnown()) {
				batteryView.setLevel(bat.getLevel());
				batteryView.setIsCharging(bat.isCharging());
				batteryView.setIsOnAC(bat.isCharging());
				if (batteryView.getVisibility() != View.VISIBLE)
                    batteryView.setVisibility(View.VISIBLE);
			} else {
				if (batteryView.getVisibility() != View.INVISIBLE)
                    batteryView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@SuppressLint("SetTextI18n")
    private void updateContent() {
		// A node whose startAddress is 25 is drawn as the header row; bind() also passes
		// startAddress as the icon model id.
		if (lightInfo.startAddress == 25) {
			refreshHeader();
 		} else {
			nameView.setText(lightInfo.name);
			// A status above 3 greys out all three text views.
			if (lightInfo.status > 3) {
				nameView.setTextColor(getResources().getColor(R.color.gray_disabled));
				secondLineView.setTextColor(getResources().getColor(R.color.gray_disabled));
				dmxAddressView.setTextColor(getResources().getColor(R.color.gray_disabled));
			} else {
				nameView.setTextColor(getResources().getColor(R.color.text_gray));
				secondLineView.setTextColor(getResources().getColor(R.color.text_gray));
				dmxAddressView.setTextColor(getResources().getColor(R.color.text_gray));
			}

			if (dmxAddressView.getVisibility() != View.VISIBLE)
                dmxAddressView.setVisibility(View.VISIBLE);

			// The do flags choose what dmxAddressView shows; scrStart and scrEnd bound the red
			// bold part of the second line and statEnd the bold italic prefix.
			boolean doRssi = false;
			boolean doInput = false;
			boolean doFlags = false;
			// outside the normal mode the flags are shown whenever nothing else is
			boolean showFlags = true;
			int scrStart = 0;
			int scrEnd = 0;
			int statEnd = 0;
			String status = "";

			if (viewOverride == 1) {
				status = status + lightInfo.flags.toString();
			} else if (viewOverride == 2) {
				status = status + lightInfo.getSignalText();
			} else if (!lightInfo.ready) {
				status = status + getResources().getString(R.string.lights_powered_off);
				statEnd = status.length();
			} else if (lightInfo.onAc || (lightInfo.level < 0) || (lightInfo.level == 1)) {
				// AC power draw is fine
				switch (lightInfo.channelState.getValue()) {
					// Channel state picks the input label; a value not listed leaves status empty
					// and every span zero-length.
					case 0x00: {
						status = status + "XLR DMX";
						statEnd = status.length();
						doInput = true;
						break;
					}
					case 0x01: {
						status = status + "ASTERA WIRELESS DMX";
						statEnd = status.length();
						doInput = true;
						break;
					}
					case 0x02: {
						status = status + getResources().getString(R.string.app_control);
						statEnd = status.length();
						doFlags = true;
						break;
					}
					case 0x03: {
						status = status + getResources().getString(R.string.standalone);
						statEnd = status.length();
						break;
					}
					case 0x04: {
						status = status + getResources().getString(R.string.app_control);
						statEnd = status.length();
						break;
					}
					case 0x05: {
						// Example: with CRMX not installed, "CRMX: " sets statEnd to 6, the
						// appended not-installed text becomes the red bold span from 6 to the end,
						// and the first 6 characters are bold italic.
						status = status + "CRMX: ";
						statEnd = status.length();

						if (!lightInfo.crmxInstalled) {
							doInput = true;
							status = status + getResources().getString(R.string.crmx_not_installed);
							scrStart = statEnd;
							scrEnd = status.length();
						} else if (lightInfo.locked || !lightInfo.online || !lightInfo.dirty) {
							if (lightInfo.selected) {
								doInput = true;
								status = status + getResources().getString(R.string.crmx_standby);
								scrStart = statEnd;
								scrEnd = status.length();
							} else {
								if (lightInfo.locked) {
									doInput = true;
									if (lightInfo.online) {
										if (lightInfo.dirty) {
											// Locked, online and dirty is the only CRMX case with
											// no red span, showing the signal text and capacity,
											// e.g. capacity 80 appends " 80%".
											status = status + getResources().getString(R.string.crmx_signal) + " " + String.valueOf(lightInfo.capacity) + "%";
										} else {
											status = status + getResources().getString(R.string.crmx_no_dmx);
											scrStart = statEnd;
											scrEnd = status.length();
										}
									} else {
										status = status + getResources().getString(R.string.crmx_no_signal);
										scrStart = statEnd;
										scrEnd = status.length();
									}
								} else {
									doInput = true;
									status = status + getResources().getString(R.string.crmx_not_paired);
									scrStart = statEnd;
									scrEnd = status.length();
								}
							}
						} else {
							doInput = true;
							status = status + getResources().getString(R.string.crmx_updating);
							scrStart = statEnd;
							scrEnd = status.length();
						}

						break;
					}
					case 0xFF: {
						status = status + getResources().getString(R.string.input_detecting);
						statEnd = status.length();
						doInput = true;
						break;
					}
				}

				// The sort mode label id can turn on rssi, flags or input for the right-hand text,
				// and set tiles force flags only.
				if (sortAndFilter != null) {
					if (sortAndFilter.getSortMode().labelResId == 259) {
						doRssi = true;
					} else if (sortAndFilter.getSortMode().labelResId == 258) {
						doFlags = true;
						doInput = false;
					} else if (sortAndFilter.getSortMode().labelResId == 257) {
						doInput = true;
					}
					if (sortAndFilter.hasSetTiles()) {
						doRssi = false;
						doInput = false;
						doFlags = true;
					}
				}
			} else {
				status = status + getResources().getString(R.string.lights_ac_failed);
				statEnd = status.length();
				// insufficient AC power;
			}

			// A span whose start equals its end styles nothing, so branches that set no warning
			// leave scrStart and scrEnd at 0 with no red text.
			Spannable rep = new SpannableString(status);
			rep.setSpan(new ForegroundColorSpan(Color.RED), scrStart, scrEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			rep.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), scrStart, scrEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			rep.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			rep.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, statEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			secondLineView.setText(rep);

			// A node with enabledFlag set, or one that is not ready, drops every right-hand choice
			// chosen above.
			if (lightInfo.enabledFlag || !lightInfo.ready) {
				doRssi = false;
				doInput = false;
				doFlags = false;
			}

			// Editing keeps the check button active and the alert button inert, disabled makes
			// both inert, and normal makes both clickable, with the alert listener chosen below.
			if (editorMode == MODE_EDITING) {
				alertButton.setOnClickListener(null);
				alertButton.setClickable(false);
				checkButton.setOnClickListener(checkClickListener);
				checkButton.setOnLongClickListener(checkLongClickListener);
				checkButton.setClickable(true);
			} else if (editorMode == MODE_DISABLED) {
				alertButton.setOnClickListener(null);
				alertButton.setClickable(false);
				checkButton.setOnClickListener(null);
				checkButton.setOnLongClickListener(null);
				checkButton.setClickable(false);
			} else {
				alertButton.setClickable(true);
				checkButton.setClickable(true);
				checkButton.setOnClickListener(checkClickListener);
				checkButton.setOnLongClickListener(checkLongClickListener);
			}

			// With enabledFlag set in normal mode the alert button shows the alarm icon and the
			// address text is cleared.
			if (lightInfo.enabledFlag && editorMode == MODE_NORMAL) {
				if (alertButton.getVisibility() != View.VISIBLE)
                    alertButton.setVisibility(View.VISIBLE);
				setIconDrawable(alertButton.getDrawable());
				alertButton.setImageResource(R.drawable.icon_alarm_active);
				if (editorMode == MODE_NORMAL) {
					alertButton.setOnClickListener(alarmClickListener);
				}
				dmxAddressView.setText("");
			} else {
				// newShow records that the alert button now shows power-on or standby, which keeps
				// it visible and the address text empty.
				boolean newShow = false;
				if (!lightInfo.ready) {
					if (alertButton.getVisibility() != View.VISIBLE)
                        alertButton.setVisibility(View.VISIBLE);
					setIconDrawable(alertButton.getDrawable());
					alertButton.setImageResource(R.drawable.icon_poweron);
					if (editorMode == MODE_NORMAL) {
						alertButton.setOnClickListener(powerOnClickListener);
					}
					dmxAddressView.setText("");
					newShow = true;
				} else if (lightInfo.selected) {
					if (alertButton.getVisibility() != View.VISIBLE)
                        alertButton.setVisibility(View.VISIBLE);
					setIconDrawable(alertButton.getDrawable());
					alertButton.setImageResource(R.drawable.icon_power_standby);
					if (editorMode == MODE_NORMAL) {
						alertButton.setOnClickListener(standbyClickListener);
					}
					dmxAddressView.setText("");
					newShow = true;
				}

				// Outside normal mode rssi and input are dropped, while showFlags stays true so
				// flags show; in normal mode flags show only when doFlags was set.
				if (editorMode != MODE_NORMAL) {
					doRssi = false;
					doInput = false;
				} else {
					showFlags = doFlags;
				}

				if (!newShow) {
					if (alertButton.getVisibility() != View.GONE)
                        alertButton.setVisibility(View.GONE);
					// Order of precedence is rssi, input, flags, then empty: with both doRssi and
					// doInput set and an rssi of -60, the text is "-60dBm".
					if (doRssi) {
						dmxAddressView.setText(Integer.toString(lightInfo.rssi) + "dBm");
					} else if (doInput) {
						dmxAddressView.setText("DMX: " + lightInfo.mixer.getDmxAddress());
					} else if (showFlags) {
						dmxAddressView.setText(lightInfo.flags.toString());
					} else
						dmxAddressView.setText("");
				}
			}

			batteryView.setLevel(lightInfo.errorCount);
			batteryView.setIsCharging(lightInfo.charging);
			batteryView.setIsOnAC(lightInfo.onAc);

			// The identify state is recomputed from IdSelectionSender on every update, overriding
			// any local toggle.
			boolean isSelected = IdSelectionSender.containsId(lightInfo.nodeId);
			if (identifyButton.isSelected() != isSelected)
				identifyButton.setSelected(isSelected);
			if (identifyButton.getVisibility() != View.VISIBLE)
				identifyButton.setVisibility(View.VISIBLE);
			// The battery is hidden outside normal mode, even though its values were just set.
			if (editorMode != MODE_NORMAL) {
				if (batteryView.getVisibility() != View.GONE)
					batteryView.setVisibility(View.GONE);
			} else if (batteryView.getVisibility() != View.VISIBLE)
                batteryView.setVisibility(View.VISIBLE);
		}

		setFocusable(false);
	}

	/**
	 * lightInfo must be set before setCheckedAnimated, which reports lightInfo.nodeId, and before
	 * updateContent. If selected differs from the current state, onCheckedChanged fires during
	 * binding.
	 */
	public void bind(LightNode l, boolean selected, int pos) {
		lightInfo = l;
		iconRequest.type = LightCommand.CommandType.BY_MODEL;
		iconRequest.modelId = l.startAddress;
		position = pos;
		checkButton.setImageResource(iconLoader.getModelIconId(iconRequest));
		setCheckedAnimated(selected, false);
		updateContent();
	}

	private void setIconDrawable(Drawable d) {
	}

	public void setSortAndFilter(SelectionQuery list) {
		// The XOR is true when exactly one side is null: null to a query redraws, both null do
		// nothing, and two non-null queries redraw only when equals() is false.
		if ((sortAndFilter == null) ^ (list == null)) {
			sortAndFilter = list;
			updateContent();
		} else if (sortAndFilter != null && !sortAndFilter.equals(list)) {
			sortAndFilter = list;
			updateContent();
		}
	}

	/**
	 * Redraws only when the mode actually changes.
	 */
	public void setViewOverride(int viewMode) {
		if (viewMode != viewOverride) {
			viewOverride = viewMode;
			updateContent();
		}
	}

	/**
	 * Animated toggle used for taps; toggleChecked below applies the change without the flip.
	 */
	public void toggleCheckedAnimated() {
		setCheckedAnimated(!checked, true);
	}

	public void toggleChecked() {
		setChecked(!checked);
	}

	public int getProdId() {
		return lightInfo.startAddress;
	}

	public long getUuid() {
		return lightInfo.nodeId;
	}

	/**
	 * Stores the mode only; button wiring and visibility change on the next bind or update.
	 */
	public void setSetEditorMode(int mode) {
		editorMode = mode;
	}

	/**
	 * Stores the count and redraws through refreshHeader, which applies the header visibility and
	 * text.
	 */
	public void setLightsCount(int lightsCount2) {
		lightsCount = lightsCount2;
		refreshHeader();
	}
}
