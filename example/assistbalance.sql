-- Extra data of the assist balance report on top of the example data: a text dimension (project,
-- f0003), accounts payable 2202 with its child 220201 carrying customer and project, balances in
-- CNY and USD with quantities, and a balance change not yet folded in.
RUNSCRIPT FROM 'classpath:/data.sql';

INSERT INTO bd_asstacttype (id, name, flexfield, valuetype, valuesource, disprops) VALUES
    (503, '项目', 'f0003', '3', NULL, NULL);

INSERT INTO bd_measureunits (id, name, "number", "precision", precisionaccount) VALUES
    (61, 'Piece', 'pcs', 0, '1');

INSERT INTO bd_accountview (id, masterid, "number", name, fullname, longnumber, "level", isleaf, dc,
        isassist, isqty, accheck, accounttable, accounttype, parent, startdate, enddate,
        iscash, isbank, iscasheq, pltype, createorg) VALUES
    (2202, 2202, '2202', 'Accounts payable', 'Accounts payable', '2202', 1, FALSE, '-1',
        FALSE, FALSE, FALSE, 20, 12, 0, '2000-01-01 00:00:00', '2099-12-31 00:00:00',
        FALSE, FALSE, FALSE, '0', 100),
    (220201, 220201, '220201', 'Trade payables', 'Accounts payable_Trade payables', '2202.220201', 2, TRUE, '-1',
        TRUE, TRUE, FALSE, 20, 12, 2202, '2000-01-01 00:00:00', '2099-12-31 00:00:00',
        FALSE, FALSE, FALSE, '0', 100);

INSERT INTO bd_accountview_checkitementry (id, pid, asstactitem, enaccheck) VALUES
    (2202011, 220201, 501, FALSE),
    (2202012, 220201, 503, FALSE);

-- Groups 7003 = (C001, P1), 7004 = (C002, P2).
INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES
    (3, 7003, 'f0001', 9001),
    (4, 7004, 'f0001', 9002);
INSERT INTO gl_assist_txt (id, hg, asstype, assval) VALUES
    (1, 7003, 'f0003', 'P1'),
    (2, 7004, 'f0003', 'P2');

-- 220201/7003 in CNY: begin -300 (credit), credit 150, end -450; 10 -> 15 pieces owed.
-- 220201/7004 in USD at 7: begin -700 (-100 USD), debit 70 (10 USD), end -630 (-90 USD); 3 -> 2 pieces.
INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, endperiod, "count",
        beginlocal, beginfor, beginqty, debitlocal, debitfor, debitqty, creditlocal, creditfor, creditqty,
        yeardebitlocal, yeardebitfor, yeardebitqty, yearcreditlocal, yearcreditfor, yearcreditqty,
        endlocal, endfor, endqty) VALUES
    (5, 100, 10, 20, 220201, 1, 61, 7003, 20230001, 99999999, 1,
        -300, -300, -10, 0, 0, 0, 150, 150, 5, 0, 0, 0, 150, 150, 5, -450, -450, -15),
    (6, 100, 10, 20, 220201, 2, 61, 7004, 20230001, 99999999, 1,
        -700, -100, -3, 70, 10, 1, 0, 0, 0, 70, 10, 1, 0, 0, 0, -630, -90, -2);

-- A submitted voucher of February on 1122/C001 not yet folded into the balances: debit 50.
INSERT INTO gl_balance_log (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, "count",
        debitlocal, debitfor, debitqty, creditlocal, creditfor, creditqty, calculated, operation) VALUES
    (1, 100, 10, 20, 1122, 1, 0, 7001, 20230002, 1, 50, 50, 0, 0, 0, 0, '0', 'submit');

-- Customer C003 settled its whole opening balance in January: end balance 0 (group 7005).
INSERT INTO bd_customer (id, name, "number") VALUES
    (9003, 'Gamma', 'C003');
INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES
    (5, 7005, 'f0001', 9003);
INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, endperiod, "count",
        beginlocal, beginfor, beginqty, debitlocal, debitfor, debitqty, creditlocal, creditfor, creditqty,
        yeardebitlocal, yeardebitfor, yeardebitqty, yearcreditlocal, yearcreditfor, yearcreditqty,
        endlocal, endfor, endqty) VALUES
    (7, 100, 10, 20, 1122, 1, 0, 7005, 20230001, 99999999, 1,
        80, 80, 0, 0, 0, 0, 80, 80, 0, 0, 0, 0, 80, 80, 0, 0, 0, 0);

-- Service revenue 6002 by customer: C001 earned 300 in January, carried forward to profit by the
-- P&L carry-forward voucher V5 (source type '1'), so its balance is 0.
INSERT INTO bd_accountview (id, masterid, "number", name, fullname, longnumber, "level", isleaf, dc,
        isassist, isqty, accheck, accounttable, accounttype, parent, startdate, enddate,
        iscash, isbank, iscasheq, pltype, createorg) VALUES
    (6002, 6002, '6002', 'Service revenue', 'Service revenue', '6002', 1, TRUE, '-1',
        TRUE, FALSE, FALSE, 20, 13, 0, '2000-01-01 00:00:00', '2099-12-31 00:00:00',
        FALSE, FALSE, FALSE, '1', 100);
INSERT INTO bd_accountview_checkitementry (id, pid, asstactitem, enaccheck) VALUES
    (60021, 6002, 501, FALSE);
INSERT INTO gl_voucher (id, org, booktype, period, billno, billstatus, sourcetype, vouchertype, bookeddate, bizdate) VALUES
    (5005, 100, 10, 20230001, '0005', 'C', '1', 801, '2023-01-31 00:00:00', '2023-01-31 00:00:00');
INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc,
        debitlocal, creditlocal, debitori, creditori, quantity, price, measureunit, assgrp, edescription,
        maincfitem, maincfassgrp, maincfamount, suppcfitem, suppcfamount) VALUES
    (50051, 5005, 1, 6002, 1, 1, '1', 300, 0, 300, 0, 0, 0, 0, 7001, 'carry forward', 0, 0, 0, 0, 0);
INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, endperiod, "count",
        beginlocal, beginfor, beginqty, debitlocal, debitfor, debitqty, creditlocal, creditfor, creditqty,
        yeardebitlocal, yeardebitfor, yeardebitqty, yearcreditlocal, yearcreditfor, yearcreditqty,
        endlocal, endfor, endqty) VALUES
    (8, 100, 10, 20, 6002, 1, 0, 7001, 20230001, 99999999, 2,
        0, 0, 0, 300, 300, 0, 300, 300, 0, 300, 300, 0, 300, 300, 0, 0, 0, 0);

-- Customer groups of standard 1: 01 Domestic > 01.01 North (C001, C003); 02 Export (C002).
INSERT INTO bd_customergroup (id, parent, name, "number", longnumber, "level") VALUES
    (81, 0, 'Domestic', '01', '01', 1),
    (82, 81, 'North', '0101', '01.0101', 2),
    (83, 0, 'Export', '02', '02', 1);
INSERT INTO bd_customergroupdetail (id, standard, "group", customer) VALUES
    (1, 1, 82, 9001),
    (2, 1, 83, 9002),
    (3, 1, 82, 9003);
