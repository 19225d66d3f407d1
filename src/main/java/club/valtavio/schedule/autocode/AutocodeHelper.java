/*
 * Entry point of the code generator. For each listed table it reads the column and index metadata
 * from the database, then writes the entity, query, mapper and SQL mapper sources. Tables run one
 * after another, and each one gets its own database render and file render.
 */
package club.valtavio.schedule.autocode;

import club.valtavio.schedule.autocode.config.ValtavioJobConfig;
import club.valtavio.schedule.autocode.config.ValtavioLogConfig;
import club.valtavio.schedule.autocode.config.ValtavioUserConfig;
import club.valtavio.schedule.autocode.config.base.BaseDatabaseConfig;
import club.valtavio.schedule.autocode.config.base.BaseTableConfig;
import club.valtavio.schedule.autocode.config.base.ScheduleTableConfig;
import club.valtavio.schedule.autocode.server.DatabaseRender;
import club.valtavio.schedule.autocode.server.DomainEdit;
import club.valtavio.schedule.autocode.server.FileRender;
import club.valtavio.schedule.autocode.server.MapperEdit;
import club.valtavio.schedule.autocode.server.QueryEdit;
import club.valtavio.schedule.autocode.server.SqlMapperEdit;
import club.valtavio.schedule.util.Asserts;

import java.util.Arrays;
import java.util.List;

public class AutocodeHelper {

	public static void main(String[] args) {
		// 数据表
		List<ScheduleTableConfig> tableConfigList = Arrays.asList(
                new ValtavioJobConfig(),
                new ValtavioUserConfig(),
				new ValtavioLogConfig()
		);

		// 跑数据表
		tableConfigList.forEach(AutocodeHelper::runTableConfig);
	}

	private static void runTableConfig(BaseTableConfig tableConfig) {
		// 初始化
		BaseDatabaseConfig databaseConfig = tableConfig.getDatabaseConfig();
		// init() must run before FileRender is built, because FileRender reads the domain name
		// that init() sets. init() prints load errors instead of throwing them, so the empty field
		// map checked below is the sign that the table failed to load.
		DatabaseRender databaseRender = databaseConfig.getDatabaseRender().init();
		FileRender fileRender = new FileRender(databaseRender);

		// 判断数据表是否存在
		Asserts.isFalse(databaseRender.getFieldPairMap().isEmpty(), "加载数据库失败");

		DomainEdit.run(databaseRender, fileRender);
		QueryEdit.run(databaseRender, fileRender);
		MapperEdit.run(databaseRender, fileRender);
		SqlMapperEdit.run(databaseRender, fileRender, databaseConfig);
	}
}
