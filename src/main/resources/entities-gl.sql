-- Stand-in entity definitions of the general ledger (gl_*) for the H2-backed ORM; run after entities-bos.sql.

CREATE TABLE gl_vouchertype (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    "number" VARCHAR(255)
);

-- Vouchers; the reports read billstatus 'B' and 'C' only; sourcetype '1' marks P&L carry-forward vouchers.
CREATE TABLE gl_voucher (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    period BIGINT COMMENT 'bd_period',
    billno VARCHAR(255),
    billstatus VARCHAR(36),
    sourcetype VARCHAR(36),
    vouchertype BIGINT COMMENT 'gl_vouchertype',
    bookeddate TIMESTAMP,
    bizdate TIMESTAMP
);

-- Entry gl_voucher.entries; entrydc '1' debit, '-1' credit.
CREATE TABLE gl_voucher_entries (
    id BIGINT PRIMARY KEY,
    pid BIGINT,
    seq INT,
    account BIGINT COMMENT 'bd_accountview',
    currency BIGINT COMMENT 'bd_currency',
    localrate NUMERIC(23,10),
    entrydc VARCHAR(36),
    debitlocal NUMERIC(23,10),
    creditlocal NUMERIC(23,10),
    debitori NUMERIC(23,10),
    creditori NUMERIC(23,10),
    quantity NUMERIC(23,10),
    price NUMERIC(23,10),
    measureunit BIGINT COMMENT 'bd_measureunits',
    assgrp BIGINT,
    edescription VARCHAR(255),
    maincfitem BIGINT,
    maincfassgrp BIGINT,
    maincfamount NUMERIC(23,10),
    suppcfitem BIGINT,
    suppcfamount NUMERIC(23,10)
);

-- Balances: a row holds from period up to (not including) endperiod; account is the account master id.
CREATE TABLE gl_balance (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    accounttable BIGINT,
    account BIGINT COMMENT 'bd_accountview',
    currency BIGINT COMMENT 'bd_currency',
    measureunit BIGINT COMMENT 'bd_measureunits',
    assgrp BIGINT,
    period BIGINT COMMENT 'bd_period',
    endperiod BIGINT,
    "count" INT,
    beginlocal NUMERIC(23,10),
    beginfor NUMERIC(23,10),
    beginqty NUMERIC(23,10),
    debitlocal NUMERIC(23,10),
    debitfor NUMERIC(23,10),
    debitqty NUMERIC(23,10),
    creditlocal NUMERIC(23,10),
    creditfor NUMERIC(23,10),
    creditqty NUMERIC(23,10),
    yeardebitlocal NUMERIC(23,10),
    yeardebitfor NUMERIC(23,10),
    yeardebitqty NUMERIC(23,10),
    yearcreditlocal NUMERIC(23,10),
    yearcreditfor NUMERIC(23,10),
    yearcreditqty NUMERIC(23,10),
    endlocal NUMERIC(23,10),
    endfor NUMERIC(23,10),
    endqty NUMERIC(23,10)
);

-- Balance changes not yet folded into gl_balance (calculated '0'); operation 'submit'/'enable' adds, others subtract.
CREATE TABLE gl_balance_log (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    accounttable BIGINT,
    account BIGINT COMMENT 'bd_accountview',
    currency BIGINT COMMENT 'bd_currency',
    measureunit BIGINT COMMENT 'bd_measureunits',
    assgrp BIGINT,
    period BIGINT COMMENT 'bd_period',
    "count" INT,
    debitlocal NUMERIC(23,10),
    debitfor NUMERIC(23,10),
    debitqty NUMERIC(23,10),
    creditlocal NUMERIC(23,10),
    creditfor NUMERIC(23,10),
    creditqty NUMERIC(23,10),
    calculated VARCHAR(36),
    operation VARCHAR(36)
);

-- Initial balances entered when a book starts.
CREATE TABLE gl_initbalance (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    accounttable BIGINT,
    account BIGINT COMMENT 'bd_accountview',
    currency BIGINT COMMENT 'bd_currency',
    measureunit BIGINT COMMENT 'bd_measureunits',
    assgrp BIGINT,
    period BIGINT COMMENT 'bd_period',
    beginlocal NUMERIC(23,10),
    beginfor NUMERIC(23,10),
    beginqty NUMERIC(23,10),
    debitlocal NUMERIC(23,10),
    debitfor NUMERIC(23,10),
    debitqty NUMERIC(23,10),
    creditlocal NUMERIC(23,10),
    creditfor NUMERIC(23,10),
    creditqty NUMERIC(23,10),
    yeardebitlocal NUMERIC(23,10),
    yeardebitfor NUMERIC(23,10),
    yeardebitqty NUMERIC(23,10),
    yearcreditlocal NUMERIC(23,10),
    yearcreditfor NUMERIC(23,10),
    yearcreditqty NUMERIC(23,10),
    endlocal NUMERIC(23,10),
    endfor NUMERIC(23,10),
    endqty NUMERIC(23,10)
);

-- Assist groups: an assgrp id (hg) has one row per assist dimension (asstype = flexfield); base-data values here.
CREATE TABLE gl_assist_bd (
    id BIGINT PRIMARY KEY,
    hg BIGINT,
    asstype VARCHAR(255),
    assval BIGINT
);

-- Assist groups, text values.
CREATE TABLE gl_assist_txt (
    id BIGINT PRIMARY KEY,
    hg BIGINT,
    asstype VARCHAR(255),
    assval VARCHAR(255)
);

-- Current-account (reciprocal) items; status '2' = written off.
CREATE TABLE gl_acccurrent (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    accounttable BIGINT,
    account BIGINT COMMENT 'bd_accountview',
    currency BIGINT COMMENT 'bd_currency',
    assgrp BIGINT,
    period BIGINT COMMENT 'bd_period',
    voucherid BIGINT,
    entryid BIGINT,
    bizdate TIMESTAMP,
    bookeddate TIMESTAMP,
    expiredate TIMESTAMP,
    entrydc VARCHAR(36),
    amountfor NUMERIC(23,10),
    amountlocal NUMERIC(23,10),
    description VARCHAR(255),
    biznum VARCHAR(255),
    status VARCHAR(36)
);

-- Reconciliation notices on voucher entries sent between orgs.
CREATE TABLE gl_acnotice (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    sendorg BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    account BIGINT COMMENT 'bd_accountview',
    voucher BIGINT COMMENT 'gl_voucher',
    voucherentry BIGINT,
    checkstatus VARCHAR(36),
    bookeddate TIMESTAMP
);

-- Physical-table names read by the one raw SQL query (SubLedgerTreeRpt), as views over the entity tables.
-- t_bd_account is the platform's account table; it is defined here because bd_accountview must exist first.
CREATE VIEW t_bd_account AS
    SELECT id fid, masterid fmasterid, accounttable faccounttableid FROM bd_accountview;

CREATE VIEW t_gl_voucher AS
    SELECT id fid, org forgid, booktype fbooktypeid, period fperiodid, billstatus fbillstatus, bookeddate fbookeddate
    FROM gl_voucher;

CREATE VIEW t_gl_voucherentry AS
    SELECT pid fid, id fentryid, account faccountid, currency fcurrencyid FROM gl_voucher_entries;

-- Account books: one per org and book type, with the book's account table, period type, base
-- currency, first period and exchange-rate table.
CREATE TABLE gl_accountbook (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    accounttable BIGINT,
    periodtype BIGINT,
    basecurrency BIGINT COMMENT 'bd_currency',
    startperiod BIGINT COMMENT 'bd_period',
    exratetable BIGINT
);

-- General-ledger parameters of an org (key, value text).
CREATE TABLE gl_sysparam (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    "key" VARCHAR(100),
    "value" VARCHAR(255)
);

-- Cash-flow items (a tree); isprefit marks the item that takes the P&L entries' cash effect.
CREATE TABLE gl_cashflowitem (
    id BIGINT PRIMARY KEY,
    masterid BIGINT,
    "number" VARCHAR(255),
    name VARCHAR(255),
    parent BIGINT COMMENT 'gl_cashflowitem',
    isprefit BOOLEAN
);

-- Cash-flow item balances: like gl_balance, a row holds from period up to (not including)
-- endperiod; amount is the period's amount, yearamount the year's so far.
CREATE TABLE gl_cashflowbalance (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    cfitem BIGINT COMMENT 'gl_cashflowitem',
    assgrp BIGINT,
    period BIGINT COMMENT 'bd_period',
    endperiod BIGINT,
    amount NUMERIC(23,10),
    yearamount NUMERIC(23,10)
);

-- Reciprocal (current-account) write-off schemes of an org: one row per account (master id) whose
-- items are written off against each other; byassgrp '1' also keeps assist groups apart.
CREATE TABLE gl_reciprocalscheme (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    org BIGINT COMMENT 'bos_org',
    accounttable BIGINT,
    account BIGINT COMMENT 'bd_accountview',
    byassgrp BOOLEAN
);

-- Reciprocal initialisation per org, book type and account (master id); isfinish once it is ended.
CREATE TABLE gl_reciprocalinit (
    id BIGINT PRIMARY KEY,
    org BIGINT COMMENT 'bos_org',
    booktype BIGINT,
    account BIGINT COMMENT 'bd_accountview',
    isfinish BOOLEAN
);
