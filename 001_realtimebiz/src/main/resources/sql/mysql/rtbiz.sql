-- RealTimeBiz schema for MySQL / MariaDB (the MySQL dialect of the persistence layer).
-- Only the tables and columns that the code reads and writes. The server must run with
-- lower_case_table_names=1: the code names tables in upper and lower case.
-- Each event type also has its own tables, created when the event type is defined
-- (see sample-data.sql): e<EventType.hashEventName(app, event)> holds its events
-- (event_id, event_type_id, user_session_id, event_date, one column per property named
-- with EventType.escapeAttribute), e<hash>_p its property list and e<hash>_tl list values.

-- Administration properties (AdminServer) and the RtbStatusWorker check rows
CREATE TABLE TBRTB_PROPERTIES (
  propkey VARCHAR(255) NOT NULL PRIMARY KEY,
  propvalue TEXT
);

-- Applications, their types and type properties
CREATE TABLE tbapptype (
  apptype_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  apptype VARCHAR(100) NOT NULL
);

CREATE TABLE tbapptype_properties (
  apptype_id INT NOT NULL,
  property VARCHAR(100) NOT NULL,
  property_value VARCHAR(255),
  PRIMARY KEY (apptype_id, property)
);

CREATE TABLE tbapp (
  app_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  company_id INT NOT NULL DEFAULT 0,
  apptype_id INT NOT NULL,
  app_name VARCHAR(100) NOT NULL UNIQUE,
  app_desc VARCHAR(255),
  is_auth TINYINT(1) NOT NULL DEFAULT 0
);

-- User groups and segments, and the applications they belong to
CREATE TABLE tbusergroup (
  user_group_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  group_name VARCHAR(100) NOT NULL,
  group_description VARCHAR(255)
);

CREATE TABLE tbappusergroup (
  app_group_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_group_id INT NOT NULL,
  app_id INT NOT NULL
);

CREATE TABLE tbsegment (
  segment_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  segment_name VARCHAR(100) NOT NULL,
  segment_enabled TINYINT(1) NOT NULL DEFAULT 1
);

CREATE TABLE tbappsegment (
  app_id INT NOT NULL,
  segment_id INT NOT NULL,
  PRIMARY KEY (app_id, segment_id)
);

-- Event type tree of each application: inner nodes (categories) have no event_name
CREATE TABLE tbevent_type (
  event_type_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  app_id INT NOT NULL,
  event_type_name VARCHAR(100) NOT NULL,
  event_type_parent INT,
  event_name VARCHAR(100),
  reports VARCHAR(255),
  node_order INT
);

-- Users and their sessions
CREATE TABLE tbuser (
  user_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  username VARCHAR(255) NOT NULL,
  user_lastkip VARCHAR(100),
  user_fullname VARCHAR(255),
  user_age INT,
  user_address VARCHAR(255),
  user_mobile_nr VARCHAR(50),
  user_email VARCHAR(255),
  INDEX (username)
);

CREATE TABLE tblocation (
  location_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  region VARCHAR(100),
  country_name VARCHAR(100),
  city VARCHAR(100)
);

CREATE TABLE tbusersession (
  user_session_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  kip VARCHAR(100),
  stardate DATETIME NOT NULL,
  enddate DATETIME,
  location_id INT,
  INDEX (kip),
  FOREIGN KEY (user_id) REFERENCES tbuser (user_id)
);

CREATE TABLE tbusersessionapp (
  user_session_id INT NOT NULL,
  app_id INT NOT NULL,
  PRIMARY KEY (user_session_id, app_id)
);

CREATE TABLE tbusersessiongroup (
  user_session_id INT NOT NULL,
  user_group_id INT NOT NULL,
  PRIMARY KEY (user_session_id, user_group_id)
);

CREATE TABLE tbusersessionsegment (
  user_session_id INT NOT NULL,
  segment_id INT NOT NULL,
  PRIMARY KEY (user_session_id, segment_id)
);

-- Every event (its row in the event type's own table has the same event_id)
CREATE TABLE tbevent (
  event_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  app_id INT NOT NULL,
  event_type_id INT NOT NULL,
  user_session_id INT NOT NULL,
  INDEX (user_session_id)
);

-- CLOB event properties
CREATE TABLE clob_event_property (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  content LONGTEXT
);

-- Search engine referrals: host pattern -> regex whose group 1 is the keyword
CREATE TABLE tbkeyword_map (
  hostname VARCHAR(255) NOT NULL PRIMARY KEY,
  keyword_regex VARCHAR(255) NOT NULL
);

-- Back office: users, console preferences and skins
CREATE TABLE tbbouser (
  bo_user_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE tbconsole_users_prefs (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  username VARCHAR(255),
  display_tip SMALLINT NOT NULL DEFAULT 1,
  skin_id INT
);

CREATE TABLE tbskin (
  skin_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  skin_name VARCHAR(100) NOT NULL,
  skin_background_color INT,
  skin_highlight_alpha FLOAT,
  skin_highlight_color INT,
  skin_header_color INT,
  skin_username_font_color INT,
  skin_logout_font_color INT,
  skin_theme_color INT,
  skin_datagrid_BG_color INT,
  skin_text_color INT
);
