-- RealTimeBiz sample data for MySQL / MariaDB (load after rtbiz.sql).
-- One application "WebShop" of type "Web", a user group and a segment, two event types
-- with their own tables, a few users, sessions and events (recent ones and a few older).
-- Event tables are named e<EventType.hashEventName(app, event)>:
--   WebShop/Purchase -> e122433purchase, WebShop/Login -> eWebShopLogin
-- and property columns with EventType.escapeAttribute (a trailing "_").

INSERT INTO tbapptype (apptype_id, apptype) VALUES (1, 'Web');
INSERT INTO tbapptype_properties (apptype_id, property, property_value) VALUES (1, 'icon', 'web.png');
INSERT INTO tbapp (app_id, company_id, apptype_id, app_name, app_desc, is_auth)
  VALUES (1, 0, 1, 'WebShop', 'Sample web shop', 0);

INSERT INTO tbusergroup (user_group_id, group_name, group_description) VALUES (1, 'Customers', 'Registered customers');
INSERT INTO tbappusergroup (app_group_id, user_group_id, app_id) VALUES (1, 1, 1);
INSERT INTO tbsegment (segment_id, segment_name, segment_enabled) VALUES (1, 'Premium', 1), (2, 'Retired', 0);
INSERT INTO tbappsegment (app_id, segment_id) VALUES (1, 1), (1, 2);

-- Event type tree: Sales > Purchase, Access > Login
INSERT INTO tbevent_type (event_type_id, app_id, event_type_name, event_type_parent, event_name, reports, node_order) VALUES
  (1, 1, 'Sales', NULL, NULL, NULL, NULL),
  (2, 1, 'Purchase', 1, 'Purchase', NULL, 1),
  (3, 1, 'Access', NULL, NULL, NULL, NULL),
  (4, 1, 'Login', 3, 'Login', 'evolution,top', 2);

CREATE TABLE e122433purchase (
  event_id INT NOT NULL PRIMARY KEY,
  event_type_id INT NOT NULL,
  user_session_id INT NOT NULL,
  event_date DATETIME NOT NULL,
  product_ VARCHAR(100),
  price_ DOUBLE,
  tags_ INT
);
CREATE TABLE e122433purchase_p (
  id INT NOT NULL PRIMARY KEY,
  property_name VARCHAR(100) NOT NULL,
  property_type VARCHAR(20) NOT NULL,
  property_roles VARCHAR(255),
  property_datamining TINYINT(1) NOT NULL DEFAULT 0,
  property_required TINYINT(1) NOT NULL DEFAULT 0
);
CREATE TABLE e122433purchase_tl (
  list_id INT NOT NULL,
  value VARCHAR(100) NOT NULL
);
INSERT INTO e122433purchase_p VALUES
  (1, 'product_', 'text', NULL, 1, 1),
  (2, 'price_', 'number', NULL, 1, 0),
  (3, 'tags_', 'list', NULL, 0, 0);

CREATE TABLE eWebShopLogin (
  event_id INT NOT NULL PRIMARY KEY,
  event_type_id INT NOT NULL,
  user_session_id INT NOT NULL,
  event_date DATETIME NOT NULL,
  browser_ VARCHAR(50)
);
CREATE TABLE eWebShopLogin_p (
  id INT NOT NULL PRIMARY KEY,
  property_name VARCHAR(100) NOT NULL,
  property_type VARCHAR(20) NOT NULL,
  property_roles VARCHAR(255),
  property_datamining TINYINT(1) NOT NULL DEFAULT 0,
  property_required TINYINT(1) NOT NULL DEFAULT 0
);
INSERT INTO eWebShopLogin_p VALUES (1, 'browser_', 'text', NULL, 1, 0);

-- Users: two registered, one anonymous (user.<kip>, one user per anonymous session)
INSERT INTO tbuser (user_id, username, user_lastkip, user_fullname, user_age, user_address, user_mobile_nr, user_email) VALUES
  (1, 'alice', 'kip-alice', 'Alice Smith', 34, '1 Main Street', '600000001', 'alice@localhost'),
  (2, 'bob', 'kip-bob', 'Bob Jones', 41, '2 High Street', '600000002', 'bob@localhost'),
  (3, 'user.kip-anon', 'kip-anon', NULL, 0, NULL, NULL, NULL);
INSERT INTO tblocation (location_id, region, country_name, city) VALUES (1, 'Europe', 'Spain', 'Madrid');

-- Sessions: open ones (no end date) today, closed ones in 2023
INSERT INTO tbusersession (user_session_id, user_id, kip, stardate, enddate, location_id) VALUES
  (1, 1, 'kip-alice', NOW() - INTERVAL 20 MINUTE, NULL, 1),
  (2, 2, 'kip-bob', '2023-03-01 09:55:00', '2023-03-01 10:30:00', NULL),
  (3, 3, 'kip-anon', NOW() - INTERVAL 10 MINUTE, NULL, NULL),
  (4, 1, 'kip-alice', '2023-02-01 18:00:00', '2023-02-01 18:20:00', 1);
INSERT INTO tbusersessionapp (user_session_id, app_id) VALUES (1, 1), (2, 1), (3, 1), (4, 1);
INSERT INTO tbusersessiongroup (user_session_id, user_group_id) VALUES (1, 1), (4, 1);
INSERT INTO tbusersessionsegment (user_session_id, segment_id) VALUES (1, 1);

-- Events
INSERT INTO tbevent (event_id, app_id, event_type_id, user_session_id) VALUES
  (1, 1, 4, 1), (2, 1, 2, 1), (3, 1, 2, 3), (4, 1, 4, 2), (5, 1, 2, 2), (6, 1, 4, 4);
INSERT INTO eWebShopLogin VALUES
  (1, 4, 1, NOW() - INTERVAL 19 MINUTE, 'Firefox'),
  (4, 4, 2, '2023-03-01 09:56:00', 'Chrome'),
  (6, 4, 4, '2023-02-01 18:01:00', 'Firefox');
INSERT INTO e122433purchase VALUES
  (2, 2, 1, NOW() - INTERVAL 15 MINUTE, 'Book', 12.5, 1),
  (3, 2, 3, NOW() - INTERVAL 5 MINUTE, 'Pen', 2, NULL),
  (5, 2, 2, '2023-03-01 10:10:00', 'Lamp', 30, NULL);
INSERT INTO e122433purchase_tl (list_id, value) VALUES (1, 'gift'), (1, 'paper');

-- Search engine referrals: host pattern and the regex whose group 1 is the keyword
INSERT INTO tbkeyword_map (hostname, keyword_regex) VALUES ('(.*\\.)?google\\.[a-z.]+', '[?&]q=([^&]*)');

-- Back office: one user with console preferences and a skin
INSERT INTO tbskin (skin_id, skin_name, skin_background_color, skin_highlight_alpha, skin_highlight_color, skin_header_color,
  skin_username_font_color, skin_logout_font_color, skin_theme_color, skin_datagrid_BG_color, skin_text_color)
  VALUES (1, 'Default', 16777215, 0.5, 3381759, 3355443, 16777215, 16777215, 3381759, 15658734, 0);
INSERT INTO tbbouser (bo_user_id, user_name) VALUES (1, 'admin');
INSERT INTO tbconsole_users_prefs (id, user_id, username, display_tip, skin_id) VALUES (1, 1, 'admin', 1, 1);
