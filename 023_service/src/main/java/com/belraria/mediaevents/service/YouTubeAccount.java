/*
 * An ActiveRecordBase record that holds a login and a password, with package-private accessors
 * that read and write the two fields directly.
 */
package com.belraria.mediaevents.service;

import com.belraria.oasis.activerecord.ActiveRecordBase;

public class YouTubeAccount extends ActiveRecordBase {
	static final long serialVersionUID = 1L;

	protected String login;
	protected String password;

	String getLogin() {
		return login;
	}

	void setLogin(String login) {
		this.login = login;
	}

	String getPassword() {
		return password;
	}

	void setPassword(String password) {
		this.password = password;
	}

}
