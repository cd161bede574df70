-- Admin database of the services middleware (MariaDB / MySQL).
-- Tables and columns as the program's SQL reads and writes them. Safe to run again (IF NOT EXISTS).
-- Applied by src/main/scripts/db-setup.sh to the admin database.

-- Settings kept in the database (DBConfigSubject: select * ... order by updated_date; prop_type
-- "CustomLogger" marks logger levels). Rows here come after system properties and middleware.properties.
CREATE TABLE IF NOT EXISTS server_configuration (
  prop_name    VARCHAR(255) NOT NULL,
  prop_value   TEXT,
  prop_type    VARCHAR(64),
  created_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (prop_name)
);

-- The registered environment (first row only). Empty table: plain on-premise start with no environment.
CREATE TABLE IF NOT EXISTS server_environment (
  account_id              VARCHAR(255),
  account_guid            VARCHAR(255),
  account_api_base_url    VARCHAR(1024),
  account_auth_url        VARCHAR(1024),
  account_ui_base_url     VARCHAR(1024),
  environment_auth_url    VARCHAR(1024),
  environment_guid        VARCHAR(255),
  environment_name        VARCHAR(255),
  environment_service_url VARCHAR(1024),
  mobile_fabric_version   VARCHAR(64),
  schema_name             VARCHAR(255),
  created_date            TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date            TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

-- Published apps (services). app_status 'deployed' or 'app_loading_inprogress' are loaded by the timers;
-- col1 is the content type of app_content ('gzipdata' = compressed and encrypted).
CREATE TABLE IF NOT EXISTS app_info (
  app_id           INT NOT NULL AUTO_INCREMENT,
  application_id   VARCHAR(255) NOT NULL,
  app_version      VARCHAR(64),
  app_status       VARCHAR(64),
  app_content      LONGBLOB,
  col1             VARCHAR(64),
  jar_module       VARCHAR(255),
  service_type     VARCHAR(64),
  service_category VARCHAR(64),
  process_id       BIGINT,
  created_date     TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date     TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (app_id),
  KEY app_info_app_version (application_id, app_version)
);

CREATE TABLE IF NOT EXISTS server_app_config (
  app_id        INT NOT NULL,
  configuration LONGTEXT,
  created_date  TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date  TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (app_id)
);

CREATE TABLE IF NOT EXISTS server_app_diff_info (
  app_diff_id     INT NOT NULL AUTO_INCREMENT,
  app_id          INT NOT NULL,
  app_diff_object LONGBLOB,
  created_date    TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date    TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (app_diff_id),
  KEY server_app_diff_info_app (app_id)
);

-- Jars copied to the file system by the timers (jar_module empty = the default module).
CREATE TABLE IF NOT EXISTS server_jar_info (
  jar_id       INT NOT NULL AUTO_INCREMENT,
  jar_name     VARCHAR(255) NOT NULL,
  jar_module   VARCHAR(255),
  jar_content  LONGBLOB,
  created_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (jar_id)
);

CREATE TABLE IF NOT EXISTS asset_info (
  asset_id      INT NOT NULL AUTO_INCREMENT,
  asset_name    VARCHAR(255),
  asset_type    VARCHAR(64),
  asset_content LONGBLOB,
  col1          VARCHAR(64),
  created_date  TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date  TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (asset_id)
);

CREATE TABLE IF NOT EXISTS app_asset_info (
  app_id   INT NOT NULL,
  asset_id INT NOT NULL,
  PRIMARY KEY (app_id, asset_id)
);

-- Settings per group (prop_value is decrypted when encrypted is set).
CREATE TABLE IF NOT EXISTS USER_CONFIGURATION (
  group_id     VARCHAR(255) NOT NULL,
  prop_name    VARCHAR(255) NOT NULL,
  prop_value   TEXT,
  encrypted    BOOLEAN NOT NULL DEFAULT FALSE,
  created_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (group_id, prop_name)
);

-- Object-services upload cache: three tables used in turn (firsthittime in milliseconds,
-- response compressed and encrypted).
CREATE TABLE IF NOT EXISTS upload_cache (
  req_hash     VARCHAR(255) NOT NULL,
  firsthittime BIGINT,
  response     LONGBLOB,
  iserror      BOOLEAN,
  PRIMARY KEY (req_hash)
);
CREATE TABLE IF NOT EXISTS upload_cache1 (
  req_hash     VARCHAR(255) NOT NULL,
  firsthittime BIGINT,
  response     LONGBLOB,
  iserror      BOOLEAN,
  PRIMARY KEY (req_hash)
);
CREATE TABLE IF NOT EXISTS upload_cache2 (
  req_hash     VARCHAR(255) NOT NULL,
  firsthittime BIGINT,
  response     LONGBLOB,
  iserror      BOOLEAN,
  PRIMARY KEY (req_hash)
);

-- Keys for the tokens of server-to-server calls.
CREATE TABLE IF NOT EXISTS server_token_signing_key_store (
  key_store_id    INT NOT NULL AUTO_INCREMENT,
  acs_name        VARCHAR(255) NOT NULL,
  pubkey_or_cert  TEXT,
  privkey         TEXT,
  validation_type VARCHAR(64),
  pubkey_hash     VARCHAR(255),
  metadata        TEXT,
  created_date    TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (key_store_id),
  UNIQUE KEY server_token_signing_key_store_acs (acs_name)
);

-- Hosted web apps (read by name, content by resource path).
CREATE TABLE IF NOT EXISTS webapp (
  webapp_id         INT NOT NULL AUTO_INCREMENT,
  webapp_name       VARCHAR(255) NOT NULL,
  webapp_properties TEXT,
  created_date      TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  updated_date      TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (webapp_id),
  UNIQUE KEY webapp_name_unique (webapp_name)
);

CREATE TABLE IF NOT EXISTS webapp_content (
  webapp_id            INT NOT NULL,
  webapp_resource_path VARCHAR(512) NOT NULL,
  webapp_content_part  LONGBLOB,
  PRIMARY KEY (webapp_id, webapp_resource_path)
);

-- Nodes of the cluster and the notifications the timers hand to them (dbcommons DAOs).
CREATE TABLE IF NOT EXISTS server_node_status (
  node_id                VARCHAR(255) NOT NULL PRIMARY KEY,
  node_status            VARCHAR(32),
  publish_timer_disabled BOOLEAN NOT NULL DEFAULT FALSE,
  health_acknowledge     BIGINT
);

CREATE TABLE IF NOT EXISTS server_notification_status (
  id              INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  node_id         VARCHAR(255),
  notification_id BIGINT,
  action          VARCHAR(64),
  status          VARCHAR(32),
  error_message   TEXT,
  created_date    TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS server_timer_notification (
  notification_id      BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tenant_id            VARCHAR(255),
  action               VARCHAR(64),
  notification_details TEXT,
  updated_date         TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3)
);

-- Certificates and keys of the SSL stores.
CREATE TABLE IF NOT EXISTS server_certificate (
  id                  INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  alias               VARCHAR(255),
  discriminator       CHAR(1),
  certificate_content TEXT,
  privatekey_content  TEXT,
  privatekey_password VARCHAR(255),
  keypass             VARCHAR(255),
  domains             TEXT,
  updated_date        TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

-- Environment of each tenant (multi-tenant), the server_environment columns per tenant.
CREATE TABLE IF NOT EXISTS server_tenant_environment (
  tenant_id               VARCHAR(255) NOT NULL PRIMARY KEY,
  account_id              VARCHAR(255),
  account_guid            VARCHAR(255),
  account_api_base_url    VARCHAR(1024),
  account_auth_url        VARCHAR(1024),
  account_ui_base_url     VARCHAR(1024),
  environment_auth_url    VARCHAR(1024),
  environment_guid        VARCHAR(255),
  environment_name        VARCHAR(255),
  environment_service_url VARCHAR(1024),
  mobile_fabric_version   VARCHAR(64),
  schema_name             VARCHAR(255)
);

-- Performance and environment statistics of the monitoring reporters (PerfTableReporter): rotating day
-- tables <name>1 .. <name>9 (7 days kept + 2; FabricPerfDataPurge empties the next day's table).
CREATE TABLE IF NOT EXISTS server_timer_metrics_day1 (
  instance_id       VARCHAR(255),
  report_time       TIMESTAMP NULL,
  timer_category    VARCHAR(255),
  timer_name        VARCHAR(255),
  parent_timer_name VARCHAR(255),
  additional_info   TEXT,
  invocation_count  BIGINT,
  error_count       BIGINT,
  slow_count        BIGINT,
  total_time_ms     BIGINT,
  min_time_ms       BIGINT,
  max_time_ms       BIGINT
);
CREATE TABLE IF NOT EXISTS server_timer_metrics_day2 LIKE server_timer_metrics_day1;
CREATE TABLE IF NOT EXISTS server_timer_metrics_day3 LIKE server_timer_metrics_day1;
CREATE TABLE IF NOT EXISTS server_timer_metrics_day4 LIKE server_timer_metrics_day1;
CREATE TABLE IF NOT EXISTS server_timer_metrics_day5 LIKE server_timer_metrics_day1;
CREATE TABLE IF NOT EXISTS server_timer_metrics_day6 LIKE server_timer_metrics_day1;
CREATE TABLE IF NOT EXISTS server_timer_metrics_day7 LIKE server_timer_metrics_day1;
CREATE TABLE IF NOT EXISTS server_timer_metrics_day8 LIKE server_timer_metrics_day1;
CREATE TABLE IF NOT EXISTS server_timer_metrics_day9 LIKE server_timer_metrics_day1;

CREATE TABLE IF NOT EXISTS server_event_metrics_day1 (
  instance_id     VARCHAR(255),
  report_time     TIMESTAMP NULL,
  timer_type      VARCHAR(255),
  timer_name      VARCHAR(255),
  topic           VARCHAR(255),
  additional_info TEXT,
  event_count     BIGINT,
  error_count     BIGINT,
  slow_count      BIGINT,
  total_time_ms   BIGINT,
  min_time_ms     BIGINT,
  max_time_ms     BIGINT
);
CREATE TABLE IF NOT EXISTS server_event_metrics_day2 LIKE server_event_metrics_day1;
CREATE TABLE IF NOT EXISTS server_event_metrics_day3 LIKE server_event_metrics_day1;
CREATE TABLE IF NOT EXISTS server_event_metrics_day4 LIKE server_event_metrics_day1;
CREATE TABLE IF NOT EXISTS server_event_metrics_day5 LIKE server_event_metrics_day1;
CREATE TABLE IF NOT EXISTS server_event_metrics_day6 LIKE server_event_metrics_day1;
CREATE TABLE IF NOT EXISTS server_event_metrics_day7 LIKE server_event_metrics_day1;
CREATE TABLE IF NOT EXISTS server_event_metrics_day8 LIKE server_event_metrics_day1;
CREATE TABLE IF NOT EXISTS server_event_metrics_day9 LIKE server_event_metrics_day1;

CREATE TABLE IF NOT EXISTS server_env_metrics_day1 (
  instance_id          VARCHAR(255),
  report_time          TIMESTAMP NULL,
  heap_used            BIGINT,
  heap_committed       BIGINT,
  heap_max             BIGINT,
  non_heap_used        BIGINT,
  non_heap_committed   BIGINT,
  thread_count         INT,
  available_processors INT
);
CREATE TABLE IF NOT EXISTS server_env_metrics_day2 LIKE server_env_metrics_day1;
CREATE TABLE IF NOT EXISTS server_env_metrics_day3 LIKE server_env_metrics_day1;
CREATE TABLE IF NOT EXISTS server_env_metrics_day4 LIKE server_env_metrics_day1;
CREATE TABLE IF NOT EXISTS server_env_metrics_day5 LIKE server_env_metrics_day1;
CREATE TABLE IF NOT EXISTS server_env_metrics_day6 LIKE server_env_metrics_day1;
CREATE TABLE IF NOT EXISTS server_env_metrics_day7 LIKE server_env_metrics_day1;
CREATE TABLE IF NOT EXISTS server_env_metrics_day8 LIKE server_env_metrics_day1;
CREATE TABLE IF NOT EXISTS server_env_metrics_day9 LIKE server_env_metrics_day1;
