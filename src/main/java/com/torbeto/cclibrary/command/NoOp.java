/*
 * Handles calibre's no-op by telling the listener an operation completed, then answers with an
 * empty wrapped response.
 */
package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONObject;

public class NoOp extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        server.getListener().onOperationCompleted();
        return wrapResponse(null);
    }
}
