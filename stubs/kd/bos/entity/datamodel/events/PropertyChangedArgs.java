// Stand-in for the platform's value-changed event.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private final IDataEntityProperty property;

    public PropertyChangedArgs(IDataEntityProperty property) { this.property = property; }

    public IDataEntityProperty getProperty() { return property; }
}
