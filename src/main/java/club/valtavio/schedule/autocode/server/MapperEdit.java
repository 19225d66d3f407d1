/*
 * Generates the Java source for two interfaces of one table. One is a mapper whose body is empty
 * and which extends the other, an automapper whose method signatures come from the table's domain
 * name and its indexes. run writes the mapper first and the automapper second. Package and type
 * names come from FileRender; the domain name and index data come from DatabaseRender. The
 * automapper method names match the statement ids that SqlMapperEdit writes into the XML, so
 * renaming one side means renaming the other.
 */
package club.valtavio.schedule.autocode.server;

import java.util.Map;
import java.util.stream.Collectors;

public class MapperEdit {

    public static void run(DatabaseRender databaseRender, FileRender fileRender){

        createMapperIfNotExist(fileRender);

        overrideAutoMapper(databaseRender, fileRender);

    }


    private static void createMapperIfNotExist(FileRender fileRender) {
        String mapperPackage = fileRender.getMapperPackage();
        String mapperName = fileRender.getMapperName();
        String automapperPackage = fileRender.getAutomapperPackage();
        String automapperName = fileRender.getAutomapperName();

        StringBuilder text = new StringBuilder();
        text.append(String.format("package %s;%n", mapperPackage));
        text.append(String.format("%n"));
        text.append(String.format("import %s.%s;%n", automapperPackage, automapperName));
        text.append(String.format("import org.springframework.stereotype.Component;%n"));
        text.append(String.format("%n"));
        text.append(String.format("@Component%n"));
        text.append(String.format("public interface %s extends %s {%n", mapperName, automapperName));
        text.append(String.format("}%n"));

        fileRender.saveMapper(text.toString());
    }


    /**
     * Four methods are fixed for every table: selective add, selective update, count by condition
     * and list by condition. Each index in the map can then add a lookup method, a delete method,
     * or both.
     */
    private static void overrideAutoMapper(DatabaseRender databaseRender, FileRender fileRender) {
        String automapperPackage = fileRender.getAutomapperPackage();
        String domainPackage = fileRender.getDomainPackage();
        String automapperName = fileRender.getAutomapperName();
        String queryName = fileRender.getQueryName();
        String queryPackage = fileRender.getQueryPackage();
        String domainName = databaseRender.getDomainName();
        String domainAttrName = databaseRender.getDomainAttrName();
        Map<String, IndexPair> indexPairMap = databaseRender.getIndexPairMap();

        StringBuilder buffer = new StringBuilder();
        buffer.append(String.format("package %s;%n%n", automapperPackage));
        buffer.append(String.format("import java.util.List;%n"));
        buffer.append(String.format("import org.apache.ibatis.annotations.Param;%n"));

        buffer.append(String.format("import %s.%s;%n", queryPackage, queryName));
        buffer.append(String.format("import %s.%s;%n%n", domainPackage, domainName));
        buffer.append(String.format("public interface %s {%n", automapperName));
        buffer.append(String.format("\tint add%sSelective(%s %s);%n", domainName, domainName, domainAttrName));
        buffer.append(String.format("\tint update%sSelective(%s %s);%n", domainName, domainName, domainAttrName));
        buffer.append(String.format("\tint count%sByCondition (%s query);%n", domainName, queryName));
        buffer.append(String.format("\tList<%s> get%sByCondition (%s query);%n", domainName, domainName, queryName));
        for (IndexPair indexPair : indexPairMap.values()) {
            // Each index field becomes a @Param argument whose name equals the property name, so
            // it matches the #{...} placeholders in the XML. For example, fields userId (Long) and
            // type (Integer) give @Param("userId") Long userId,@Param("type") Integer type.
            String params = indexPair.getFieldPairList().stream().map(f -> String.format("@Param(\"%s\") %s %s", f.getPropertyName(),  f.getPropertyType(), f.getPropertyName())).collect(Collectors.joining(","));
            // A null unique flag counts as not unique, so no lookup method is written for that
            // index.
            if (indexPair.getUnique() != null && indexPair.getUnique()) {
                // Field class-style names are joined with And, so for domain Order the fields
                // UserId and Type give getOrderByUserIdAndType.
                String by = indexPair.getFieldPairList().stream().map(FieldPair::getPropertyClassName).collect(Collectors.joining("And"));
                buffer.append(String.format("\t%s get%sBy%s (%s);%n", domainName, domainName, by, params));
            }
            // The primary index reuses the same parameter list for its delete method.
            if (indexPair.getPrimary()) {
                buffer.append(String.format("\tint delete%sByPrimary (%s);%n", domainName, params));
            }
        }
        buffer.append("}");

        fileRender.saveAutomapper(buffer.toString());
    }


}
