/*
 * Holds the settings for one database: connection details, SQL fragments and the mapping from
 * column types to Java types. Subclasses fill the protected fields in their constructors, and the
 * rest of the generator only reads them through the getters.
 */
package club.valtavio.schedule.autocode.config.base;

import club.valtavio.schedule.autocode.server.DatabaseRender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDatabaseConfig {

    protected BaseTableConfig tableConfig;

    protected DatabaseRender databaseRender;

    /**
     * Keys are upper-case column type names and values are Java type names. getColumnProperty
     * looks types up here.
     */
    protected Map<String, String> columnPropertyMap = new HashMap<>();

    protected String nowFunctionSql;

    /**
     * Pair of strings for quoting identifiers. ScheduleDatabaseConfig puts a backtick in both.
     */
    protected List<String> escapeSql;

    protected String databaseName;

    protected String limitSql;

    protected String driver;
    protected String url;
    protected String user;
    protected String password;


    protected BaseDatabaseConfig() {

    }

    protected BaseDatabaseConfig(BaseTableConfig tableConfig) {
        this.tableConfig = tableConfig;
    }

    /**
     * Given an upper-case column type name and its display size, returns the Java type name to use
     * for the property.
     */
    public abstract String getColumnProperty(String columnType, int columnDisplaySize);

    public BaseTableConfig getTableConfig() {
        return tableConfig;
    }

    public String getNowFunctionSql() {
        return nowFunctionSql;
    }

    public List<String> getEscapeSql() {
        return escapeSql;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getDriver() {
        return driver;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public DatabaseRender getDatabaseRender() {
        return databaseRender;
    }

    public String getLimitSql() {
        return limitSql;
    }
}
