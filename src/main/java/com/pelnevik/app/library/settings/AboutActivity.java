/*
 * Shows an about screen with the app's version name, a fixed build date and time formatted for the
 * device's locale, and an about text whose links respond to taps. A button replaces that text with
 * HTML release notes read from the app's assets and then hides itself, so the notes load once for
 * each screen instance.
 */
package com.pelnevik.app.library.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelnevik.app.library.R;
import com.pelnevik.app.library.BaseActivity;
import com.pelnevik.app.library.database.PelneVikDatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;

public class AboutActivity extends BaseActivity {

	private static final String		TAG	= "About Activity";
	private TextView				versionText;
	private TextView				aboutText;
	private Button					releaseNotesButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.menu_about);

		setContentView(R.layout.activity_about);
		// Find the version text view and update.
		PackageManager pm = getPackageManager();
		// Both strings start empty so that, if the package lookup fails, the header still renders
		// as "Version" followed by empty parentheses.
		String version = "";
		String displayDate = "";
		try {
			version = pm.getPackageInfo(getPackageName(), 0).versionName;
			// The build time comes from the constant in getBuildTime and is not read from the
			// installed package.
			long buildTime = getBuildTime(this);
			Date buildDate = new Date(buildTime);
			displayDate = DateFormat.getDateFormat(getApplicationContext()).format(buildDate);
			// Date and time are each formatted with the user's locale and 12/24-hour setting, then
			// joined by two spaces.
			displayDate += "  "; 
			displayDate += DateFormat.getTimeFormat(getApplicationContext()).format(buildDate);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String output = "Version " + version + "       " + "(" + displayDate + ")";
		versionText = (TextView) findViewById(R.id.version);
		versionText.setText(output);

		aboutText = (TextView) findViewById(R.id.textAbout);
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());

		releaseNotesButton = (Button) findViewById(R.id.release_notes_button);
		releaseNotesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				aboutText.setText(Html.fromHtml(readReleaseNotes()));
				releaseNotesButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Lets BaseActivity prepare the menu, then returns true so the menu is displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	private String readReleaseNotes() {
		// Assets are opened through the static context held by PelneVikDatabaseHelper, so that
		// field must be set before the button is tapped.
		AssetManager assetMgr = PelneVikDatabaseHelper.appContext.getAssets();
		try {
			InputStream is = assetMgr.open("release_notes.html");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int c;
			// Copies one byte at a time; os.toString() decodes the bytes with the platform default
			// charset. On an IOException the fallback text below is what gets rendered as HTML.
			for (c = is.read(); c != -1; c = is.read()) {
				os.write(c);
			}
			is.close();
			return os.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "Cannot Read File!";
	}

	public static long getBuildTime(Context context) {
		// Fixed build timestamp in milliseconds.
		final Date buildDate = new Date(1563359312101L);
		try{ return buildDate.getTime(); }catch (Exception e) {}return 0;
	}
}
