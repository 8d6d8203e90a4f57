/*
 * Asks the platform's licence service whether the tenant holds the licence of the financial
 * analysis agent.
 */
package kd.macc.iba.util;

import kd.bos.license.LicenseServiceHelper;
import kd.bos.license.api.LicenseCheckResult;

public class FgptasLicenseUtil {

    /** The licence group of the agent. */
    private static final String LICENSE_GROUP = "fgptas";

    public static LicenseCheckResult checkGroupLicense() {
        return LicenseServiceHelper.checkGroupLicense(LICENSE_GROUP);
    }
}
