/*
 * Opens a save-mode file picker for the cover image. It starts at the directory and name of the
 * stored location, or at "/" with an empty name when none is stored. Choosing a file stores its
 * path and a rotation. The picker accepts only jpg or png extensions, and cancelling turns the
 * save-cover-to-file setting off.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import java.io.File;

public class SaveCoverImageDialog {
	
	public static void show(final Context context) {
		
		String initialDirString = null;
		String initialFileString = null;
		
		String initialPath = AppSettings.getSaveCoverToFileLocation(context);
		if (initialPath == null) {
			initialDirString = "/";
			initialFileString = "";
		} else {
			File file = new File(initialPath);
			initialDirString = file.getParent();
			initialFileString = file.getName();
		}

		FilePickerDialog dialog = new FilePickerDialog(context, FilePickerDialog.MODE_SAVE, 
			initialFileString, context.getString(R.string.saveCoverImageToFileTitle), 
			initialDirString, false, new FilePickerDialog.FilePickerCallback() {

			@Override
			public void onFileChosen(String dir, String newFile, boolean create,
					boolean rotateLeft, boolean rotateRight) {
				// Left wins if both flags are set: left gives -90, right gives 90, neither gives
				// 0.
				if (rotateLeft) {
					AppSettings.setSaveCoverRotation(context, -90);
				} else if (rotateRight) {
					AppSettings.setSaveCoverRotation(context, 90);
				} else {
					AppSettings.setSaveCoverRotation(context, 0);
				}
				
				AppSettings.setSaveCoverToFileLocation(context, newFile);
			}

			@Override
			public boolean isAcceptable(String fileName) {
				String ext = FileManager.getExtension(fileName);
				if (ext.equals("jpg") || ext.equals("png"))
					return true;
				return false;
			}

			@Override
			public void onCancelled() {
	        	AppSettings.setSaveCoverImageToFile(context, false);
			}
		});
		
		dialog.show();

	}
}
