/*
 * Turns downloaded cover bytes into a PNG thumbnail whose longer side is at most the download
 * cover size setting. decodeCover returns the bitmap with its PNG bytes. On null input or any
 * decoding error it returns the placeholder drawable with null bytes, so callers can tell a usable
 * cover by non-null bytes.
 */
package com.torbeto.cclibrary.Cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.io.ByteArrayOutputStream;

public class CoverProcessor {

    public class CoverResult {
        Bitmap bitmap;
        byte[] bytes;

        public CoverResult(Bitmap bitmap, byte[] bytes) {
            this.bitmap = bitmap;
            this.bytes = bytes;
        }
    }

    public byte[] compressToPng(Bitmap bitmap) {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, compressed);
        return compressed.toByteArray();
    }

    public CoverResult decodeCover(byte[] bytes) {
        if (bytes != null) {
            try {
                // decodeByteArray returns null for data it cannot read. The NullPointerException
                // from getWidth is then caught below, and the placeholder is returned.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                int coverWidth = bitmap.getWidth();
                int coverHeight = bitmap.getHeight();

                int outputSize = AppSettings.getDownloadCoverSize(CCApplication.getAppContext());
                float scalePercent;
                // The scale is set by the longer side. A 600x900 cover with an output size of 300
                // scales by 300/900 ≈ 0.333 and becomes 200x300.
                if (coverHeight > coverWidth) {
                    scalePercent = (float) outputSize / (float) coverHeight;
                } else {
                    scalePercent = (float) outputSize / (float) coverWidth;
                }

                // A scale of 1 or more means the cover already fits, for example 600x900 with an
                // output size of 1000, so it is kept at its original size.
                if (scalePercent >= 1.0f) {
                    // cover is too small to upscale, just compress it
                    return new CoverResult(bitmap, compressToPng(bitmap));
                }

                Matrix matrix = new Matrix();
                matrix.postScale(scalePercent, scalePercent);
                Bitmap shrunk = Bitmap.createBitmap(
                        bitmap, 0, 0, coverWidth, coverHeight, matrix, false);
                // The original is recycled only on this path, since the unscaled branch above
                // returns that bitmap itself.
                bitmap.recycle();
                return new CoverResult(shrunk, compressToPng(shrunk));
            }
            catch (Throwable e1) {
                AppUtils.logDebugException("in downloadCover", e1);
            }
        }

        // any error or no bytes - use the placeholder cover
        Bitmap missingCoverBitmap = BitmapFactory.decodeResource(
                CCApplication.getAppContext().getResources(),
                R.drawable.cs_placeholder_image
                );
        missingCoverBitmap = missingCoverBitmap.copy(missingCoverBitmap.getConfig(), true);
        return new CoverResult(missingCoverBitmap, null);
    }
}
