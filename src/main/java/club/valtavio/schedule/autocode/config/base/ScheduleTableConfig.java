/*
 * Base for schedule tables, giving each table its own schedule database config.
 */
package club.valtavio.schedule.autocode.config.base;

public abstract class ScheduleTableConfig extends BaseTableConfig {

    protected ScheduleTableConfig() {
        databaseConfig = new ScheduleDatabaseConfig(this);
    }

}
