/*
 * Builds a single-sheet xlsx from column headers and row arrays using a streaming POI workbook,
 * writing every value as text. The workbook is written to a temporary file and uploaded to the
 * temp file cache. The cache URL is returned with the session's CSRF token appended as
 * kd_cs_ticket. Any failure becomes a KDBizException with one generic localized message.
 */
package kd.macc.iba.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.session.SessionManager;
import kd.macc.iba.compose.service.dto.ExcelColumn;
import kd.macc.iba.util.DateUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelHelper {

    private static final String SHEET_NAME = "sheet1";
    private static final String SUFFIX_XLSX = ".xlsx";

    /**
     * Each data array must hold at least excelColumns.size() values, and extra values are ignored.
     * A shorter row or a null list throws and ends as the generic error.
     */
    public static String createExcel(List<ExcelColumn> excelColumns, List<Object[]> excelDatas, String fileName) {
        try (SXSSFWorkbook workbook = createWorkbook()) {
            SXSSFSheet sheet1 = workbook.getSheet(SHEET_NAME);

            // 创建表头
            SXSSFRow titleRow = getRow(sheet1, 0);
            for (int i = 0; i < excelColumns.size(); i++) {
                ExcelColumn column = excelColumns.get(i);
                SXSSFCell cell = createCell(titleRow, i, null);
                cell.setCellValue(column.getName());
            }

            // 写入数据
            for (int i = 0; i < excelDatas.size(); i++) {
                // Data starts at row 1 because row 0 holds the header.
                SXSSFRow dataRow = getRow(sheet1, i + 1);
                for (int j = 0; j < excelColumns.size(); j++) {
                    Object[] data = excelDatas.get(i);
                    Object value = data[j];
                    SXSSFCell cell = createCell(dataRow, j, null);
                    cell.setCellValue(dataValueToString(value));
                }
            }

            File temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), SUFFIX_XLSX);
            try {
                // The workbook is written and the stream closed before the file is reopened for
                // upload.
                try (FileOutputStream fos = new FileOutputStream(temp)) {
                    workbook.write(fos);
                }

                try (FileInputStream fis = new FileInputStream(temp)) {
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName + SUFFIX_XLSX, fis, 60);
                    // The token is read from the current request's global session, so this needs an
                    // active request context.
                    String kdCsTicket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
                    return String.format("%s&kd_cs_ticket=%s", url, kdCsTicket);
                }
            } finally {
                temp.delete();
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("生成excel文件失败。", "ComposeIndexDataService_1", "macc-iba-business"));
        }

    }


    private static SXSSFWorkbook createWorkbook() {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        workbook.createSheet(SHEET_NAME);
        return workbook;
    }

    /**
     * Returns an existing row or creates it; in createExcel each index is visited once.
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * A null style keeps the cell's default style; every call here passes null.
     */
    private static SXSSFCell createCell(SXSSFRow row, int columnIndex, CellStyle style) {
        SXSSFCell cell = row.createCell(columnIndex);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }

    /**
     * Null becomes "", Strings pass through, Dates use DateUtils.formatDate and anything else uses
     * toString, so Integer 5 becomes "5".
     */
    public static String dataValueToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Date) {
            return DateUtils.formatDate((Date) value);
        }
        return value.toString();
    }
}
