/*
 * Stand-in for the platform's file service factory (kd.bos.fileservice.FileServiceFactory). The
 * attachment file service keeps its files in the folder "attachments" under the file folder of this
 * machine: -Dkd.files (./run: KD_FILES), by default kd-files in the system's temp folder.
 */
package kd.bos.fileservice;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return new FileService(filesDir().resolve("attachments"));
    }

    /** The file folder of this machine, shared with the temporary file cache. */
    public static Path filesDir() {
        String dir = System.getProperty("kd.files");
        return dir == null || dir.isEmpty() ? Paths.get(System.getProperty("java.io.tmpdir"), "kd-files") : Paths.get(dir);
    }
}
