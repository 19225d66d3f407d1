/*
 * Works out the names, packages and file paths of the generated sources for one table, and writes
 * them to disk. Paths are built from the project directory, the database name and the domain name.
 * Some files are rewritten on every run: entity, base domain query, automapper and SQL automapper.
 * Others are written only when missing, so edits to them are kept: base query, query, mapper and
 * SQL mapper.
 */
package club.valtavio.schedule.autocode.server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileRender {

    /////文件名/////
    private final String mapperName;

    private final String automapperName;

    private final String baseDomainQueryName;

    private final String baseQueryName;

    private final String queryName;

    /////别的/////
    private final String queryType;

    /////路径/////
    private final String domainPackage;

    private final String baseDomainQueryPackage;

    private final String queryPackage;

    private final String mapperPackage;

    private final String automapperPackage;

    private final String mapperPath;

    private final String automapperPath;

    private final String domainPath;

    private final String baseDomainQueryPath;

    private final String baseQueryPath;

    private final String queryPath;

    private final String sqlMapperPath;

    private final String sqlAutoMapperPath;

    public FileRender(DatabaseRender databaseRender) {
        String databaseName = databaseRender.getDatabaseConfig().getDatabaseName();
        String domainName = databaseRender.getDomainName();

        // 文件名
        this.mapperName = domainName + "Mapper";
        this.automapperName = domainName + "AutoMapper";
        this.baseDomainQueryName = domainName + "BaseQuery";
        // This name has no domain prefix, so every table shares the same base query file.
        this.baseQueryName = "BaseTableQuery";
        this.queryName = domainName + "Query";

        // 别的
        this.queryType = "club.valtavio.schedule.entity.query." + domainName + "Query";

        /////路径/////
        // 包名
        this.domainPackage = "club.valtavio.schedule.entity";
        this.baseDomainQueryPackage = "club.valtavio.schedule.entity.query.base";
        this.queryPackage = "club.valtavio.schedule.entity.query";
        this.mapperPackage = "club.valtavio.schedule.mapper." + databaseName;
        this.automapperPackage = "club.valtavio.schedule.mapper." + databaseName + ".automapper";

        // 文件路径
        String projectPath = FileRender.class.getResource("").getPath();
        projectPath = projectPath.substring(0, projectPath.indexOf("/target"));

        // Example: with database schedule and domain ValtavioJob, this becomes
        // root/src/main/java/club/valtavio/schedule/mapper/schedule/ValtavioJobMapper.java.
        this.mapperPath = String.format("%s/src/main/java/club/valtavio/schedule/mapper/%s/%s.java", projectPath, databaseName, mapperName);
        this.automapperPath = String.format("%s/src/main/java/club/valtavio/schedule/mapper/%s/automapper/%s.java", projectPath, databaseName, automapperName);

        this.domainPath = String.format("%s/src/main/java/club/valtavio/schedule/entity/%s.java", projectPath, domainName);
        this.baseDomainQueryPath = String.format("%s/src/main/java/club/valtavio/schedule/entity/query/base/%s.java", projectPath, baseDomainQueryName);
        this.baseQueryPath = String.format("%s/src/main/java/club/valtavio/schedule/entity/query/base/%s.java", projectPath, baseQueryName);
        this.queryPath = String.format("%s/src/main/java/club/valtavio/schedule/entity/query/%s.java", projectPath, queryName);

        // Example: root/src/main/resources/mybatis/schedule/ValtavioJobMapper.xml for the same
        // table.
        this.sqlMapperPath = String.format("%s/src/main/resources/mybatis/%s/%s.xml", projectPath, databaseName, mapperName);
        this.sqlAutoMapperPath = String.format("%s/src/main/resources/mybatis/%s/automapper/%s.xml", projectPath, databaseName, automapperName);
    }

    /**
     * Written only if absent, so the first table processed creates the shared file and later
     * tables leave it as it is.
     */
    public void saveBaseQuery(String text) {
        File file = new File(this.baseQueryPath);
        if (!file.exists()) {
            saveToFile(text, file);
        }
    }

    public void saveBaseDomainQuery(String text) {
        File file = new File(baseDomainQueryPath);
        saveToFile(text, file);
    }

    public void saveQuery(String text) {
        File file = new File(queryPath);
        if (!file.exists()) {
            saveToFile(text, file);
        }
    }


    /**
     * Always overwritten, so changes made by hand to the entity are lost on the next run.
     */
    public void saveDomain(String text) {
        File file = new File(this.domainPath);
        this.saveToFile(text, file);
    }

    /**
     * Written only if absent, so methods added by hand to the mapper survive later runs.
     */
    public void saveMapper(String text) {
        File file = new File(this.mapperPath);

        if (!file.exists()) {
            this.saveToFile(text, file);
        }
    }

    public void saveAutomapper(String text) {
        File file = new File(this.automapperPath);
        this.saveToFile(text, file);
    }

    public void saveSqlAutoMapper(String text) {
        File file = new File(this.sqlAutoMapperPath);
        this.saveToFile(text, file);
    }


    public void saveSqlMapper(String text) {
        File file = new File(this.sqlMapperPath);

        if (!file.exists()) {
            this.saveToFile(text, file);
        }
    }


    /**
     * Creates missing parent directories, then replaces the file with the text encoded in the
     * platform default charset. Errors are printed, not thrown, so the run goes on with the next
     * file.
     */
    private void saveToFile(String text, File file) {
        try {
            File dir = file.getParentFile();
            Files.createDirectories(dir.toPath());
            Files.deleteIfExists(file.toPath());
            Files.write(Paths.get(file.getPath()), text.getBytes());
            System.out.println("成功生成" + file.getName() + "文件");
        } catch (Exception e) {
            System.out.println("生成文件" + file.getName() + "失败");
        }
    }

    public String getAutomapperName() {
        return automapperName;
    }

    public String getBaseDomainQueryName() {
        return baseDomainQueryName;
    }

    public String getBaseQueryName() {
        return baseQueryName;
    }

    public String getQueryName() {
        return queryName;
    }

    public String getDomainPackage() {
        return domainPackage;
    }

    public String getBaseDomainQueryPackage() {
        return baseDomainQueryPackage;
    }

    public String getQueryPackage() {
        return queryPackage;
    }

    public String getAutomapperPackage() {
        return automapperPackage;
    }

    public String getMapperName() {
        return mapperName;
    }

    public String getMapperPackage() {
        return mapperPackage;
    }
}
