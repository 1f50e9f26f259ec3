package com.torbeto.cclibrary.command;

import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for all command handlers.
 */
public abstract class CommandHandler {

    /**
     * Handle a command received from calibre.
     * @param listener Reporter on progress.
     * @param communicator helper that provides communication to calibre.
     * @param arguments JSON object passed in from calibre.
     * @return JSON string, if any, to send back to calibre.
     */
    public abstract String handle(CommunicatorListener listener, CalibreCommunicator communicator, JSONObject arguments);

    /**
     * Put a response into a string required for responding to calibre.
     * @param jsonResponse object to encode.
     * @return Encoded string
     */
    protected String wrapResponse(JSONObject jsonResponse) {
        final JSONArray jsonArray = new JSONArray();
        jsonArray.put(0);
        if (jsonResponse == null) { // we still have to send an object back
            jsonResponse = new JSONObject();
        }
        jsonArray.put(jsonResponse);
        return jsonArray.toString();
    }

    /**
     * Fixed response with code 12 and an empty payload.
     *
     * @return a String to send to calibre.
     */
    protected String emptyResponse() {
        return "[12, {}]"; //$NON-NLS-1$
    }

}
