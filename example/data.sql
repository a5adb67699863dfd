-- Example data: one org (100) with book type 10, account table 20, period type 30 and base currency 1; three accounts, one customer dimension, four January 2023 vouchers and their balances.

INSERT INTO bos_org (id, name, "number") VALUES
    (100, 'Org A', 'A');

INSERT INTO bd_currency (id, name, "number", amtprecision) VALUES
    (1, 'Chinese Yuan', 'CNY', 2),
    (2, 'US Dollar', 'USD', 2);

INSERT INTO gl_vouchertype (id, name, "number") VALUES
    (801, '记', 'JZ');

INSERT INTO bd_period (id, name, "number", periodyear, periodnumber, begindate, enddate, periodtype) VALUES
    (20230001, '2023-01', '202301', 2023, 1, '2023-01-01 00:00:00', '2023-01-31 00:00:00', 30),
    (20230002, '2023-02', '202302', 2023, 2, '2023-02-01 00:00:00', '2023-02-28 00:00:00', 30),
    (20230003, '2023-03', '202303', 2023, 3, '2023-03-01 00:00:00', '2023-03-31 00:00:00', 30);

INSERT INTO bd_accounttype (id, name, "level", parent) VALUES
    (11, '资产', 1, 0),
    (12, '流动资产', 2, 11),
    (13, '损益', 1, 0);

INSERT INTO bd_asstacttype (id, name, flexfield, valuetype, valuesource, disprops) VALUES
    (501, '客户', 'f0001', '1', 'bd_customer', NULL);

INSERT INTO bd_customer (id, name, "number") VALUES
    (9001, 'Alpha', 'C001'),
    (9002, 'Beta', 'C002');

INSERT INTO bd_accountview (id, masterid, "number", name, fullname, longnumber, "level", isleaf, dc,
        isassist, isqty, accheck, accounttable, accounttype, parent, startdate, enddate,
        iscash, isbank, iscasheq, pltype, createorg) VALUES
    (1001, 1001, '1001', 'Cash', 'Cash', '1001', 1, TRUE, '1',
        FALSE, FALSE, FALSE, 20, 12, 0, '2000-01-01 00:00:00', '2099-12-31 00:00:00',
        TRUE, FALSE, FALSE, '0', 100),
    (1122, 1122, '1122', 'Accounts receivable', 'Accounts receivable', '1122', 1, TRUE, '1',
        TRUE, FALSE, TRUE, 20, 12, 0, '2000-01-01 00:00:00', '2099-12-31 00:00:00',
        FALSE, FALSE, FALSE, '0', 100),
    (6001, 6001, '6001', 'Revenue', 'Revenue', '6001', 1, TRUE, '-1',
        FALSE, FALSE, FALSE, 20, 13, 0, '2000-01-01 00:00:00', '2099-12-31 00:00:00',
        FALSE, FALSE, FALSE, '1', 100);

INSERT INTO bd_accountview_checkitementry (id, pid, asstactitem, enaccheck) VALUES
    (11221, 1122, 501, TRUE);

-- Assist groups: 7001 = customer C001, 7002 = customer C002 (group 0 = no assist values).
INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES
    (1, 7001, 'f0001', 9001),
    (2, 7002, 'f0001', 9002);

INSERT INTO gl_voucher (id, org, booktype, period, billno, billstatus, sourcetype, vouchertype, bookeddate, bizdate) VALUES
    (5001, 100, 10, 20230001, '0001', 'C', '0', 801, '2023-01-05 00:00:00', '2023-01-05 00:00:00'),
    (5002, 100, 10, 20230001, '0002', 'C', '0', 801, '2023-01-10 00:00:00', '2023-01-10 00:00:00'),
    (5003, 100, 10, 20230001, '0003', 'C', '0', 801, '2023-01-20 00:00:00', '2023-01-20 00:00:00'),
    (5004, 100, 10, 20230001, '0004', 'C', '0', 801, '2023-01-25 00:00:00', '2023-01-25 00:00:00');

INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc,
        debitlocal, creditlocal, debitori, creditori, quantity, price, measureunit, assgrp, edescription,
        maincfitem, maincfassgrp, maincfamount, suppcfitem, suppcfamount) VALUES
    (50011, 5001, 1, 1122, 1, 1, '1',  200,   0, 200,   0, 0, 0, 0, 7001, 'sale on credit',    0, 0, 0, 0, 0),
    (50012, 5001, 2, 6001, 1, 1, '-1',   0, 200,   0, 200, 0, 0, 0,    0, 'sale on credit',    0, 0, 0, 0, 0),
    (50021, 5002, 1, 1001, 1, 1, '1',   40,   0,  40,   0, 0, 0, 0,    0, 'collect from Beta', 0, 0, 0, 0, 0),
    (50022, 5002, 2, 1122, 1, 1, '-1',   0,  40,   0,  40, 0, 0, 0, 7002, 'collect from Beta', 0, 0, 0, 0, 0),
    (50031, 5003, 1, 1001, 1, 1, '1',  260,   0, 260,   0, 0, 0, 0,    0, 'cash sale',         0, 0, 0, 0, 0),
    (50032, 5003, 2, 6001, 1, 1, '-1',   0, 260,   0, 260, 0, 0, 0,    0, 'cash sale',         0, 0, 0, 0, 0),
    (50041, 5004, 1, 6001, 1, 1, '1',  100,   0, 100,   0, 0, 0, 0,    0, 'refund',            0, 0, 0, 0, 0),
    (50042, 5004, 2, 1001, 1, 1, '-1',   0, 100,   0, 100, 0, 0, 0,    0, 'refund',            0, 0, 0, 0, 0);

-- Current balances of January 2023 (endperiod 99999999 = open); foreign amounts equal local, quantities 0.
INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, endperiod, "count",
        beginlocal, beginfor, beginqty, debitlocal, debitfor, debitqty, creditlocal, creditfor, creditqty,
        yeardebitlocal, yeardebitfor, yeardebitqty, yearcreditlocal, yearcreditfor, yearcreditqty,
        endlocal, endfor, endqty) VALUES
    (1, 100, 10, 20, 1001, 1, 0,    0, 20230001, 99999999, 3,
        1000, 1000, 0, 300, 300, 0, 100, 100, 0, 300, 300, 0, 100, 100, 0, 1200, 1200, 0),
    (2, 100, 10, 20, 1122, 1, 0, 7001, 20230001, 99999999, 1,
         500,  500, 0, 200, 200, 0,   0,   0, 0, 200, 200, 0,   0,   0, 0,  700,  700, 0),
    (3, 100, 10, 20, 1122, 1, 0, 7002, 20230001, 99999999, 1,
         100,  100, 0,   0,   0, 0,  40,  40, 0,   0,   0, 0,  40,  40, 0,   60,   60, 0),
    (4, 100, 10, 20, 6001, 1, 0,    0, 20230001, 99999999, 3,
           0,    0, 0, 100, 100, 0, 460, 460, 0, 100, 100, 0, 460, 460, 0, -360, -360, 0);

INSERT INTO gl_accountbook (id, org, booktype, accounttable, periodtype, basecurrency, startperiod, exratetable) VALUES
    (1, 100, 10, 20, 30, 1, 20230001, 40);
