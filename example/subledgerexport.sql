-- Sub-ledger export data: the sub-ledger example data (example/subledger.sql, which runs the shared
-- data first) plus the account table 20, a second org 200 with a January voucher and balances, and an
-- org 300 whose book has no data.
RUNSCRIPT FROM 'classpath:/subledger.sql';

INSERT INTO bd_accounttable (id, name, "number") VALUES
    (20, 'Chart of accounts', '0001');

INSERT INTO bos_org (id, name, "number") VALUES
    (200, 'Org B', 'B'),
    (300, 'Org C', 'C');

INSERT INTO gl_accountbook (id, org, booktype, accounttable, periodtype, basecurrency, startperiod, exratetable) VALUES
    (2, 200, 10, 20, 30, 1, 20230001, 40),
    (3, 300, 10, 20, 30, 1, 20230001, 40);

INSERT INTO gl_voucher (id, org, booktype, period, billno, billstatus, sourcetype, vouchertype, bookeddate, bizdate) VALUES
    (6001, 200, 10, 20230001, '0001', 'C', '0', 801, '2023-01-12 00:00:00', '2023-01-12 00:00:00');

INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc,
        debitlocal, creditlocal, debitori, creditori, quantity, price, measureunit, assgrp, edescription,
        maincfitem, maincfassgrp, maincfamount, suppcfitem, suppcfamount) VALUES
    (60011, 6001, 1, 1001, 1, 1, '1',  50,  0, 50,  0, 0, 0, 0, 0, 'B cash sale', 0, 0, 0, 0, 0),
    (60012, 6001, 2, 6001, 1, 1, '-1',  0, 50,  0, 50, 0, 0, 0, 0, 'B cash sale', 0, 0, 0, 0, 0);

INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, endperiod, "count",
        beginlocal, beginfor, beginqty, debitlocal, debitfor, debitqty, creditlocal, creditfor, creditqty,
        yeardebitlocal, yeardebitfor, yeardebitqty, yearcreditlocal, yearcreditfor, yearcreditqty,
        endlocal, endfor, endqty) VALUES
    (21, 200, 10, 20, 1001, 1, 0, 0, 20230001, 99999999, 1,
        100, 100, 0, 50, 50, 0,  0,  0, 0, 50, 50, 0,  0,  0, 0, 150, 150, 0),
    (22, 200, 10, 20, 6001, 1, 0, 0, 20230001, 99999999, 1,
          0,   0, 0,  0,  0, 0, 50, 50, 0,  0,  0, 0, 50, 50, 0, -50, -50, 0);
