package com.belraria.pim;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An address kept as one text (as Google contacts hold them), optionally with a name.
 */
public class FreeformLocation extends Location {

    private static final long serialVersionUID = 1L;

    protected String name;

    public FreeformLocation() {
    }

    public FreeformLocation(String freeformAddress) {
        // freeformAddress is declared in Location.
        this.freeformAddress = freeformAddress;
    }

    public FreeformLocation(ResultSet rs) throws SQLException {
        super(rs);
        // The whole address comes from one column; name may be null.
        freeformAddress = rs.getString("freeformAddress");
        name = rs.getString("name");
    }

    public String getFreeformAddress() {
        return freeformAddress;
    }

    public void setFreeformAddress(String freeformAddress) {
        this.freeformAddress = freeformAddress;
    }

    public String getName() {
        return name;
    }

    /** A null type keeps the current one. */
    public void setType(Integer type, String customLabel) {
        if (type != null) {
            this.label = type.intValue();
        }
        // customLabel is always replaced, even when type is null, so passing null clears it.
        this.customLabel = customLabel;
    }
}
