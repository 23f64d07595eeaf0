-- 本地数据库表结构：每次启动都会整体执行一次，只能使用 IF NOT EXISTS，不写初始数据。

CREATE TABLE IF NOT EXISTS history_info (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    fingerprint TEXT, device_sn TEXT, device_type TEXT,
    start_time DATETIME, end_time DATETIME, create_time DATETIME,
    data_name TEXT, data_num INTEGER,
    tem_max REAL, tem_min REAL, tem_avg REAL,
    hum_max REAL, hum_min REAL, hum_avg REAL,
    pre_max REAL, pre_min REAL, pre_avg REAL,
    tem_max_time DATETIME, tem_min_time DATETIME,
    hum_max_time DATETIME, hum_min_time DATETIME,
    pre_max_time DATETIME, pre_min_time DATETIME,
    read_count INTEGER DEFAULT 0, protocol_type TEXT, trip_code TEXT,
    del_flag INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS device_set (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_sn TEXT, device_type TEXT, placeholder INTEGER, capacity_max INTEGER, ex_probe INTEGER,
    set_pause INTEGER, set_restart INTEGER, set_report INTEGER, alarm_point_num INTEGER,
    second_interval INTEGER, set_new_features INTEGER, work_days_max INTEGER, csv_capacity_max INTEGER,
    firmware_version INTEGER, mark TEXT, use_number INTEGER, device_code INTEGER, product_model TEXT,
    set_loop_record INTEGER, set_shutdown INTEGER, set_high_precision INTEGER, set_mark_flag INTEGER,
    vibration INTEGER, light INTEGER, start_mode INTEGER, data_type_flags TEXT, pdf_lang_flags TEXT,
    config_time DATETIME, updated_at DATETIME, history_id INTEGER
);

CREATE TABLE IF NOT EXISTS device_info (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_sn TEXT, work_day INTEGER, data_count INTEGER, collect_interval INTEGER, start_delay INTEGER,
    time_zone TEXT, alarm_sign INTEGER, alarm_high INTEGER, alarm_low INTEGER, stop_mode INTEGER,
    temperature_unit INTEGER, pressure_unit INTEGER, loop_record INTEGER, vibration INTEGER, light INTEGER,
    use_count INTEGER, device_property INTEGER, data_format INTEGER, report_format INTEGER,
    report_language INTEGER, product_code INTEGER, product_model TEXT, start_mode INTEGER,
    temporary_report INTEGER, pause_function INTEGER, reuse INTEGER, sensor_type INTEGER,
    battery_level INTEGER, device_time DATETIME, device_status INTEGER, start_time DATETIME,
    updated_at DATETIME, history_id INTEGER
);

CREATE TABLE IF NOT EXISTS alarm_info (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_sn TEXT, alarm_status INTEGER, alarm_zone TEXT, alarm_way INTEGER, alarm_property INTEGER,
    alarm_type INTEGER, alarm_delay INTEGER, alarm_threshold REAL,
    software_password_object INTEGER, software_password_length INTEGER, software_password TEXT,
    software_password_status INTEGER, report_password_object INTEGER, report_password_length INTEGER,
    report_password TEXT, report_password_status INTEGER, updated_at DATETIME, history_id INTEGER
);

CREATE TABLE IF NOT EXISTS alarm_point (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_sn TEXT, alarm_status INTEGER, alarm_zone TEXT, alarm_way INTEGER, alarm_property INTEGER,
    alarm_type INTEGER, alarm_delay INTEGER, alarm_threshold REAL, history_id INTEGER,
    alarm_flag INTEGER, first_alarm_time DATETIME
);

CREATE TABLE IF NOT EXISTS trip_info (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_sn TEXT, trip_desc TEXT, trip_code TEXT, updated_at DATETIME, history_id INTEGER
);

CREATE TABLE IF NOT EXISTS trip_code_info (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_sn TEXT, trip_code TEXT, updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS data_point (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_sn TEXT, data_num INTEGER, data_time DATETIME, temperature REAL, humidity REAL,
    pressure REAL, history_id INTEGER, updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS data_limit_point (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_sn TEXT, data_num INTEGER, data_time DATETIME, temperature REAL, humidity REAL,
    history_id INTEGER
);

CREATE TABLE IF NOT EXISTS data_compare (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    data_compare_name TEXT, data_compare_count INTEGER, start_time DATETIME, end_time DATETIME,
    create_time DATETIME, is_deleted INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS data_compare_detail (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    compare_id INTEGER, history_id INTEGER, device_sn TEXT
);

CREATE INDEX IF NOT EXISTS idx_data_point_history_id ON data_point(history_id);
CREATE INDEX IF NOT EXISTS idx_history_sn ON history_info(device_sn);
CREATE INDEX IF NOT EXISTS idx_history_fingerprint ON history_info(fingerprint);
