/*
 * Runs a background thread that queues API commands, sends each one as an HTTP request through one
 * shared Apache HttpClient, parses the JSON reply and reports the outcome as broadcasts limited to
 * this app. Callers add commands with addCommand, and the thread's looper drains the queue on a
 * 100 ms tick. For each command, executeCommand sends it and turns the body into data, a Success
 * or an Error, and handleResult then caches the data and broadcasts it. Login replies set the
 * client timeouts and queue follow-up loads, and an idle timer raises a session-expire broadcast.
 * The session cookie can be saved, cleared and restored through a serializable copy.
 */
package com.jaldevan.secure.email.core.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.collections.PublicKeyCollection;
import com.jaldevan.secure.email.confideskserverapi.collections.StorageObjectCollection;
import com.jaldevan.secure.email.confideskserverapi.models.Datacenter;
import com.jaldevan.secure.email.confideskserverapi.models.Error;
import com.jaldevan.secure.email.confideskserverapi.models.LoginResponse;
import com.jaldevan.secure.email.confideskserverapi.models.Success;
import com.jaldevan.secure.email.confideskserverapi.models.filestorage.StorageObject;
import com.jaldevan.secure.email.core.APICommand;
import com.jaldevan.secure.email.core.APICommand.CommandType;
import com.jaldevan.secure.email.core.Actions;
import com.jaldevan.secure.email.core.BigMessageException;
import com.jaldevan.secure.email.core.CacheManager;
import com.jaldevan.secure.email.core.JaldevanConstants;
import com.jaldevan.secure.email.core.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Thread so that run() can own a Looper. Commands are added from other threads, but each
 * one is executed, parsed and reported on this thread, one at a time, in queue order.
 */
public class HttpRequestSender extends Thread{

    /**
     * Drains the whole queue in one pass, because the loop re-reads the size after each command.
     * Commands queued while a result is handled, such as the settings loads after a login,
     * therefore run in the same pass. Afterwards it checks for idleness and reschedules itself on
     * the same handler.
     */
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            while (commands.size() > 0) {
                // The command leaves the queue before it runs; checkDatacenter and handleResult
                // rely on this when they put it back or take it out again.
                APICommand command = commands.remove(0);
                CObject result = executeCommand(command);
                handleResult(command, result);
                // Stamped after the result is handled, so the idle timer in checkSession counts
                // from the end of the last command, not its start.
                lastExecutedCommandTime = System.currentTimeMillis();
            }
            // Runs on every tick, even with an empty queue, which is what lets an idle session
            // expire without any traffic.
            checkSession();
            if (running) {
                // Reposts only while running; once stopSender clears the flag and removes the
                // callbacks, the chain of 100 ms ticks ends.
                sendHandler.postDelayed(sendRunnable, 100);
            }
        }
    };
    /**
     * The session lifetime is multiplied by this factor wherever it is compared with millisecond
     * clocks or used as a millisecond timeout.
     */
    private static final int MILLIS = 1000;
    /**
     * Used for localized error strings, for the package name that limits broadcasts, and for
     * sending them.
     */
    private Context context;
    /**
     * The shared client. makeRequest creates it lazily, and setConnectionTimeout creates it if it
     * is still null; its cookie store backs the session methods at the end of the class.
     */
    private DefaultHttpClient httpClient;
    /**
     * Shared between callers of addCommand and the sender thread; index 0 is the next command to
     * run.
     */
    private List<APICommand> commands;
    /**
     * Bound to this thread's Looper in run(), so it is null before run() starts and after
     * stopSender.
     */
    private Handler sendHandler;
    /**
     * Set on the sender thread in run() and cleared by stopSender; it only decides whether the
     * runnable reposts itself.
     */
    private boolean running;
    /**
     * Wall-clock milliseconds, reset by setLoggedIn and after each executed command, and read by
     * checkSession.
     */
    private long lastExecutedCommandTime;
    /**
     * Gates the idle check. sendSessionExpire clears it, so the expiry broadcast goes out once
     * until setLoggedIn(true) is called again.
     */
    private boolean loggedIn;

    /**
     * Only prepares the queue and names the thread; no handler exists until start() leads to
     * run().
     */
    public HttpRequestSender(Context context) {
        this.context = context;
        // The wrapper guards single list calls; the compound check-then-insert in addCommand is
        // guarded by synchronizing on this object.
        commands = Collections.synchronizedList(new ArrayList<>());
        setName(HttpRequestSender.class.getSimpleName());
    }

    @Override
    public void run() {
        super.run();
        running = true;
        // Looper.prepare must come before the Handler is created, because the Handler binds to the
        // calling thread's Looper and its constructor throws when there is none.
        Looper.prepare();
        sendHandler = new Handler();
        sendHandler.post(sendRunnable);
        // Blocks here, running posted callbacks until stopSender quits the looper; then run()
        // returns and the thread ends.
        Looper.loop();
    }

    /**
     * Synchronized so the size check and the insert act as one step. On an empty queue a logout is
     * simply appended, which puts it first anyway.
     */
    public synchronized void addCommand(APICommand command) {
        if (command.getType() == CommandType.LOGOUT && commands.size() > 0) {//a logout goes to the front of the queue
            commands.add(0, command);
        } else {
            commands.add(command);
        }
    }

    /**
     * Dereferences sendHandler, so it must only be called once run() has created the handler.
     */
    public synchronized void stopSender() {
        running = false;
        sendHandler.removeCallbacks(sendRunnable);
        // Quitting the looper makes Looper.loop return on the sender thread so that run() can
        // finish.
        sendHandler.getLooper().quit();
        sendHandler = null;
    }

    /**
     * Starts (or stops) watching the session for idleness, from now.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        // Resetting the stamp here keeps time spent before login from counting toward the idle
        // limit.
        lastExecutedCommandTime = System.currentTimeMillis();
    }

    private void checkSession() {
        // With a lifetime of 300, this fires once 300 * 1000 - 100 = 299,900 ms have passed since
        // the last command or setLoggedIn. A lifetime of Long.MIN_VALUE disables the check, as do
        // a missing or non-authenticated login response or loggedIn being false.
        if (CacheManager.getInstance().getLoginResponse() != null &&
                CacheManager.getInstance().getLoginResponse().getAuthenticate() == LoginResponse.AuthType.YES &&
                CacheManager.getInstance().getLoginResponse().getSessionLifetime() != Long.MIN_VALUE &&
                System.currentTimeMillis() - lastExecutedCommandTime >= CacheManager.getInstance().getLoginResponse().getSessionLifetime() * MILLIS - 100 &&
                loggedIn) {
            sendSessionExpire(null);
        }
    }

    /** @param error the server's own end of the session, or null when it idled out */
    private void sendSessionExpire(Error error) {
        // The Error is stored under Actions.TAG_EXTRA, and setPackage keeps the broadcast inside
        // this app.
        Intent intent = new Intent(Actions.SESSION_EXPIRE);
        intent.putExtra(Actions.TAG_EXTRA, error);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        // Clearing the flag stops checkSession from repeating the broadcast on the next 100 ms
        // tick.
        loggedIn = false;
    }

    /**
     * The result may be null, for example when a SESSION_REFRESH reply fails to parse. Null
     * matches neither instanceof test, so it goes to handleCoreObject.
     */
    private void handleResult(APICommand command, CObject result) {
        if (command.getType() == CommandType.LOGOUT) {//drop the queued commands
            commands.clear();
            loggedIn = false;
        }
        if (result instanceof Error && getCurrentDatacenter() == null) {//the command queued again behind the datacenters fails with them
            commands.remove(command);
        }
        // Success and Error objects are dispatched first; anything else is treated as command
        // data.
        if (result instanceof Success) {
            handleSuccess(command, (Success) result);
        } else if (result instanceof Error) {
            handleError(command, (Error) result);
        } else {
            try {
                handleCoreObject(command, result);
            } catch (Exception e) {
                // Any exception while casting or caching the data, such as a ClassCastException,
                // becomes an ERROR broadcast instead of propagating out of the runnable.
                handleError(command, new Error(new String[]{e.getLocalizedMessage()}));
            }
        }
    }

    private void handleSuccess(APICommand command, Success result) {
        Intent intent = new Intent(Actions.SUCCESS);
        // Receivers tell replies apart by the command type under MESSAGE, and COMMAND_EXTRA
        // returns the command's own serializable extras.
        intent.putExtra("MESSAGE", command.getType());
        intent.putExtra("EXTRA", result);
        intent.putExtra("COMMAND_EXTRA", command.getSerializableExtras());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void handleError(APICommand command, Error error) {
        // A redirect to "/auth/login" while online means the server ended the session, so it
        // becomes a session-expire broadcast. A LOGOUT is excluded, and when offline the redirect
        // is reported as an ordinary error.
        if (!CacheManager.getInstance().isOffline() && command.getType() != CommandType.LOGOUT && TextUtils.equals(error.getRedirectURL(), "/auth/login")) {
            sendSessionExpire(error);
        } else {
            Intent intent = new Intent(Actions.ERROR);
            intent.putExtra("MESSAGE", command.getType());
            intent.putExtra("EXTRA", error);
            if (command.getParams() != null) {
                // The NameValuePairs are copied into a HashMap so they can travel as a
                // Serializable extra; a repeated name keeps its last value.
                HashMap<String, String> params = new HashMap<>();
                for (NameValuePair pair : command.getParams()) {
                    params.put(pair.getName(), pair.getValue());
                }
                intent.putExtra("COMMAND_PARAMS", params);
            }
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Every path ends in exactly one broadcast, Actions.OK by default. Each case decides what goes
     * into the cache and which extras are attached, and types with no case are broadcast with no
     * extras.
     */
    private void handleCoreObject(APICommand command, CObject result) throws Exception {
        Intent intent = new Intent(Actions.OK);
        switch (command.getType()) {
            case CommandType.GET_DATACENTERS:
                CacheManager.getInstance().add(result);
                intent.putExtra("MESSAGE", CommandType.GET_DATACENTERS);
                break;
            case CommandType.LOGIN:
            case CommandType.VERIFICATION_IMAGE:
            case CommandType.VERIFICATION_SMS:
            case CommandType.VERIFICATION_SMS_IMAGE:
                handleLoginResponse(command, result, intent, false);
                break;
            case CommandType.VERIFICATION_CSE:
                handleLoginResponse(command, result, intent, true);
                break;
            case CommandType.FILE_STORAGE_LIST_FILES:
            case CommandType.FILE_STORAGE_INFO:
            case CommandType.MAIL_VIEW_EMAIL:
                CacheManager.getInstance().add(result);
                intent.putExtra("MESSAGE", command.getType());
                intent.putExtra("EXTRA", result);
                break;
            case CommandType.FILE_STORAGE_LIST_TRASH:
                CacheManager.getInstance().add(result);
                intent.putExtra("MESSAGE", CommandType.FILE_STORAGE_LIST_TRASH);
                break;
            case CommandType.MAIL_REPLY_TO:
            case CommandType.MAIL_FORWARD:
            case CommandType.CSE_SHARE_KEY:
            case CommandType.CSE_GET_SHARED_KEY:
                intent.putExtra("MESSAGE", command.getType());
                intent.putExtra("EXTRA", result);
                break;
            case CommandType.MAIL_CHECK_EXTERNAL_MAIL_STATUS:
                // Only this type changes the action, so its receivers listen for CHECK_EMAIL
                // rather than OK.
                intent.setAction(Actions.CHECK_EMAIL);
                intent.putExtra("MESSAGE", command.getType());
                intent.putExtra("EXTRA", result);
                break;
            case CommandType.PK_GET_IDS:
                PublicKeyCollection publicKeys = (PublicKeyCollection) result;
                if (!publicKeys.isEmpty()) {
                    // The first key's entry id is used as the contact id for the whole collection.
                    // An empty result leaves the contacts untouched, and this case sets no MESSAGE
                    // extra.
                    long contactId = publicKeys.get(0).getEntryId();
                    CacheManager.getInstance().getContacts().getById(contactId).setPublicKeys(publicKeys);
                }
                break;
            case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
            case CommandType.FILE_STORAGE_DOWNLOAD_FILE_INTERNAL:
                intent.putExtra("MESSAGE", command.getType());
                intent.putExtra("EXTRA", result);
                if (command.getExtra() != null) {
                    intent.putExtra("COMMAND_EXTRA", command.getExtra().toString());
                }
                break;
            case CommandType.MAIL_LIST_FOLDER_MAILS:
                // The extra is the Pair that parseCoreObject also reads. Its first element is
                // attached here before control falls into the caching cases below.
                intent.putExtra("EXTRA", (String) ((Pair) command.getExtra()).first);
                // fall through
            case CommandType.MAIL_LIST_FOLDERS:
            case CommandType.SIGNATURES_GET_ALL:
            case CommandType.SETTINGS_GET:
            case CommandType.CONTACTS_LIST_GROUPS:
            case CommandType.CONTACTS_LIST_ITEMS:
            case CommandType.FILE_STORAGE_SHARE_OWNERS:
                CacheManager.getInstance().add(result);
                intent.putExtra("MESSAGE", command.getType());
                break;
            case CommandType.FILE_STORAGE_SHARED_FILES:
                // Shared files are stored per owner in the shared-data store rather than added to
                // the main cache.
                CacheManager.getInstance().getSharedData().addContentForOwner((StorageObjectCollection) result);
                intent.putExtra("MESSAGE", command.getType());
                break;
            default:
                break;
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Used by every login and verification reply; isCseUser is true only for VERIFICATION_CSE.
     */
    private void handleLoginResponse(APICommand command, CObject result, Intent intent, boolean isCseUser) throws Exception {
        LoginResponse loginResponse = (LoginResponse) result;
        CacheManager.getInstance().add(result);
        CacheManager.getInstance().getUser().setCseUser(isCseUser);
        CacheManager.getInstance().getUser().setId(loginResponse.getUid());
        // The long lifetime is cast to int before scaling, so Long.MIN_VALUE becomes 0 and gives
        // zero timeouts, while a lifetime of 300 gives 300,000 ms.
        setConnectionTimeout((int) loginResponse.getSessionLifetime());
        intent.putExtra("MESSAGE", command.getType());
        // The loads are appended behind any queued commands and still run within the current drain
        // of the queue.
        addSettingLoadCommands(loginResponse);
    }

    /**
     * The single creation point, called by makeRequest with null params and by
     * setConnectionTimeout with timeout params.
     */
    private DefaultHttpClient createHttpClient(HttpParams params) {
        return new DefaultHttpClient(params);
    }

    /**
     * Sets the connection and socket timeouts to the session lifetime.
     */
    private synchronized void setConnectionTimeout(int sessionLifetime) {
        // A fresh params object replaces the client's whole parameter set, not only these two
        // timeouts.
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = sessionLifetime * MILLIS;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = sessionLifetime * MILLIS;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        if (httpClient == null) {
            httpClient = createHttpClient(httpParameters);
        } else {
            // Keeps the same client, and with it the cookie store holding the session cookie,
            // while changing its timeouts.
            httpClient.setParams(httpParameters);
        }
    }

    private void addSettingLoadCommands(LoginResponse response) {
        // Only a reply whose authentication is YES queues the settings and signature loads; any
        // other value queues nothing.
        if (response.getAuthenticate() == LoginResponse.AuthType.YES) {
            addCommand(new APICommand(CommandType.SETTINGS_GET));
            addCommand(new APICommand(CommandType.SIGNATURES_GET_ALL));
        }
    }

    /**
     * Executes commands using one of the available methods
     * and then serializes result to CObject class
     * or to Error class
     *
     * @param command command to execute
     * @return command result in a serialized way
     */
    private CObject executeCommand(APICommand command) {
        // Every outcome becomes one value for handleResult: parsed data, a Success, or an Error
        // with a localized message. The checked exceptions caught below are never passed on to the
        // caller.
        CObject result = null;
        try {
            HttpResponse httpResponse = makeRequest(command);
            if (httpResponse != null) {
                JSONObject response = responseToJson(httpResponse);
                result = parseJsonResponse(command, response);
            } else {
                // A null response from the client is reported as an Error rather than parsed.
                result = new Error(new String[]{context.getString(R.string.error_can_not_retrieve_response)});
            }
        } catch (IOException e) {
            Log.e("JALDEVAN_DEBUG", String.valueOf(e.getMessage()));
            result = new Error(new String[]{context.getString(R.string.error_bad_connection)});
        } catch (RequestExecutionException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            e.printStackTrace();
            result = new Error(new String[]{e.getMessage()});
        } catch (JSONException e) {
            Log.e("JALDEVAN_DEBUG", e.getMessage());
            // A SESSION_REFRESH whose body is not valid JSON yields null instead of an Error, so
            // no ERROR broadcast goes out. handleCoreObject then reaches its default case and
            // broadcasts OK with no extras.
            if (command.getType() == CommandType.SESSION_REFRESH) {
                result = null;
            } else {
                result = new Error(new String[]{context.getString(R.string.error_can_not_parse)});
            }
        } catch (BigMessageException e) {
            if (e.getMessage() != null) {
                Log.e("JALDEVAN_DEBUG", e.getMessage());
            }
            result = new Error(new String[]{context.getString(R.string.error_big_message)});
        }
        return result;
    }

    /**
     * Makes HTTP request
     *
     * @param command command to execute
     * @return server response
     * @throws IOException if connection lost
     */
    private HttpResponse makeRequest(APICommand command) throws IOException {
        // Creates a client with no params when a command runs before any login reply has set the
        // timeouts.
        if (httpClient == null) {
            httpClient = createHttpClient(null);
        }
        // May return a GET_DATACENTERS command in place of the given one, after putting the given
        // one back at the head of the queue.
        APICommand httpCommand = checkDatacenter(command);
        // Datacenter listing always goes to the fixed server URL. Every other command goes to the
        // current datacenter, whose existence checkDatacenter has just confirmed.
        HttpRequestBase request = HttpRequestGenerator.generateRequest(
                httpCommand.getType() == CommandType.GET_DATACENTERS ?
                        JaldevanConstants.getServerURL() :
                        getCurrentDatacenter().getUrl(),
                httpCommand);
        return httpClient.execute(request);
    }

    /**
     * The user's own datacenter comes first, and the current entry of the cached datacenter list
     * is the fallback; null means neither is known.
     */
    private Datacenter getCurrentDatacenter() {
        Datacenter datacenter = CacheManager.getInstance().getUser().getDatacenter();
        if (datacenter == null) {
            datacenter = CacheManager.getInstance().getDatacenters().getCurrentDatacenter();
        }
        return datacenter;
    }

    private APICommand checkDatacenter(APICommand command) {
        APICommand result = command;
        // When no datacenter is known and MAIL_LIST_FOLDERS runs, it goes back to index 0 and
        // GET_DATACENTERS is sent in its place.
        if (getCurrentDatacenter() == null) {
            if (command.getType() != CommandType.GET_DATACENTERS) {
                // Index 0 makes the displaced command the next one taken from the queue.
                commands.add(0, command);
                result = new APICommand(CommandType.GET_DATACENTERS);
            }
        }
        return result;
    }

    /**
     * Checks if server returned valid HTTP response, reads the content, deletes the server prefix, and serializes JSONObject from string.
     *
     * @param httpResponse server response to parsing
     * @return JSONObject
     * @throws RequestExecutionException if the HTTP response status code is not in [200;300) range,
     *                                   JSONException - if JSON object serialization error.
     * @throws IOException               - if connection lost
     */
    private JSONObject responseToJson(HttpResponse httpResponse) throws RequestExecutionException, JSONException, IOException {
        // The status is checked before reading, so the body of a non-2xx reply is never read.
        StringBuilder builder = new StringBuilder();
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // A status of 404 throws with the localized connection-failed text followed by 404, and
        // executeCommand turns that message into an Error.
        if (statusCode < 200 || statusCode >= 300) {
            throw new RequestExecutionException(context.getString(R.string.error_connection_failed) + statusCode);
        }

        InputStream content = httpResponse.getEntity().getContent();
        InputStreamReader inputStreamReader = new InputStreamReader(content);
        BufferedReader reader = new BufferedReader(inputStreamReader);

        String line;
        // readLine drops line breaks, so a multi-line body is joined into a single line before
        // parsing.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }

        content.close();
        inputStreamReader.close();
        reader.close();

        // strip the 8-character server prefix
        builder = builder.delete(0, 8);
        // StringBuilder.delete clamps the end index to the length, so a body of 8 characters or
        // fewer becomes empty. JSONObject then throws JSONException, which executeCommand reports
        // as a parse error.
        return new JSONObject(builder.toString());
    }

    /**
     * Checks if JSON contains error or success, and parses this object
     * otherwise parsing the main command data
     *
     * @param command      type of command to parsing
     * @param jsonResponse server response to parsing
     * @return CObject\Error\Success obtained from server response
     * @throws JSONException - if exception happened while JSON parsing
     * @throws IOException - if connection lost
     * @throws BigMessageException - in case of big message error
     */
    private CObject parseJsonResponse(
            APICommand command, JSONObject jsonResponse)
            throws JSONException, IOException, BigMessageException {
        // The checks run in order. An "ok" envelope whose response holds success is unwrapped to
        // that inner object; then a top-level success key is tried, then "result":"error".
        // Anything else, including an "ok" envelope without an inner success, is treated as
        // command data.
        if (jsonResponse.has("result") && "ok".equals(jsonResponse.getString("result")) &&
                jsonResponse.has("response") && jsonResponse.getJSONObject("response").has("success")) {
            return parseSuccess(jsonResponse.getJSONObject("response"));
        } else if (jsonResponse.has("success")) {
            return parseSuccess(jsonResponse);
        } else if (jsonResponse.has("result") && "error".equals(jsonResponse.getString("result"))) {
            return parseError(jsonResponse);
        } else {
            return parseCoreObject(command, jsonResponse);
        }
    }

    /**
     * parses an JSONobject into a Success object.
     *
     * @param jsonResponse server's response
     * @return Success object
     * @throws JSONException if JSON parsing was failed
     */
    private Success parseSuccess(JSONObject jsonResponse) throws JSONException {
        return JsonParser.parseSuccess(jsonResponse);
    }

    /**
     * parses an JSONobject into a Error object.
     */
    private Error parseError(JSONObject jsonResponse) throws JSONException {
        return JsonParser.parseError(jsonResponse);
    }

    /**
     * Parses the command data into objects based on the command type.
     *
     * @param command      command whose response is parsed
     * @param jsonResponse to parsing
     * @return CObject or serial CObjects
     * @throws JSONException - if JSON parsing failed
     * @throws IOException - if connection lost
     * @throws BigMessageException - in case of big message parsing error
     */
    private CObject parseCoreObject(APICommand command, JSONObject jsonResponse) throws JSONException, IOException, BigMessageException {
        CObject response;
        // The command type picks the parser and the part of the body it reads, mostly the object
        // under "response". Types with no case yield null, which handleResult treats as data.
        switch (command.getType()) {
            case CommandType.GET_DATACENTERS:
                response = JsonParser.parseDatacenters(jsonResponse);
                break;
            case CommandType.LOGIN:
            case CommandType.VERIFICATION_IMAGE:
            case CommandType.VERIFICATION_SMS:
            case CommandType.VERIFICATION_SMS_IMAGE:
            case CommandType.VERIFICATION_CSE:
                response = JsonParser.parseLoginResponse(jsonResponse);
                break;
            case CommandType.MAIL_LIST_FOLDER_MAILS:
                // The command must carry this Pair as its extra. Its two elements go straight to
                // the mailbox parser.
                Pair<String, Integer> sortingDetails = (Pair<String, Integer>) command.getExtra();
                response = JsonParser.parseMailboxMessages(jsonResponse.getJSONObject("response"), sortingDetails.first, sortingDetails.second);
                break;
            case CommandType.MAIL_VIEW_EMAIL:
                response = JsonParser.parseMessageData(jsonResponse.getJSONObject("response"));
                break;
            case CommandType.CONTACTS_LIST_ITEMS:
                response = JsonParser.parseContacts(jsonResponse.getJSONObject("response").getJSONArray("items"));
                break;
            case CommandType.CONTACTS_LIST_GROUPS:
                response = JsonParser.parseGroups(jsonResponse.getJSONObject("response").getJSONArray("groups"));
                break;
            case CommandType.SIGNATURES_GET_ALL:
                response = JsonParser.parseSignatures(jsonResponse.getJSONObject("response").getJSONArray("signatures"));
                break;
            case CommandType.MAIL_REPLY_TO:
                response = JsonParser.parseMailboxReplyObject(jsonResponse.getJSONObject("response"));
                break;
            case CommandType.MAIL_FORWARD:
                response = JsonParser.parseMailboxForwardObject(jsonResponse.getJSONObject("response"));
                break;
            case CommandType.SETTINGS_GET:
                response = JsonParser.parseMailSettings(jsonResponse.getJSONObject("response"));
                break;
            case CommandType.MAIL_CHECK_EXTERNAL_MAIL_STATUS:
                response = JsonParser.parseCheckEmailResponses(jsonResponse.getJSONObject("response").getJSONArray("checks"));
                break;
            case CommandType.MAIL_LIST_FOLDERS:
                response = JsonParser.parseMailboxFolders(jsonResponse.getJSONObject("response"));
                break;
            case CommandType.FILE_STORAGE_LIST_FILES:
            case CommandType.FILE_STORAGE_LIST_TRASH:
                // The extra's string form must parse as an int; it is passed to the storage parser
                // along with the response.
                int folderID = Integer.parseInt(command.getExtra().toString());
                response = JsonParser.parseStorageObjects(folderID, jsonResponse.getJSONObject("response"));
                break;
            case CommandType.PK_GET_IDS:
                response = JsonParser.parsePublicKeys(jsonResponse.getJSONObject("response"));
                break;
            case CommandType.FILE_STORAGE_DOWNLOAD_FILE:
            case CommandType.FILE_STORAGE_DOWNLOAD_FILE_INTERNAL:
                response = JsonParser.parseDownloadResponse(jsonResponse.getJSONObject("response"));
                break;
            case CommandType.FILE_STORAGE_INFO:
                response = JsonParser.parseStorageObject(jsonResponse.getJSONObject("response"));
                break;
            case CommandType.FILE_STORAGE_SHARE_OWNERS:
                response = JsonParser.parseSharedOwners(jsonResponse.getJSONObject("response").getJSONArray("items"));
                break;
            case CommandType.FILE_STORAGE_SHARED_FILES:
                int id = Integer.parseInt(command.getExtra().toString());
                response = JsonParser.parseStorageObjects(id, jsonResponse.getJSONObject("response"));
                // Every object from the shared listing is flagged as shared before it is returned
                // for caching.
                for (StorageObject object : ((StorageObjectCollection) response)) {
                    object.setShared(true);
                }
                break;
            default:
                response = null;
                break;
        }
        return response;
    }

    /**
     * Returns a serializable copy of the first cookie named "PHPSESSID", or null when none is
     * stored. httpClient must already exist, which is the case after the first request.
     */
    public Serializable getSessionCookie() {
        List<Cookie> cookies = httpClient.getCookieStore().getCookies();
        for (Cookie cookie : cookies) {
            if (TextUtils.equals(cookie.getName(), "PHPSESSID")) {
                return new SerializableCookie(cookie);
            }
        }
        return null;
    }

    public void releaseSession() {
        // Removes every cookie in the store, not only the session cookie.
        httpClient.getCookieStore().clear();
    }

    public void restoreSession(Serializable serializable) {
        if (serializable != null) {
            // Accepts only a value produced by getSessionCookie; any other Serializable fails this
            // cast.
            SerializableCookie serializableCookie = (SerializableCookie) serializable;
            httpClient.getCookieStore().addCookie(serializableCookie.toCookie());
        }
    }


    /**
     * Simple Wrapper for {@link org.apache.http.cookie.Cookie} that allows it to be serialized.
     */
    private static class SerializableCookie implements Serializable {
        /**
         * Only these eight properties are carried over, so other attributes of the source cookie,
         * such as its ports, are not kept across a round trip.
         */
        private final String name;
        private final String value;
        private final String comment;
        private final Date expiryDate;
        private final String domain;
        private final String path;
        private final boolean secure;
        private final int version;


        /**
         * The values are read once at construction, so the string and primitive fields do not
         * follow later changes to the source cookie.
         */
        public SerializableCookie(Cookie c) {
            super();
            name = c.getName();
            value = c.getValue();
            comment = c.getComment();
            expiryDate = c.getExpiryDate();
            domain = c.getDomain();
            path = c.getPath();
            secure = c.isSecure();
            version = c.getVersion();
        }

        /**
         * Rebuilds a BasicClientCookie from the eight stored values so restoreSession can add it
         * back to the client's cookie store.
         */
        public Cookie toCookie() {
            BasicClientCookie clientCookie = new BasicClientCookie(name, value);
            clientCookie.setComment(comment);
            clientCookie.setExpiryDate(expiryDate);
            clientCookie.setDomain(domain);
            clientCookie.setPath(path);
            clientCookie.setSecure(secure);
            clientCookie.setVersion(version);
            return clientCookie;
        }
    }

    /**
     * An inner class, so an enclosing HttpRequestSender instance is needed to construct it. Its
     * sockets come from its own TLS context, and layered sockets also get a hostname check.
     */
    public class HostVerifyingSSLSocketFactory extends SSLSocketFactory {
        /**
         * Field initializers run after super(truststore) and before the constructor body.
         * getInstance can throw NoSuchAlgorithmException here, so every constructor must declare
         * it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public HostVerifyingSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            // The truststore configures the inherited factory, but the sockets this class returns
            // come from sslContext.
            super(truststore);

            // default trust managers validate the server certificate chain
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps an already connected plain socket in TLS for the given host and port;
            // autoClose decides whether closing the TLS socket also closes the underlying one.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // Uses the verifier inherited from SSLSocketFactory. On a host mismatch an exception
            // propagates, so the socket is not returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from the same context, which the caller connects
            // later.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
