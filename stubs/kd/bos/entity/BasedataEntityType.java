// Stand-in for the platform's base data entity type: it names its number and name fields.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public String getNumberProperty() { return "number"; }
    public String getNameProperty() { return "name"; }
}
