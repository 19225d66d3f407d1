/*
 * Writes the entity class for one table. Fields, getters and chained setters follow the column
 * order, and the class extends BaseDTO and carries the table name as a constant. The source is
 * built in three buffers that are joined at the end, and the file is overwritten on every run.
 */
package club.valtavio.schedule.autocode.server;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DomainEdit {

    public static void run(DatabaseRender databaseRender, FileRender fileRender) {
        String domainName = databaseRender.getDomainName();
        String tableName = databaseRender.getTableName();
        Map<String, FieldPair> fieldPairMap = databaseRender.getFieldPairMap();
        String domainPackage = fileRender.getDomainPackage();

        StringBuilder head = new StringBuilder();
        StringBuilder define = new StringBuilder();
        StringBuilder getterSetter = new StringBuilder();

        head.append(String.format("package %s;%n", domainPackage));
        head.append("import java.io.Serializable;\n");
        head.append("import club.valtavio.schedule.entity.dto.BaseDTO;\n");

        // Sorting by column index restores the table's column order, which the field map does not
        // keep.
        List<FieldPair> fieldList = fieldPairMap.values().stream().sorted(Comparator.comparing(FieldPair::getIndex)).collect(Collectors.toList());
        for (FieldPair field : fieldList) {
            String propertyName = field.getPropertyName();
            String propertyType = field.getPropertyType();
            String propertyClassName = field.getPropertyClassName();

            // A column mapping to one of these names is reported, but its field is still
            // generated.
            if (Arrays.asList("pageNo", "pageSize", "sorter", "sorted").contains(propertyName)) {
                System.out.println("警告, 发现重复属性：" + propertyName);
            }

            if ("Date".equals(propertyType)) {
                // The imports are added once, on the first Date field. They go into head before
                // the class header is appended after the loop, so they come out above the class.
                if (head.indexOf("import java.util.Date") < 0) {
                    head.append("import java.util.Date;\n");
                    head.append("import com.fasterxml.jackson.annotation.JsonFormat;\n");
                }
                define.append("\t@JsonFormat(pattern = \"yyyy-MM-dd HH:mm:ss\")\n");
            }

            define.append(String.format("\tprivate %s %s;%n", propertyType, propertyName));
            getterSetter.append(String.format("\tpublic %s get%s() { return %s; }%n", propertyType, propertyClassName, propertyName));
            // Setters return the entity so calls can be chained. Example: public ValtavioJob
            // setJobName(String jobName) { this.jobName = jobName; return this; }.
            getterSetter.append(String.format("\tpublic %s set%s(%s %s) { this.%s = %s; return this; }%n", domainName, propertyClassName, propertyType, propertyName, propertyName, propertyName));
        }

        head.append(String.format("public class %s extends BaseDTO implements Serializable {%n", domainName));
        head.append(String.format("\tpublic static final String TABLE_NAME = \"%s\";%n", tableName));

        // 合并
        String text = head + define.toString() + getterSetter + "}";

        // 保存文件
        fileRender.saveDomain(text);
    }

}
