/*
 * Loads one table's metadata and turns it into what the generators use. It reads the table and
 * domain names, one FieldPair per column, and IndexPairs grouped by index name. Subclasses supply
 * index and comment reading for their database. init() fills the maps and returns this, so the
 * render can be created and loaded in a single expression.
 */
package club.valtavio.schedule.autocode.server;

import club.valtavio.schedule.autocode.config.base.BaseDatabaseConfig;
import club.valtavio.schedule.autocode.config.base.BaseTableConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.StringUtils;

public abstract class DatabaseRender {

    protected BaseDatabaseConfig databaseConfig;

    protected BaseTableConfig tableConfig;

    protected String tableName;

    protected String domainAttrName;

    protected String domainName;

    /**
     * Keyed by raw column name. It is a HashMap, so consumers that need column order sort by
     * FieldPair's index instead.
     */
    protected final Map<String, FieldPair> fieldPairMap = new HashMap<>();

    /**
     * Keyed by the lower-cased, converted index name. Each entry collects every column of that
     * index.
     */
    protected final Map<String, IndexPair> indexPairMap = new HashMap<>();

    /**
     * Column names to leave out of both maps. As written it holds no names, so no column is
     * skipped.
     */
    protected final List<String> blackColumnList = Arrays.asList();

    protected DatabaseRender(BaseDatabaseConfig databaseConfig, BaseTableConfig tableConfig) {
        this.databaseConfig = databaseConfig;
        this.tableConfig = tableConfig;
    }

    public DatabaseRender init() {
        // 初始化驱动
        try {
            // Loads the JDBC driver class. A failure is only printed, and the connection is still
            // attempted.
            Class.forName(this.databaseConfig.getDriver()).newInstance();
        } catch (Exception e) {
            System.err.println("driver初始化失败, message=" + e.getMessage());
            e.printStackTrace();
        }

        // 连接数据库
        try (
                Connection conn = DriverManager.getConnection(this.databaseConfig.getUrl(),
                        this.databaseConfig.getUser(), this.databaseConfig.getPassword());
                Statement stmt = conn.createStatement()
        ) {
            // Order matters: columns must load before indexes, because index rows are kept only
            // for columns already in fieldPairMap. The connection and statement are closed when
            // the block ends.
            this.initDomainName();
            this.initColumn(stmt);
            this.initIndex(conn);
            this.initComment(conn, stmt);
        } catch (Exception e) {
            System.err.println("读取数据库失败, message=" + e.getMessage());
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The table name may carry a schema prefix, and only the part after the first dot is kept.
     * With no dot, indexOf gives -1, so the whole name is used. Example: valtavio_job becomes
     * valtavioJob, and the domain name becomes ValtavioJob. A non-blank replaceName is used as the
     * attribute name exactly as given.
     */
    public void initDomainName() {
        this.tableName = this.tableConfig.getTableName();

        // 获取需要转换的表名
        if (StringUtils.isEmpty(StringUtils.trimWhitespace(this.tableConfig.getReplaceName()))) {
            // 不需要替换表名，直接截去前缀
            this.domainAttrName = JdbcUtils.convertUnderscoreNameToPropertyName(this.tableName.substring(this.tableName.indexOf(".") + 1));
        } else {
            // 需要替换表名
            this.domainAttrName = this.tableConfig.getReplaceName();
        }

        // 获取domain名字
        this.domainName = this.domainAttrName.substring(0, 1).toUpperCase() + this.domainAttrName.substring(1);
    }

    /**
     * Reads rows in the JDBC getIndexInfo shape, which has one row per column of an index. This is
     * why rows sharing an index name are merged into one IndexPair. Uniqueness and the primary
     * flag come from the first row seen for each index.
     */
    protected void handleIndexResultSet(ResultSet indexResultSet) throws SQLException {
        // 遍历索引
        while (indexResultSet.next()) {
            String indexName = indexResultSet.getString("INDEX_NAME");
            String columnName = indexResultSet.getString("COLUMN_NAME");
            Boolean notUnique = indexResultSet.getBoolean("NON_UNIQUE");
            FieldPair fieldPair = this.fieldPairMap.get(columnName);

            // 这三种不要记录当前字段索引：1. 字段不存在无法记录，2. 字段被拦截也无法记录，3. 索引为空无需记录
            if (indexName == null || fieldPair == null || this.blackColumnList.contains(columnName)) {
                continue;
            }

            // 属性名转换
            indexName = JdbcUtils.convertUnderscoreNameToPropertyName(indexName).toLowerCase();
            // Example: uk_job_name converts to ukJobName and then to ukjobname. MySQL's PRIMARY
            // index becomes primary.
            if (this.indexPairMap.containsKey(indexName)) {
                // 索引存在，添加
                IndexPair indexPair = this.indexPairMap.get(indexName);
                // Skips a column that is already listed, so a repeated row doesn't add it twice.
                if (!indexPair.getFieldPairList().contains(fieldPair)) {
                    indexPair.getFieldPairList().add(fieldPair);
                }
            } else {
                // 索引不存在，创建
                IndexPair indexPair = new IndexPair();
                indexPair.setIndexName(indexName);
                indexPair.setUnique(!notUnique);
                // The primary key is recognised only by its name, primary.
                indexPair.setPrimary(indexName.equalsIgnoreCase("primary"));

                List<FieldPair> fieldPairList = new ArrayList<>();
                fieldPairList.add(fieldPair);

                indexPair.setFieldPairList(fieldPairList);

                this.indexPairMap.put(indexName, indexPair);
            }
        }
    }

    public void initColumn(Statement stmt) throws SQLException {
        // 获取字段名字
        this.tableName = tableConfig.getTableName();
        // The where 1=2 condition returns no rows, so the query reads only the column metadata.
        ResultSetMetaData rsmd = stmt.executeQuery("select * from " + this.tableName + " where 1=2").getMetaData();
        // JDBC column indexes start at 1. Each one is stored in the FieldPair so that generated
        // code can follow the table's column order.
        for (int index = 1; index <= rsmd.getColumnCount(); index++) {
            String columnName = JdbcUtils.lookupColumnName(rsmd, index);
            if (this.blackColumnList.contains(columnName)) {
                // 黑名单字段，忽略
                continue;
            }

            String columnType = rsmd.getColumnTypeName(index);
            int columnDisplaySize = rsmd.getColumnDisplaySize(index);

            String propertyName = JdbcUtils.convertUnderscoreNameToPropertyName(columnName);
            // Example: a column job_name of type VARCHAR gives property jobName, type String and
            // class name JobName. The class name is used to form the getter and setter names.
            String propertyType = this.databaseConfig.getColumnProperty(columnType.toUpperCase(), columnDisplaySize);
            String propertyClassName = propertyName.substring(0, 1).toUpperCase() + propertyName.substring(1);
            this.fieldPairMap.put(columnName, new FieldPair(index, columnName, columnType, propertyName, propertyType, propertyClassName));
        }
    }

    public abstract void initIndex(Connection conn) throws SQLException;

    public abstract void initComment(Connection conn, Statement stmt) throws SQLException;

    public String getDomainAttrName() {
        return domainAttrName;
    }

    public String getDomainName() {
        return domainName;
    }

    public Map<String, FieldPair> getFieldPairMap() {
        return fieldPairMap;
    }

    public Map<String, IndexPair> getIndexPairMap() {
        return indexPairMap;
    }

    public String getTableName() {
        return tableName;
    }

    public BaseDatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    public BaseTableConfig getTableConfig() {
        return tableConfig;
    }
}
