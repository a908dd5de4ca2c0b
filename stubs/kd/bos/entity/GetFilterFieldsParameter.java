// Stand-in for the platform's filter field options.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean onlyMainEntityField;

    public GetFilterFieldsParameter(MainEntityType entityType) { this.entityType = entityType; }

    public MainEntityType getEntityType() { return entityType; }
    public boolean isOnlyMainEntityField() { return onlyMainEntityField; }
    public void setOnlyMainEntityField(boolean onlyMainEntityField) { this.onlyMainEntityField = onlyMainEntityField; }
    /**
     * Both of these setters ignore their argument in this stub, unlike the platform, where the
     * flex-field option decides whether flex fields are listed among the filter fields.
     */
    public void setbCompatibleProductMode(boolean mode) { }
    public void setNeedFlexField(boolean needFlexField) { }
}
