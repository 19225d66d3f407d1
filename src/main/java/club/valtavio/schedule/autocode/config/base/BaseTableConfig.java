/*
 * Holds one table's settings for code generation: its database config, table name and a name that
 * replaces the table-derived domain name.
 */
package club.valtavio.schedule.autocode.config.base;

public abstract class BaseTableConfig {

    protected BaseDatabaseConfig databaseConfig;

    protected String tableName;

    // 为空时由表名生成domain名字
    protected String replaceName;

    public BaseDatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    public String getTableName() {
        return tableName;
    }

    public String getReplaceName() {
        return replaceName;
    }
}
