/*
 * Wraps FindAppsWebServiceOld so that callers get lists instead of arrays, and a RuntimeException
 * instead of a null detail or image result. init must be called first: it stores the properties,
 * builds the web-service client and sets inited. Every method except getAppsTotalCount throws
 * IllegalStateException until then. The list and detail lookups pass the fixed locale en_US.
 * getAppsList also records the total count it receives, and getAppsTotalCount later returns that
 * number.
 */
package com.belraria.findapps;

import com.belraria.findapps.data.AccountTokenInfo;
import com.belraria.findapps.data.AppDetail;
import com.belraria.findapps.data.AppList;
import com.belraria.findapps.data.AppSummary;
import com.belraria.findapps.data.Category;
import com.belraria.findapps.data.FindAppsException;
import com.belraria.findapps.data.ImageData;
import com.belraria.findapps.data.UserRating;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class FindAppsServiceImplOld {

    /**
     * Total reported by the most recent getAppsList call; it is 0 until one completes and is
     * overwritten by each later call.
     */
    private long previousListAppTotalCount = 0;
    private Properties properties;
    private FindAppsWebServiceOld webService;
    /**
     * Set only after the client has been built, so a constructor failure in init leaves it false.
     */
    private boolean inited;

    public void init(Properties properties) throws FindAppsException {

        this.properties = properties;

        webService = new FindAppsWebServiceOld(properties);
        inited = true;
    }

    /**
     * Always throws; the guards call it instead of throwing directly.
     */
    private void uninited() {
        throw new IllegalStateException("Service has not been init'd.");
    }

    public List<Category> getCategories(AccountTokenInfo accountTokenInfo)
    throws FindAppsException {

        if (!inited) {
            uninited();
        }

        // Arrays.asList returns a fixed-size list backed by the returned array, so callers cannot
        // add or remove elements.
        Category[] categories = webService.getCategories(accountTokenInfo, null);
        return Arrays.asList(categories);
    }

    public List<AppSummary> getAppsList(String tagName, String searchString, String filterCriterion,
            String sortBy, long startPos, long count ) throws FindAppsException  {

        if (!inited) {
            uninited();
        }

        AppList appList = webService.getAppList(tagName, searchString,
                startPos, count, filterCriterion, sortBy, "en_US");

        // The Long total is unboxed into a primitive field, so the web service must set a total
        // count for this line to succeed.
        List<AppSummary> items = Arrays.asList(appList.getAppSummary());
        previousListAppTotalCount = appList.getTotalCount();
        return items;
    }

    /**
     * Not guarded by inited; before any list call it returns 0.
     */
    public long getAppsTotalCount() throws FindAppsException {
        return previousListAppTotalCount;
    }

    public AppDetail getAppDetails(AccountTokenInfo accountTokenInfo, String appId) throws FindAppsException {

        if (!inited) {
            uninited();
        }

        AppDetail appDetails = webService.getAppDetail(accountTokenInfo, appId, "en_US");
        // A missing app becomes an unchecked exception that carries the id, not a
        // FindAppsException.
        if (null == appDetails) {
            throw new RuntimeException("App details not found for app with id=" + appId);
        }
        return appDetails;
    }

    public String updateUserRating(AccountTokenInfo accountTokenInfo, String appEntryId, UserRating rating) throws FindAppsException {

        if (!inited) {
            uninited();
        }

        return webService.addUserRatingToAppEntry
                            (accountTokenInfo, appEntryId, rating);
    }

    public List<UserRating> getUserRatings(String appEntryId, long startPosition, long count) throws FindAppsException {

        if (!inited) {
            uninited();
        }

        UserRating[] ratings = webService.getUserRatings
                (appEntryId, startPosition, count);
        return Arrays.asList(ratings);
    }

    public void registerDownload(AccountTokenInfo accountTokenInfo, String appEntryId ) throws FindAppsException {

        if (!inited) {
            uninited();
        }

        webService.processDownload(accountTokenInfo, appEntryId);
    }

    public ImageData[] getAppImages(String appId) throws FindAppsException {

        if (!inited) {
            uninited();
        }

        ImageData[] imageData = webService.getAppImages(appId);
        if (null == imageData) {
            throw new RuntimeException("App large image(s)not found for app id=" + appId);
        }
        return imageData;

    }

    public ImageData[] getOriginalImages(String appId, int[] imageIds) throws FindAppsException {

        if (!inited) {
            uninited();
        }

        ImageData[] imageData = webService.getOriginalImages(appId, imageIds);
        // Same null-to-RuntimeException rule as getAppImages; the message lists the requested ids,
        // for example [1, 2].
        if (null == imageData) {
            throw new RuntimeException("App original image #" + Arrays.toString(imageIds) + " not found for app id=" + appId);
        }
        return imageData;
    }

    public UserRating getUserCommentsForAUser (
            String appEntryId, AccountTokenInfo accountTokenInfo) throws FindAppsException {

        if (!inited) {
            uninited();
        }

        return webService.getUserCommentsForAUser(appEntryId, accountTokenInfo);
    }


}
