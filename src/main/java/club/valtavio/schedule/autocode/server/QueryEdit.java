/*
 * Generates three layers of query classes: a generic paging and sorting base, a per-table base
 * with one filter property per column, and a concrete query class that binds the type parameter T
 * to itself. Because T is the concrete class, every generated setter returns that class, so calls
 * such as setPageNo(1).setPageSize(20) chain without casts. run writes the files in dependency
 * order: the base, then the domain base that extends it, then the query that extends the domain
 * base. Properties follow FieldPair index order, the same order SqlMapperEdit uses for the test
 * expressions in the XML.
 */
package club.valtavio.schedule.autocode.server;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class QueryEdit {

    public static void run(DatabaseRender databaseRender, FileRender fileRender) {
        createBaseQueryIfNotExist(fileRender);

        overrideDomainBaseQuery(databaseRender, fileRender);

        createQueryIfNotExist(fileRender);

    }



    /**
     * The base class extends BaseDTO from a fixed package. Its sorter and sorted fields are the
     * names the generated getByCondition XML reads when choosing an ORDER BY.
     */
    private static void createBaseQueryIfNotExist(FileRender fileRender) {
        String baseQueryPackage = fileRender.getBaseDomainQueryPackage();
        String baseQueryName = fileRender.getBaseQueryName();
        StringBuilder text = new StringBuilder();
        text.append(String.format("package %s;%n", baseQueryPackage));
        text.append("import club.valtavio.schedule.entity.dto.BaseDTO;\n");
        text.append(String.format("public class %s<T> extends BaseDTO {%n", baseQueryName));
        text.append("\tprivate Integer pageNo;\n");
        text.append("\tprivate Integer pageSize;\n");
        text.append("\tprivate String sorter;\n");
        text.append("\tprivate String sorted;\n");
        text.append("\tprivate String subSorter;\n");
        text.append("\tprivate String subSorted;\n");
        // pageNo is 1-based: pageNo 3 with pageSize 20 gives start (3 - 1) * 20 = 40, and if
        // either value is unset the start is null.
        text.append("\tpublic Integer getStart() { return pageNo != null && pageSize != null? (pageNo - 1) * pageSize: null; }\n");
        text.append("\tpublic Integer getCurrent() { return pageNo; }\n");
        // getCurrent and setCurrent are aliases for pageNo; the unchecked cast returns this typed
        // as the subclass.
        text.append("\tpublic T setCurrent(Integer current) { this.pageNo = current;return (T) this; }\n");
        text.append("\n");
        text.append("\tpublic Integer getPageNo() { return pageNo; }\n");
        text.append("\tpublic T setPageNo(Integer pageNo) { this.pageNo = pageNo;return (T) this; }\n");
        text.append("\tpublic Integer getPageSize() { return pageSize; }\n");
        text.append("\tpublic T setPageSize(Integer pageSize) { this.pageSize = pageSize;return (T) this; }\n");
        text.append("\tpublic String getSorter() { return sorter; }\n");
        text.append("\tpublic T setSorter(String sorter) { this.sorter = sorter;return (T) this; }\n");
        text.append("\tpublic String getSorted() { return sorted; }\n");
        text.append("\tpublic T setSorted(String sorted) { this.sorted = sorted;return (T) this; }\n");
        text.append("\tpublic String getSubSorter() { return subSorter; }\n");
        text.append("\tpublic T setSubSorter(String subSorter) { this.subSorter = subSorter;return (T) this; }\n");
        text.append("\tpublic String getSubSorted() { return subSorted; }\n");
        text.append("\tpublic T setSubSorted(String subSorted) { this.subSorted = subSorted;return (T) this; }\n");
        text.append("}\n");
        fileRender.saveBaseQuery(text.toString());
    }


    /**
     * Builds the per-table base query, which has one filter property per column, or two for a date
     * column, each with a getter and a chaining setter.
     */
    private static void overrideDomainBaseQuery(DatabaseRender databaseRender, FileRender fileRender) {
        String baseDomainQueryName = fileRender.getBaseDomainQueryName();
        String baseQueryName = fileRender.getBaseQueryName();
        Map<String, FieldPair> fieldPairMap = databaseRender.getFieldPairMap();
        String baseDomainQueryPackage = fileRender.getBaseDomainQueryPackage();

        // Three buffers are needed because the import of java.util.Date is only known after
        // scanning the columns, yet it must appear before the class line, which is appended to
        // head after the loop.
        StringBuilder head = new StringBuilder();
        StringBuilder define = new StringBuilder();
        StringBuilder getterSetter = new StringBuilder();

        head.append(String.format("package %s;%n", baseDomainQueryPackage));

        List<FieldPair> fieldList = fieldPairMap.values().stream().sorted(Comparator.comparing(FieldPair::getIndex)).collect(Collectors.toList());
        for (FieldPair field : fieldList) {
            String propertyName = field.getPropertyName();
            String propertyType = field.getPropertyType();
            String propertyClassName = field.getPropertyClassName();
            // A Date column becomes a range pair: createTime yields createTimeStart and
            // createTimeEnd with getCreateTimeStart, setCreateTimeStart and so on. The XML uses
            // these names for its bounds.
            if ("Date".equals(propertyType)) {
                // date fields become a Start/End range pair
                if (head.indexOf("import java.util.Date") < 0) head.append("import java.util.Date;\n");
                String propertyNameStart = propertyName + "Start";
                String propertyClassNameStart = propertyClassName + "Start";
                String propertyNameEnd = propertyName + "End";
                String propertyClassNameEnd = propertyClassName + "End";
                define.append(String.format("\tprivate %s %s;%n", propertyType, propertyNameStart));
                define.append(String.format("\tprivate %s %s;%n", propertyType, propertyNameEnd));
                getterSetter.append(String.format("\tpublic %s get%s() { return %s; }%n", propertyType, propertyClassNameStart, propertyNameStart));
                getterSetter.append(String.format("\tpublic T set%s(%s %s) { this.%s = %s; return (T) this; }%n", propertyClassNameStart, propertyType, propertyNameStart, propertyNameStart, propertyNameStart));
                getterSetter.append(String.format("\tpublic %s get%s() { return %s; }%n", propertyType, propertyClassNameEnd, propertyNameEnd));
                getterSetter.append(String.format("\tpublic T set%s(%s %s) { this.%s = %s; return (T) this; }%n", propertyClassNameEnd, propertyType, propertyNameEnd, propertyNameEnd, propertyNameEnd));
            } else {
                define.append(String.format("\tprivate %s %s;%n", propertyType, propertyName));
                getterSetter.append(String.format("\tpublic %s get%s() { return %s; }%n", propertyType, propertyClassName, propertyName));
                getterSetter.append(String.format("\tpublic T set%s(%s %s) { this.%s = %s; return (T) this; }%n", propertyClassName, propertyType, propertyName, propertyName, propertyName));
            }
        }

        head.append(String.format("public class %s<T> extends %s<T> {%n", baseDomainQueryName, baseQueryName));

        // The parts are joined as package, imports and class header, then the fields, then the
        // accessors, then the closing brace.
        String text = head + define.toString() + getterSetter + "}";
        fileRender.saveBaseDomainQuery(text);
    }


    /**
     * Produces the concrete class, e.g. UserQuery extends UserBaseQuery<UserQuery>, whose body is
     * empty.
     */
    private static void createQueryIfNotExist(FileRender fileRender) {
        String queryName = fileRender.getQueryName();
        String baseDomainQueryName = fileRender.getBaseDomainQueryName();
        String queryPackage = fileRender.getQueryPackage();
        String baseDomainQueryPackage = fileRender.getBaseDomainQueryPackage();
        StringBuilder text = new StringBuilder();
        text.append(String.format("package %s;%n", queryPackage));
        text.append(String.format("import %s.%s;%n", baseDomainQueryPackage, baseDomainQueryName));
        text.append(String.format("public class %s extends %s<%s> {%n", queryName, baseDomainQueryName, queryName));
        text.append("}\n");
        fileRender.saveQuery(text.toString());
    }

}
