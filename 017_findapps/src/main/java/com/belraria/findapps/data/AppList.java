/*
 * Carries one page of app summaries from the web service together with a total count, which
 * FindAppsServiceImplOld stores for getAppsTotalCount.
 */
package com.belraria.findapps.data;

import java.io.Serializable;

public class AppList implements Serializable {

    private static final long serialVersionUID = 2L;

    private Long totalCount;
    private AppSummary[] appSummary;

    public Long getTotalCount() {
        return totalCount;
    }
    public void setTotalCount(Long cntDocuments) {
        this.totalCount = cntDocuments;
    }
    public AppSummary[] getAppSummary() {
        return appSummary;
    }
    public void setAppSummary(AppSummary[] appSummary) {
        this.appSummary = appSummary;
    }

}
