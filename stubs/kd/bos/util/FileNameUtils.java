/*
 * Stand-in for the platform's file name helpers (kd.bos.util.FileNameUtils): the path an
 * attachment is stored under in the file service, /tenant/account/app/form/id/name.
 */
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, Object billId, String fileName) {
        return "/" + String.join("/", tenantId, accountId, appId, formId, String.valueOf(billId), fileName);
    }
}
