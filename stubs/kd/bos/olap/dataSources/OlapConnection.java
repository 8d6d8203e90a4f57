/*
 * Stand-in for the platform's OLAP server connection (kd.bos.olap.dataSources.OlapConnection): a
 * connection to one cube (catalog). The stand-in's cubes are records of olap_cube in the store:
 * field catalog, a field per dimension holding the member number, a field per measure.
 */
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {

    private final String catalog;
    private boolean open;

    public OlapConnection(String catalog) {
        this.catalog = catalog;
    }

    public String getCatalog() {
        return catalog;
    }

    public void Open() {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }
}
