package kd.macc.iba.attribution;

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
 * The sales model of src/test/resources/fasdata (REV, COST, PROFIT = REV - COST, MARGIN = PROFIT / REV
 * for org 100) with src/test/resources/attributiondata laid over it: agent indexes of REV, PROFIT and
 * MARGIN (a ratio) with their org, period and product dimensions, and a value tree of MARGIN:
 * MARGIN = PROFIT / REV, PROFIT = REV - COST. FY2024.M02 against FY2023.M02: REV 250 / 200, COST 150 /
 * 130, PROFIT 100 / 70, MARGIN 0.40 / 0.35.
 */
public final class AttributionTestData {

    private AttributionTestData() {
    }

    public static void load() {
        try {
            Path copy = Files.createTempDirectory("attributiondata");
            for (String folder : new String[]{"/fasdata", "/attributiondata"}) {
                try (Stream<Path> files = Files.list(Paths.get(AttributionTestData.class.getResource(folder).toURI()))) {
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
