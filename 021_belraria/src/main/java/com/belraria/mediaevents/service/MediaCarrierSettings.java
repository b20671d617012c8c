/*
 * Holds a music app name and id in a record type extending ActiveRecordBase; the accessors are
 * package-private, so only this package can read or set them.
 */
package com.belraria.mediaevents.service;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class MediaCarrierSettings extends ActiveRecordBase
{
	static final long serialVersionUID = 1L;

	protected String musicAppName;
	protected String musicAppId;
	
	String getMusicAppName() {
		return musicAppName;
	}
	void setMusicAppName(String musicAppName) {
		this.musicAppName = musicAppName;
	}
	
	String getMusicAppId() {
		return musicAppId;
	}
	void setMusicAppId(String musicAppId) {
		this.musicAppId = musicAppId;
	}
}
