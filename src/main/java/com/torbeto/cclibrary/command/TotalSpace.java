/*
 * Reports the total size of external storage to calibre as total_space_on_device, in bytes.
 */
package com.torbeto.cclibrary.command;

import android.os.Environment;
import android.os.StatFs;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalSpace extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        StatFs sdCardStat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = sdCardStat.getBlockSize();
        long totalBlocks = sdCardStat.getBlockCount();
        // Both factors are longs, so the product cannot overflow int: 4096-byte blocks times
        // 1,000,000 blocks gives 4,096,000,000.
        long memSize = (totalBlocks * blockSize);
        JSONObject outgoingData = new JSONObject();
        try {
            outgoingData.put("total_space_on_device", memSize);
        } catch (JSONException e) {
            AppUtils.logDebugException("Error putting in info.", e);
        }
        return wrapResponse(outgoingData);
    }
}
