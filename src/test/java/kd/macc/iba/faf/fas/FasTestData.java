package kd.macc.iba.faf.fas;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Loads the data folder src/test/resources/fasdata (a copy, so the run's write-back stays out of
 * the sources) into a fresh store: a system, org, period and product dimensions, two orgs, four
 * periods, a sales model with rows and the indexes REV, COST, PROFIT, MARGIN, REVGROWTH, BROKEN,
 * CYCA/CYCB and REVP1.
 */
public final class FasTestData {

    private FasTestData() {
    }

    public static void load(boolean algoX) {
        try {
            Path source = Paths.get(FasTestData.class.getResource("/fasdata").toURI());
            Path copy = Files.createTempDirectory("fasdata");
            try (Stream<Path> files = Files.list(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, copy.resolve(file.getFileName()));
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
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_appcustomparam");
        param.set("appid", "iba");
        param.set("key", "fas_index_algox");
        param.set("value", String.valueOf(algoX));
        SaveServiceHelper.save(new DynamicObject[]{param});
    }
}
