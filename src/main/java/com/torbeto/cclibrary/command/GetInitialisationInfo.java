/*
 * Answers calibre's initialisation request. handle first stores what calibre sends: all valid
 * extensions, and the date formats when they are present. It warns the user through listener
 * toasts when calibre lacks lpath changes, book sync or a version new enough for sync columns. It
 * then fills one JSON reply with capabilities, user settings and a password hash built from
 * calibre's challenge by getPasswordHash and toHex. A JSONException from any step stops the
 * filling, but the keys put so far are still wrapped and returned.
 */
package com.torbeto.cclibrary.command;

import android.content.Context;
import android.os.Build;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.PasswordStore;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.JsonArrays;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.CalibreCommunicator.CommunicatorListener;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetInitialisationInfo extends CommandHandler {
    @Override
    public String handle(CommunicatorListener listener, CalibreCommunicator server, JSONObject arguments) {
        Context context = CCApplication.getAppContext();

        JSONObject outgoingData = new JSONObject();
        try {
            // Set to 0 when calibre_version parses as an array and to 1 when it does not; it only
            // decides whether the version is logged.
            int version;

            // This part determines which formats are accepted by CC and sends them to Calibre
            int serverProtocolVersion = arguments.getInt("serverProtocolVersion");
            // getJSONArray throws when validExtensions is missing, which jumps to the catch and
            // leaves the reply nearly empty.
            JSONArray calibreExtensions = arguments.getJSONArray("validExtensions");
            AppSettings.setAllExtensions(context, JsonArrays.toStrings(calibreExtensions));
            // The three formats are only updated when pubdateFormat is present; each one then
            // falls back to its own default if calibre omits it.
            if (arguments.has("pubdateFormat")) {
                AppSettings.setPubdateFormat(context, arguments.optString("pubdateFormat", "MMM yyyy"));
                AppSettings.setTimestampFormat(context, arguments.optString("timestampFormat", "dd MMM yyyy"));
                AppSettings.setLastModifiedFormat(context, arguments.optString("lastModifiedFormat", "dd MMM yyyy hh:mm:ss"));
            }
            // Stays null when calibre sends no version or a non-array one, and the sync-column
            // check below treats null as too old.
            JSONArray calibre_version = null;
            if (arguments.has("calibre_version")) {
                try {
                    calibre_version = arguments.getJSONArray("calibre_version");
                    version = 0;
                } catch (Throwable tr) {
                    calibre_version = null;
                    version = 1;
                }
                if (version == 0) {
                    try {
                        // Wrapped in its own catch so a version array shorter than three entries
                        // only skips the log line.
                        AppUtils.logAtLevelFormatted(4, "GetInitializationInfo: calibre version: %d, %d, %d",
                                calibre_version.getInt(0), calibre_version.getInt(1), calibre_version.getInt(2));
                    } catch (Throwable tr) { }
                }
            }
            // The toast appears only when the CC file-name template setting is on and calibre does
            // not report canSupportLpathChanges; SendBook reads the same flag again for each book.
            if (!arguments.optBoolean("canSupportLpathChanges", false)) {
                if (AppSettings.useCcFileTemplate(context)) {
                    server.getListener().showToast(context.getString(R.string.calibreTooOldForTemplates), 1, true);
                }
            }
            // Older calibre versions don't send this argument, so tell the user that books can't be synced back.
            if (arguments.has("canSupportUpdateBooks")) {
                // The flag sent back simply mirrors the user's sync-books-this-time setting.
                outgoingData.put("willAskForUpdateBooks", AppSettings.isSyncBooksThisTime(context));
            } else if (AppSettings.isSyncBooksThisTime(context)) {
                AppUtils.logAtLevel(4, "Told user that calibre doesn't support sync books");
                server.getListener().showToast(context.getString(R.string.calibreVersionCannotSyncBooks), 1, true);
            }

            outgoingData.put("versionOK", isVersionOk(serverProtocolVersion));
            // The same chunk size SendBook uses for its read buffer, so calibre's packets fit that
            // buffer.
            outgoingData.put("maxBookContentPacketLen", server.getMaxChunkSize(context));
            // Sends the user's selected extensions, a subset of the full list stored above from
            // validExtensions.
            outgoingData.put("acceptedExtensions", getMaxChunkSize(context));
            // Maps each selected extension to the length of its folder path, for example "epub" to
            // 20 when that folder's path is 20 characters long.
            outgoingData.put("extensionPathLengths", getExtensionPathLengths(context));
            // May call the listener's onPasswordError as a side effect and put an empty hash.
            outgoingData.put("passwordHash", getPasswordHash(context, server, arguments));
            outgoingData.put("ccVersionNumber", AppUtils.getVersionCode(context));
            outgoingData.put("canStreamBooks", true);
            outgoingData.put("canStreamMetadata", true);
            outgoingData.put("canReceiveBookBinary", true);
            outgoingData.put("canDeleteMultipleBooks", true);
            outgoingData.put("canUseCachedMetadata", true);
            outgoingData.put("deviceKind", Build.MODEL);
            outgoingData.put("useUuidFileNames", AppSettings.useUuidFileNames(context));
            outgoingData.put("coverHeight", AppSettings.getDownloadCoverSize(context));
            outgoingData.put("deviceName", AppSettings.getDeviceName(context));
            outgoingData.put("appName", "CalibreCompanion");
            outgoingData.put("cacheUsesLpaths", true);
            outgoingData.put("canSendOkToSendbook", true);
            outgoingData.put("canAcceptLibraryInfo", true);
            outgoingData.put("setTempMarkWhenReadInfoSynced", AppSettings.isCalibreTempMarkWhenSyncingRead(context));

            // Send the sync columns for is_read and is_read_date only to calibre 1.28 or newer;
            // otherwise tell the user that calibre is too old.
            if (AppSettings.isOneWayReadSync(context)) {
                AppUtils.logAtLevel(4, "GetInitializationInfo: oneWaySync set. Not sending sync column info to calibre");
            } else if (AppSettings.getIsReadSyncColumn(context).length() > 0 || AppSettings.getIsReadDateSyncColumn(context).length() > 0) {
                // For [1, 27, 0] the test fails and the toast shows, while [1, 28, 0] and [2, 0,
                // 0] both pass and the two column names are sent.
                if (calibre_version != null &&
                        (calibre_version.getInt(0) > 1 || (calibre_version.getInt(0) == 1 && calibre_version.getInt(1) >= 28))) {
                    AppUtils.logAtLevel(4, "GetInitializationInfo: sent sync column info to calibre");
                    outgoingData.put("isReadSyncCol", AppSettings.getIsReadSyncColumn(context));
                    outgoingData.put("isReadDateSyncCol", AppSettings.getIsReadDateSyncColumn(context));
                } else {
                    AppUtils.logAtLevel(4, "GetInitializationInfo: told user calibre version too old");
                    // The format string receives 1 and 28, the minimum calibre version for sync
                    // columns.
                    server.getListener().showToast(AppUtils.formatString(context.getString(R.string.needNewerCalibre), 1, 28),
                            1, false);
                }
            }
        } catch (JSONException e) {
            // Whatever keys were put before the failing call remain in outgoingData and are still
            // sent.
            AppUtils.logDebugException("Error creating reply.", e);
        }

        return wrapResponse(outgoingData);
    }

    /**
     * Builds the acceptedExtensions array from AppSettings.getSelectedExtensions.
     */
    private JSONArray getMaxChunkSize(Context context) {
        return new JSONArray(AppSettings.getSelectedExtensions(context));
    }

    private JSONObject getExtensionPathLengths(Context context) throws JSONException {
        JSONObject result = new JSONObject();
        for (String extension : AppSettings.getSelectedExtensions(context)) {
            // Each extension is a key, so a repeated extension keeps only its last path length.
            result.put(extension, FileManager.getFolderFor(context, extension).length());
        }
        return result;
    }

    private String getPasswordHash(Context context, CalibreCommunicator server, JSONObject arguments) throws JSONException {
        // getString throws if passwordChallenge is missing, and handle's catch then ends the
        // reply.
        String challenge = arguments.getString("passwordChallenge");
        // An empty challenge means no password is needed, so an empty hash is returned.
        if (challenge.equals("")) {
            // no challenge means no password is needed
            return "";
        }
        String currentLibraryUuid = arguments.getString("currentLibraryUUID");
        String password = PasswordStore.retrievePassword(context, currentLibraryUuid);
        // The string "error" from PasswordStore is treated as a failed lookup: the listener is
        // told which library failed, and an empty hash is returned.
        if (password.equals("error")) {
            reportPasswordError(server, currentLibraryUuid, arguments.getString("currentLibraryName"));
        } else {
            // The password comes before the challenge, and the SHA-1 of their UTF-8 bytes is sent
            // as 40 lowercase hex characters.
            String combined = password + challenge;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(combined.getBytes("UTF-8"));
                byte[] digest = md.digest();
                return toHex(digest);
            } catch (Exception e) {
                // A hashing failure is only logged and falls through to return an empty hash.
                AppUtils.logDebugException("Error hashing password.", e);
            }
        }
        return "";
    }

    private void reportPasswordError(CalibreCommunicator server, String uuid, String name) {
        AppUtils.log("Calling through to onPasswordError");
        server.getListener().onPasswordError(uuid, name);
    }

    private String toHex(byte[] data) {
        // Two characters per byte, so a 20-byte SHA-1 digest becomes 40 characters.
        char[] hexChars = new char[data.length << 1];
        int i=0;
        for(byte b : data) {
            // Masking removes sign extension: byte -1 becomes 255 and yields "ff", where an
            // unmasked v >>> 4 would index far past the 16-entry table.
            int v = b & 0xFF;
            hexChars[i++] = HEX_DIGITS[v >>> 4];
            hexChars[i++] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    // Every protocol version is accepted.
    private boolean isVersionOk(int protocolVersion) {
        return true;
    }

    /**
     * Lowercase digits, so byte 0x3A is written as "3a".
     */
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

}
