/*
 * Stand-in for the platform's BillEntityType (kd.bos.entity.BillEntityType): a bill entity's type.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    /** The bill number property: "billno" where the type has it, else null. */
    public String getBillNo() {
        return getProperty("billno") != null ? "billno" : null;
    }
}
