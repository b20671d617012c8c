/*
 * Extends the package entry with a description field that starts out null.
 */
package com.belraria.packageinfo.services;

public class FullItemInfo extends ItemInfo
{
	String description = null;
}
