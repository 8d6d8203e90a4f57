/*
 * Resolves a property reference that may run through base data fields, such as key "org" with
 * refPropName "parent.name", into one EntityProppertyPath joined with "." plus the property at its
 * end. The constructor starts the recursion. getName and getDisplayName read the built path, and
 * getProperty returns the final property.
 */
package kd.macc.iba.faf.designer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.datasync.exec.data.EntityProppertyPath;

public class EntityProppertyFullPath {
    private final EntityProppertyPath proppertyPath;
    /**
     * Set during construction, by the last recursive step, which is the one with an empty
     * refPropName.
     */
    private IDataEntityProperty property;

    public EntityProppertyFullPath(MainEntityType mainEntityType, String key, String refPropName) {
        this.proppertyPath = nextPath(null, mainEntityType, key, refPropName);
    }

    private EntityProppertyPath nextPath(EntityProppertyPath path, MainEntityType mainEntityType, String key, String refPropName) {
        DynamicProperty prop = (DynamicProperty)mainEntityType.getProperty(key);
        EntityProppertyPath nextPath = path == null ? new EntityProppertyPath(prop) : path.nextPath(".", prop);
        // An empty remainder marks the end of the chain, so this property is the target.
        if(StringUtils.isEmpty(refPropName)){
            this.property = prop;
            return nextPath;
        }

        if(prop instanceof BasedataProp){
            String baseEntityId = ((BasedataProp) prop).getBaseEntityId();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            // Splits at the first dot only: "parent.name" recurses with key "parent" and rest
            // "name", which then recurses once more with an empty rest.
            if(refPropName.contains(".")){
                return this.nextPath(nextPath, entityType,
                        refPropName.substring(0, refPropName.indexOf(".")),
                        refPropName.substring(refPropName.indexOf(".") + 1));
            }else{
                return this.nextPath(nextPath, entityType, refPropName, "");
            }
        } else {
            // Only base data properties can be stepped through; any other kind in the middle of
            // the chain stops resolution with this exception.
            throw new KDBizException(String.format("%s's property %s not is BasedataProp.",  mainEntityType.getName(), key));
        }
    }

    public String getName() {
        return this.proppertyPath.getName();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(this.proppertyPath.getDisplayName());
    }

    public IDataEntityProperty getProperty() {
        return this.property;
    }
}
