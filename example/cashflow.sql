-- Cash-flow data on top of the example data: item 3001 (cash from sales) with its January balance
-- and the cash entries of V2/V3/V4 carrying it; the profit item 3002 with January's net profit;
-- a second org 200 (with a cash balance and an item balance under customer C002's assist group)
-- and the virtual org 900 above orgs 100 and 200.
RUNSCRIPT FROM 'classpath:/data.sql';

INSERT INTO gl_cashflowitem (id, masterid, "number", name, parent, isprefit) VALUES
    (3001, 3001, 'CF01', '销售商品收到的现金', 0, FALSE),
    (3002, 3002, 'CF02', '净利润', 0, TRUE);

INSERT INTO gl_cashflowbalance (id, org, booktype, cfitem, assgrp, period, endperiod, amount, yearamount) VALUES
    (1, 100, 10, 3001, 0, 20230001, 99999999, 200, 200),
    (2, 100, 10, 3002, 0, 20230001, 99999999, 360, 360),
    (3, 200, 10, 3001, 7002, 20230001, 99999999, 50, 50);

UPDATE gl_voucher_entries SET maincfitem = 3001, maincfamount = 40 WHERE id = 50021;
UPDATE gl_voucher_entries SET maincfitem = 3001, maincfamount = 260 WHERE id = 50031;
UPDATE gl_voucher_entries SET maincfitem = 3001, maincfamount = -100 WHERE id = 50042;

INSERT INTO bos_org (id, name, "number") VALUES
    (200, 'Org B', 'B'),
    (900, 'Group', 'G');

INSERT INTO bos_org_structure (id, org, parent, longnumber, "level", "view") VALUES
    (1, 100, 900, 'G!A', 2, 1),
    (2, 200, 900, 'G!B', 2, 1);

INSERT INTO gl_accountbook (id, org, booktype, accounttable, periodtype, basecurrency, startperiod, exratetable) VALUES
    (2, 200, 10, 20, 30, 1, 20230001, 40);

INSERT INTO gl_balance (id, org, booktype, accounttable, account, currency, measureunit, assgrp, period, endperiod, "count",
        beginlocal, beginfor, beginqty, debitlocal, debitfor, debitqty, creditlocal, creditfor, creditqty,
        yeardebitlocal, yeardebitfor, yeardebitqty, yearcreditlocal, yearcreditfor, yearcreditqty,
        endlocal, endfor, endqty) VALUES
    (5, 200, 10, 20, 1001, 1, 0, 0, 20230001, 99999999, 1,
        300, 300, 0, 50, 50, 0, 0, 0, 0, 50, 50, 0, 0, 0, 0, 350, 350, 0);
