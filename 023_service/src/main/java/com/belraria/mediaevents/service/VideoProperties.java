/*
 * Persistent record that links a media file path to two optional URLs, ytUrl and fbUrl, which the
 * service looks up, creates, updates and deletes by path.
 */
package com.belraria.mediaevents.service;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class VideoProperties extends ActiveRecordBase {
	static final long serialVersionUID = 1L;

	protected String ytUrl;
	protected String fbUrl;
	protected String path;

	void setPath(String path) {
		this.path = path;
	}

	String getPath() {
		return path;
	}

	String getYtUrl() {
		return ytUrl;
	}

	void setYtUrl(String ytUrl) {
		this.ytUrl = ytUrl;
	}

	String getFbUrl() {
		return fbUrl;
	}

	void setFbUrl(String fbUrl) {
		this.fbUrl = fbUrl;
	}

}
