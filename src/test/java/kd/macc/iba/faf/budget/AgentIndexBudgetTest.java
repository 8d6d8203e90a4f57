/*
 * Checks, against the fasdata fixture, the dimensions that agent indexes 401 and 402 offer for
 * budgeting and the cell styles that the budget Excel builder returns for a workbook. The fixture
 * must be loaded before the helper is asked for dimensions. The style checks run on a fresh
 * workbook that try-with-resources closes.
 */
package kd.macc.iba.faf.budget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.macc.iba.faf.budget.dto.AgentIndexBudgetDTO;
import kd.macc.iba.faf.fas.FasTestData;

/**
 * Job 12.5 on the agent indexes of fasdata: 401 has org, period and product without entry kinds, 402
 * marks org and period as such.
 */
class AgentIndexBudgetTest {

    @Test
    void budgetDimensionsOfAnIndexAndCellStyles() throws Exception {
        FasTestData.load(false);
        List<AgentIndexBudgetDTO> dims = AgentIndexBudgetHelper.getDimensionList(402L);
        // The lists are compared element by element, so the helper must return product before
        // btarget and nothing else.
        assertEquals(Arrays.asList("product", "btarget"), dims.stream().map(AgentIndexBudgetDTO::getNumber).collect(Collectors.toList()));
        // The enum map takes a value's number to its display text.
        assertEquals("耳机", dims.get(0).getEnumMap().get("P3"));
        assertEquals("bos_org", AgentIndexBudgetHelper.getDimensionList(401L).get(0).getBaseDataSourceNumber());

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            AgentIndexBudgetExcelCellStyleBuilder builder = new AgentIndexBudgetExcelCellStyleBuilder();
            CellStyle highLight = builder.getCellStyle(workbook, true, false);
            // assertSame shows that the builder reuses a style for the same workbook and flags.
            assertSame(highLight, builder.getCellStyle(workbook, true, false));
            assertEquals(IndexedColors.RED.getIndex(), workbook.getFontAt(highLight.getFontIndex()).getColor());
            // "@" is Excel's text format, so highlighted cells keep values as typed.
            assertEquals("@", highLight.getDataFormatString());
            // The second flag alone selects a solid foreground fill.
            assertEquals(FillPatternType.SOLID_FOREGROUND, builder.getCellStyle(workbook, false, true).getFillPattern());
        }
    }
}
