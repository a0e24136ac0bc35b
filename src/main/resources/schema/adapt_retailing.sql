-- ADAPT_RETAILING storage: the JAN codes and serials already read, one table per scan mode
-- (ALREADY_LIST for OneShot, ZAIKO_ALREADY_LIST for Continuous).
CREATE TABLE IF NOT EXISTS ALREADY_LIST (
    jancd TEXT NOT NULL,
    serial_no TEXT NOT NULL,
    PRIMARY KEY (jancd, serial_no)
);
CREATE TABLE IF NOT EXISTS ZAIKO_ALREADY_LIST (
    jancd TEXT NOT NULL,
    serial_no TEXT NOT NULL,
    PRIMARY KEY (jancd, serial_no)
);
