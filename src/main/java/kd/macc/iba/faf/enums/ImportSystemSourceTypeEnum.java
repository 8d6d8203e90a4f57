/*
 * Where a dimension or measure of an analysis system comes from, stored in its "systemsource"
 * field: made in the system ("0"), auxiliary accounting ("1"), consolidation ("2"), budget ("3")
 * or the general ledger ("4"). getEnumByCode answers null for any other code. A source that links
 * the system's dimensions and measures to its own names where they are kept, and the fields read
 * from there: for auxiliary accounting the dimension's accounting type (flexfiled, name); for
 * consolidation and budget the source model (immodel), the source dimension (imdimension,
 * imdimnumber, imdimname) and, per measure, each source dimension (entryimdimension,
 * entryimdimnumber, entryimdimname) and member (entrymembernumber, entrymembername).
 */
package kd.macc.iba.faf.enums;

public enum ImportSystemSourceTypeEnum implements FAFCodeEnum {

    NEW("0", null, null, null, null),
    ASSTACT("1", "iba_dimension", "id dimension, asstacttype.flexfiled, asstacttype.name", null, null),
    BCM("2", "iba_cmdimmapping", mappingFields("cm"), "iba_cmmeasuremapping", measureMappingFields("cm")),
    EPM("3", "iba_epmdimmapping", mappingFields("epm"), "iba_epmmeasuremapping", measureMappingFields("epm")),
    GL("4", null, null, null, null);

    private final String code;
    private final String dimmappingTable;
    private final String selectFields;
    private final String measureMappingTable;
    private final String measureMappingSelectFields;

    ImportSystemSourceTypeEnum(String code, String dimmappingTable, String selectFields, String measureMappingTable,
                               String measureMappingSelectFields) {
        this.code = code;
        this.dimmappingTable = dimmappingTable;
        this.selectFields = selectFields;
        this.measureMappingTable = measureMappingTable;
        this.measureMappingSelectFields = measureMappingSelectFields;
    }

    private static String mappingFields(String prefix) {
        return String.format("dimension, %1$smodel immodel, %1$sdimension imdimension, %1$sdimension.number imdimnumber, "
                + "%1$sdimension.name imdimname", prefix);
    }

    private static String measureMappingFields(String prefix) {
        return String.format("measure, %1$smodel immodel, entryentity.%1$sdimension entryimdimension, "
                + "entryentity.%1$sdimension.number entryimdimnumber, entryentity.%1$sdimension.name entryimdimname, "
                + "entryentity.memberid.number entrymembernumber, entryentity.memberid.name entrymembername", prefix);
    }

    public static ImportSystemSourceTypeEnum getEnumByCode(String code) {
        for (ImportSystemSourceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String getCode() {
        return code;
    }

    public String getDimmappingTable() {
        return dimmappingTable;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public String getMeasureMappingTable() {
        return measureMappingTable;
    }

    public String getMeasureMappingSelectFields() {
        return measureMappingSelectFields;
    }
}
