/*
 * Integration tests that run the code generator's main method against a live database, then check
 * the files it writes, its console messages, its column-to-type mapping, and that the generated
 * Java compiles and the generated MyBatis statements work. The generated files are written into
 * the project's own source tree, so every test reads or rewrites the same files on disk, and a
 * later test sees what an earlier one left. Most tests call run() first, so they do not depend on
 * the order in which tests run.
 */
package club.valtavio.schedule.autocode;

import club.valtavio.schedule.autocode.config.ValtavioJobConfig;
import club.valtavio.schedule.autocode.config.ValtavioLogConfig;
import club.valtavio.schedule.autocode.config.base.BaseDatabaseConfig;
import club.valtavio.schedule.autocode.config.base.ScheduleDatabaseConfig;
import club.valtavio.schedule.autocode.server.DatabaseRender;
import club.valtavio.schedule.autocode.server.FieldPair;
import club.valtavio.schedule.autocode.server.FileRender;
import club.valtavio.schedule.autocode.server.SqlMapperEdit;
import club.valtavio.schedule.entity.dto.BaseDTO;
import com.fasterxml.jackson.annotation.JsonFormat;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;
import org.springframework.stereotype.Component;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// 需要 .ci/db 启动的MariaDB，并以 -Djdbc.url / -Djdbc.user / -Djdbc.password 指向它
public class AutocodeHelperTest {

    /**
     * Both roots are relative to the working directory, so the tests must run from the project
     * root.
     */
    private static final Path JAVA = Paths.get("src/main/java/club/valtavio/schedule");
    private static final Path XML = Paths.get("src/main/resources/mybatis/schedule");

    /**
     * Swaps System.out for a buffer so the generator's messages can be checked as a string; the
     * finally block restores the real stream even when main throws, which
     * stopsWhenTheTableCannotBeLoaded relies on.
     */
    private static String run() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            AutocodeHelper.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Decodes with the platform default charset, the same one the wrapping PrintStream used to
        // encode, so the Chinese messages round-trip.
        return new String(buffer.toByteArray());
    }

    private static String read(Path path) throws Exception {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    /**
     * Returns the text from the first `from`, inclusive, up to the first `to` after it, exclusive;
     * for example, between("a<insert x>b", "<insert", ">") gives "<insert x". If `from` is absent,
     * substring(-1) throws.
     */
    private static String between(String text, String from, String to) {
        int start = text.indexOf(from);
        return text.substring(start, text.indexOf(to, start));
    }

    @Test
    public void generatesEveryFileOfTheThreeTables() {
        String output = run();
        assertTrue(Files.exists(JAVA.resolve("entity/query/base/BaseTableQuery.java")));
        // Each of the three domains must have all seven files, from the entity through to both
        // mapper XMLs.
        for (String domain : new String[]{"ValtavioJob", "ValtavioUser", "ValtavioLog"}) {
            for (Path path : new Path[]{JAVA.resolve("entity/" + domain + ".java"),
                    JAVA.resolve("entity/query/base/" + domain + "BaseQuery.java"), JAVA.resolve("entity/query/" + domain + "Query.java"),
                    JAVA.resolve("mapper/schedule/" + domain + "Mapper.java"), JAVA.resolve("mapper/schedule/automapper/" + domain + "AutoMapper.java"),
                    XML.resolve(domain + "Mapper.xml"), XML.resolve("automapper/" + domain + "AutoMapper.xml")}) {
                assertTrue(path.toString(), Files.exists(path));
            }
            // A success message is only required for these four files.
            for (String file : new String[]{domain + ".java", domain + "BaseQuery.java", domain + "AutoMapper.java", domain + "AutoMapper.xml"}) {
                assertTrue(file, output.contains("成功生成" + file + "文件"));
            }
        }
    }

    @Test
    public void readsColumnsTypesAndIndexesFromTheDatabase() {
        // init() loads the column and index metadata and returns the render itself, so it can be
        // used in one chain.
        DatabaseRender job = new ValtavioJobConfig().getDatabaseConfig().getDatabaseRender().init();
        Map<String, FieldPair> fields = job.getFieldPairMap();
        String[] columns = {"id", "name", "cron", "enabled", "create_time", "update_time"};
        String[] types = {"Long", "String", "String", "Boolean", "Date", "Date"};
        for (int i = 0; i < columns.length; i++) {
            // Column indexes are 1-based positions, so the column at array slot i must report i +
            // 1.
            assertEquals(columns[i], Integer.valueOf(i + 1), fields.get(columns[i]).getIndex());
            assertEquals(columns[i], types[i], fields.get(columns[i]).getPropertyType());
        }
        // Underscored column names become camel-case property names.
        assertEquals("createTime", fields.get("create_time").getPropertyName());
        // Index keys are looked up in the form the render stores them, such as "primary" and
        // "ukname".
        assertTrue(job.getIndexPairMap().get("primary").getPrimary());
        assertTrue(job.getIndexPairMap().get("ukname").getUnique());

        DatabaseRender log = new ValtavioLogConfig().getDatabaseConfig().getDatabaseRender().init();
        assertEquals("Integer", log.getFieldPairMap().get("status").getPropertyType());
        assertEquals("String", log.getFieldPairMap().get("message").getPropertyType());
        assertFalse(log.getIndexPairMap().get("idxjobid").getUnique());

        // int(11)变long类型
        BaseDatabaseConfig databaseConfig = job.getDatabaseConfig();
        assertEquals("Long", databaseConfig.getColumnProperty("INT", 11));
        // Unlike the types above, DECIMAL maps to a fully qualified class name.
        assertEquals("java.math.BigDecimal", databaseConfig.getColumnProperty("DECIMAL", 10));
    }

    @Test
    public void writesTheEntity() throws Exception {
        run();
        String entity = read(JAVA.resolve("entity/ValtavioJob.java"));
        assertTrue(entity.contains("public static final String TABLE_NAME = \"valtavio_job\";"));
        for (String field : new String[]{"Long id;", "String name;", "String cron;", "Boolean enabled;"}) {
            // Generated fields are indented with a tab.
            assertTrue(field, entity.contains("\tprivate " + field));
        }
        // Each Date field carries a JsonFormat annotation on the line directly above it.
        assertTrue(entity.contains("@JsonFormat(pattern = \"yyyy-MM-dd HH:mm:ss\")\n\tprivate Date createTime;"));
        assertTrue(entity.contains("@JsonFormat(pattern = \"yyyy-MM-dd HH:mm:ss\")\n\tprivate Date updateTime;"));
        // Setters are generated on one line and return the entity so calls can chain.
        assertTrue(entity.contains("public ValtavioJob setName(String name) { this.name = name; return this; }"));
    }

    @Test
    public void keepsTheUserQueryAndRewritesTheBaseQuery() throws Exception {
        run();
        Path query = JAVA.resolve("entity/query/ValtavioJobQuery.java");
        Path baseQuery = JAVA.resolve("entity/query/base/ValtavioJobBaseQuery.java");
        String generated = read(query);
        assertTrue(read(baseQuery).contains("private Date createTimeStart;\n\tprivate Date createTimeEnd;"));
        try {
            // A marker is appended to both files and the generator is run again: the user query
            // must keep it, while the base query is rewritten from scratch.
            Files.write(query, (generated + "// user edit\n").getBytes(StandardCharsets.UTF_8));
            Files.write(baseQuery, (read(baseQuery) + "// user edit\n").getBytes(StandardCharsets.UTF_8));
            run();
            assertTrue(read(query).endsWith("// user edit\n"));
            assertFalse(read(baseQuery).contains("// user edit"));
        } finally {
            // Only the user query needs restoring, because the generator never overwrites it; the
            // base query was already regenerated.
            Files.write(query, generated.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void declaresMapperMethodsForUniqueIndexesOnly() throws Exception {
        run();
        String job = read(JAVA.resolve("mapper/schedule/automapper/ValtavioJobAutoMapper.java"));
        // The unique index on name yields a getter, and the primary key yields a delete.
        assertTrue(job.contains("ValtavioJob getValtavioJobByName (@Param(\"name\") String name);"));
        assertTrue(job.contains("int deleteValtavioJobByPrimary (@Param(\"id\") Long id);"));
        // The non-unique job_id index must not produce any ByJobId method.
        assertFalse(read(JAVA.resolve("mapper/schedule/automapper/ValtavioLogAutoMapper.java")).contains("ByJobId"));
    }

    @Test
    public void insertsAndUpdatesTheTimesWithNow() throws Exception {
        // 主键列名与属性名不同，转义符不是反引号
        BaseDatabaseConfig quoted = new ScheduleDatabaseConfig(new ValtavioJobConfig()) {{ escapeSql = Arrays.asList("\"", "\""); }};
        DatabaseRender render = quoted.getDatabaseRender().init();
        // The key is swapped in both the field map and the primary index's field list, so every
        // place that reads the key sees job_key/jobKey.
        FieldPair key = new FieldPair(1, "job_key", "BIGINT", "jobKey", "Long", "JobKey");
        render.getFieldPairMap().put("id", key);
        render.getIndexPairMap().get("primary").setFieldPairList(new ArrayList<>(Arrays.asList(key)));
        // Runs only the mapper XML step with the quoted config, writing over the shared AutoMapper
        // XML.
        SqlMapperEdit.run(render, new FileRender(render), quoted);
        String quotedXml = read(XML.resolve("automapper/ValtavioJobAutoMapper.xml"));
        // The insert tag's keyProperty uses the key's property name, not its column name.
        assertTrue(between(quotedXml, "<insert", ">").contains("keyProperty=\"jobKey\""));
        // The key property is kept out of the update's set clause.
        assertFalse(between(quotedXml, "<update", "</set>").contains("jobKey"));
        assertTrue(quotedXml.contains("where \"name\" = #{name}"));
        assertTrue(quotedXml.contains("where \"job_key\" = #{jobKey}"));

        // Regenerates with the default config, so the quoted XML written above does not reach the
        // later checks or other tests.
        run();
        String xml = read(XML.resolve("automapper/ValtavioJobAutoMapper.xml"));
        String insert = between(xml, "<insert", "</insert>");
        assertTrue(insert.contains("keyProperty=\"id\" useGeneratedKeys=\"true\""));
        // The insert writes both time columns with now() and never lists the generated id column.
        assertTrue(insert.contains("`create_time`,\n\t\t\t`update_time`,\n"));
        assertTrue(insert.contains("now(),\n\t\t\tnow(),\n"));
        assertFalse(insert.contains("`id`"));
        String update = between(xml, "<update", "</update>");
        // The update refreshes only update_time and leaves create_time as inserted.
        assertTrue(update.contains("`update_time`=now(),"));
        assertFalse(update.contains("create_time"));
    }

    @Test
    public void stopsWhenTheTableCannotBeLoaded() {
        String url = System.getProperty("jdbc.url");
        // Only changes the URL if it contains valtavio_schedule; this works because the generator
        // reads jdbc.url on every run.
        System.setProperty("jdbc.url", url.replace("valtavio_schedule", "valtavio_missing"));
        try {
            run();
            fail("the run went on");
        } catch (IllegalStateException e) {
            assertEquals("加载数据库失败", e.getMessage());
        } finally {
            // Restored in finally so that later tests connect to the real schema.
            System.setProperty("jdbc.url", url);
        }
    }

    @Test
    public void generatedSourcesCompileAndTheStatementsRun() throws Exception {
        run();
        Path classes = Files.createDirectories(Paths.get("target/generated-classes"));
        List<String> args = new ArrayList<>();
        // -proc:none turns off annotation processing, so only plain compilation is checked.
        args.add("-proc:none");
        args.add("-d");
        args.add(classes.toString());
        args.add("-cp");
        // Builds the classpath from where these four classes were loaded, so the generated sources
        // can resolve the project base class, Jackson's JsonFormat, Spring's Component and
        // MyBatis's Param.
        args.add(Stream.of(BaseDTO.class, JsonFormat.class, Component.class, Param.class)
                .map(c -> c.getProtectionDomain().getCodeSource().getLocation().getPath()).collect(Collectors.joining(java.io.File.pathSeparator)));
        try (Stream<Path> sources = Files.walk(JAVA)) {
            // Compiles every source under the root except the generator's own autocode package;
            // Path.startsWith compares whole path segments.
            sources.filter(p -> p.toString().endsWith(".java") && !p.startsWith(JAVA.resolve("autocode"))).forEach(p -> args.add(p.toString()));
        }
        // A return value of 0 from the system compiler means the compilation succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

        // The new loader delegates to the test's loader for libraries, and setting it as the
        // context loader lets the type names in the XML resolve to the freshly compiled classes.
        ClassLoader loader = new URLClassLoader(new java.net.URL[]{classes.toUri().toURL()}, getClass().getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new UnpooledDataSource("com.mysql.cj.jdbc.Driver", System.getProperty("jdbc.url"), System.getProperty("jdbc.user"), System.getProperty("jdbc.password"))));
        try (Stream<Path> xmls = Files.walk(XML)) {
            // Every XML under the root, including the automapper subfolder, is parsed into one
            // configuration, sharing one fragment map so an include in one file can refer to
            // another.
            for (Path xml : xmls.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                try (InputStream in = Files.newInputStream(xml)) {
                    new XMLMapperBuilder(in, configuration, xml.toString(), configuration.getSqlFragments()).parse();
                }
            }
        }

        // openSession(true) turns on auto-commit, so each statement commits on its own.
        try (SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession(true)) {
            Object mapper = session.getMapper(loader.loadClass("club.valtavio.schedule.mapper.schedule.ValtavioJobMapper"));
            // A name unique to each run keeps the unique name index from rejecting rows left
            // behind by earlier runs.
            String name = "generated-" + System.nanoTime();
            // MetaObject sets properties by name, since the entity class exists only in the new
            // loader.
            MetaObject job = SystemMetaObject.forObject(loader.loadClass("club.valtavio.schedule.entity.ValtavioJob").newInstance());
            job.setValue("name", name);
            job.setValue("cron", "0 * * * * ?");
            job.setValue("enabled", true);
            // An insert that succeeds returns 1, and useGeneratedKeys writes the new id back into
            // the same object, which is checked next.
            assertEquals(1, call(mapper, "addValtavioJobSelective", job.getOriginalObject()));
            Object id = job.getValue("id");
            assertNotNull(id);

            MetaObject found = SystemMetaObject.forObject(call(mapper, "getValtavioJobByName", name));
            assertEquals(id, found.getValue("id"));
            // createTime comes back filled because the insert stores now().
            assertNotNull(found.getValue("createTime"));

            job.setValue("enabled", false);
            assertEquals(1, call(mapper, "updateValtavioJobSelective", job.getOriginalObject()));
            MetaObject query = SystemMetaObject.forObject(loader.loadClass("club.valtavio.schedule.entity.query.ValtavioJobQuery").newInstance());
            query.setValue("name", name);
            query.setValue("enabled", false);
            // The epoch lower bound matches any row, so the filter on name and enabled is what
            // picks out the one row.
            query.setValue("createTimeStart", new Date(0));
            // These sort and paging properties must exist on the query class or its bases, or
            // setValue throws.
            query.setValue("sorter", "createTime");
            query.setValue("sorted", "desc");
            query.setValue("pageNo", 1);
            query.setValue("pageSize", 10);
            assertEquals(1, call(mapper, "countValtavioJobByCondition", query.getOriginalObject()));
            assertEquals(1, ((List<?>) call(mapper, "getValtavioJobByCondition", query.getOriginalObject())).size());

            assertEquals(1, call(mapper, "deleteValtavioJobByPrimary", id));
            // After the delete, a lookup by id must return null.
            assertEquals(null, call(mapper, "getValtavioJobById", id));
        }
    }

    /**
     * Calls the first public method with the given name in getMethods order, which is not fixed,
     * so the name should not be overloaded; any exception from the mapper comes out wrapped in
     * InvocationTargetException.
     */
    private static Object call(Object mapper, String name, Object arg) throws Exception {
        for (Method method : mapper.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(mapper, arg);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
