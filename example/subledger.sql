-- Sub-ledger example data: the shared data plus February 2023 (a US dollar entry with a quantity, a
-- voucher with two credits, two vouchers on one day) and January's P&L carry-forward voucher, with
-- the balances they give.
RUNSCRIPT FROM 'classpath:/data.sql';

INSERT INTO bd_measureunits (id, name, "number", "precision", precisionaccount) VALUES
    (301, 'Kilogram', 'kg', 2, '1');

INSERT INTO bd_accountview (id, masterid, "number", name, fullname, longnumber, "level", isleaf, dc,
        isassist, isqty, accheck, accounttable, accounttype, parent, startdate, enddate,
        iscash, isbank, iscasheq, pltype, createorg) VALUES
    (4103, 4103, '4103', 'Profit for the year', 'Profit for the year', '4103', 1, TRUE, '-1',
        FALSE, FALSE, FALSE, 20, 11, 0, '2000-01-01 00:00:00', '2099-12-31 00:00:00',
        FALSE, FALSE, FALSE, '0', 100);

INSERT INTO gl_voucher (id, org, booktype, period, billno, billstatus, sourcetype, vouchertype, bookeddate, bizdate) VALUES
    (5006, 100, 10, 20230001, '0005', 'C', '1', 801, '2023-01-31 00:00:00', '2023-01-31 00:00:00'),
    (5007, 100, 10, 20230002, '0006', 'C', '0', 801, '2023-02-03 00:00:00', '2023-02-03 00:00:00'),
    (5008, 100, 10, 20230002, '0007', 'C', '0', 801, '2023-02-15 00:00:00', '2023-02-15 00:00:00'),
    (5009, 100, 10, 20230002, '0008', 'C', '0', 801, '2023-02-15 00:00:00', '2023-02-14 00:00:00');

INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc,
        debitlocal, creditlocal, debitori, creditori, quantity, price, measureunit, assgrp, edescription,
        maincfitem, maincfassgrp, maincfamount, suppcfitem, suppcfamount) VALUES
    (50061, 5006, 1, 6001, 1, 1, '1',  360,   0, 360,   0, 0, 0,   0,    0, 'carry forward P&L', 0, 0, 0, 0, 0),
    (50062, 5006, 2, 4103, 1, 1, '-1',   0, 360,   0, 360, 0, 0,   0,    0, 'carry forward P&L', 0, 0, 0, 0, 0),
    (50071, 5007, 1, 1001, 2, 7, '1',   70,   0,  10,   0, 5, 2, 301,    0, 'dollar sale',       0, 0, 0, 0, 0),
    (50072, 5007, 2, 6001, 2, 7, '-1',   0,  70,   0,  10, 0, 0,   0,    0, 'dollar sale',       0, 0, 0, 0, 0),
    (50081, 5008, 1, 1001, 1, 1, '1',   30,   0,  30,   0, 0, 0,   0,    0, 'sale and collection', 0, 0, 0, 0, 0),
    (50082, 5008, 2, 6001, 1, 1, '-1',   0,  20,   0,  20, 0, 0,   0,    0, 'sale and collection', 0, 0, 0, 0, 0),
    (50083, 5008, 3, 1122, 1, 1, '-1',   0,  10,   0,  10, 0, 0,   0, 7001, 'sale and collection', 0, 0, 0, 0, 0),
    (50091, 5009, 1, 6001, 1, 1, '1',   15,   0,  15,   0, 0, 0,   0,    0, 'refund',            0, 0, 0, 0, 0),
    (50092, 5009, 2, 1001, 1, 1, '-1',   0,  15,   0,  15, 0, 0,   0,    0, 'refund',            0, 0, 0, 0, 0);

-- January's records of the accounts moved in February now end there; 6001 takes the carry-forward.
UPDATE gl_balance SET endperiod = 20230002 WHERE id IN (1, 2, 4);
UPDATE gl_balance SET debitlocal = 460, debitfor = 460, yeardebitlocal = 460, yeardebitfor = 460,
    endlocal = 0, endfor = 0, "count" = 4 WHERE id = 4;

INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, endperiod, "count",
        beginlocal, beginfor, beginqty, debitlocal, debitfor, debitqty, creditlocal, creditfor, creditqty,
        yeardebitlocal, yeardebitfor, yeardebitqty, yearcreditlocal, yearcreditfor, yearcreditqty,
        endlocal, endfor, endqty) VALUES
    (5, 100, 10, 20, 4103, 1, 0,    0, 20230001, 99999999, 1,
           0,    0, 0,   0,   0, 0, 360, 360, 0,   0,   0, 0, 360, 360, 0, -360, -360, 0),
    (6, 100, 10, 20, 1001, 1, 0,    0, 20230002, 99999999, 2,
        1200, 1200, 0,  30,  30, 0,  15,  15, 0, 330, 330, 0, 115, 115, 0, 1215, 1215, 0),
    (7, 100, 10, 20, 1001, 2, 301,  0, 20230002, 99999999, 1,
           0,    0, 0,  70,  10, 5,   0,   0, 0,  70,  10, 5,   0,   0, 0,   70,   10, 5),
    (8, 100, 10, 20, 6001, 1, 0,    0, 20230002, 99999999, 2,
           0,    0, 0,  15,  15, 0,  20,  20, 0, 475, 475, 0, 480, 480, 0,   -5,   -5, 0),
    (9, 100, 10, 20, 6001, 2, 0,    0, 20230002, 99999999, 1,
           0,    0, 0,   0,   0, 0,  70,  10, 0,   0,   0, 0,  70,  10, 0,  -70,  -10, 0),
    (10, 100, 10, 20, 1122, 1, 0, 7001, 20230002, 99999999, 1,
         700,  700, 0,   0,   0, 0,  10,  10, 0, 200, 200, 0,  10,  10, 0,  690,  690, 0);
