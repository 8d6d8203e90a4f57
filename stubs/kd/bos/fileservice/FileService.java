/*
 * Stand-in for a file service of the platform (kd.bos.fileservice.FileService): files stored
 * under a folder of this machine, each at its path (a path like /tenant/account/app/form/id/name).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FileService {

    private static final Log log = LogFactory.getLog(FileService.class);

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** Stores the item's content at its path and answers the path it was stored at. */
    public String upload(FileItem item) {
        String path = item.getPath();
        Path file = file(path);
        if (item.isCreateNewFileWhenExists()) {
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            for (int n = 1; Files.exists(file); n++) {
                String numbered = dot < 0 ? name + "(" + n + ")" : name.substring(0, dot) + "(" + n + ")" + name.substring(dot);
                file = file.resolveSibling(numbered);
            }
            path = path.substring(0, path.length() - name.length()) + file.getFileName();
        }
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.info("file service: stored " + path + " as " + file);
        return path;
    }

    /** The stored file's content under "inputStream". */
    public Map<String, Object> download(String path, String userAgent, String extension) {
        Map<String, Object> result = new HashMap<>();
        try {
            result.put("inputStream", Files.newInputStream(file(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    private Path file(String path) {
        return root.resolve(path.startsWith("/") ? path.substring(1) : path);
    }
}
