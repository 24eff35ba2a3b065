-- Part of the platform stand-in: the platform this module is installed on has its app (epbs)
-- deployed, so the database starts with it in the applications table.
MERGE INTO t_bos_appinfo (fid, fnumber) KEY (fnumber) VALUES (1, 'epbs');
