-- Part of the platform stand-in: the platform's catalogue view of table columns, over H2's own
-- catalogue (names in lower case, as the platform's SQL writes them).
CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS
SELECT LOWER(TABLE_NAME) AS KSQL_COL_TABNAME, LOWER(COLUMN_NAME) AS KSQL_COL_NAME
FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA;
