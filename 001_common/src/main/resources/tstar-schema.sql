-- TStar relational schema (MySQL dialect). The command-send tables (t_command_send_<yyyyMM>)
-- and the original-data tables (OrignalData<yyyyMMdd>) are created by the code itself.

CREATE TABLE IF NOT EXISTS T_GROUP (
  GROUP_ID    VARCHAR(60)  NOT NULL,
  GROUP_NAME  VARCHAR(100),
  PRIMARY KEY (GROUP_ID)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS T_USER (
  USER_ID     INT          NOT NULL AUTO_INCREMENT,
  USER_NAME   VARCHAR(60)  NOT NULL,
  PASSWORD    VARCHAR(32)  NOT NULL,
  GROUP_ID    VARCHAR(60)  NOT NULL,
  MOBILE      VARCHAR(20),
  EMAIL       VARCHAR(100),
  PRIMARY KEY (USER_ID),
  UNIQUE KEY UK_USER_NAME (USER_NAME)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS T_APIKEY (
  APIKEY        VARCHAR(64) NOT NULL,
  USER_ID       INT         NOT NULL,
  INIT_VISIT_IP INT         DEFAULT 0,
  CREATE_TIME   BIGINT      NOT NULL,
  PRIMARY KEY (APIKEY)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS T_TERMINALTYPE (
  TTYPE_ID    INT          NOT NULL AUTO_INCREMENT,
  TTYPE_NAME  VARCHAR(60)  NOT NULL,
  GROUP_ID    VARCHAR(60)  NOT NULL,
  PRIMARY KEY (TTYPE_ID),
  UNIQUE KEY UK_TTYPE_NAME (TTYPE_NAME)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

-- the gateway and TerminalService name this table in lower case
CREATE OR REPLACE VIEW t_terminaltype AS SELECT * FROM T_TERMINALTYPE;

CREATE TABLE IF NOT EXISTS t_terminal (
  terminal_id       VARCHAR(60)  NOT NULL,
  terminal_type_id  INT          NOT NULL,
  description       VARCHAR(2000),
  register_time     BIGINT       NOT NULL,
  gw_address        VARCHAR(60),
  gw_login_time     BIGINT,
  PRIMARY KEY (terminal_id)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS t_gateway (
  type_name           VARCHAR(60) NOT NULL,
  gw_address          VARCHAR(60) NOT NULL,
  start_time          BIGINT      DEFAULT 0,
  end_time            BIGINT      DEFAULT 0,
  current_session     INT         DEFAULT 0,
  current_terminal    INT         DEFAULT 0,
  max_session         INT         DEFAULT 0,
  total_messages      BIGINT      DEFAULT 0,
  total_flow          BIGINT      DEFAULT 0,
  total_send_message  BIGINT      DEFAULT 0,
  total_send_flow     BIGINT      DEFAULT 0,
  throughput_messages DOUBLE      DEFAULT 0,
  PRIMARY KEY (gw_address, type_name)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS statistic (
  gw_address        VARCHAR(60) NOT NULL,
  stat_date         VARCHAR(10) NOT NULL,
  total_messages    BIGINT      DEFAULT 0,
  current_terminal  INT         DEFAULT 0,
  PRIMARY KEY (gw_address, stat_date)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS tstar_job (
  job_name       VARCHAR(100) NOT NULL,
  per_id         VARCHAR(2)   NOT NULL,
  plan_time      VARCHAR(10)  NOT NULL,
  time_window    INT          DEFAULT 0,
  next_run_time  BIGINT       NOT NULL,
  status         INT          DEFAULT 0,
  create_time    BIGINT       NOT NULL,
  PRIMARY KEY (job_name)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS tstar_yarnJob (
  yarnJobId    VARCHAR(60)  NOT NULL,
  job_name     VARCHAR(100) NOT NULL,
  start_time   BIGINT       DEFAULT 0,
  end_time     BIGINT       DEFAULT 0,
  status       INT          DEFAULT 0,
  description  VARCHAR(2000),
  create_time  BIGINT       NOT NULL,
  KEY IDX_YARNJOB_NAME (job_name)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS hive_job (
  job_name       VARCHAR(100) NOT NULL,
  per_id         VARCHAR(2)   NOT NULL,
  plan_time      VARCHAR(10)  NOT NULL,
  next_run_time  BIGINT       NOT NULL,
  status         INT          DEFAULT 0,
  db_url         VARCHAR(300),
  db_driver      VARCHAR(100),
  db_username    VARCHAR(60),
  db_pwd         VARCHAR(60),
  db_tbname      VARCHAR(100),
  db_cols        VARCHAR(1000),
  out_type       INT          DEFAULT 0,
  out_dir        VARCHAR(300),
  job_sql        VARCHAR(4000),
  create_time    BIGINT       NOT NULL,
  PRIMARY KEY (job_name)
) ENGINE = INNODB DEFAULT CHARSET = utf8;

CREATE TABLE IF NOT EXISTS hive_job_detail (
  uuid         VARCHAR(60)  NOT NULL,
  job_name     VARCHAR(100) NOT NULL,
  start_time   BIGINT       DEFAULT 0,
  end_time     BIGINT       DEFAULT 0,
  status       INT          DEFAULT 0,
  description  VARCHAR(1000),
  create_time  BIGINT       NOT NULL,
  PRIMARY KEY (uuid)
) ENGINE = INNODB DEFAULT CHARSET = utf8;
