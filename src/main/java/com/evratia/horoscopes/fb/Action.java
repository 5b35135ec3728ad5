package com.evratia.horoscopes.fb;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.evratia.horoscopes.utils.Registry;

import java.util.ArrayList;

import org.json.JSONObject;

public class Action {
	public String endpoint;
	public String type;
	public String url;
	
	/**
	 * Fields stay null if the JSON is malformed or lacks a key; isValid reports that.
	 */
	public Action(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			endpoint = jo.getString("endpoint");
			type = jo.getString("type");
			url = jo.getString("url");
		} catch (Exception ignore) {}
	}
	public boolean isValid(){
		return !(endpoint == null || type == null || url == null);
	}
	
	/**
	 * Invalid actions, and any action without an open session holding publish_actions, are skipped
	 * silently. Each remaining action posts asynchronously and its response is ignored.
	 */
	public static void publish(ArrayList<Action> actions) {
		for(int row=0; row<actions.size(); row++){
			Action action = actions.get(row);
			Session session = Session.getActiveSession();
			
			if (!action.isValid() || session == null || !session.isOpened() ||
					!session.getPermissions().contains("publish_actions")) {
				continue;
			}
	        // Create the request and set the HTTP method
	        final Bundle params = new Bundle();
	        params.putString("access_token", Registry.getFBAccessToken());
	        // The action type becomes the parameter name and the url its value.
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
