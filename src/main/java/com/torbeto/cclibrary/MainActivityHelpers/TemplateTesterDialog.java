/*
 * Shows a dialog for editing the filename template, with a preview path built from the given book
 * that is refreshed on every edit. Save writes the edited text to AppSettings, Cancel drops it,
 * and the FAQ button opens a help page in a browser.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookMetadata;
import com.torbeto.cclibrary.LocalData.book.FilenameTemplate;

/**
 * Helper for testing the filename templates in the settings
 *
 */
public class TemplateTesterDialog {
	/**
	 * @param book book to use for preview, may be null
	 */
	public static void showTemplateTester(final Context context, final BookMetadata book)
	{	
		AlertDialog.Builder builder=AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(R.string.templateEditorTitle);

		LayoutInflater factory = LayoutInflater.from(context);
		View view=factory.inflate(R.layout.template_tester_layout,null);
		final TextView editBox=(TextView)view.findViewById(R.id.templateTestEditbox);
		final TextView resultView=(TextView)view.findViewById(R.id.templateTextResult);
		// Starts from the saved template, so the first preview matches current settings.
		editBox.setText(AppSettings.getCcFileTemplate(context));
		// With no book there is nothing to preview, so the label and result view are hidden.
		if(book == null) {
			view.findViewById(R.id.templateTextLabel).setVisibility(View.GONE);
			resultView.setVisibility(View.GONE);
		}
		else {
			// If buildPath throws, the result view keeps its layout text.
			try {resultView.setText(FilenameTemplate.buildPath(editBox.getText().toString(), book, ""));} 
			catch (Throwable e) {}
		}
		
		editBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Runs after each edit; a Throwable from buildPath, such as for a half-typed
				// template, leaves the previous preview shown.
				try {resultView.setText(FilenameTemplate.buildPath(editBox.getText().toString(), book, ""));} 
				catch (Throwable e) {}
			}
		});

		
		builder.setView(view);
		builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.setPositiveButton(R.string.save,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only this button persists the template, stored exactly as typed.
				AppSettings.setCcFileTemplate(context, editBox.getText().toString());
			}
		});
		builder.setNeutralButton(R.string.faq, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri=Uri.parse("http://faq.example/index.php?solution_id=1067");
				Intent intent=new Intent(Intent.ACTION_VIEW,uri);
				// If no activity can open the link, a long toast tells the user instead.
				try{context.startActivity(intent);}
				catch (Throwable e) {Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();}
			}
		});
		builder.show();
	}
}
