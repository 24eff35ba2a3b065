-- The module's permission dimension type registered with the platform: DIM_EPBS_MODEL isolates
-- by model (entity epbs_model), the dimension its role assignments are stored under.
MERGE INTO t_perm_dimtype (fid, fnumber, fentitytype) KEY (fid) VALUES (1, 'DIM_EPBS_MODEL', 'epbs_model');
