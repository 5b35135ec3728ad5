/*
 * Receives the result of the publish_actions check, followed by a completion signal.
 */
package com.evratia.horoscopes.fb;

public interface IPublishActionsPermission {
	public void onResponseParsed(boolean isGranted);
	public void onComplete();
}
