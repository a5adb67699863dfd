-- The example data plus a parent org 200 "Group" (no book of its own) over Org A (100) and Org B (300), with Org B's balances (USD cash among them).
RUNSCRIPT FROM 'classpath:/data.sql';

INSERT INTO bos_org (id, name, "number") VALUES
    (200, 'Group', 'G'),
    (300, 'Org B', 'B');

INSERT INTO bos_org_structure (id, org, parent, longnumber, "level", "view") VALUES
    (1, 200, 0, 'G', 1, 1),
    (2, 100, 200, 'G!A', 2, 1),
    (3, 300, 200, 'G!B', 2, 1);

INSERT INTO gl_accountbook (id, org, booktype, accounttable, periodtype, basecurrency, startperiod, exratetable) VALUES
    (2, 300, 10, 20, 30, 1, 20230001, 40);

INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, endperiod, "count",
    beginlocal, debitlocal, creditlocal, yeardebitlocal, yearcreditlocal, endlocal,
    beginfor, debitfor, creditfor, yeardebitfor, yearcreditfor, endfor,
    beginqty, debitqty, creditqty, yeardebitqty, yearcreditqty, endqty) VALUES
    (11, 300, 10, 20, 1001, 1, 0, 0, 20230001, 99999999, 1, 500, 50, 0, 50, 0, 550, 500, 50, 0, 50, 0, 550, 0, 0, 0, 0, 0, 0),
    (12, 300, 10, 20, 1001, 2, 0, 0, 20230001, 99999999, 1, 700, 70, 0, 70, 0, 770, 100, 10, 0, 10, 0, 110, 0, 0, 0, 0, 0, 0),
    (13, 300, 10, 20, 6001, 1, 0, 0, 20230001, 99999999, 1, 0, 0, 120, 0, 120, -120, 0, 0, 120, 0, 120, -120, 0, 0, 0, 0, 0, 0);
