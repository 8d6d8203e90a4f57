/*
 * Stand-in for the platform's temporary file cache (kd.bos.cache.TempFileCache): a file is kept in
 * the folder "tempfile/<id>" under the file folder of this machine (see
 * kd.bos.fileservice.FileServiceFactory), and its URL is that path, relative to the platform's
 * address. The time to live is not enforced: the files stay until the folder is cleared.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TempFileCache {

    private static final Log log = LogFactory.getLog(TempFileCache.class);

    /** Keeps the content under the name and answers its URL, tempfile/<id>/<name>. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        Path file = FileServiceFactory.filesDir().resolve(url);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.info("temp file cache: " + url + " is " + file);
        return url;
    }

    /** The content kept under a URL saveAsUrl answered, with or without the platform's address before it. */
    public InputStream getInputStream(String url) throws IOException {
        int at = url.indexOf("tempfile/");
        return Files.newInputStream(at >= 0 ? FileServiceFactory.filesDir().resolve(url.substring(at)) : Path.of(url));
    }

    /** Like saveAsUrl, with the platform's address before the URL. */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return kd.bos.url.UrlService.getDomainContextUrl() + "/" + saveAsUrl(name, in, timeoutSeconds);
    }
}
