package kd.macc.iba;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import kd.bos.orm.impl.DataStore;

/**
 * Opens a fresh store on a copy of test data folders (class path resources), later folders' files
 * taking the place of earlier ones of the same name, as a run with KD_DATA would.
 */
public final class TestData {

    private TestData() {
    }

    public static void load(String... folders) {
        try {
            Path copy = Files.createTempDirectory("testdata");
            for (String folder : folders) {
                try (Stream<Path> files = Files.list(Paths.get(TestData.class.getResource(folder).toURI()))) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Files.copy(file, copy.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            System.setProperty("kd.data", copy.toString());
            DataStore.reset();
            DataStore.connection();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        } finally {
            System.clearProperty("kd.data");
        }
    }
}
