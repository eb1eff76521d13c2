/*
 * Runs a row of colour buttons: one background button, four colour slots and a random toggle. It
 * keeps at most one highlighted button and reports changes through ColorPanelListener. Which
 * buttons show depends on visibleCount, latched and randomVisible, and every change to these goes
 * through updateVisibility. That method rebalances layout weights and moves a hidden selection to
 * a visible button. bindViews must run once the fragment's view exists, because every button field
 * stays null until then. The background button and colour slot 1 are kept at the same colour.
 */
package com.pelnevik.app.library.editor;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.color.ColorModel;

public class UserColorsPanel extends ControlPanel {
	/**
	 * The id passed to onColorSelected is the button's colorId: 1 to 4 for the slots, 100 for the
	 * background. onRandomToggled reports the random button's new selected state together with the
	 * latched flag.
	 */
	public static interface ColorPanelListener {
		public void onColorSelected(int id, ColorModel color);
		
		public void onRandomToggled(boolean active, boolean latched);

		public void onCleared();
	}
	
	private SelectColorButton backgroundButton;
	private SelectColorButton color1Button;
	private SelectColorButton color2Button;
	private SelectColorButton color3Button;
	private SelectColorButton color4Button;
	private SelectColorButton randomButton;
	
	private LinearLayout userColorsLayout;
	
	/**
	 * Holds only a slot or the background button. The random button toggles on its own and is
	 * never stored here.
	 */
	private SelectColorButton selectedButton = null;
	
	/**
	 * Sets how many of the four slots show, in order. A value of 0 hides them all and reports
	 * onCleared.
	 */
	private int visibleCount = 4;
	
	/**
	 * While latched, the background button is shown in place of colour slot 1.
	 */
	private boolean latched = false;
	private boolean randomVisible = true;
	
	public UserColorsPanel(Fragment fragment) {
		super(fragment);
	}

	/**
	 * Also called directly by keepSelectionVisible, so moving the selection from code follows the
	 * same path as a tap.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final SelectColorButton b = (SelectColorButton)v;
			selectButton(b);
		}
	};

	public int getUserColorsTop() {
		return userColorsLayout.getTop();
	}

	/**
	 * With no selection nothing changes. Selecting either the background button or slot 1 writes
	 * the colour to both, so they stay equal.
	 */
	public void applyColorToSelected(ColorModel color) {
		if(selectedButton != null) {
			selectedButton.setColor(color);
		}
		
		// the background button and the first color button share their color
		if(selectedButton == backgroundButton) {
			color1Button.setColor(color);
		}
		
		if(selectedButton == color1Button) {
			backgroundButton.setColor(color);
		}
	}

	/**
	 * Each visible slot or random button counts 2 and the background button counts 4. For example,
	 * latched with four slots and random shown gives 6 + 2 + 4 = 12, so the background takes 4/12
	 * of the row.
	 */
	private void updateWeightSum() {
		int weightSum = 0;
		if(color1Button.getVisibility() == View.VISIBLE) {
			weightSum += 2;
		}
		if(color2Button.getVisibility() == View.VISIBLE) {
			weightSum += 2;
		}
		if(color3Button.getVisibility() == View.VISIBLE) {
			weightSum += 2;
		}
		if(color4Button.getVisibility() == View.VISIBLE) {
			weightSum += 2;
		}
		if(randomButton.getVisibility() == View.VISIBLE) {
			weightSum += 2;
		}
		// the background button takes twice the width of a color button
		if(backgroundButton.getVisibility() == View.VISIBLE) {
			weightSum += 4;
		}
		
		userColorsLayout.setWeightSum(weightSum);
	}
	
	public boolean isLatched() {
		return latched;
	}

	/**
	 * The background button is visible exactly when slot 1 is hidden by latching, so the two swap
	 * places.
	 */
	public void updateVisibility() {
		color1Button.setVisibility(latched == false && visibleCount > 0 ? View.VISIBLE : View.GONE);
		color2Button.setVisibility(visibleCount > 1 ? View.VISIBLE : View.GONE);
		color3Button.setVisibility(visibleCount > 2 ? View.VISIBLE : View.GONE);
		color4Button.setVisibility(visibleCount > 3 ? View.VISIBLE : View.GONE);

		// This fires on every call made while the count is 0, whether or not anything was
		// selected.
		if(visibleCount == 0 && listener != null) {
			listener.onCleared();
		}
		
		backgroundButton.setVisibility(latched ? View.VISIBLE : View.GONE);
		
		if(randomVisible) {
			randomButton.setVisibility(View.VISIBLE);
		} else {
			randomButton.setVisibility(View.GONE);
		}
		
		// Runs after all visibilities are set, because keepSelectionVisible reads the final state.
		updateWeightSum();
		
		keepSelectionVisible();
	}

	// moves the selection to a visible button when the selected one got hidden
	private void keepSelectionVisible() {
		// Tries slot 1 first, then the background button. If neither is visible, the selection
		// stays on the hidden button.
		if(selectedButton != null && selectedButton.getVisibility() != View.VISIBLE) {
			if(color1Button.getVisibility() == View.VISIBLE) {
				clickListener.onClick(color1Button);
			} else if(backgroundButton.getVisibility() == View.VISIBLE) {
				clickListener.onClick(backgroundButton);
			}
		}
	}
	
	/**
	 * The unchanged-value checks in these setters stop repeated calls from re-running
	 * updateVisibility and firing listener callbacks again.
	 */
	public void setVisibleCount(int visibleCount) {
		if(this.visibleCount != visibleCount) {
			this.visibleCount = visibleCount;
			updateVisibility();
		}
	}
	
	public void setLatched(boolean latched) {
		if(this.latched != latched) {
			this.latched = latched;
			updateVisibility();
		}
	}
	
	public void setRandomVisible(boolean visible) {
		if(randomVisible != visible) {
			randomVisible = visible;
			updateVisibility();
		}
	}
	
	public void clearSelection() {
		if(selectedButton != null) {
			selectedButton.setSelected(false);
			selectedButton = null;
			
			if(listener != null) {
				listener.onCleared();
			}
		}
	}
	
	/**
	 * This affects only the four slots. The background button keeps its enabled state, and the
	 * random button is marked selected whenever slots are disabled. Disabling always reports
	 * onCleared, even with nothing selected.
	 */
	public void setColorsEnabled(boolean value) {
		color1Button.setEnabled(value);
		color2Button.setEnabled(value);
		color3Button.setEnabled(value);
		color4Button.setEnabled(value);
		
		randomButton.setSelected(!value);
		
		if(!value) {
			if(selectedButton != null) {
				selectedButton.setSelected(false);
				selectedButton = null;
				
				if(listener != null) {
					listener.onCleared();
				}
			}
			
			if(listener != null) {
				listener.onCleared();
			}
		}
	}

	/**
	 * Colour 1 goes to the background button as well, to keep the shared-colour rule.
	 */
	public void setColors(ColorModel color1, ColorModel color2, ColorModel color3, ColorModel color4) {
		backgroundButton.setColor(color1);
		color1Button.setColor(color1);
		color2Button.setColor(color2);
		color3Button.setColor(color3);
		color4Button.setColor(color4);
	}
	
	/**
	 * The background button is looked up in the fragment view and the others inside the
	 * user_colors layout. The colorIds 1 to 4, 100 and 200 set here are the values that
	 * getSelectedId, selectById and selectByValue work with.
	 */
	public void bindViews() {
		userColorsLayout = (LinearLayout)fragment.getView().findViewById(R.id.user_colors);
		backgroundButton = (SelectColorButton)fragment.getView().findViewById(R.id.color_background);
		backgroundButton.label = fragment.getString(R.string.colorpicker_background);
		backgroundButton.setOnClickListener(clickListener);
		backgroundButton.colorId = 100;
		
		color1Button = (SelectColorButton)userColorsLayout.findViewById(R.id.color1);
		color1Button.setOnClickListener(clickListener);
		color1Button.colorId = 1;
		color2Button = (SelectColorButton)userColorsLayout.findViewById(R.id.color2);
		color2Button.setOnClickListener(clickListener);
		color2Button.colorId = 2;
		color3Button = (SelectColorButton)userColorsLayout.findViewById(R.id.color3);
		color3Button.setOnClickListener(clickListener);
		color3Button.colorId = 3;
		color4Button = (SelectColorButton)userColorsLayout.findViewById(R.id.color4);
		color4Button.setOnClickListener(clickListener);
		color4Button.colorId = 4;
		randomButton = (SelectColorButton)userColorsLayout.findViewById(R.id.color_random);
		randomButton.setOnClickListener(clickListener);
		randomButton.colorId = 200;
	}
	
	/**
	 * Tapping the selected button again (same view id) clears it. Tapping another button moves the
	 * highlight and reports its colorId and colour.
	 */
	private void selectButton(SelectColorButton b) {
		if(b == randomButton) {
			b.setSelected(!b.isSelected());
			
			if(listener != null) {
				listener.onRandomToggled(b.isSelected(), latched);
			}
		} else {
			if(selectedButton != null && b.getId() == selectedButton.getId()) {
				b.setSelected(false);
				selectedButton = null;
				
				if(listener != null) {
					listener.onCleared();
				}
			} else {
				if(selectedButton != null) {
					selectedButton.setSelected(false);
				}
				selectedButton = b;
				selectedButton.setSelected(true);
				
				if(listener != null) {
					listener.onColorSelected(selectedButton.colorId, selectedButton.getColor());
				}
			} 
		}
	}
	
	private ColorPanelListener listener;
	public void setListener(ColorPanelListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The index is zero-based, so 0 maps to slot 1. Any other index returns a new red ColorModel
	 * instead of failing.
	 */
	public ColorModel getColorAt(int index) {
		ColorModel result;
		switch(index) {
		case 0:
			result = color1Button.getColor();
			break;
		case 1:
			result = color2Button.getColor();
			break;
		case 2:
			result = color3Button.getColor();
			break;
		case 3:
			result = color4Button.getColor();
			break;
		default:
			result = new ColorModel(Color.RED);
			break;
		}
		return result;
	}

	/**
	 * Reads the random button's own selected state, since selectButton never stores that button
	 * as selectedButton; always true while latched.
	 */
	public boolean isRandomActive() {
		if(latched) {
			return true;
		}
		return randomButton.isSelected();
	}
	
	public ColorModel getBackgroundColor() {
		return backgroundButton.getColor();
	}
	
	public int getSelectedId() {
		return selectedButton == null ? -1 : selectedButton.colorId;
	}

	/**
	 * Goes through selectButton, so passing the currently selected id deselects it, and 200 flips
	 * the random toggle. Unknown ids are ignored.
	 */
	public void selectById(int selected) {
		SelectColorButton b = null;
		switch(selected) {
		case 1:
			b = color1Button;
			break;
		case 2:
			b = color2Button;
			break;
		case 3:
			b = color3Button;
			break;
		case 4:
			b = color4Button;
			break;
		case 200:
			b = randomButton;
			break;
		case 100:
			b = backgroundButton;
			break;
		}
		if(b != null) {
			selectButton(b);
		}
	}

	/** The selector mode changes nothing in this panel. */
	public void setSelectorMode(boolean selectorMode) {
	}

	public View getColor1View() {
		return color1Button;
	}

	public View getSelectedView() {
		return selectedButton;
	}

	public int getSelectedValue() {
		if(selectedButton != null) {
			return selectedButton.colorId;
		}
		return -1;
	}

	/**
	 * A value of -1 clears the selection by tapping the selected button again, which takes the
	 * deselect path in selectButton.
	 */
	public void selectByValue(int selectedColor) {
		if(selectedColor == -1) {
			if(selectedButton != null) {
				selectButton(selectedButton);
			}
			return;
		}
		
		if(selectedColor == color1Button.colorId) {
			selectButton(color1Button);
		} else if(selectedColor == color2Button.colorId) {
			selectButton(color2Button);
		} else if(selectedColor == color3Button.colorId) {
			selectButton(color3Button);
		} else if(selectedColor == color4Button.colorId) {
			selectButton(color4Button);
		} else if(selectedColor == randomButton.colorId) {
			selectButton(randomButton);
		} else if(selectedColor == backgroundButton.colorId) {
			selectButton(backgroundButton);
		}
	}
}
