/*
 * The statement formats of listed companies, by the name the market data service gives a
 * company's format in its report disclosure (ths_statement_format_stock). BsStrategyFactory and
 * CashFlowStrategyFactory register one strategy per name.
 */
package kd.macc.iba.faf.enums;

public enum ReportComTypeEnum {
    GENERAL_ENTERPRISES("一般工商企业"),
    SECURITIES_COMPANIES("证券公司"),
    COMMERCIAL_BANKS("商业银行"),
    INSURANCE_COMPANIES("保险企业");

    private final String name;

    ReportComTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
