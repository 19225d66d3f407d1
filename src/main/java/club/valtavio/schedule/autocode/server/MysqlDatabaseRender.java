/*
 * Loads index metadata for one table through JDBC and fills each known column's display name from
 * the column comments that MySQL reports; the parsing of the index rows is left to the shared
 * handleIndexResultSet.
 */
package club.valtavio.schedule.autocode.server;

import club.valtavio.schedule.autocode.config.base.BaseDatabaseConfig;
import club.valtavio.schedule.autocode.config.base.BaseTableConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.springframework.util.StringUtils;

public class MysqlDatabaseRender extends DatabaseRender{

    public MysqlDatabaseRender(BaseDatabaseConfig databaseConfig, BaseTableConfig tableConfig) {
        super(databaseConfig, tableConfig);
    }

    @Override
    public void initIndex(Connection conn) throws SQLException {
        // With unique set to false JDBC returns non-unique indexes as well, and approximate set to
        // true lets the driver use cached statistics.
        ResultSet indexResultSet = conn.getMetaData().getIndexInfo(null, null, tableConfig.getTableName(), false, true);
        handleIndexResultSet(indexResultSet);
    }


    @Override
    public void initComment(Connection conn, Statement stmt) throws SQLException {
        // SHOW FULL COLUMNS returns one row per column, with the name in Field and the comment in
        // Comment.
        ResultSet rs = stmt.executeQuery(String.format("show full columns from %s", tableName));
        while (rs.next()) {
            String comment = rs.getString("Comment");
            String columnName = rs.getString("Field");
            FieldPair fieldPair = fieldPairMap.get(columnName);
            // Only columns already present in fieldPairMap are updated, so that map must be filled
            // before this runs.
            if (fieldPair == null) continue;
            // fall back to the property name when the column has no comment
            fieldPair.setDisplayName(fieldPair.getPropertyName());
            // A null or whitespace-only comment keeps the property name set above; otherwise the
            // trimmed comment becomes the display name.
            if (StringUtils.isEmpty(StringUtils.trimWhitespace(comment))) continue;
            fieldPair.setDisplayName(comment.trim());
        }
    }



}
