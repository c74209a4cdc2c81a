/*
 * Turns a call configuration message into a list of ICE server entries and passes that list, with
 * the call id, to the call manager. Each object in the iceServers array supplies one username and
 * one credential, which all of its urls share. Each url string may hold several addresses
 * separated by semicolons, so one server object can yield many entries.
 */
package com.jaltatia.vivaldi.internal;

import android.util.Log;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.acbrtc.PeerConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to initialise the TURN servers with the credential info.
 */
public class CallConfigMessageHandler extends BaseCallMessageHandler {

    private final String logTag = "CallConfigMessageHndlr";

    public CallConfigMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleMessage(JSONObject serverMessage) throws JSONException {
        String callID = serverMessage.getString("callId");

        JSONArray serverList = serverMessage.getJSONArray("iceServers");
        List<PeerConnection.IceServer> iceServers = new Vector<PeerConnection.IceServer>();

        for (int i = 0; i < serverList.length(); i++) {
            JSONObject server = (JSONObject) serverList.get(i);
            String username = server.getString("username");
            String credential = server.getString("credential");
            // Example: a server with urls ["a;b", "c"] yields three IceServer entries, all with
            // that server's username and credential.
            JSONArray urlList = server.getJSONArray("urls");
            for (int j = 0; j < urlList.length(); j++) {
                String url = urlList.getString(j);
                // The credential is masked with asterisks in both log lines; only the username and
                // the url are written out.
                Log.d(logTag, "handleServerMessage adding IceServer "
                        + username + " " + "****" + " " + url);
                if (url != null) {
                    username = username == null ? "" : username;
                    credential = credential == null ? "" : credential;
                    // Splits on ';' because one url entry may list several addresses;
                    // StringTokenizer skips empty tokens, so "a;;b" gives just a and b.
                    StringTokenizer urlTokenizer = new StringTokenizer(url, ";");
                    while (urlTokenizer.hasMoreTokens()) {
                        String serverUrl = urlTokenizer.nextToken();
                        Log.i(logTag, "TURN server added " + serverUrl + " - " + username + " " + "****");
                        PeerConnection.IceServer iceServer = new PeerConnection.IceServer(serverUrl, username, credential);
                        iceServers.add(iceServer);
                    }
                }
            }
        }

        Log.i(logTag, "TURN servers specified in CALL_CONFIG " + iceServers.size());

        // The call manager gets the list even when it is empty, for example when iceServers is an
        // empty array.
        getCallManager().handleCallConfig(callID, iceServers);
    }
}
