-- GENERIC storage: EPCs (upper case) never to count, and the EPCs a scan read.
CREATE TABLE IF NOT EXISTS exclude_list (
    epc TEXT PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS scan_result (
    epc TEXT PRIMARY KEY
);
