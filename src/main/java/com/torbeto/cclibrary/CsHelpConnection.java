/*
 * Shows a static help screen about connecting. It applies the app's theme, locale and orientation
 * before inflating the layout so the layout uses them, and closes when the done view is tapped.
 */
package com.torbeto.cclibrary;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.torbeto.ccdemo.R;

public class CsHelpConnection extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this);
		AppUtils.applyLocale(this);
		AppUtils.applyOrientation(this);
		setContentView(R.layout.cs_help_connection);

		View v = findViewById(R.id.done);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
}
