-- Stand-in entity definitions of the platform and the finance base module (bos_*, bd_*) for the H2-backed ORM.

-- Organizations.
CREATE TABLE bos_org (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255)
);

-- Organization trees of a view (accounting and administrative).
CREATE TABLE bos_org_structure (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    parent BIGINT COMMENT 'bos_org',
    longnumber VARCHAR(255),
    "level" INT,
    "view" BIGINT
);

CREATE TABLE bos_adminorg_structure (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    parent BIGINT COMMENT 'bos_org',
    longnumber VARCHAR(255),
    "level" INT,
    "view" BIGINT
);

CREATE TABLE bd_currency (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255),
    amtprecision INT
);

CREATE TABLE bd_measureunits (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255),
    "precision" INT,
    precisionaccount VARCHAR(36)
);

-- Accounting periods; the id is year * 10000 + period number.
CREATE TABLE bd_period (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255),
    periodyear INT,
    periodnumber INT,
    begindate TIMESTAMP,
    enddate TIMESTAMP,
    periodtype BIGINT
);

CREATE TABLE bd_accounttype (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "level" INT,
    parent BIGINT COMMENT 'bd_accounttype'
);

-- Assist (check) item types; flexfield names the assist dimension, valuesource the entity of its values.
CREATE TABLE bd_asstacttype (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    flexfield VARCHAR(255),
    valuetype VARCHAR(36),
    valuesource VARCHAR(255),
    disprops VARCHAR(255)
);

CREATE TABLE bd_customer (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255)
);

-- Account versions: one row per version, versions of one account share masterid.
CREATE TABLE bd_accountview (
    id BIGINT PRIMARY KEY,
    masterid BIGINT,
    "number" VARCHAR(255),
    name VARCHAR(255),
    fullname VARCHAR(255),
    longnumber VARCHAR(255),
    "level" INT,
    isleaf BOOLEAN,
    dc VARCHAR(36),
    isassist BOOLEAN,
    isqty BOOLEAN,
    accheck BOOLEAN,
    accounttable BIGINT,
    accounttype BIGINT COMMENT 'bd_accounttype',
    parent BIGINT COMMENT 'bd_accountview',
    startdate TIMESTAMP,
    enddate TIMESTAMP,
    iscash BOOLEAN,
    isbank BOOLEAN,
    iscasheq BOOLEAN,
    pltype VARCHAR(36),
    createorg BIGINT COMMENT 'bos_org'
);

-- Entry bd_accountview.checkitementry: the assist items checked on an account.
CREATE TABLE bd_accountview_checkitementry (
    id BIGINT PRIMARY KEY,
    pid BIGINT,
    asstactitem BIGINT COMMENT 'bd_asstacttype',
    enaccheck BOOLEAN
);

-- Exchange rates of a rate table: one unit of orgcur is worth excval units of cur from effectdate on.
CREATE TABLE bd_exrate (
    id BIGINT PRIMARY KEY,
    exratetable BIGINT,
    orgcur BIGINT COMMENT 'bd_currency',
    cur BIGINT COMMENT 'bd_currency',
    excval NUMERIC(23,10),
    effectdate TIMESTAMP
);

-- Book types (e.g. the main book) of the accounting system.
CREATE TABLE bd_booktype (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255)
);

-- Period types: the calendars the periods (bd_period.periodtype) belong to.
CREATE TABLE bd_periodtype (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255)
);

-- Customer groups (a tree) of a grouping standard, and the customers each group holds.
CREATE TABLE bd_customergroup (
    id BIGINT PRIMARY KEY,
    parent BIGINT COMMENT 'bd_customergroup',
    name VARCHAR(255),
    "number" VARCHAR(255),
    longnumber VARCHAR(255),
    "level" INT
);

CREATE TABLE bd_customergroupdetail (
    id BIGINT PRIMARY KEY,
    standard BIGINT,
    "group" BIGINT COMMENT 'bd_customergroup',
    customer BIGINT COMMENT 'bd_customer'
);

-- Account tables (charts of accounts), referred to by the reports' filters.
CREATE TABLE bd_accounttable (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255)
);
