/*
 * Handles three service requests, each arriving as a ServiceMessage: list apps, get one app's
 * details, and get an app's user ratings. Each handler reads the JSON payload, fills in defaults
 * for missing parameters, calls the one shared FindAppsServiceImplOld instance and replies with
 * JSON text built by hand from each result object's toJSONString. init must run first, because it
 * passes the web-service URL and fixed account properties to that shared instance. The URL comes
 * from the findapps.webservice.url system property when that property is set. The details and
 * ratings handlers reply with error code FA00100 when appId is absent or empty; other failures
 * propagate as the declared exceptions.
 */
package com.belraria.findapps;

import com.belraria.findapps.data.AccountTokenInfo;
import com.belraria.findapps.data.AppDetail;
import com.belraria.findapps.data.AppSummary;
import com.belraria.findapps.data.FindAppsException;
import com.belraria.findapps.data.UserRating;
import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;

import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class implements FindApps service.
 */
public class FindAppsService extends LunaServiceThread {

    /**
     * Backend used by every handler; its guarded methods throw IllegalStateException until its
     * init has completed.
     */
    private FindAppsServiceImplOld oldFindAppsServiceImpl = new FindAppsServiceImplOld();

    @Override
    protected void init() {
        super.init();

        // These properties are handed to the web-service client's constructor inside the backend's
        // init: the service URL plus the account email and token.
        Properties properties = new Properties();
        properties.setProperty("webservice.url", System.getProperty("findapps.webservice.url", "http://appcatalog.example/appdiscoveryws/services/ws"));
        properties.setProperty("email", "service-account@mail.example");
        properties.setProperty("token", "REFRESH_TOKEN");
        // A FindAppsException here is printed and not rethrown, so the service thread keeps
        // starting; the backend's inited flag then stays false and every later handler call fails
        // with IllegalStateException.
        try {
            oldFindAppsServiceImpl.init(properties);

        } catch (FindAppsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /** Return the application list from findapps service.
     */
    public void getAppsList(ServiceMessage sMessage) throws JSONException, LSException, FindAppsException {

        // optInt and optString return 0 and an empty string for absent keys, so no parameter read
        // below is required.
        JSONObject msgParams = sMessage.getJSONPayload();
        System.out.println("Hello caller, here is the list for you.");
        System.out.println("The JSON msg is:" + msgParams.toString());
        // number and filter are only logged and are never passed to the backend.
        int np = msgParams.optInt("number");
        System.out.println("Number of params:" + np);
        String msgFilter = msgParams.optString("filter");
        System.out.println("The filter is:" + msgFilter);
        // Just get the values from palm service and send them to findapps server.
        String tagsName = msgParams.optString("tagsName");
        String searchText = msgParams.optString("searchText");
        String filterResults = msgParams.optString("filterCriterion");
        // An absent or empty filterCriterion falls back to NOT_BLACKLISTED, and an empty sortBy
        // likewise falls back to DATE_DESC below.
        if (null == filterResults || filterResults.equals("")) {
            filterResults = "NOT_BLACKLISTED";
        }
        String sortBy = msgParams.optString("sortBy");
        if (null == sortBy || sortBy.equals("")) {
            sortBy = "DATE_DESC";
        }
        // Both values are read as int and widened to long; a missing or zero count becomes 20, so
        // a payload of {"startPos":40} asks for startPos 40 with count 20.
        long startPos = msgParams.optInt("startPos");
        long count = msgParams.optInt("count");
        if (0 == count) {
            count = 20L;
        }

        // Besides returning the page, this call overwrites the backend's stored total count, which
        // getAppsTotalCount reports afterwards.
        List<AppSummary> appsList = oldFindAppsServiceImpl.getAppsList(tagsName, searchText, filterResults,
                                        sortBy, startPos, count);

        System.out.println("Hello caller, here is the list for you.");

        // Builds {"appSummary":[...]} from each summary's own JSON and wraps the whole text in
        // single quotes before replying; an empty list gives '{"appSummary":[]}'.
        StringBuilder respone = new StringBuilder();
        respone.append("'");
        respone.append("{\"appSummary\":");
        respone.append("[");
        // isFirst suppresses the separator before the first element, so two apps produce [a, b]
        // with no leading comma.
        boolean isFirst = true;
        for (AppSummary app : appsList) {
            if (isFirst) {
                isFirst = false;
            } else {
                respone.append(", ");
            }
           respone.append(app.toJSONString());
        }
        respone.append("]}");
        respone.append("'");
        System.out.println("Response - " + respone.toString());

        sMessage.respond(respone.toString());
    }

    /** Return the application details from findapps service.
     */
    public void getAppDetails(ServiceMessage sMessage) throws JSONException, LSException, FindAppsException {

        JSONObject msgParams = sMessage.getJSONPayload();
        System.out.println("The JSON msg for getAppDetails is:" + msgParams.toString());

        String appId = msgParams.optString("appId");
        // optString yields an empty string for a missing appId, which takes the error branch.
        if ((null != appId) && (! appId.equals(""))) {
            // Just get the values from palm service and send them to findapps server.
            AccountTokenInfo accountTokenInfo = getUserAccountInfo(msgParams);

            // Account values come from getUserAccountInfo, where request fields override the
            // defaults; a null detail from the web service surfaces as a RuntimeException from the
            // backend rather than as an error reply.
            AppDetail appDetails = oldFindAppsServiceImpl.getAppDetails(accountTokenInfo, appId);
            System.out.println("Hello caller, here is app details for you.");

            StringBuilder response = new StringBuilder();
            // The detail object is sent inside single quotes, the same framing the two list
            // handlers use.
            response.append("'");
            response.append(appDetails.toJSONString());
            response.append("'");
            System.out.println("Response - " + response.toString());
            sMessage.respond(response.toString());
        } else {
            sMessage.respondError("FA00100", "Application id not recieved.");
        }
    }

    /** Return the application user comments and ratings from findapps service.
     */
    public void getUserRatings(ServiceMessage sMessage) throws JSONException, LSException, FindAppsException {

        JSONObject msgParams = sMessage.getJSONPayload();
        System.out.println("The JSON msg for getUserRatings is:" + msgParams.toString());

        String appId = msgParams.optString("appId");
        if ((null != appId) && (! appId.equals(""))) {
            // Just get the values from palm service and send them to findapps server.
            long startPos = msgParams.optInt("startPos");
            // A missing count reads as 0 and is converted by the branch below.
            long count = msgParams.optInt("count");
            if (0 == count) {
                // -1 requests all comments
                count = -1L;
            }

            // Each rating is serialised by UserRating.toJSONString and joined into
            // {"userRating":[...]}, using the same separator and single-quote framing as
            // getAppsList.
            List<UserRating> userRatingsList = oldFindAppsServiceImpl.getUserRatings(appId, startPos, count);
            System.out.println("Hello caller, here is app user comments and ratings for you.");

            StringBuilder response = new StringBuilder();
            response.append("'");
            response.append("{\"userRating\":");
            response.append("[");
            boolean isFirst = true;
            for (UserRating rating : userRatingsList) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    response.append(", ");
                }
               response.append(rating.toJSONString());
            }
            response.append("]}");
            response.append("'");
            System.out.println("Response - " + response.toString());
            sMessage.respond(response.toString());
        } else {
            sMessage.respondError("FA00100", "Application id not recieved.");
        }
    }

    /**
     * Starts from a fixed default account and replaces token, deviceId, email and carrier one at a
     * time with any non-empty request value. For example, a request carrying only deviceId keeps
     * the default token, email and carrier.
     */
    private AccountTokenInfo getUserAccountInfo(JSONObject msgParams) {
        // Just get the values from palm service and send them to findapps server.
        AccountTokenInfo accountTokenInfo = new AccountTokenInfo
                    ("REFRESH_TOKEN", "IMEI:PALM_DEVICE",
                       "service-account@mail.example",  "ANYCARRIER");
        String token = msgParams.optString("token");
        if ((null != token) && (! token.equals(""))) {
            accountTokenInfo.setToken(token);
        }
        String deviceId = msgParams.optString("deviceId");
        if ((null != deviceId) && (! deviceId.equals(""))) {
            accountTokenInfo.setDeviceId(deviceId);
        }
        String email = msgParams.optString("email");
        if ((null != email) && (! email.equals(""))) {
            accountTokenInfo.setEmail(email);
        }
        String carrier = msgParams.optString("carrier");
        if ((null != carrier) && (! carrier.equals(""))) {
            accountTokenInfo.setCarrier(carrier);
        }
        return accountTokenInfo;

    }

}
