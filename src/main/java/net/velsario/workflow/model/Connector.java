/*
 * Models a named input or output pin of a plugin and turns its edge position into a grid cell
 * inside the plugin's width-by-height box. Instances come from Plugin.createConnector, which also
 * registers them under their name.
 */
package net.velsario.workflow.model;

public class Connector {

    /**
     * These values are stored in type; Connection requires OUTPUT at its origin and INPUT at its
     * target.
     */
    public final static byte INPUT = 1;
    public final static byte OUTPUT = 2;

    protected Plugin plugin;
    protected byte type;
    protected ConnectorPosition position;
    protected String name;
    /**
     * Starts out equal to name and has no setter in this class.
     */
    protected String refName;
    protected String label;
    protected String description;

    protected Connector(Plugin plugin, String name, String label, String description, byte type, ConnectorPosition position) {
        this.plugin = plugin;
        this.name = name;
        this.refName = name;
        this.label = label;
        this.description = description;
        this.type = type;
        this.position = position;
    }

    public String toString() {
        return "[Connector plugin=" + plugin + " type=" + type + " name=" + name + " position=" + position + "]";
    }

    public byte getType() {
        return type;
    }

    public boolean isInputConnector() {
        if (type == INPUT) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isOutputConnector() {
        if (type == OUTPUT) {
            return true;
        } else {
            return false;
        }
    }

    public ConnectorPosition getPosition() {
        return position;
    }

    /**
     * West pins sit in column 0 and east pins in the plugin's last column, while north and south
     * pins use their index as the column. Example: on a plugin 3 wide, east:1 gives column 2 and
     * south:1 gives column 1.
     */
    public int getColumn() {
        byte direction = position.getDirection();
        int index = position.getIndex();
        if (direction == ConnectorPosition.WEST) {
            return 0;
        } else if (direction == ConnectorPosition.EAST) {
            return plugin.getWidth() - 1;
        } else {
            return index;
        }
    }

    /**
     * Mirrors getColumn: north is row 0 and south is height minus one, while west and east use
     * their index as the row.
     */
    public int getRow() {
        byte direction = position.getDirection();
        int index = position.getIndex();
        if (direction == ConnectorPosition.NORTH) {
            return 0;
        } else if (direction == ConnectorPosition.SOUTH) {
            return plugin.getHeight() - 1;
        } else {
            return index;
        }
    }

    public String getName() {
        return name;
    }
    
    public String getRefName() {
        return refName;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
