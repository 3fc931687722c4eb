-- Stand-in for the dialer's database (Vicidial on Asterisk), which these machines lack: only the
-- tables and columns that AndreaMonitor and AndreaServer use. The dialer itself would dial the
-- leads and write its call results into vicidial_list, vicidial_log and vicidial_carrier_log.
CREATE DATABASE IF NOT EXISTS asterisk;
USE asterisk;

CREATE TABLE IF NOT EXISTS vicidial_users (
    user_id INT PRIMARY KEY,
    user VARCHAR(20),
    pass VARCHAR(20),
    full_name VARCHAR(50),
    user_level INT,
    user_group VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS vicidial_campaigns (
    campaign_id VARCHAR(20) PRIMARY KEY,
    campaign_name VARCHAR(40),
    active VARCHAR(1),
    lead_order VARCHAR(30),
    allow_closers VARCHAR(1),
    hopper_level INT,
    auto_dial_level VARCHAR(6),
    next_agent_call VARCHAR(30),
    local_call_time VARCHAR(10),
    dial_prefix VARCHAR(20),
    campaign_vdad_exten VARCHAR(20),
    dial_method VARCHAR(20),
    campaign_changedate DATETIME,
    campaign_logindate DATETIME,
    campaign_calldate DATETIME,
    use_auto_hopper VARCHAR(1),
    display_leads_count VARCHAR(1),
    amd_inbound_group VARCHAR(20),
    amd_callmenu VARCHAR(50),
    user_group VARCHAR(20),
    timer_action_seconds INT,
    omit_phone_code VARCHAR(1),
    queue_priority INT
);

CREATE TABLE IF NOT EXISTS vicidial_lists (
    list_id BIGINT PRIMARY KEY,
    list_name VARCHAR(30),
    campaign_id VARCHAR(20),
    active VARCHAR(1),
    list_changedate DATETIME,
    list_lastcalldate DATETIME
);

CREATE TABLE IF NOT EXISTS vicidial_list (
    lead_id INT PRIMARY KEY,
    entry_date DATETIME,
    modify_date DATETIME,
    status VARCHAR(6),
    user VARCHAR(20) NULL,
    list_id BIGINT,
    gmt_offset_now DECIMAL(4,2),
    called_count INT NOT NULL DEFAULT 0,
    phone_code VARCHAR(10),
    phone_number VARCHAR(18),
    last_local_call_time DATETIME
);

CREATE TABLE IF NOT EXISTS vicidial_remote_agents (
    remote_agent_id INT PRIMARY KEY,
    user_start VARCHAR(20),
    server_ip VARCHAR(15),
    conf_exten VARCHAR(40),
    status VARCHAR(10),
    campaign_id VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS vicidial_log (
    lead_id INT,
    phone_number VARCHAR(18),
    call_date DATETIME,
    length_in_sec INT,
    term_reason VARCHAR(20)
);

CREATE TABLE IF NOT EXISTS vicidial_carrier_log (
    lead_id INT,
    call_date DATETIME,
    dialstatus VARCHAR(16)
);
