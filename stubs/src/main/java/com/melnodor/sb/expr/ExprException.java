/*
 * Stand-in for the engine's expression error: a parse, name or type error with the location in the
 * expression text where it was found.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

public class ExprException extends StreamBaseException {
    private static final long serialVersionUID = 1L;
    private final Location location;

    public ExprException(String message, Location location) {
        super(withLocation(message, location));
        this.location = location == null ? Location.NOWHERE : location;
    }

    public ExprException(LocatedString message, Throwable cause) {
        super(withLocation(message.getString(), message.getLocation()) + (cause == null ? "" : ": " + cause.getMessage()), cause);
        this.location = message.getLocation();
    }

    public Location getLocation() { return location; }

    private static String withLocation(String message, Location location) {
        return location == null || location.isNowhere() ? message : message + " (" + location + ")";
    }
}
