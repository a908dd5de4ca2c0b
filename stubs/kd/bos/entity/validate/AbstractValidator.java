// Stand-in for the platform's operation validator base: collects error messages per row.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private final Map<ExtendedDataEntity, String> errors = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) { errors.merge(dataEntity, message, (a, b) -> a + "\n" + b); }

    public Map<ExtendedDataEntity, String> getErrors() { return errors; }
}
