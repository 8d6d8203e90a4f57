/*
 * Stand-in for the platform's account reference property (kd.bos.ext.fi.entity.property.AccountProp):
 * a base data property over accounts that may show the account's full name.
 */
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

public class AccountProp extends BasedataProp {

    private boolean displayFullname;

    public boolean isDisplayFullname() {
        return displayFullname;
    }

    public void setDisplayFullname(boolean displayFullname) {
        this.displayFullname = displayFullname;
    }
}
