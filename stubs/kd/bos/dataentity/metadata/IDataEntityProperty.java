// Stand-in for the platform's entity property contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();
    IDataEntityType getParent();
    LocaleString getDisplayName();
    Class<?> getPropertyType();
    String getAlias();
    boolean isDbIgnore();
}
