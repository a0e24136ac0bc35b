-- YOUJI_YAMAMOTO storage: the first database takes the results in ALREADY_LIST, the second holds
-- the EPCs read before in HISTORY. One schema serves both databases.
CREATE TABLE IF NOT EXISTS ALREADY_LIST (
    code TEXT NOT NULL,
    serial_no TEXT NOT NULL,
    epc TEXT PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS HISTORY (
    EPC TEXT PRIMARY KEY
);
