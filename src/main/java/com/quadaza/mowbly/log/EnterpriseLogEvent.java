/*
 * Adds user name, space and pack fields to a log event and keeps them non-null. Both constructors
 * start them as empty, "prod" and empty, and each setter replaces a null argument with a default.
 */
package com.quadaza.mowbly.log;

import com.quadaza.mowbly.android.EnterpriseMowbly;

/**
 * Log event carrying Enterprise Mowbly user, space and pack details
 */
public class EnterpriseLogEvent extends LogEvent {

    private String username;
    private String space;
    private String pack;

    public EnterpriseLogEvent(String type, String tag, Level level, String message) {
        super(type, tag, level, message);
        username = "";
        space = "prod";
        pack = "";
    }

    public EnterpriseLogEvent(LogEvent event) {
        // Only type, tag, level and message are copied. If the source is itself an
        // EnterpriseLogEvent, its user, space and pack are reset to the defaults.
        super(event.getType(), event.getTag(), event.getLevel(), event.getMessage());
        username = "";
        space = "prod";
        pack = "";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username == null ? "" : username;
    }

    public String getSpace() {
        return space;
    }

    public void setSpace(final String space) {
        this.space = space == null ? "prod" : space;
    }

    public String getPack() {
        return pack;
    }

    public void setPack(final String pack) {
        // A null pack becomes EnterpriseMowbly.SystemName, not the empty string the constructors
        // use.
        this.pack = pack == null ? EnterpriseMowbly.SystemName : pack;
    }
}
