package club.valtavio.schedule.autocode.config;

import club.valtavio.schedule.autocode.config.base.ScheduleTableConfig;

public class ValtavioUserConfig extends ScheduleTableConfig {

}
