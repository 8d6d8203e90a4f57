/*
 * Exports records together with the business numbers of the records they reference, and on import
 * turns those numbers back into primary keys. On export, loadData pairs each record from the
 * inherited load with an array of DynamicLink entries built from the configured link list, and
 * each referenced key is resolved to its number through the cache. deSerialize takes that pair
 * apart again and rewrites each linked field by its link's rule. Subclasses fill the link list
 * during construction through setLinkConfigs and may narrow lookups by overriding linkQFilter.
 * putDynamic records imported objects in the shared dynaMaps, so links that name an import key can
 * find them.
 */
package kd.macc.iba.faf.export.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.common.FAFUtils;
import kd.macc.iba.faf.export.DynamicExImport;
import kd.macc.iba.faf.export.DynamicLink;

public abstract class DynamicExmapping extends DynamicExImport {
    /**
     * Ordered link rules; position i of every exported link array belongs to entry i of this list,
     * so the import pass relies on the same order.
     */
    private final List<DynamicLink> linkConfigs = new ArrayList<>();

    public List<DynamicLink> getLinkConfigs() {
        return this.linkConfigs;
    }

    /**
     * Does nothing by default; subclasses override it to append their link rules to the list
     * passed in.
     */
    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
    }

    public DynamicExmapping(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
        // Runs the subclass override during construction, so the rules are in place before any
        // load or import call.
        this.setLinkConfigs(this.linkConfigs);
    }

    public String getNumberKey(String entityname) {
        // Only the model entities epm_model and bcm_model are matched on shownumber; every other
        // entity uses number.
        return !"epm_model".equals(entityname) && !"bcm_model".equals(entityname) ? "number" : "shownumber";
    }

    /**
     * Returns a map whose data entry holds the loaded records and whose link entry holds one link
     * array per record, in the same order; for example, three records yield a three-element link
     * list whose second array belongs to the second record.
     */
    public Object loadData() {
        DynamicObject[] data = (DynamicObject[])((DynamicObject[])super.loadData());
        List<DynamicLink[]> linkdatas = new ArrayList(data.length);
        List<DynamicLink> configs = this.getLinkConfigs();
        DynamicObject[] dynamics = data;
        int count = data.length;

        for(int index = 0; index < count; ++index) {
            DynamicObject dynamic = dynamics[index];
            linkdatas.add(this.getDynamicLinkdata(configs, dynamic));
        }

        Map<String, Object> map = new HashMap();
        map.put("data", data);
        map.put("link", linkdatas);
        return map;
    }

    /**
     * Builds one array the size of configs, with a slot left null when the referenced number
     * cannot be found; entry links recurse per row, so entrydata holds one array per row in row
     * order.
     */
    private DynamicLink[] getDynamicLinkdata(List<DynamicLink> configs, DynamicObject dynamic) {
        DynamicLink[] linkdata = new DynamicLink[configs.size()];

        for(int i = 0; i < configs.size(); ++i) {
            DynamicLink link = configs.get(i);
            DynamicLink newLink = new DynamicLink(link.getLinkfield(), link.getEntityname());
            newLink.setByImportKey(link.getByImportKey());
            // # marks an entry collection rather than a reference, and its child rules apply to
            // each row.
            if ("#".equals(link.getEntityname())) {
                List<DynamicLink> _configs = link.getEntryconfigs();
                DynamicObjectCollection collection = dynamic.getDynamicObjectCollection(link.getLinkfield());
                Iterator<DynamicObject> iterator = collection.iterator();

                while(iterator.hasNext()) {
                    DynamicObject _dynamic = iterator.next();
                    DynamicLink[] _linkdata = this.getDynamicLinkdata(_configs, _dynamic);
                    newLink.getEntrydata().add(_linkdata);
                }
            } else {
                long pkvalue = dynamic.getLong(link.getLinkfield());
                String entityname = link.getEntityname();
                // A leading $ names a field of this record that holds the entity name; for
                // example, $membermodel reads the membermodel field.
                if (entityname.startsWith("$")) {
                    entityname = dynamic.getString(entityname.substring(1));
                }

                boolean find = this.setNumberByPkvalue(newLink, pkvalue, entityname);
                if (!find) {
                    // Leaves linkdata[i] null, which the import pass skips.
                    continue;
                }
            }

            linkdata[i] = newLink;
        }

        return linkdata;
    }

    protected boolean setNumberByPkvalue(DynamicLink newLink, long pkvalue, String entityname) {
        // Reads only the number field from the cache; an empty entity name or a record missing
        // from the cache returns false, so the link is dropped.
        if (StringUtils.isEmpty(entityname)) {
            return false;
        } else {
            DynamicObject fromCache = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, entityname, this.getNumberKey(entityname));
            if (fromCache != null) {
                newLink.setNumber(fromCache.getString(this.getNumberKey(entityname)));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Expects the map written by loadData, where link list index i must belong to data index i.
     */
    public DynamicObject[] deSerialize(String dynbase64) {
        HashMap<String, Object> map = (HashMap)SerializationUtils.deSerializeFromBase64(dynbase64);
        DynamicObject[] data = (DynamicObject[])((DynamicObject[])map.get("data"));
        List<DynamicLink[]> linkdatas = (List)FAFUtils.cast(map.get("link"));

        for(int i = 0; i < data.length; ++i) {
            DynamicObject dynamic = data[i];
            DynamicLink[] linkdata = linkdatas.get(i);
            this.linkDynamicObject(dynamic, linkdata);
        }

        return data;
    }

    /**
     * Applies links in rule order, so a field resolved earlier on the same record, such as a
     * model, is already set when a later rule's filter reads it.
     */
    private void linkDynamicObject(DynamicObject dynamic, DynamicLink[] linkdata) {
        DynamicLink[] links = linkdata;
        int count = linkdata.length;

        for(int index = 0; index < count; ++index) {
            DynamicLink link = links[index];
            // links that could not be resolved on export are left empty
            if (link == null) {
                continue;
            }
            String entityname = link.getEntityname();
            if ("#".equals(entityname)) {
                DynamicObjectCollection collection = dynamic.getDynamicObjectCollection(link.getLinkfield());
                List<DynamicLink[]> entrydata = link.getEntrydata();

                for(int i = 0; i < collection.size(); ++i) {
                    DynamicObject _dynamic = (DynamicObject)collection.get(i);
                    // Entry rows must match the exported rows in order and count, since row i
                    // takes entrydata i.
                    this.linkDynamicObject(_dynamic, entrydata.get(i));
                }
            } else if (StringUtils.isNotEmpty(link.getByImportKey())) {
                // Links that carry an import key are resolved against objects imported earlier in
                // this run: the link's number is the map key, and the found object's primary key
                // is written into the field.
                DynamicObject dyna = this.dynaMaps.get(link.getByImportKey()).get(link.getNumber());
                dynamic.set(link.getLinkfield(), dyna.getPkValue());
            } else {
                this.linkdata(dynamic, link);
            }
        }

    }

    /**
     * Resolves the link by querying the target entity with linkQFilter and writes the single
     * matching primary key into the link field.
     */
    private void linkdata(DynamicObject dynamic, DynamicLink link) {
        String entityname = link.getEntityname();
        if (entityname.startsWith("$")) {
            // Stores the resolved entity name back on the link, so the query and the error
            // messages below use it.
            link.setEntityname(dynamic.getString(entityname.substring(1)));
        }

        // A limit of two is enough to tell none, one and several matches apart.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(link.getEntityname(), this.linkQFilter(dynamic, link).toArray(), null, 2);
        if (ids.size() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：基础资料（编号：%2$s；名称：%3$s）不存在，请检查系统配置。", "DynamicExmapping_0", "macc-faf-business", new Object[0]), this.getTip(), link.getNumber(), this.getEntityCaption(link.getEntityname())));
        } else if (ids.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：基础资料（编号：%2$s；名称：%3$s）存在多个，请检查系统配置。", "DynamicExmapping_1", "macc-faf-business", new Object[0]), this.getTip(), link.getNumber(), link.getEntityname()));
        } else {
            dynamic.set(link.getLinkfield(), ids.get(0));
        }
    }

    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink linkCompare) {
        // By default the match is on the entity's number key; subclasses add model scoping.
        return new QFilter(this.getNumberKey(linkCompare.getEntityname()), "=", linkCompare.getNumber());
    }

    /**
     * Registers the newly saved object under this exporter's key, indexed by the imported record's
     * primary key, so later import-key links can look it up; nothing is stored if either object is
     * null.
     */
    protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
        if (importDyn != null && newDyn != null) {
            this.dynaMaps.get(this.getKey()).put(importDyn.getPkValue(), newDyn);
        }

    }

    /**
     * Returns its input unchanged by default.
     */
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }

    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
