/*
 * Settings for the MySQL schedule database. Connection details come from system properties, with
 * defaults. Column types map to Java types as listed in the map below, with size-based changes for
 * integer columns.
 */
package club.valtavio.schedule.autocode.config.base;

import club.valtavio.schedule.autocode.server.MysqlDatabaseRender;

import java.util.Arrays;
import java.util.Objects;

public class ScheduleDatabaseConfig extends BaseDatabaseConfig {

    public ScheduleDatabaseConfig(BaseTableConfig tableConfig) {
        this.tableConfig = tableConfig;
        // The render is created before the fields below are set. That works because
        // DatabaseRender's constructor only stores the two references, and it reads driver, url,
        // user and password later in init().
        this.databaseRender = new MysqlDatabaseRender(this, tableConfig);

        this.driver = "com.mysql.cj.jdbc.Driver";
        // Override these with -Djdbc.url, -Djdbc.user and -Djdbc.password.
        this.url = System.getProperty("jdbc.url", "jdbc:mysql://203.0.113.10:3306/valtavio_schedule?useUnicode=true&characterEncoding=utf-8&useTimezone=true&serverTimezone=GMT%2B8");
        this.user = System.getProperty("jdbc.user", "root");
        this.password = System.getProperty("jdbc.password", "<db-password>");

        this.nowFunctionSql = "now()";
        this.escapeSql = Arrays.asList("`", "`");
        this.databaseName = "schedule";
        // MyBatis fragment, added only when both pageNo and pageSize are non-null. It uses MySQL's
        // offset,count form.
        this.limitSql = "<if test=\"pageNo!=null and pageSize != null\">limit #{start}, #{pageSize}</if>";

        this.columnPropertyMap.put("BIGINT", "Long");
        this.columnPropertyMap.put("BIGINT UNSIGNED", "Long");
        this.columnPropertyMap.put("INT", "Integer");
        this.columnPropertyMap.put("INT UNSIGNED", "Integer");
        this.columnPropertyMap.put("FLOAT", "Float");
        this.columnPropertyMap.put("DOUBLE", "Double");
        this.columnPropertyMap.put("DATE", "Date");
        this.columnPropertyMap.put("DATETIME", "Date");
        this.columnPropertyMap.put("TIMESTAMP", "Date");
        this.columnPropertyMap.put("TINYINT", "Integer");
        this.columnPropertyMap.put("TEXT", "String");
        this.columnPropertyMap.put("DECIMAL", "java.math.BigDecimal");
        this.columnPropertyMap.put("BIT", "Integer");
    }

    /**
     * Type names not found in the map become String, for example VARCHAR. The key must match
     * exactly, so callers pass upper case, as initColumn does.
     */
    @Override
    public String getColumnProperty(String columnType, int columnDisplaySize) {
        String result;
        if (this.columnPropertyMap.get(columnType) != null) {
            result = this.columnPropertyMap.get(columnType.toUpperCase());
        } else {
            result = "String";
        }

        // int(11)变long类型
        if (Objects.equals(result, "Integer") && columnDisplaySize > 10) {
            result = "Long";
        }

        // int（1）变Boolean类型
        if (Objects.equals(result, "Integer") && columnDisplaySize == 1) {
            result = "Boolean";
        }

        // 返回
        return result;
    }
}
