/*
 * Tells the communicator's listener that calibre is busy with another device, passing that
 * device's name. It returns null, so calibre gets no reply.
 */
package com.torbeto.cclibrary.command;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONObject;

public class SetOtherDeviceCommand extends CommandHandler {

    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        // If "otherDevice" is absent, the localized unknownDevice string is used.
        final String otherDevice = arguments.optString("otherDevice", CCApplication.getAppContext().getString(R.string.unknownDevice)); //$NON-NLS-1$
        communicator.getListener().onCalibreBusy(otherDevice);
        return null;
    }

}
