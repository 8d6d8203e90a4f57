/*
 * Exports and imports the iba_cmmeasuremapping rows of one analysis system. Each record's entry
 * rows link to a bcm_dimension and to a member whose entity name each row supplies.
 */
package kd.macc.iba.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.export.DynamicLink;

public class DynamicExmappingBCMmeasure extends DynamicExmapping {
    public DynamicExmappingBCMmeasure(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    public String getKey() {
        return "iba_cmmeasuremapping:";
    }

    public String getTip() {
        return ResManager.loadKDString("导入的度量对应的合并体系", "DynamicExmappingBCMmeasure_0", "macc-faf-business", new Object[0]);
    }

    public String getEntityName() {
        return "iba_cmmeasuremapping";
    }

    public QFilter getQFilter() {
        return new QFilter("analysis_system", "=", this.getPkvalue());
    }

    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
        linkConfigs.add(new DynamicLink("analysis_system", new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("measure", new DynamicExMeasure()));
        linkConfigs.add(new DynamicLink("cmmodel", "bcm_model"));
        // The # rule gives each entryentity row its own link array for cmdimension and memberid.
        DynamicLink entryLink = new DynamicLink("entryentity", "#");
        entryLink.getEntryconfigs().add(new DynamicLink("cmdimension", "bcm_dimension"));
        // $membermodel makes each row's membermodel field name the entity in which memberid is
        // looked up.
        entryLink.getEntryconfigs().add(new DynamicLink("memberid", "$membermodel"));
        linkConfigs.add(entryLink);
    }

    /**
     * Entry-row rules receive the row as dynamic, so the model is read from the parent header,
     * which has already resolved cmmodel because that rule precedes entryentity.
     */
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink link) {
        QFilter qFilter = super.linkQFilter(dynamic, link);
        if ("cmdimension".equals(link.getLinkfield())) {
            qFilter.and(new QFilter("model", "=", ((DynamicObject)dynamic.getParent()).get("cmmodel")));
        }

        if ("memberid".equals(link.getLinkfield())) {
            // Members are scoped through their dimension's model; for example, a member number is
            // accepted only if its dimension belongs to the header's cmmodel.
            qFilter.and(new QFilter("dimension.model", "=", ((DynamicObject)dynamic.getParent()).get("cmmodel")));
        }

        return qFilter;
    }

    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
