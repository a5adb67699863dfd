-- Example data of the assist-dimension reports: the shared data, its period type, a third customer
-- (C003 Gamma, group 7003) without balances or vouchers, a reconciliation notice on V1's
-- receivable entry and that entry as an open current-account item.
RUNSCRIPT FROM 'classpath:/data.sql';

INSERT INTO bd_periodtype (id, name, "number") VALUES
    (30, 'Calendar months', 'P30');

INSERT INTO bd_customer (id, name, "number") VALUES
    (9003, 'Gamma', 'C003');

INSERT INTO gl_assist_bd (id, hg, asstype, assval) VALUES
    (3, 7003, 'f0001', 9003);

INSERT INTO gl_acnotice (id, org, sendorg, booktype, account, voucher, voucherentry, checkstatus, bookeddate) VALUES
    (1, 100, 100, 10, 1122, 5001, 50011, '1', '2023-01-05 00:00:00');

-- V1's receivable from Alpha is an open (not written-off) current-account item.
INSERT INTO gl_acccurrent (id, org, booktype, accounttable, account, currency, assgrp, period, voucherid, entryid,
        bizdate, bookeddate, expiredate, entrydc, amountfor, amountlocal, description, biznum, status) VALUES
    (1, 100, 10, 20, 1122, 1, 7001, 20230001, 5001, 50011,
        '2023-01-05 00:00:00', '2023-01-05 00:00:00', '2023-02-04 00:00:00', '1', 200, 200, 'sale on credit', 'S001', '1');
