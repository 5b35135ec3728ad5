/*
 * Asks the Graph API for the user's grants on /me/permissions and reports through
 * IPublishActionsPermission whether publish_actions is granted.
 */
package com.evratia.horoscopes.fb;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.evratia.horoscopes.utils.Logging;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishActionsPermission {

	public static void makeRequest(Session session, final IPublishActionsPermission callback) {
		// With a session that is not open, no request is made and neither callback fires.
		if (session.isOpened()) {
			Request.Callback cb = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					try {
						JSONArray jpermissions = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
						if (jpermissions != null && jpermissions.length() > 0) 
						{
							JSONObject perms = (JSONObject) jpermissions.get(0);
							boolean isGranted = false;
							// The grant counts only when the first permission entry has
							// publish_actions equal to "1"; a missing or null key counts as not
							// granted.
							if (!perms.isNull("publish_actions")) {
								isGranted = perms.getString("publish_actions").equals("1");
							}
							callback.onResponseParsed(isGranted);
						}
					} catch (Exception e) {
						Logging.log("FB", e.getMessage());
					}
					// Runs after every response, even when parsing threw or the data list was
					// empty and onResponseParsed was skipped.
					callback.onComplete();
				}
			};
			Request request = new Request(session, "/me/permissions", null, HttpMethod.GET, cb);
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}
	}
}
