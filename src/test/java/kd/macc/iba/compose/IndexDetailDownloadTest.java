/*
 * Loads the attribution data and asks the compose service for the detail download of agent index
 * 401 for org 100 in period 2402. It opens the temporary file named by the part of the returned
 * link before its ticket parameter and maps each data row's product to its value. The header row
 * gives the columns: the product column is the one titled 产品, and the value column is taken to be
 * the last one.
 */
package kd.macc.iba.compose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.macc.iba.attribution.AttributionTestData;
import kd.macc.iba.compose.service.ComposeIndexDataService;
import kd.macc.iba.compose.service.dto.QueryIndexBaseParam;
import kd.macc.iba.compose.service.dto.QueryIndexDetailParam;

/**
 * Job 8.4's index detail view downloaded as Excel: REV (agent index 401) of org 100 in FY2024.M02, one
 * row a product, read back from the temporary file the download link names.
 */
class IndexDetailDownloadTest {

    @Test
    void indexDetailDownloadsAnExcelFileWithARowPerMember() throws Exception {
        AttributionTestData.load();
        QueryIndexDetailParam param = new QueryIndexDetailParam(new QueryIndexBaseParam(401L, 301L, "org", "period", new HashMap<>()), 100L, 2402L);

        String url = new ComposeIndexDataService().downloadIndexDetail(param);

        // The cache key is cut at this parameter below, so the link must contain it or indexOf
        // returns -1.
        assertTrue(url.contains("&kd_cs_ticket="), url);
        Map<String, Double> revenue = new HashMap<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.substring(0, url.indexOf("&kd_cs_ticket=")));
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            int productColumn = -1;
            // getLastCellNum is one past the last cell index, so four header cells give value
            // column 3.
            int valueColumn = sheet.getRow(0).getLastCellNum() - 1;
            for (int i = 0; i <= valueColumn; i++) {
                if ("产品".equals(sheet.getRow(0).getCell(i).getStringCellValue())) {
                    productColumn = i;
                }
            }
            // Row 0 is the header and getLastRowNum is inclusive, so every data row is read.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                // Values are stored as text and thousands separators are dropped before parsing,
                // e.g. "1,250.00" gives 1250.0.
                revenue.put(sheet.getRow(r).getCell(productColumn).getStringCellValue(),
                        Double.valueOf(sheet.getRow(r).getCell(valueColumn).getStringCellValue().replace(",", "")));
            }
        }
        assertEquals(150.0, revenue.get("P1"));
        assertEquals(40.0, revenue.get("P2"));
        assertEquals(60.0, revenue.get("P3"));
    }
}
