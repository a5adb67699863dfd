-- Aging example: the shared data plus voucher V5 (March sale to C001), the reciprocal set-up of
-- account 1122 and its current-account items.
RUNSCRIPT FROM 'classpath:/data.sql';

INSERT INTO bd_booktype (id, name, "number") VALUES (10, 'Main book', 'ZB');
INSERT INTO bd_periodtype (id, name, "number") VALUES (30, 'Calendar months', 'M');

INSERT INTO gl_voucher (id, org, booktype, period, billno, billstatus, sourcetype, vouchertype, bookeddate, bizdate) VALUES
    (5005, 100, 10, 20230003, '0005', 'C', '0', 801, '2023-03-05 00:00:00', '2023-03-05 00:00:00');

INSERT INTO gl_voucher_entries (id, pid, seq, account, currency, localrate, entrydc,
        debitlocal, creditlocal, debitori, creditori, quantity, price, measureunit, assgrp, edescription,
        maincfitem, maincfassgrp, maincfamount, suppcfitem, suppcfamount) VALUES
    (50051, 5005, 1, 1122, 1, 1, '1',  50,  0, 50,  0, 0, 0, 0, 7001, 'sale on credit', 0, 0, 0, 0, 0),
    (50052, 5005, 2, 6001, 1, 1, '-1',  0, 50,  0, 50, 0, 0, 0,    0, 'sale on credit', 0, 0, 0, 0, 0);

-- Account 1122 is written off per assist group; its reciprocal initialisation is ended.
INSERT INTO gl_reciprocalscheme (id, name, org, accounttable, account, byassgrp) VALUES
    (1, 'Accounts receivable', 100, 20, 1122, TRUE);
INSERT INTO gl_reciprocalinit (id, org, booktype, account, isfinish) VALUES
    (1, 100, 10, 1122, TRUE);

-- Items of 1122: the opening item of C002 (voucher 0 = entered at initialisation) partly paid by V2,
-- the January sale to C001 (V1) and the March sale to C001 (V5).
INSERT INTO gl_acccurrent (id, org, booktype, accounttable, account, currency, assgrp, period, voucherid, entryid,
        bizdate, bookeddate, expiredate, entrydc, amountfor, amountlocal, description, biznum, status) VALUES
    (1, 100, 10, 20, 1122, 1, 7002, 0, 0, 0, '2022-12-20 00:00:00', '2022-12-31 00:00:00', '2023-03-20 00:00:00',
        '1', 100, 100, 'opening balance', 'INV000', '0'),
    (2, 100, 10, 20, 1122, 1, 7001, 20230001, 5001, 50011, '2023-01-05 00:00:00', '2023-01-05 00:00:00',
        '2023-01-31 00:00:00', '1', 200, 200, 'sale on credit', 'INV001', '0'),
    (3, 100, 10, 20, 1122, 1, 7002, 20230001, 5002, 50022, '2023-01-10 00:00:00', '2023-01-10 00:00:00',
        NULL, '-1', 40, 40, 'collect from Beta', 'INV000', '0'),
    (4, 100, 10, 20, 1122, 1, 7001, 20230003, 5005, 50051, '2023-03-05 00:00:00', '2023-03-05 00:00:00',
        '2023-04-10 00:00:00', '1', 50, 50, 'sale on credit', 'INV005', '0');
