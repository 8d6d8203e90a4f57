/*
 * Stand-in for the platform's temporary file cache (kd.bos.cache.TempFileCache). The stand-in keeps
 * temporary files as files of this machine: a file's url is its path.
 */
package kd.bos.cache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TempFileCache {

    public InputStream getInputStream(String url) throws IOException {
        return new FileInputStream(url);
    }
}
