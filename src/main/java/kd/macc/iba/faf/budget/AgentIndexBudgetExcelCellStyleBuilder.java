/*
 * Creates Apache POI cell styles for budget Excel output and caches them, so each combination of
 * the highlight and default-cell flags is built once per builder. Highlighted cells get a red font
 * and the text format. Default cells get a solid light-grey fill. All styles share the alignment
 * chosen by getAlignment.
 */
package kd.macc.iba.faf.budget;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class AgentIndexBudgetExcelCellStyleBuilder {

    /**
     * Keyed by two flag digits, so it holds at most four styles. They belong to the workbook given
     * on first use, so a builder should serve only one workbook.
     */
    private final Map<String, CellStyle> CellStyleMap = new HashMap<>(4);

    public CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        // Example: highlight true and default false give the key "10".
        String cellStyleKey = String.format("%1$s%2$s", isHighLight ? "1" : "0", isDefaultCell? "1" : "0");
        return CellStyleMap.computeIfAbsent(cellStyleKey, key -> build(workbook, isHighLight, isDefaultCell));
    }

    private CellStyle build(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        CellStyle cs = workbook.createCellStyle();
        // 设置水平对齐方式
        cs.setAlignment(getAlignment());
        if (isHighLight) {
            Font font = workbook.createFont();
            // 将字体设置为红色
            font.setColor(IndexedColors.RED.getIndex());
            cs.setFont(font);
            // 设置Cell属性为@的文本属性
            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if (isDefaultCell) {
            // 填充单元格颜色
            cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            // 设置填充类型, 每个单元格颜色都得有
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cs;
    }

    private HorizontalAlignment getAlignment() {
        // 优先使用DEFAULT，不存在时回退为GENERAL
        try {
            // valueOf throws when the POI enum has no DEFAULT constant, and the catch then falls
            // back to GENERAL.
            return HorizontalAlignment.valueOf("DEFAULT");
        } catch (Throwable ignored) {
            return HorizontalAlignment.GENERAL;
        }
    }
}
