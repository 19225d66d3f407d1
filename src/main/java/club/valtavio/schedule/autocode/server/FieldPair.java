/*
 * Pairs one database column with the Java property it maps to, keeping its column position, both
 * types and the property class name.
 */
package club.valtavio.schedule.autocode.server;

public class FieldPair {

    private Integer index;

    private String columnName;

    private String columnType;

    private String propertyName;

    private String propertyType;

    private String propertyClassName;

    private String displayName;

    /**
     * The display name is left out here and stays null until setDisplayName is called.
     */
    public FieldPair(Integer index, String columnName, String columnType, String propertyName, String propertyType, String propertyClassName) {
        this.index = index;
        this.columnName = columnName;
        this.columnType = columnType;
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.propertyClassName = propertyClassName;
    }

    public Integer getIndex() {
        return index;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public String getPropertyClassName() {
        return propertyClassName;
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    public FieldPair setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }
}
