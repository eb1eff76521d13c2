package com.pelnevik.app.library.editor;

import android.support.v4.app.Fragment;

import com.pelnevik.app.library.programs.Program;

import java.util.HashMap;

/**
 * Base for editor panels: holds the hosting fragment and the single listener that receives value
 * changes.
 */
public class ControlPanel {

	public interface ControlPanelListener {
		void onPanelAttached(ControlPanel panel);

		void onPanelDetached(ControlPanel panel);

		void onModeSelected(int mode);

		/**
		 * The subprogram flag is passed as true for packed chaser values and bucketed BPM, false
		 * for fade.
		 */
		void onValueChanged(String name, int program, boolean subprogram);

		void onValuesChanged(HashMap<String, String> params);
		
		void onEnabledChanged(boolean enabled);
	}

	protected Fragment fragment;

	protected ControlPanelListener listener;

	public void setListener(ControlPanelListener listener) {
		this.listener = listener;
	}

	public ControlPanel(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Binds the panel to the views of the fragment, which must exist by now, and starts listening.
	 */
	public void init() {
		bindViews();
		bindListeners(true);
	}

	/**
	 * Called as the fragment resumes (true) and pauses (false).
	 */
	public void setActive(boolean active) {
		if (active) {
			onShow();
		} else {
			onHide();
		}
	}

	public void bindViews() {
	}

	public void bindListeners(boolean enable) {
	}

	/**
	 * Fills the panel's views from the program.
	 */
	public void update(Program program) {
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void onPageSelected(int position) {
	}
}
