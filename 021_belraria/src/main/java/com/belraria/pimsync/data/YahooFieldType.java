/*
 * Categories of contact fields, one constant per kind of field.
 */
package com.belraria.pimsync.data;

public enum YahooFieldType {
	GUID ,
	NAME ,
	ADDRESS ,
	BIRTHDAY ,
	ANNIVERSARY ,
	NICKNAME ,
	EMAIL ,
	YAHOOID ,
	OTHERID ,
	PHONE ,
	JOBTITLE ,
	COMPANY ,
	NOTES ,
	LINK ,
	CUSTOM
}
