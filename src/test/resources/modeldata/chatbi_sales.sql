CREATE TABLE t_chatbi_sales (org_code VARCHAR(20), ym VARCHAR(20), amt DECIMAL(20,2));
INSERT INTO t_chatbi_sales VALUES ('E', 'FY2024.M01', 5), ('E', 'FY2024.M01', 7), ('S', 'FY2024.M01', 3), ('E', 'FY2024.M02', 1);
