/*
 * Table config for valtavio_user, and the inherited constructor attaches its database config.
 */
package club.valtavio.schedule.autocode.config;

import club.valtavio.schedule.autocode.config.base.ScheduleTableConfig;

public class ValtavioUserConfig extends ScheduleTableConfig {

    public ValtavioUserConfig() {
        this.tableName = "valtavio_user";
    }
}
