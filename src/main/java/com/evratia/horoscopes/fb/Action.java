/*
 * Parses a Facebook Graph action (endpoint, parameter type, URL) from JSON and posts actions
 * through the active session. putJSONs stores each array item as a string, and fromJSONs rebuilds
 * Action objects from those strings for publish to send.
 */
package com.evratia.horoscopes.fb;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.evratia.horoscopes.utils.Registry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	public String endpoint;
	public String type;
	public String url;
	
	/**
	 * If the JSON does not parse or lacks one of the three keys, the exception is dropped and the
	 * remaining fields stay null, which makes isValid return false.
	 */
	public Action(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			endpoint = jo.getString("endpoint");
			type = jo.getString("type");
			url = jo.getString("url");
		} catch (Exception ignore) {}
	}
	/**
	 * Actions are kept as JSON strings, since an Action is not Serializable and entities are.
	 */
	public static void putJSONs(JSONArray items, ArrayList<String> out) throws JSONException {
		for (int i = 0; i < items.length(); i++) {
			out.add(items.getJSONObject(i).toString());
		}
	}
	public static ArrayList<Action> fromJSONs(ArrayList<String> jsons) {
		ArrayList<Action> result = new ArrayList<Action>();
		for (String json : jsons) {
			result.add(new Action(json));
		}
		return result;
	}
	public boolean isValid(){
		return !(endpoint == null || type == null || url == null);
	}
	
	public static void publish(ArrayList<Action> actions) {
		for(int row=0; row<actions.size(); row++){
			Action action = actions.get(row);
			Session session = Session.getActiveSession();
			
			// The session is read again for every action. An invalid action, a missing or closed
			// session, or a missing publish_actions grant skips that action without any report.
			if (!action.isValid() || session == null || !session.isOpened() ||
					!session.getPermissions().contains("publish_actions")) {
				continue;
			}
	        // Create the request and set the HTTP method
	        final Bundle params = new Bundle();
	        params.putString("access_token", Registry.getFBAccessToken());
	        // The action's type becomes the parameter name and its URL the value, so type
	        // "article" posts article=<url> to the endpoint.
	        params.putString(action.type, action.url);
	        Request.Callback callback = new Request.Callback() {
	            public void onCompleted(Response response) {}
	        };
	        Request request = new Request(session, action.endpoint, params, HttpMethod.POST, callback);
	        // Execute the request asynchronously.
	        RequestAsyncTask task = new RequestAsyncTask(request);
	        task.execute();
		}
	}
}
