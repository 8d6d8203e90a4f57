/*
 * Checks the storage life cycle of an analysis model. Saving the designer creates a summary entity
 * and a detail entity, each with its own table. Adding a measure and applying the table change
 * adds that measure's column to both tables. Deleting removes both entities and the summary table.
 * The steps depend on one another, so they must run in this order.
 */
package kd.macc.iba.faf.designer.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.designer.ModelFixture;

class ModelMetaDesignerTest {

    @Test
    void savesChangesAndDropsTheModelTables() {
        ModelFixture data = new ModelFixture();
        ModelMetaDesigner.create(data.model).save();

        // After the save, both the summary number and its "_d" detail number must be registered.
        assertTrue(MetadataDao.checkNumber("iba_dynsales") && MetadataDao.checkNumber("iba_dynsales_d"));
        Set<String> summary = ModelFixture.columns("t_iba_dynsales");
        assertTrue(summary.containsAll(Set.of("fid", "forg", "fperiod", "fchannel", "famount", "fdimhash", "f_markpass")), summary.toString());
        Set<String> detail = ModelFixture.columns("t_iba_dynsales_d");
        assertTrue(detail.containsAll(Set.of("forg", "famount", "fsummaryid", "fsourceformid")), detail.toString());
        // The f_markpass column belongs only to the summary table, never to the detail table.
        assertFalse(detail.contains("f_markpass"));
        // fcost must be absent here, because the cost measure is only added further down.
        assertFalse(summary.contains("fcost"));

        DynamicObject model = BusinessDataServiceHelper.loadSingle(data.model.getPkValue(), "iba_analysismodel");
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", data.cost);
        SaveServiceHelper.save(new DynamicObject[]{model});
        // The record is saved with its new measure entry before the table change is applied; the
        // checks after this expect fcost on both the summary and the detail table.
        ModelBusinessDynamic.create(model).saveTableChange();
        assertTrue(ModelFixture.columns("t_iba_dynsales").contains("fcost"));
        assertTrue(ModelFixture.columns("t_iba_dynsales_d").contains("fcost"));

        ModelMetaDesigner.create(model).delete();
        assertFalse(MetadataDao.checkNumber("iba_dynsales") || MetadataDao.checkNumber("iba_dynsales_d"));
        // Once the table has been dropped, its column set is empty.
        assertTrue(ModelFixture.columns("t_iba_dynsales").isEmpty());
    }
}
