UPDATE t_iba_analysisperiod SET fenddate = DATEADD(DAY, -1, DATEADD(MONTH, fymonth, DATEADD(YEAR, fyear - 2000, DATE '2000-01-01')));
INSERT INTO t_iba_analysisperiod (fid, fnumber, fymonth) VALUES (202402, 'IND202402', 202402);
