/*
 * Table config for valtavio_job, and the inherited constructor attaches its database config.
 */
package club.valtavio.schedule.autocode.config;

import club.valtavio.schedule.autocode.config.base.ScheduleTableConfig;

public class ValtavioJobConfig extends ScheduleTableConfig {

    public ValtavioJobConfig() {
        this.tableName = "valtavio_job";
    }
}
