/*
 * Adds to Contact the server's id for a synced contact. The row constructor reads it from the
 * remoteContactId column; the other constructors leave it null until it is set.
 */
package com.belraria.pim;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A contact synced with a server, carrying the server's id for it.
 */
public class RemoteContact extends Contact {

    private static final long serialVersionUID = 1L;

    protected String remoteContactId;

    public RemoteContact() {
    }

    public RemoteContact(String type) {
        super(type);
    }

    public RemoteContact(ResultSet rs) throws SQLException {
        super(rs);
        // The same row must hold this column, or getString throws SQLException.
        remoteContactId = rs.getString("remoteContactId");
    }

    public String getRemoteContactId() {
        return remoteContactId;
    }

    public void setRemoteContactId(String remoteContactId) {
        this.remoteContactId = remoteContactId;
    }
}
