/*
 * Handles the end of a sync by calling the communicator listener's onStart2 and replying with an
 * empty [0, {}] acknowledgement.
 */
package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONObject;

/**
 * Tell the listener that the sync is finished.
 */
public class FinishSyncCommand extends CommandHandler {

    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments) {
        // Uses the listener from the communicator, not the listener parameter.
        communicator.getListener().onStart2();
        return wrapResponse(null);
    }

}
