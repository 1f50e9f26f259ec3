package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for various kinds of messages from calibre.
 */
public class MessageCommand extends CommandHandler {

    /**
     * Dispatch to correct message code.
     */
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        final int messageKind = arguments.optInt("messageKind", -1); //$NON-NLS-1$
        if (messageKind != -1) {
            switch (messageKind) {
                case 1:
                    try {
                        notifyPasswordError(
                                communicator,
                                arguments.getString("currentLibraryUUID"), //$NON-NLS-1$
                                arguments.getString("currentLibraryName")); //$NON-NLS-1$
                    }
                    catch (final JSONException exception) {
                        AppUtils.logDebugException("Error getting password.", exception); //$NON-NLS-1$
                    }
                    break;
                case 2:
                    try {
                        final int version = arguments.getInt("lastestKnownAppVersion"); //$NON-NLS-1$
                        communicator.getListener().onNewerVersionAvailable(version);
                    }
                    catch (Throwable exception) {
                        AppUtils.logDebugException("error trying to show toast", exception); //$NON-NLS-1$
                    }
                    break;
                case 3:
                    try {
                        final String message = arguments.getString("message"); //$NON-NLS-1$
                        communicator.getListener().showToast(message, 1, false);
                    }
                    catch (Throwable exception) {
                        AppUtils.logDebugException("error trying to show toast", exception); //$NON-NLS-1$
                    }
                    break;
                default:
                    break;
            }
        }
        return wrapResponse(null);
    }

    /**
     * Pass the password request through to the UI.
     * @param communicator Used to talk to calibre and access UI.
     * @param uuid ID of the library needing password.
     * @param name Name of library.
     */
    private void notifyPasswordError(CalibreCommunicator communicator, String uuid, String name) {
        AppUtils.log("Calling through to onPasswordError"); //$NON-NLS-1$
        communicator.getListener().onPasswordError(uuid, name);
    }


}
