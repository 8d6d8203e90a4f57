/*
 * Stand-in for the platform's licence service (kd.bos.license). It ALWAYS refuses: no licence is
 * held in this stand-in, and no key, setting or date changes that.
 */
package kd.bos.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** Checks the licence of a licence group (a product module) for the current tenant. */
    public static LicenseCheckResult checkGroupLicense(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE,
                "No licence for " + groupNumber + ": the licence service of this platform stand-in refuses every check.");
    }
}
