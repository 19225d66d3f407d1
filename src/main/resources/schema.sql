CREATE DATABASE IF NOT EXISTS valtavio_schedule DEFAULT CHARACTER SET utf8mb4;
USE valtavio_schedule;

CREATE TABLE IF NOT EXISTS valtavio_job (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(64) NOT NULL COMMENT '任务名称',
    cron VARCHAR(64) NOT NULL COMMENT 'cron表达式',
    enabled TINYINT(1) NOT NULL DEFAULT 1 COMMENT '是否启用',
    create_time DATETIME NOT NULL,
    update_time DATETIME NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_name (name)
);

CREATE TABLE IF NOT EXISTS valtavio_user (
    id BIGINT NOT NULL AUTO_INCREMENT,
    username VARCHAR(64) NOT NULL COMMENT '用户名',
    nickname VARCHAR(64),
    create_time DATETIME NOT NULL,
    update_time DATETIME NOT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_username (username)
);

CREATE TABLE IF NOT EXISTS valtavio_log (
    id BIGINT NOT NULL AUTO_INCREMENT,
    job_id BIGINT NOT NULL COMMENT '任务id',
    status INT NOT NULL COMMENT '执行状态',
    message TEXT COMMENT '执行信息',
    create_time DATETIME NOT NULL,
    PRIMARY KEY (id),
    KEY idx_job_id (job_id)
);
