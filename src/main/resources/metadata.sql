-- Metadata DB schema (MySQL dialect): every table the loader reads or writes.
-- Column types follow the casts in the code: ids and small numbers INT (read as Integer), counts and
-- offsets BIGINT (read as Long), flags read as Integer TINYINT(4), flags read as Boolean TINYINT(1).
-- update_time columns follow every change, as the "update_time > ?" polls expect.

CREATE TABLE IF NOT EXISTS `project` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL,
  `status` INT NOT NULL DEFAULT 1,
  `using_old_signup` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `table_define` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `db` VARCHAR(255) NOT NULL,
  `type` INT NOT NULL,
  `create_time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `hdfs_path` VARCHAR(1024) DEFAULT NULL,
  `table_name` VARCHAR(255) NOT NULL,
  `comment` VARCHAR(1024) DEFAULT NULL,
  `project_id` INT NOT NULL,
  `property_history_max_id` INT NOT NULL DEFAULT 0,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_project_type` (`project_id`, `type`),
  KEY `idx_table_name` (`table_name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `physical_table_define` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `db` VARCHAR(255) NOT NULL,
  `table_name` VARCHAR(255) NOT NULL,
  `table_format` VARCHAR(32) NOT NULL,
  `kudu_table_name` VARCHAR(255) DEFAULT NULL,
  `hdfs_path` VARCHAR(1024) DEFAULT NULL,
  `create_time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `logical_table_id` INT NOT NULL,
  `wos_status` VARCHAR(32) DEFAULT NULL,
  `ingest_refcnt` INT NOT NULL DEFAULT 0,
  `reader_refcnt` INT NOT NULL DEFAULT 0,
  `approx_size` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `idx_logical_table_id` (`logical_table_id`),
  KEY `idx_table_name` (`table_name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Row counts per partition; the upserts of MetaClient and OutputHandlerImpl rely on uk_partition.
CREATE TABLE IF NOT EXISTS `table_partition` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `table_id` INT NOT NULL,
  `day` INT NOT NULL,
  `event_bucket` INT NOT NULL,
  `update_time` DATETIME DEFAULT NULL,
  `storage_type` INT NOT NULL DEFAULT 0,
  `status` INT NOT NULL DEFAULT 0,
  `row_count` BIGINT NOT NULL DEFAULT 0,
  `split_num` INT NOT NULL DEFAULT 0,
  `is_stable` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_partition` (`table_id`, `day`, `event_bucket`, `storage_type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- uk_project_name makes EventDao's INSERT IGNORE skip events that already exist.
CREATE TABLE IF NOT EXISTS `event_define` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
  `cname` VARCHAR(255) DEFAULT NULL,
  `comment` VARCHAR(1024) DEFAULT NULL,
  `user_id` INT DEFAULT NULL,
  `visible` TINYINT(4) NOT NULL DEFAULT 1,
  `virtual` TINYINT(4) NOT NULL DEFAULT 0,
  `virtual_define` TEXT,
  `project_id` INT NOT NULL,
  `bucket_id` INT DEFAULT NULL,
  `create_time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_project_name` (`project_id`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `event_property` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `event_id` INT NOT NULL,
  `property_id` INT NOT NULL,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_event_property` (`event_id`, `property_id`),
  KEY `idx_property_id` (`property_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `event_tag` (
  `event_id` INT NOT NULL,
  `tag_id` INT NOT NULL,
  KEY `idx_event_id` (`event_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- name is case-sensitive; PropertyDao looks for case-insensitive clashes with COLLATE itself.
CREATE TABLE IF NOT EXISTS `property_define` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `table_type` INT NOT NULL,
  `name` VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
  `cname` VARCHAR(255) DEFAULT NULL,
  `data_type` INT NOT NULL,
  `view_column_name` VARCHAR(255) DEFAULT NULL,
  `cardinality` INT NOT NULL DEFAULT 0,
  `is_dimension` TINYINT(4) NOT NULL DEFAULT 0,
  `is_measure` TINYINT(4) NOT NULL DEFAULT 0,
  `is_in_use` TINYINT(4) NOT NULL DEFAULT 1,
  `is_load` TINYINT(4) NOT NULL DEFAULT 1,
  `has_dict` TINYINT(4) NOT NULL DEFAULT 0,
  `type_flexible` TINYINT(4) NOT NULL DEFAULT 0,
  `is_truncated` TINYINT(4) NOT NULL DEFAULT 0,
  `is_segmenter` TINYINT(4) NOT NULL DEFAULT 0,
  `unit` VARCHAR(255) DEFAULT NULL,
  `default_value` VARCHAR(1024) DEFAULT NULL,
  `comment` VARCHAR(1024) DEFAULT NULL,
  `project_id` INT NOT NULL,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_project_type_name` (`project_id`, `table_type`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `property_column` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `property_define_id` INT NOT NULL,
  `data_type` INT NOT NULL,
  `column_name` VARCHAR(255) DEFAULT NULL,
  `is_query_active` TINYINT(4) NOT NULL DEFAULT 0,
  `true_list` TINYINT(1) NOT NULL DEFAULT 1,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_property_define_id` (`property_define_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `property_history` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `property_define_id` INT NOT NULL,
  `project_id` INT NOT NULL,
  `table_type` INT NOT NULL,
  `new_data_type` INT NOT NULL,
  `new_is_load` TINYINT(4) NOT NULL DEFAULT 1,
  `only_new_type_active` TINYINT(4) NOT NULL DEFAULT 0,
  `reason` VARCHAR(1024) DEFAULT NULL,
  `client_label` VARCHAR(255) DEFAULT NULL,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_property_define_id` (`property_define_id`),
  KEY `idx_project_type` (`project_id`, `table_type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `property_deleted_column` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `table_type` INT NOT NULL,
  `project_id` INT NOT NULL,
  `column_name` VARCHAR(255) NOT NULL,
  `property_name` VARCHAR(255) COLLATE utf8mb4_bin DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_project_type` (`project_id`, `table_type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- type is the ordinal of DataSourceDao.RecordCountType.
CREATE TABLE IF NOT EXISTS `record_count` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `project_id` INT NOT NULL,
  `type` INT NOT NULL,
  `count` BIGINT NOT NULL DEFAULT 0,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_project_type` (`project_id`, `type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `data_source_count` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `instance` VARCHAR(64) NOT NULL,
  `from_time` DATETIME NOT NULL,
  `to_time` DATETIME NOT NULL,
  `content` MEDIUMTEXT,
  `project_id` INT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_project_id` (`project_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `data_source_disabled` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `project_id` INT NOT NULL,
  `event` VARCHAR(255) DEFAULT NULL,
  `lib` VARCHAR(255) DEFAULT NULL,
  `lib_version` VARCHAR(255) DEFAULT NULL,
  `app_version` VARCHAR(255) DEFAULT NULL,
  `lib_method` VARCHAR(255) DEFAULT NULL,
  `lib_detail` VARCHAR(1024) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_project_id` (`project_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `hdfs_importer` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `session_id` BIGINT NOT NULL,
  `job_name` VARCHAR(255) DEFAULT NULL,
  `project_id` INT NOT NULL,
  `import_path` VARCHAR(1024) DEFAULT NULL,
  `parameters` TEXT,
  `counter_info` MEDIUMTEXT,
  `log_path` VARCHAR(1024) DEFAULT NULL,
  `event_job_id` BIGINT DEFAULT NULL,
  `profile_job_id` BIGINT DEFAULT NULL,
  `event_job_status` VARCHAR(32) DEFAULT NULL,
  `profile_job_status` VARCHAR(32) DEFAULT NULL,
  `event_data_load_status` VARCHAR(32) DEFAULT NULL,
  `start_time` DATETIME DEFAULT NULL,
  `end_time` DATETIME DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_session_id` (`session_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `loader_txn_log` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `is_finished` TINYINT(1) NOT NULL DEFAULT 0,
  `finish_type` VARCHAR(64) DEFAULT NULL,
  `start_time` DATETIME DEFAULT NULL,
  `finish_time` DATETIME DEFAULT NULL,
  `txn_desc` TEXT,
  `txn_ops` LONGTEXT,
  `current_op_id` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `idx_is_finished` (`is_finished`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `job_extend_state` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `param` MEDIUMTEXT,
  `state` MEDIUMTEXT,
  `is_finished` TINYINT(1) NOT NULL DEFAULT 0,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `maintenance_job_conf` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL,
  `type` INT NOT NULL,
  `priority` INT NOT NULL DEFAULT 0,
  `trigger_interval_secs` INT NOT NULL DEFAULT 0,
  `last_trigger_time` DATETIME DEFAULT NULL,
  `create_time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `parameters` TEXT,
  `status` VARCHAR(32) NOT NULL DEFAULT 'AVAILABLE',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `maintenance_job_record` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `job_conf_id` INT NOT NULL,
  `scheduler_job_id` INT NOT NULL DEFAULT 0,
  `base_time` DATETIME DEFAULT NULL,
  `start_time` DATETIME DEFAULT NULL,
  `end_time` DATETIME DEFAULT NULL,
  `status` VARCHAR(32) DEFAULT NULL,
  `progress` FLOAT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `idx_job_conf_id` (`job_conf_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `page_group` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL,
  `user_id` INT DEFAULT NULL,
  `project_id` INT NOT NULL,
  `create_time` DATETIME DEFAULT NULL,
  `config` MEDIUMTEXT,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_project_id` (`project_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `segmenter` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL,
  `cname` VARCHAR(255) DEFAULT NULL,
  `type` VARCHAR(64) DEFAULT NULL,
  `running` INT NOT NULL DEFAULT 0,
  `status` VARCHAR(255) NOT NULL DEFAULT 'new ',
  `project_id` INT NOT NULL,
  `cron_id` INT NOT NULL DEFAULT 0,
  `content_id` INT NOT NULL DEFAULT 0,
  `default_value` VARCHAR(1024) DEFAULT NULL,
  `user_id` INT DEFAULT NULL,
  `create_time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_project_name` (`project_id`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `segmenter_content` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `content` MEDIUMTEXT,
  `rule` MEDIUMTEXT,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `segmenter_cron` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `scheduler_cron` VARCHAR(255) NOT NULL,
  `scheduler_job_id` INT DEFAULT NULL,
  `create_time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `segmenter_partition` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `segmenter_id` INT NOT NULL,
  `day` INT DEFAULT NULL,
  `content_id` INT NOT NULL DEFAULT 0,
  `cron_id` INT NOT NULL DEFAULT 0,
  `status` VARCHAR(255) DEFAULT NULL,
  `count` BIGINT NOT NULL DEFAULT 0,
  `fail_times` INT NOT NULL DEFAULT 0,
  `base_time` DATETIME DEFAULT NULL,
  `start_time` DATETIME DEFAULT NULL,
  `finished_time` DATETIME DEFAULT NULL,
  `last_update` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_segmenter_base_time` (`segmenter_id`, `base_time`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `session_define` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `name` VARCHAR(255) NOT NULL,
  `cname` VARCHAR(255) DEFAULT NULL,
  `session_rule` MEDIUMTEXT,
  `event_list` MEDIUMTEXT,
  `project_id` INT NOT NULL,
  `comment` VARCHAR(1024) DEFAULT NULL,
  `user_id` INT DEFAULT NULL,
  `update_time` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `idx_project_id` (`project_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- A new row gets its short_url after the insert; uk_short_url raises the duplicate-key error
-- (1062) that ShortUrlDao retries on.
CREATE TABLE IF NOT EXISTS `short_url` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `short_url` VARCHAR(64) COLLATE utf8mb4_bin DEFAULT NULL,
  `target_url` TEXT NOT NULL,
  `project` VARCHAR(255) DEFAULT NULL,
  `properties` TEXT,
  `create_time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_short_url` (`short_url`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `vtrack_config` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `lib` VARCHAR(64) NOT NULL,
  `config` MEDIUMTEXT,
  PRIMARY KEY (`id`),
  KEY `idx_lib` (`lib`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `app_push_config` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `project_id` INT NOT NULL,
  `cname` VARCHAR(255) DEFAULT NULL,
  `push_service` VARCHAR(255) DEFAULT NULL,
  `app_key` VARCHAR(255) DEFAULT NULL,
  `app_secret_key` VARCHAR(255) DEFAULT NULL,
  `profile_of_push_id` VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_project_id` (`project_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Scheduler, monitor and loader progress tables.
CREATE TABLE IF NOT EXISTS `job_conf` (
  `jobId` INT NOT NULL AUTO_INCREMENT,
  `jobName` VARCHAR(255) NOT NULL,
  `jobDesc` VARCHAR(1024) DEFAULT NULL,
  `cronTime` VARCHAR(255) DEFAULT NULL,
  `executeMode` VARCHAR(32) DEFAULT NULL,
  `executeCmd` TEXT,
  `retryTimes` INT NOT NULL DEFAULT 0,
  `retryInterval` INT NOT NULL DEFAULT 0,
  `timeout` INT NOT NULL DEFAULT 0,
  `killAfterTimeout` INT NOT NULL DEFAULT 0,
  `alarmAfterTimeout` INT NOT NULL DEFAULT 0,
  `sequence` INT NOT NULL DEFAULT 0,
  `sequenceForceSuccess` INT NOT NULL DEFAULT 0,
  `inUse` INT NOT NULL DEFAULT 1,
  `upstreamTasks` TEXT,
  `lastModifyTime` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`jobId`),
  KEY `idx_job_name` (`jobName`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `scheduler_user_cmds` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `cmd` VARCHAR(64) NOT NULL,
  `param` TEXT,
  `ret` TEXT,
  `commitHost` VARCHAR(255) DEFAULT NULL,
  `commitTime` DATETIME DEFAULT NULL,
  `processTime` DATETIME DEFAULT NULL,
  `status` VARCHAR(32) DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `hadoop_job_record` (
  `scheduler_job_record_id` INT NOT NULL,
  `hadoop_job_id` VARCHAR(255) DEFAULT NULL,
  `counter_content` MEDIUMTEXT,
  PRIMARY KEY (`scheduler_job_record_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `monitor_alarm_messages` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `moduleType` VARCHAR(64) DEFAULT NULL,
  `roleType` VARCHAR(64) DEFAULT NULL,
  `host` VARCHAR(255) DEFAULT NULL,
  `level` VARCHAR(32) DEFAULT NULL,
  `title` VARCHAR(1024) DEFAULT NULL,
  `content` MEDIUMTEXT,
  `alarmStatus` VARCHAR(32) DEFAULT NULL,
  `sendTime` DATETIME DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The REPLACE INTO of BatchLoaderMetaClient relies on uk_partition_process.
CREATE TABLE IF NOT EXISTS `batch_loader_kafka_progress` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `kafka_partition_id` INT NOT NULL,
  `process_partition` VARCHAR(64) NOT NULL,
  `start_offset` BIGINT NOT NULL,
  `end_offset` BIGINT NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `uk_partition_process` (`kafka_partition_id`, `process_partition`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `extractor` (
  `id` VARCHAR(255) NOT NULL,
  `progress` MEDIUMTEXT,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
