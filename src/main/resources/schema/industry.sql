-- Tables of the industry data that SyncLogFetchData reads by SQL before anything is saved in them
-- (iba_ind_sync_data and iba_ind_report_data). The other columns are added by the first save.
CREATE TABLE IF NOT EXISTS t_iba_ind_sync_data_index (fid BIGINT PRIMARY KEY, fperiod BIGINT, flisted_company BIGINT);
CREATE TABLE IF NOT EXISTS t_iba_ind_report_data (fid BIGINT PRIMARY KEY, fperiod BIGINT, flisted_company BIGINT);
