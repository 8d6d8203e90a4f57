/*
 * Exports one analysis system as text. The constructor loads the system's number and name to form
 * a file name and fails early if the key matches no record. build then walks the inherited handler
 * list in order, appending each export string (empty when there is none) followed by CRLF. The first handler that
 * throws aborts the whole export with a localized business error.
 */
package kd.macc.iba.faf.export.sys;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.export.DynamicExImportProcessor;
import kd.macc.iba.faf.export.IDataExImport;

/**
 * @Description 导出体系
 **/
public class AnalysisSystemExportBuilder extends AnalysisSystemExImportProcessor {
    private static final Log logger = LogFactory.getLog(DynamicExImportProcessor.class);
    private final String filename;
    private final StringBuilder sb;

    public AnalysisSystemExportBuilder(Object pkValue) {
        super(pkValue);
        // Only number and name are fetched, read from cache, because they are needed just for the
        // file name.
        DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "iba_anasystemsetting", "number,name");
        if (system == null) {
            throw new KDBizException("analysis system is null.");
        }
        // For example, number S01 and name Sales give S01-Sales, which getExportFileName turns
        // into export_sys-S01-Sales.dts.
        this.filename = system.getString("number") + "-" + system.getString("name");
        this.sb = new StringBuilder();
    }

    public String build() {
        // Handlers run in the order set by setExImportList, and that order is how the importer
        // pairs lines back to handlers.
        for (IDataExImport exImport : this.exImportList) {
            try {
                String toBase64 = exImport.exportToString();
                // Empty output still adds a blank line, so every handler keeps its line position.
                if (StringUtils.isNotEmpty(toBase64)) {
                    sb.append(toBase64);
                }
                sb.append("\r\n");
            } catch (Exception ex) {
                logger.error("export erro", ex);
                // Any handler failure is logged with its stack trace, then rethrown with only the
                // message placed into the localized text.
                throw new KDBizException(String.format(ResManager.loadKDString("导出体系发生错误%s", "AnalysisSystemExportBuilder_0", "macc-faf-business", new Object[0]), ex.getMessage()));
            }
        }
        String toString = sb.toString();
        return toString;
    }

    public String getExportFileName() {
        // The .dts extension and export_sys prefix wrap the number-name pair built in the
        // constructor.
        return "export_sys" + "-" + filename + ".dts";
    }
}
