/*
 * Pairs a WebDAV path with its etag and a stored row id, and orders entries by path so that lists
 * of them can be sorted.
 */
package com.belraria.pimsync.data;

import com.belraria.oasis.activerecord.ActiveRecordSlice;

public class WebDavSyncStatus implements Comparable {

	private String webDavPath;
	private String etag;
    private long id;

	public WebDavSyncStatus(String webDavPath, String etag) {
		this.webDavPath = webDavPath;
		// One surrounding quote pair is removed: a path starting with a quote loses its first and
		// last characters, so "\"abc\"" becomes abc. Both arguments must be non-null.
		if(this.webDavPath.startsWith("\"")) {
			this.webDavPath = this.webDavPath.substring(1, this.webDavPath.length() - 1);
		}
		this.etag = etag;
		if(this.etag.startsWith("\"")) {
			this.etag = this.etag.substring(1,  this.etag.length() - 1);
		}
	}

    /**
     * Values read from a slice are taken as they are, without removing quotes.
     */
    public WebDavSyncStatus(ActiveRecordSlice slice) {
        this.webDavPath = (String) slice.getField("webDavPath");
        this.etag = (String) slice.getField("etag");
        this.id = slice.getId();
    }

    public String getWebDavPath() {
		return webDavPath;
	}

	public void setWebDavPath(String webDavPath) {
		this.webDavPath = webDavPath;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	@Override
	public int compareTo(Object other) {
		String mine = webDavPath;
		String theirs = ((WebDavSyncStatus) other).getWebDavPath();

		return mine.compareTo(theirs);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
