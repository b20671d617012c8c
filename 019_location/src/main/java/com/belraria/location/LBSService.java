/*
 * Declares what a location service offers: location replies, start and stop of tracking, uploads,
 * reverse-location lookup and its responses, and stopping tracking for one app.
 */
package com.belraria.location;

import com.belraria.luna.service.ServiceMessage;

public interface LBSService {

	public void replyWithRequestedLocation(ServiceMessage msg) throws IllegalArgumentException;
	public String getError();
	public void startTracking(ServiceMessage message);
	public void stopTracking();
	public void uploadLocation();
	public void getReverseLocation(ServiceMessage message);
    void sendResponseForRevLocation(ServiceMessage serviceMessage, String s, String s1, String s2, String s3, String s4, String s5, String s6, boolean flag);
    void sendResponseForLocation(LBSLocation lbslocation, ServiceMessage serviceMessage);
    public void checkIfNeedToStopTracking(String appID);

}
