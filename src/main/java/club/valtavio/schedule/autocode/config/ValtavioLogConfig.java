/*
 * Table config for valtavio_log, and the inherited constructor attaches its database config.
 */
package club.valtavio.schedule.autocode.config;

import club.valtavio.schedule.autocode.config.base.ScheduleTableConfig;

public class ValtavioLogConfig extends ScheduleTableConfig {

    public ValtavioLogConfig() {
        this.tableName = "valtavio_log";
    }
}
