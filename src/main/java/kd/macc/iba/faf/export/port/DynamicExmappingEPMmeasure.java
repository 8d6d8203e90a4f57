/*
 * Exports and imports the iba_epmmeasuremapping rows of one analysis system. Each record's entry
 * rows link to an epm_dimension and to a member whose entity name each row supplies.
 */
package kd.macc.iba.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicLink;

public class DynamicExmappingEPMmeasure extends DynamicExmapping {
    public DynamicExmappingEPMmeasure(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    public String getKey() {
        return "iba_epmmeasuremapping:";
    }

    public String getTip() {
        return ResManager.loadKDString("导入的度量对应的预算体系", "DynamicExmappingEPMmeasure_0", "macc-faf-business", new Object[0]);
    }

    public String getEntityName() {
        return "iba_epmmeasuremapping";
    }

    public QFilter getQFilter() {
        return new QFilter("analysis_system", "=", this.getPkvalue());
    }

    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
        linkConfigs.add(new DynamicLink("analysis_system", new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("measure", new DynamicExMeasure()));
        linkConfigs.add(new DynamicLink("epmmodel", "epm_model"));
        // Entry rules run per entryentity row, after the header rule for epmmodel has been
        // applied.
        DynamicLink entryLink = new DynamicLink("entryentity", "#");
        entryLink.getEntryconfigs().add(new DynamicLink("epmdimension", "epm_dimension"));
        // The entity name for memberid comes from each row's membermodel field.
        entryLink.getEntryconfigs().add(new DynamicLink("memberid", "$membermodel"));
        linkConfigs.add(entryLink);
    }

    /**
     * Delegates unchanged to the base import.
     */
    public DynamicObject[] deSerialize(String dynbase64) {
        return super.deSerialize(dynbase64);
    }

    /**
     * Here dynamic is an entry row, so the model comes from its parent header; dimensions match on
     * model, and members match on their dimension's model.
     */
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink link) {
        QFilter qFilter = super.linkQFilter(dynamic, link);
        if ("epmdimension".equals(link.getLinkfield())) {
            qFilter.and(new QFilter("model", "=", ((DynamicObject)dynamic.getParent()).get("epmmodel")));
        }

        if ("memberid".equals(link.getLinkfield())) {
            qFilter.and(new QFilter("dimension.model", "=", ((DynamicObject)dynamic.getParent()).get("epmmodel")));
        }

        return qFilter;
    }
}
