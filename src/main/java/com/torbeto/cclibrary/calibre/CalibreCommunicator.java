/*
 * Runs the device side of a calibre wireless connection. It tries each server address in turn, and
 * once a socket connects it reads JSON RPC lines and passes each to the handler registered for its
 * command code, writing back any reply. One static instance is shared: connect runs the loop
 * either on the calling thread or on this thread, and if the thread can no longer be started a
 * fresh instance takes over. Connection-state events reach the listener through SafeListener,
 * which skips a null listener and swallows its exceptions. Handlers receive this object so they
 * can read further messages or raw bytes and write on the same socket.
 */
package com.torbeto.cclibrary.calibre;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.command.CommandCode;
import com.torbeto.cclibrary.command.CommandHandler;
import com.torbeto.cclibrary.command.DeleteBooksCommand;
import com.torbeto.cclibrary.command.FinishSyncCommand;
import com.torbeto.cclibrary.command.GetBookFileSegmentCommand;
import com.torbeto.cclibrary.command.GetBookMetadataCommand;
import com.torbeto.cclibrary.command.GetBooksCommand;
import com.torbeto.cclibrary.command.GetDeviceInfoCommand;
import com.torbeto.cclibrary.command.GetFreeSpaceCommand;
import com.torbeto.cclibrary.command.GetInitialisationInfo;
import com.torbeto.cclibrary.command.MessageCommand;
import com.torbeto.cclibrary.command.NoOp;
import com.torbeto.cclibrary.command.SendBook;
import com.torbeto.cclibrary.command.SendBooklists;
import com.torbeto.cclibrary.command.SendBookMetadata;
import com.torbeto.cclibrary.command.SetCalibreDeviceInfo;
import com.torbeto.cclibrary.command.SetCalibreDeviceName;
import com.torbeto.cclibrary.command.SetLibraryInfo;
import com.torbeto.cclibrary.command.SetOtherDeviceCommand;
import com.torbeto.cclibrary.command.TotalSpace;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalibreCommunicator extends Thread
{
    /**
     * Replaced on every connection attempt and null before the first; the read and write helpers
     * use it directly.
     */
    private SocketProtocol connection;
    /**
     * Passed unwrapped to command handlers; only the state events in this class go through
     * safeListener.
     */
    private CommunicatorListener listener;
    private SafeListener safeListener;
    /**
     * Keyed by command code; a code with no entry still gets a fixed reply in dispatchCommand.
     */
    private HashMap<CommandCode, CommandHandler> commandHandlers;
    private boolean connected;
    /**
     * Set by connect before connectLoop iterates it, so connectLoop must not run before connect.
     */
    private ServerList serverList;
    /**
     * One task per instance and scheduled only on the threaded path; a TimerTask can be scheduled
     * once, which matches run executing once per thread.
     */
    private TimerTask timeoutTask = new TimerTask()
    {
        public void run()
        {
            setConnected(false);
            safeListener.onDisconnected();
            disconnect();
        }
    };
    /**
     * Set by disconnect and never cleared on this instance, so later connect calls on it fail;
     * reset gives a fresh instance.
     */
    private boolean disconnecting;
    /**
     * Replaced by reset or by a failed restart in connect, and cleared by an asynchronous connect
     * made after disconnect.
     */
    private static CalibreCommunicator instance;

    /**
     * Swaps the listener on an existing instance. safeListener is rebuilt around the new
     * listener.
     */
    public static CalibreCommunicator getInstanceWithListener(CommunicatorListener listener)
    {
        // Creates the instance first when none exists, so the returned object is always wired to
        // the given listener.
        if (instance == null)
        {
            instance = new CalibreCommunicator(listener);
        }
        instance.listener = listener;
        instance.safeListener = instance.new SafeListener(listener);
        return instance;
    }

    public static CalibreCommunicator getInstance()
    {
        if (instance == null) {
            // A null listener makes SafeListener drop every event until getInstanceWithListener
            // supplies one.
            instance = new CalibreCommunicator(null);
        }
        return instance;
    }

    public CalibreCommunicator(CommunicatorListener listener)
    {
        this.listener = listener;
        safeListener = new SafeListener(listener);
        registerCommands();
        disconnecting = false;
    }

    /**
     * Returns false only when disconnect was already called on this instance. In async mode the
     * static instance is also cleared, so the next getInstance builds a new one.
     */
    public boolean connect(ServerList servers, boolean sync)
    {
        if (disconnecting)
        {
            AppUtils.log("Attempting to connect when already asked to disconnect");
            if (!sync) {
                instance = null;
            }
            return false;
        }
        WifiManager wim= (WifiManager) CCApplication.getAppContext().getSystemService(Context
                .WIFI_SERVICE);
        WifiInfo info = wim.getConnectionInfo();
        int ip = info.getIpAddress();
        String ipFormatted;
        // An address of 0 means Wi-Fi has none; the formatted address is used only for the log
        // line.
        if (ip == 0)
        {
            ipFormatted = "unknown";
        }
        else
        {
            ipFormatted = Formatter.formatIpAddress(ip);
        }
        AppUtils.logAtLevelFormatted(10,"WDConnection: my ip address is: %s", ipFormatted);
        serverList = servers;
        if (sync)
        {
            // Run the connection loop on the calling thread.
            connectLoop(false);
        }
        else
        {
            try {
                // A Thread starts only once, so a second async connect on this object throws here.
                // A new instance then connects and this call returns true, while the caller's
                // reference still points at the old object.
                start();
            } catch (IllegalThreadStateException ex)
            {
                AppUtils.log("Thread already started/died, creating new one.");
                instance = new CalibreCommunicator(listener);
                return instance.connect(servers, false);
            }
        }
        return true;
    }

    public void reset()
    {
        // Only a running thread is interrupted and closed; either way the static instance becomes
        // a fresh one with the same listener.
        if (isAlive())
        {
            AppUtils.log("In communicator initialize. Thread already started, interrupting it.");
            interrupt();
            disconnect();
        }
        instance = new CalibreCommunicator(listener);
    }

    public void disconnect()
    {
        AppUtils.log("Trying to disconnect.");
        // Set before anything else so that connect calls made during or after teardown are
        // refused.
        disconnecting = true;
        if(isAlive())
        {
            try
            {
                // connectLoop checks the interrupt flag before each connection attempt and before
                // each read.
                interrupt();
            }
            catch (Throwable ex)
            {
                AppUtils.logDebugException("Error interrupting", ex);
            }
        }
        try
        {
            // Notifies the listener even when already disconnected, so onConnected(false) can
            // arrive more than once, for example after the timeout task runs.
            setConnected(false);
        }
        catch (Throwable ex)
        {
            AppUtils.logDebugException("Error setting disconnected", ex);
        }
        try
        {
            if (connection != null) {
                connection.disconnect();
            }
        }
        catch (Throwable ex)
        {
            AppUtils.logDebugException("Error disconnecting protocol reader", ex);
        }
    }

    public boolean isConnected() { return connected; }

    /**
     * Every call notifies the listener, whether or not the value changed.
     */
    private void setConnected(boolean value) {
        connected = value;
        notifyConnectionChanged();
    }

    /**
     * timeout is true only on the thread path through run; the synchronous path waits for the
     * first command with no limit.
     */
    public void connectLoop(boolean timeout)
    {
        Throwable error = null;
        ServerAddress server = null;
        // Addresses are tried in iteration order, and the first one whose socket connects ends the
        // search with connected set to true.
        Iterator<ServerAddress> iter = serverList.iterator();
        while (iter.hasNext()) {
            server = iter.next();
            try
            {
                if (isInterrupted())
                {
                    // Returning here gives the listener no callback at all.
                    return;
                }
                AppUtils.logAtLevelFormatted(10, "WDConnection: trying server address %s port %d", server.getHost(), server.getPort());
                connection = new SocketProtocol(server.getHost(), server.getPort());
                connection.connect();
                setConnected(true);
                break;
            }
            catch (Throwable ex)
            {
                // Only the last failure is kept. When no address connects, handleInvalidHost
                // reports it whatever kind of error it was, and with an empty list too.
                error = ex;
                AppUtils.logAtLevelException(10,"Attempt to connect resulted in exception",
                        error);
            }
        }
        if (connected) {
            // Disconnects if no command arrives before the timeout; the first command cancels it.
            Timer timer = null;
            try {
                timer = new Timer();
                if (timeout) {
                    // If no command arrives within 10000 ms, that is 10 seconds, timeoutTask marks
                    // the connection down, fires onDisconnected and disconnects.
                    timer.schedule(timeoutTask, 10000L);
                }
                while (!isInterrupted()) {
                    String str = connection.readRpc();
                    // A null read is treated as the peer closing the stream.
                    if (str == null) {
                        disconnect();
                        return;
                    }
                    // The first command cancels the timer, so the timeout cannot end a session
                    // that is in progress.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    dispatchCommand(str);
                }
                // Reached only when the loop stops on an interrupt.
                setConnected(false);
            } catch (NullPointerException ex) {
                disconnect();
                AppUtils.log("Communicator NPE in run loop: This should ONLY happen if the user " +
                        "closed the connection.");
            } catch (Throwable ex) {
                error = ex;
                handleConnectionError(error);
            } finally {
                // Still set only when no command was read, so a pending timeout is cancelled
                // however the loop ends.
                if (timer != null) {
                    try {
                        timer.cancel();
                    } catch (Throwable ex) {
                        AppUtils.log("problem cancelling timer when disconnecting");
                    }
                }
            }
        } else {
            handleInvalidHost();
        }
    }

    @Override
    public void run()
    {
        connectLoop(true);
    }

    /**
     * Each line is a JSON array with the command code at index 0 and an object of arguments at
     * index 1. For a line such as [N, {...}], fromCode(N) picks the handler. A null result means
     * nothing is written here.
     */
    private void dispatchCommand(String line)
            throws JSONException
    {
        JSONArray message = new JSONArray(line);
        CommandCode code = CommandCode.fromCode(message.getInt(0));
        JSONObject data = message.getJSONObject(1);
        String result;
        CommandHandler commandHandler = commandHandlers.get(code);
        if (commandHandler != null)
        {
            AppUtils.logAtLevel(6, "calibre sent command " + code.name());
            // Handlers get the raw listener, so an exception in one of its callbacks propagates up
            // to connectLoop.
            result = commandHandler.handle(listener, this, data);
        }
        else
        {
            // Any code with no registered handler is answered with this fixed reply.
            result = "[12, {}]";
        }
        if (result != null) {
            connection.writeString(result);
        }
    }

    /**
     * Lets a handler read follow-up packets on the same socket; returns null at end of stream.
     */
    public JSONArray readMessage() throws JSONException
    {
        String packet = connection.readRpc();
        return packet == null ? null : new JSONArray(packet);
    }

    public int readBytes(byte[] buffer, int bytes)
    {
        return connection.readBytes(buffer, bytes);
    }

    public boolean sendMessage(String msg)
    {
        return connection.writeString(msg);
    }

    public void writeBytes(byte[] buffer, int length) throws IOException
    {
        connection.writeBytes(buffer, length);
    }

    /**
     * Takes the smaller of 4096 and a 24th of the app memory class in bytes. For example, a memory
     * class of 16 gives 16*1024*1024/24 = 699050, so the result is 4096; any class of 1 MB or more
     * gives 4096.
     */
    public int getMaxChunkSize(Context context)
    {
        int chunkSize = 4096;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        chunkSize = Math.min(chunkSize, am.getMemoryClass() * 1024 * 1024 / 24);
        return chunkSize;
    }

    /**
     * Builds a new map on each call; the constructor calls it once, so handlers are never shared
     * between instances.
     */
    private void registerCommands()
    {
        commandHandlers = new HashMap<>(15);
        commandHandlers.put(CommandCode.GET_DEVICE_INFORMATION, new GetDeviceInfoCommand());
        commandHandlers.put(CommandCode.SET_CALIBRE_DEVICE_INFO, new SetCalibreDeviceInfo());
        commandHandlers.put(CommandCode.SET_CALIBRE_DEVICE_NAME, new SetCalibreDeviceName());
        commandHandlers.put(CommandCode.TOTAL_SPACE, new TotalSpace());
        commandHandlers.put(CommandCode.FREE_SPACE, new GetFreeSpaceCommand());
        commandHandlers.put(CommandCode.SEND_BOOKLISTS, new SendBooklists());
        commandHandlers.put(CommandCode.SEND_BOOK_METADATA, new SendBookMetadata());
        commandHandlers.put(CommandCode.SEND_BOOK, new SendBook());
        commandHandlers.put(CommandCode.GET_BOOK_COUNT, new GetBooksCommand());
        commandHandlers.put(CommandCode.GET_BOOK_METADATA, new GetBookMetadataCommand());
        commandHandlers.put(CommandCode.GET_BOOK_FILE_SEGMENT, new GetBookFileSegmentCommand());
        commandHandlers.put(CommandCode.BOOK_DONE, new FinishSyncCommand());
        commandHandlers.put(CommandCode.DELETE_BOOK, new DeleteBooksCommand());
        commandHandlers.put(CommandCode.GET_INITIALISATION_INFO, new GetInitialisationInfo());
        commandHandlers.put(CommandCode.NO_OP, new NoOp());
        commandHandlers.put(CommandCode.DISPLAY_MESSAGE, new MessageCommand());
        commandHandlers.put(CommandCode.CALIBRE_BUSY, new SetOtherDeviceCommand());
        commandHandlers.put(CommandCode.SET_LIBRARY_INFO, new SetLibraryInfo());
    }

    /**
     * Calls SafeListener, so a listener exception does not reach the caller of
     * setConnected.
     */
    private void notifyConnectionChanged() {
        safeListener.onConnected(isConnected());
    }

    /**
     * Reports the invalid host before onConnected(false), so listeners see the specific cause
     * first.
     */
    private void handleInvalidHost()
    {
        safeListener.onInvalidHost();
        AppUtils.log("Communicator, on invalid host, could not connect.");
        setConnected(false);
    }

    /**
     * Same order as handleInvalidHost: the error callback comes before the state change.
     */
    private void handleConnectionError(Throwable ex)
    {
        safeListener.onGeneralConnectionError();
        AppUtils.logDebugException("Communicator, general connection error.", ex);
        setConnected(false);
    }

    /**
     * Returns the wrapper, so callers get null-checked callbacks whose exceptions are swallowed.
     */
    public SafeListener getListener()
    {
        return safeListener;
    }

    /**
     * Each method forwards only when a listener is set and discards anything it throws, so a
     * failing callback cannot end the connection loop or a disconnect.
     */
    public class SafeListener implements CommunicatorListener
    {
        /**
         * Fixed at construction; changing listeners means building a new SafeListener, as
         * getInstanceWithListener does.
         */
        private CommunicatorListener listener;

        public SafeListener(CommunicatorListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onConnected(boolean value) {
            if (listener != null) {
                try {
                    listener.onConnected(value);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onDisconnected() {
            if (listener != null) {
                try {
                    listener.onDisconnected();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onInvalidHost() {
            if (listener != null) {
                try {
                    listener.onInvalidHost();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onCalibreBusy(String info) {
            if (listener != null) {
                try {
                    listener.onCalibreBusy(info);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onGeneralConnectionError() {
            if (listener != null) {
                try {
                    listener.onGeneralConnectionError();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onOperationCompleted() {
            if (listener != null) {
                try {
                    listener.onOperationCompleted();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onNewBooksFound(int count) {
            if (listener != null) {
                try {
                    listener.onNewBooksFound(count);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onMessage(String msg) {
            if (listener != null) {
                try {
                    listener.onMessage(msg);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                try {
                    listener.onCancel();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onDeviceInfo(int first, int second, String firstText, String secondText) {
            if (listener != null) {
                try {
                    listener.onDeviceInfo(first, second, firstText, secondText);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onStatusChanged(boolean status) {
            if (listener != null) {
                try {
                    listener.onStatusChanged(status);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onFinished() {
            if (listener != null) {
                try {
                    listener.onFinished();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onBookUpdated(int first, int second, int third, int fourth, String str, boolean status) {
            if (listener != null) {
                try {
                    listener.onBookUpdated(first, second, third, fourth, str, status);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onStart2() {
            if (listener != null) {
                try {
                    listener.onStart2();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onStop2() {
            if (listener != null) {
                try {
                    listener.onStop2();
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onPasswordError(String serverId, String serverName) {
            if (listener != null) {
                try {
                    listener.onPasswordError(serverId, serverName);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onNewerVersionAvailable(int versionCode) {
            if (listener != null) {
                try {
                    listener.onNewerVersionAvailable(versionCode);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void showToast(String message, int duration, boolean isCalibreConnect) {
            if (listener != null) {
                try {
                    listener.showToast(message, duration, isCalibreConnect);
                } catch (Throwable th) {
                }
            }
        }

        @Override
        public void onProbablyOutOfSpace() {
            if (listener != null) {
                try {
                    listener.onProbablyOutOfSpace();
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Callbacks run on whatever thread runs connectLoop, usually this one, so implementations that
     * touch views must post to the main thread.
     */
    public interface CommunicatorListener
    {
        void onConnected(boolean value);
        void onDisconnected();
        void onInvalidHost();
        void onCalibreBusy(String info);
        void onGeneralConnectionError();
        void onOperationCompleted();
        void onNewBooksFound(int count);
        void onMessage(String msg);
        void onCancel();
        void onDeviceInfo(int first, int second, String firstText, String secondText);
        void onStatusChanged(boolean status);
        void onFinished();
        void onBookUpdated(int first, int second, int third, int fourth, String str, boolean status);
        void onStart2();
        void onStop2();
        void onPasswordError(String serverId, String serverName);
        void onNewerVersionAvailable(int versionCode);
        void onProbablyOutOfSpace();
        void showToast(String message, int duration, boolean isCalibreConnect);
    }
}
