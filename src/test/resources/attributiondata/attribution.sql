UPDATE t_iba_fasindex SET fvaluecategory = '2' WHERE fid = 304;
