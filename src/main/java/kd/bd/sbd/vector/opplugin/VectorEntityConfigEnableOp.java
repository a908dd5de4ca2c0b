/*
 * Enable operation plugin that loads the entity, enable and ispreset fields and attaches
 * VectorEntityConfigEnableValidator, which rejects a second enabled configuration for the same
 * entity.
 */
package kd.bd.sbd.vector.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class VectorEntityConfigEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entity");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("ispreset");
    }

    /**
     * Registers the check that allows only one enabled configuration per entity for this
     * operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VectorEntityConfigEnableValidator());
    }


}
