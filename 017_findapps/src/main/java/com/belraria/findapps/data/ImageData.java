/*
 * Wraps one full-size image as a byte array, held by reference; FindAppsServiceImplOld returns
 * arrays of these from its image lookups.
 */
package com.belraria.findapps.data;

import java.io.Serializable;

public class ImageData implements Serializable {
    private static final long serialVersionUID = 1L;


    private byte[] appLargeImage;

    public byte[] getAppLargeImage() {
        return appLargeImage;
    }

    public void setAppLargeImage(byte[] appImage) {
        this.appLargeImage = appImage;
    }

    public ImageData(byte[] appLargeImage) {
        super();
        this.appLargeImage = appLargeImage;
    }

    public ImageData() {
        super();
    }

}
