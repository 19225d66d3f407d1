/*
 * Generates MyBatis XML: a mapper file that holds only the namespace of the mapper interface, and
 * an automapper file whose statements implement the methods MapperEdit declares.
 * overrideSqlAutoMapper gives each statement part its own StringBuilder and fills the parts in one
 * pass over the columns, sorted by index, and one pass over the indexes. It then joins the parts
 * in a fixed order. The identifier quote characters, the SQL for the current time and the paging
 * clause come from BaseDatabaseConfig, so the same generator can emit different SQL dialects.
 */
package club.valtavio.schedule.autocode.server;

import club.valtavio.schedule.autocode.config.base.BaseDatabaseConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SqlMapperEdit {

    /**
     * These property names get the database's current-time SQL: updateTime on insert and on every
     * update, and createTime on insert only, while createTime is never written by an update.
     */
    private static final String UPDATE_TIME_PROPERTY = "updateTime";
    private static final String CREATE_TIME_PROPERTY = "createTime";


    public static void run(DatabaseRender databaseRender, FileRender fileRender, BaseDatabaseConfig databaseConfig) {
        createSqlMapper(fileRender);
        overrideSqlAutoMapper(databaseRender, fileRender, databaseConfig);
    }

    /**
     * The namespace is the mapper interface's full name, and the mapper element holds no
     * statements.
     */
    private static void createSqlMapper(FileRender fileRender) {
        String mapperPackage = fileRender.getMapperPackage();
        String mapperName = fileRender.getMapperName();
        StringBuilder text = new StringBuilder();
        text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        text.append("<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\" >\n");
        text.append(String.format("<mapper namespace=\"%s.%s\">%n", mapperPackage, mapperName));
        text.append("</mapper>");
        fileRender.saveSqlMapper(text.toString());
    }


    private static void overrideSqlAutoMapper(DatabaseRender databaseRender, FileRender fileRender, BaseDatabaseConfig databaseConfig) {
        String domainName = databaseRender.getDomainName();
        String tableName = databaseRender.getTableName();
        Map<String, FieldPair> fieldPairMap = databaseRender.getFieldPairMap();
        Map<String, IndexPair> indexPairMap = databaseRender.getIndexPairMap();
        String automapperPackage = fileRender.getAutomapperPackage();
        String domainPackage = fileRender.getDomainPackage();
        String automapperName = fileRender.getAutomapperName();
        String queryName = fileRender.getQueryName();
        String queryPackage = fileRender.getQueryPackage();
        String nowFunction = databaseConfig.getNowFunctionSql();
        List<String> escapeSql = databaseConfig.getEscapeSql();
        String limitSql = databaseConfig.getLimitSql();

        StringBuilder head = new StringBuilder();
        StringBuilder resultMap = new StringBuilder();
        StringBuilder insertHead = new StringBuilder();
        StringBuilder insertMid = new StringBuilder();
        StringBuilder insertTail = new StringBuilder();
        StringBuilder insertField = new StringBuilder();
        StringBuilder insertValue = new StringBuilder();
        StringBuilder update = new StringBuilder();
        StringBuilder countByCondition = new StringBuilder();
        StringBuilder countField = new StringBuilder();
        StringBuilder getByCondition = new StringBuilder();
        StringBuilder getByIndex = new StringBuilder();
        StringBuilder deleteByPrimary = new StringBuilder();
        StringBuilder getField = new StringBuilder();
        StringBuilder sortField = new StringBuilder();
        StringBuilder baseColumnBuffer = new StringBuilder();
        List<String> baseColumnNameList = new ArrayList<>();

        // A map entry keyed "primary" is required. Its fields give the generated-key property, the
        // WHERE clause of the update and the argument of the limit template.
        IndexPair primaryIndex = indexPairMap.get("primary");
        List<FieldPair> primaryFieldList = primaryIndex.getFieldPairList();
        List<String> primaryNameList = primaryFieldList.stream().map(FieldPair::getPropertyName).collect(Collectors.toList());
        String parameterType = domainPackage + "." + domainName;
        String automapperType = automapperPackage + "." + automapperName;

        head.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\" >\n");
        head.append(String.format("<mapper namespace=\"%s\">%n", automapperType));

        resultMap.append(String.format("\t<resultMap id=\"%s\" type=\"%s\">%n", domainName, parameterType));

        // generated keys only for a single-column primary key
        if (primaryFieldList.size() > 1) {
            insertHead.append(String.format("\t<insert id=\"add%sSelective\" parameterType=\"%s\">%n", domainName, parameterType));
        } else {
            insertHead.append(String.format("\t<insert id=\"add%sSelective\" parameterType=\"%s\" keyProperty=\"%s\" useGeneratedKeys=\"true\">%n", domainName, parameterType, primaryNameList.get(0)));
        }
        insertHead.append(String.format("\t\tINSERT INTO %s%n", tableName));
        // suffixOverrides removes the trailing comma left by the last included column, so the
        // fields a, b, give (a, b); the values trim works the same way.
        insertHead.append(String.format("\t\t<trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">%n"));

        update.append(String.format("\t<update id=\"update%sSelective\"  parameterType=\"%s\">%n", domainName, parameterType));
        update.append(String.format("\t\tupdate %s <set>%n", tableName));

        countByCondition.append(String.format("\t<select id=\"count%sByCondition\"  parameterType=\"%s.%s\" resultType=\"java.lang.Integer\">%n", domainName, queryPackage, queryName));
        countByCondition.append(String.format("\t\tselect count(1) from %s a <where>%n", tableName));

        getByCondition.append(String.format("\t<select id=\"get%sByCondition\"  parameterType=\"%s.%s\" resultMap=\"%s.%s\">%n", domainName, queryPackage, queryName, automapperType, domainName));
        getByCondition.append(String.format("\t\tselect <include refid=\"%s.Base_Column_List\" /> from %s a <where>%n", automapperType, tableName));


        // Every statement part is filled in this one sorted pass, so the insert field list and its
        // value list stay aligned.
        List<FieldPair> fieldList = fieldPairMap.values().stream().sorted(Comparator.comparing(FieldPair::getIndex)).collect(Collectors.toList());
        for (FieldPair field : fieldList) {
            String propertyType = field.getPropertyType();
            String columnName = field.getColumnName();
            String propertyName = field.getPropertyName();

            resultMap.append(String.format("\t\t<result  property=\"%s\"  column=\"%s\"/>%n", propertyName, columnName));

            if (propertyName.equals(UPDATE_TIME_PROPERTY))
                update.append(String.format("\t\t\t%s%s%s=%s,%n", escapeSql.get(0), columnName, escapeSql.get(1), nowFunction));
            else if (!primaryNameList.contains(propertyName) && !propertyName.equals(CREATE_TIME_PROPERTY))
                update.append(String.format("\t\t\t<if test=\"%s!=null\">%s%s%s=#{%s},</if>%n", propertyName, escapeSql.get(0), columnName, escapeSql.get(1), propertyName));

            // Only a property named exactly id is left out of the insert, so the database supplies
            // its value; other properties are inserted only when they are not null.
            String identityPropertyName = "id";
            if (propertyName.equals(UPDATE_TIME_PROPERTY) || propertyName.equals(CREATE_TIME_PROPERTY)) {
                insertField.append(String.format("\t\t\t%s%s%s,%n", escapeSql.get(0), columnName, escapeSql.get(1)));
                insertValue.append(String.format("\t\t\t%s,%n", nowFunction));
            } else if (!propertyName.equals(identityPropertyName)) {
                insertField.append(String.format("\t\t\t<if test=\"%s!= null\" >%s%s%s,</if>%n", propertyName, escapeSql.get(0), columnName, escapeSql.get(1)));
                insertValue.append(String.format("\t\t\t<if test=\"%s!= null\" >#{%s},</if>%n", propertyName, propertyName));
            }


            // The start bound is strict and the end bound is inclusive, so the filter selects rows
            // after createTimeStart up to and including createTimeEnd; the count and get queries
            // receive identical conditions.
            if ("Date".equals(propertyType)) {
                String propertyNameStart = propertyName + "Start";
                String propertyNameEnd = propertyName + "End";
                countField.append(String.format("\t\t\t<if test=\"%s!=null\">and %s%s%s>#{%s}</if>%n", propertyNameStart, escapeSql.get(0), columnName, escapeSql.get(1), propertyNameStart));
                getField.append(String.format("\t\t\t<if test=\"%s!=null\">and %s%s%s>#{%s}</if>%n", propertyNameStart, escapeSql.get(0), columnName, escapeSql.get(1), propertyNameStart));
                countField.append(String.format("\t\t\t<if test=\"%s!=null\">and #{%s}>=%s%s%s</if>%n", propertyNameEnd, propertyNameEnd, escapeSql.get(0), columnName, escapeSql.get(1)));
                getField.append(String.format("\t\t\t<if test=\"%s!=null\">and #{%s}>=%s%s%s</if>%n", propertyNameEnd, propertyNameEnd, escapeSql.get(0), columnName, escapeSql.get(1)));
            } else {
                countField.append(String.format("\t\t\t<if test=\"%s!=null\">and %s%s%s=#{%s}</if>%n", propertyName, escapeSql.get(0), columnName, escapeSql.get(1), propertyName));
                getField.append(String.format("\t\t\t<if test=\"%s!=null\">and %s%s%s=#{%s}</if>%n", propertyName, escapeSql.get(0), columnName, escapeSql.get(1), propertyName));
            }
            // sorter may hold either the column name or the property name, and sorted equal to
            // desc in any case gives descending order, otherwise ascending. If no when matches,
            // the choose writes no ORDER BY.
            sortField.append(String.format("\t\t\t<when test=\"sorter!=null and sorted!=null and (sorter==&quot;%s&quot; or sorter==&quot;%s&quot;)\">order by %s%s%s <choose><when test=\"'desc'.equalsIgnoreCase(sorted)\">desc</when><otherwise>asc</otherwise></choose></when>%n", columnName, propertyName, escapeSql.get(0), columnName, escapeSql.get(1)));
            // The a. prefix matches the alias a used by every select on this table.
            baseColumnNameList.add(String.format("a.%s%s%s", escapeSql.get(0), columnName, escapeSql.get(1)));
        }

        resultMap.append("\t</resultMap>\n");
        insertMid.append("\t\t</trim>\n");
        insertMid.append("\t\t<trim prefix=\"values (\" suffix=\")\" suffixOverrides=\",\">\n");
        insertTail.append("\t\t</trim>\n");
        insertTail.append("\t</insert>\n");
        update.append(String.format("\t\t</set>%n"));
        update.append(String.format("\t\twhere %s%n", primaryFieldList.stream().map(p -> String.format("%s=#{%s}",p.getColumnName(), p.getPropertyName())).collect(Collectors.joining(" and "))));
        update.append(String.format("\t</update>%n"));
        countField.append("\t\t</where>\n");
        countField.append("\t</select>\n");
        getField.append("\t\t</where>\n");
        getField.append("\t\t<choose>\n");
        getField.append(sortField);
        getField.append("\t\t</choose>\n");
        // limitSql is a format template whose %s receives the first primary-key property name; the
        // result follows the ORDER BY.
        getField.append(String.format("\t\t%s%n", String.format(limitSql, primaryNameList.get(0))));
        getField.append("\t</select>\n");


        // For each index, a unique index produces a select by its fields, and the primary index
        // produces a delete; both use the same WHERE, which joins the index columns with and.
        for (IndexPair indexPair : indexPairMap.values()) {
            String where = indexPair.getFieldPairList().stream().map(f -> String.format("%s%s%s = #{%s}", escapeSql.get(0), f.getColumnName(), escapeSql.get(1), f.getPropertyName())).collect(Collectors.joining(" and "));
            if (indexPair.getUnique() != null && indexPair.getUnique()) {
                String by = indexPair.getFieldPairList().stream().map(FieldPair::getPropertyClassName).collect(Collectors.joining("And"));
                getByIndex.append(String.format("\t<select id=\"get%sBy%s\" resultMap=\"%s\">%n", domainName, by, domainName));
                // The unqualified refid resolves within this mapper's own namespace.
                getByIndex.append(String.format("\t\tselect <include refid=\"Base_Column_List\" />%n"));
                getByIndex.append(String.format("\t\tfrom %s a where %s%n", tableName, where));
                getByIndex.append(String.format("\t</select>%n"));
            }
            if (indexPair.getPrimary()) {
                // MyBatis bundles several @Param arguments into a map, which matches the
                // java.util.Map parameter type.
                deleteByPrimary.append(String.format("\t<delete id=\"delete%sByPrimary\" parameterType=\"java.util.Map\">%n", domainName));
                deleteByPrimary.append(String.format("\t\tdelete from %s where %s%n", tableName, where));
                deleteByPrimary.append(String.format("\t</delete>%n"));
            }
        }


        baseColumnBuffer.append(String.format("\t<sql id=\"Base_Column_List\">%s</sql>%n", String.join(",", baseColumnNameList)));
        // resultMap and Base_Column_List come first, followed by the statements in the order the
        // automapper interface declares its methods.
        String text = head + resultMap.toString() + baseColumnBuffer + insertHead + insertField + insertMid + insertValue + insertTail + update + countByCondition + countField + getByCondition + getField + getByIndex + deleteByPrimary + "</mapper>";

        fileRender.saveSqlAutoMapper(text);
    }



}
