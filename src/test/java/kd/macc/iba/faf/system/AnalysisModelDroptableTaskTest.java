/*
 * Saves the metadata designed for a fixture model, runs the drop-table task with that model's id,
 * and checks both the result map the task reports and the state it leaves behind.
 */
package kd.macc.iba.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.designer.ModelFixture;
import kd.macc.iba.faf.designer.model.ModelMetaDesigner;

class AnalysisModelDroptableTaskTest {

    @Test
    void dropsTheModelTablesAndReportsSuccess() {
        ModelFixture data = new ModelFixture();
        ModelMetaDesigner.create(data.model).save();
        Map<String, Object> report = new HashMap<>();
        // Overriding feedbackCustomdata captures the task's result map into report, so the
        // assertions can read success and msgType.
        AnalysisModelDroptableTask task = new AnalysisModelDroptableTask() {
            @Override
            public void feedbackCustomdata(Map<String, Object> customdata) {
                report.putAll(customdata);
            }
        };
        task.execute(RequestContext.get(), Collections.singletonMap("modelId", data.model.getPkValue()));

        assertEquals(Boolean.TRUE, report.get("success"), report.toString());
        assertEquals("successNotice", report.get("msgType"));
        // After the drop, neither iba_dynsales nor iba_dynsales_d may still exist as a metadata
        // number, and the model's tablenumber must read back as an empty string.
        assertFalse(MetadataDao.checkNumber("iba_dynsales") || MetadataDao.checkNumber("iba_dynsales_d"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(data.model.getPkValue(), "iba_analysismodel").getString("tablenumber"));
    }
}
