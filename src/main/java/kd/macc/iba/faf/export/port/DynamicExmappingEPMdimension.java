/*
 * Exports and imports the iba_epmdimmapping rows of one analysis system through the base link
 * handling, scoping the dimension lookup to the record's model.
 */
package kd.macc.iba.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicLink;

public class DynamicExmappingEPMdimension extends DynamicExmapping {
    public DynamicExmappingEPMdimension(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    public String getKey() {
        return "iba_epmdimmapping:";
    }

    public String getTip() {
        return ResManager.loadKDString("导入的维度对应的预算体系", "DynamicExmappingEPMdimension_0", "macc-faf-business", new Object[0]);
    }

    public String getEntityName() {
        return "iba_epmdimmapping";
    }

    /**
     * Selects only rows whose analysis_system equals this exporter's primary key value.
     */
    public QFilter getQFilter() {
        return new QFilter("analysis_system", "=", this.getPkvalue());
    }

    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
        linkConfigs.add(new DynamicLink("analysis_system", new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("dimension", new DynamicExDimension()));
        // epm_model is matched on shownumber through getNumberKey, and this rule must precede
        // epmdimension because the epmdimension filter reads the resolved epmmodel.
        linkConfigs.add(new DynamicLink("epmmodel", "epm_model"));
        linkConfigs.add(new DynamicLink("epmdimension", "epm_dimension"));
    }

    /**
     * An epm_dimension number is matched only within the record's epmmodel, so the same number
     * under another model neither satisfies nor duplicates the lookup.
     */
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink link) {
        return "epmdimension".equals(link.getLinkfield()) ? (new QFilter("model", "=", dynamic.get("epmmodel"))).and(this.getNumberKey(link.getEntityname()), "=", link.getNumber()) : super.linkQFilter(dynamic, link);
    }

    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }

    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
