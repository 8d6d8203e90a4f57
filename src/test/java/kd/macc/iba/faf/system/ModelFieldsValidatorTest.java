/*
 * Covers two parts of model upkeep. The validator must refuse a dimension that would take a model
 * past the app's dimension_numb parameter. A mark upgrade, run through addIfAbsent, must rewrite a
 * stored dim hash and record the mark on the model.
 */
package kd.macc.iba.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.designer.ModelFixture;
import kd.macc.iba.faf.designer.model.ModelMetaDesigner;

class ModelFieldsValidatorTest {

    @Test
    void refusesAModelPastItsDimensionCount() {
        ModelFixture data = new ModelFixture();
        // The app parameter dimension_numb is set to 3. With the fixture model's dimension entry
        // loaded into the validator, adding one more dimension is expected to break that cap.
        ModelFixture.save("bos_appcustomparam", "appid", "iba", "key", "dimension_numb", "value", "3");
        ModelFieldsValidator validator = new ModelFieldsValidator(data.system.getPkValue());
        validator.setDimensionEntry(data.model.getDynamicObjectCollection("dimension_entry"));
        Object region = ModelFixture.save("iba_dimension", "number", "region", "name", "Region", "system", data.system,
                "dimensiontype", "5", "systemsource", "0").getPkValue();
        KDBizException refused = assertThrows(KDBizException.class,
                () -> validator.setDimensions(Collections.singletonList(region), true));
        assertEquals("分析模型只允许添加3个维度。", refused.getMessage());
    }

    @Test
    void marksTheDimHashUpgradeOnce() {
        ModelFixture data = new ModelFixture();
        ModelMetaDesigner.create(data.model).save();
        // A row whose hash is not blank gives the upgrade something to rewrite. Afterwards the
        // test expects that hash to read as a single space.
        DB.execute(DBRoute.of("fias"), "INSERT INTO t_iba_dynsales_d (fid, fdimhash) VALUES (?, ?)", new Object[]{1L, "x"});
        ModelMarks marks = new ModelMarks((Long) data.model.getPkValue());
        assertFalse(marks.exists(ModelMarkEnum.DIMHASHV1));

        // addIfAbsent is given the upgrade to run for the missing mark. Afterwards the mark is
        // expected to exist, and the model's marks field is expected to hold it wrapped in commas,
        // as ",A,".
        marks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade());
        assertTrue(marks.exists(ModelMarkEnum.DIMHASHV1));
        assertEquals(" ", DB.query(DBRoute.of("fias"), "SELECT fdimhash FROM t_iba_dynsales_d WHERE fid = 1",
                rs -> rs.next() ? rs.getString(1) : null));
        assertEquals(",A,", BusinessDataServiceHelper.loadSingle(data.model.getPkValue(), "iba_analysismodel")
                .getString("marks"));
    }
}
