/*
 * A dialog that shows a single message line from loading_dialog_layout. The message is stored by
 * the constructor and applied in onCreate when the dialog first builds its view.
 */
package com.pelnevik.app.library.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.pelnevik.app.library.R;

public class LoadingDialog extends AlertDialog {

	private TextView messageView;
	private String message;
	
	@SuppressLint("ResourceType") public LoadingDialog(Context context) {
		super(context);
		// This constructor leaves the dialog cancelable, unlike the other two.
		// No message is given, so the message line stays empty.
	}
	
	/**
	 * Both constructors that take a message make the dialog non-cancelable, so back presses and
	 * outside taps do not close it; it must be closed from code.
	 */
	public LoadingDialog(Context context, String message){
		super(context);
		this.message = message;
		setCancelable(false);
	}
	
	public LoadingDialog(Context context, int theme, String message){
		super(context, theme);
		this.message = message;
		setCancelable(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain tips_loading_msg, because the lookup result is used without a
		// null check.
		setContentView(R.layout.loading_dialog_layout);
		messageView = (TextView) this.findViewById(R.id.tips_loading_msg);
		messageView.setText(message);
	}

}
