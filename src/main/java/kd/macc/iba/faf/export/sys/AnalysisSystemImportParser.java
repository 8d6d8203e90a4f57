/*
 * Imports an analysis system from a file held in the temporary file cache. The constructor gives
 * the parent a new global long id as the key, reads the file as UTF-8 lines, and hands line i to
 * handler i of the inherited list. Handlers beyond the number of lines are not called, and extra
 * lines beyond the handler count are ignored. Any failure while reading the file becomes one
 * localized "re-select the file" business error.
 */
package kd.macc.iba.faf.export.sys;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.iba.faf.export.DynamicExImport;

import org.apache.commons.io.IOUtils;

/**
 * @Description 体系导入解析
 **/
public class AnalysisSystemImportParser extends AnalysisSystemExImportProcessor {
    private static final Log logger = LogFactory.getLog(AnalysisSystemImportParser.class);

    /**
     * Static shorthand for the constructor; all the import work happens during construction.
     */
    public static AnalysisSystemImportParser create(String url) {
        return new AnalysisSystemImportParser(url);
    }

    public AnalysisSystemImportParser(String url) {
        // A freshly generated id is used as the key rather than one taken from the file.
        super(DB.genGlobalLongId());
        List<String> strings = parseTemplateFile(url);
        logger.info("url:[{}],strings.size():[{}]", url, strings.size());
        validImportText(strings);
        // Example: a file with 7 lines fills only the first 7 of the 11 handlers; the rest are
        // left untouched.
        for (int i = 0; i < this.exImportList.size(); i++) {
            if (strings.size() > i) {
                DynamicExImport exImport = this.exImportList.get(i);
                exImport.importString(strings.get(i));
            }
        }
    }

    private void validImportText(List<String> texts) {

    }

    /**
     * The url is a key in the temp file cache, not a network address.
     */
    private List<String> parseTemplateFile(String url) {
        InputStream in = null;
        try {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            in = tempFileCache.getInputStream(url);
            // Each line is one handler's payload, matching the CRLF-separated lines written by the
            // export builder.
            return IOUtils.readLines(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.info("parseTemplateFile erro", e);
            throw new KDBizException(ResManager.loadKDString("解析文件发生错误，请重新选择。", "AnalysisSystemImportParser_0", "macc-faf-business", new Object[0]));
        } finally {
            // Closes the stream on both success and failure; closeQuietly tolerates the null left
            // when getInputStream throws.
            IOUtils.closeQuietly(in);
        }
    }
}
