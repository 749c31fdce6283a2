/*
 * Holds a pin's side of a plugin box and its offset along that side, parsed from and printed as
 * text like "east:2".
 */
package net.velsario.workflow.model;

import java.text.ParseException;

public class ConnectorPosition {

    public static final byte NORTH = 0;
    public static final byte SOUTH = 1;
    public static final byte WEST = 2;
    public static final byte EAST = 3;

    /**
     * Indexed by the direction constants, so the byte values serve as array positions for both
     * parsing and printing.
     */
    public static final String[] DIRECTION_NAMES = { "north", "south", "west", "east" };

    protected byte direction;
    protected int index;

    public ConnectorPosition(byte direction, int index) {
        this.direction = direction;
        this.index = index;
    }

    /**
     * Parses "side" or "side:index": "west:3" gives WEST and 3, while a bare "north" leaves index
     * at 0. A non-numeric index throws ParseException with an offset just after the colon.
     */
    public ConnectorPosition(String s) throws ParseException {
        int idx = s.indexOf(':');
        if (idx == -1) {
            direction = parseDirection(s);
        } else {
            direction =  parseDirection(s.substring(0, idx));
            try {
                index = Integer.parseInt(s.substring(idx + 1));
            } catch (NumberFormatException e) {
                throw new ParseException(e.toString(), idx + 1);
            }
        }
    }

    public String toString() {
        return DIRECTION_NAMES[direction] + ':' + index;
    }

    public boolean equals(Object o) {
        if (o instanceof ConnectorPosition) {
            ConnectorPosition cp = (ConnectorPosition) o;
            return direction == cp.direction && index == cp.index;
        } else {
            return false;
        }
    }

    /**
     * Exact, case-sensitive match against DIRECTION_NAMES, so "East" fails with error offset 0.
     */
    protected static byte parseDirection(String s) throws ParseException {
        for (int z=0; z<DIRECTION_NAMES.length; z++) {
            if (DIRECTION_NAMES[z].equals(s)) {
                return (byte) z;
            }
        }
        throw new ParseException("cannot parse direction " + s, 0);
    }

    public byte getDirection() {
        return direction;
    }

    public int getIndex() {
        return index;
    }
}
