// Stand-in for the platform's operation service: runs an operation of an entity's metadata on its
// rows: plug-ins, validators (rows they flag are dropped), before / begin / the operation's own
// effect / end, the distributed transaction's branches, after, then the business rule actions.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {

    /** Runs the operation on stored rows, given by primary key. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pkIds) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (row != null) {
                rows.add(row);
            }
        }
        return executeOperate(operationKey, entityNumber, rows.toArray(new DynamicObject[0]));
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        JSONObject op = findOperation(entityNumber, operationKey);
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<String> classes = op.getJSONArray("plugins") == null ? new ArrayList<>() : op.getJSONArray("plugins").toJavaList(String.class);
        classes.addAll(OpBizRuleSetWriter.getActionClasses(entityNumber, operationKey));
        for (String cls : classes) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(cls).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("plug-in not found: " + cls);
            }
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(new PreparePropertysEventArgs());
            p.onAddValidators(validatorArgs);
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            rows.add(row);
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            ExtendedDataEntity[] ext = new ExtendedDataEntity[rows.size()];
            for (int i = 0; i < ext.length; i++) {
                ext[i] = new ExtendedDataEntity(rows.get(i));
            }
            validator.setDataEntities(ext);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, String> error : validator.getErrors().entrySet()) {
                rows.remove(error.getKey().getDataEntity());
                result.getMessages().add(error.getValue());
            }
        }
        DynamicObject[] valid = rows.toArray(new DynamicObject[0]);
        if (valid.length == 0) {
            return result;
        }
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, valid));
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, valid));
            }
            // This stub gives each operation type only a fixed field change or a store call, while
            // the platform's own operations also run built-in checks, such as status checks before
            // audit.
            applyEffect(op.getString("type"), entityNumber, valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, valid));
            }
        } catch (KDBizException e) {
            ECGlobalSession.rollback();
            result.getMessages().add(e.getMessage());
            return result;
        }
        ECGlobalSession.commit();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, valid));
        }
        for (DynamicObject row : valid) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }

    private static JSONObject findOperation(String entityNumber, String operationKey) {
        JSONArray ops = EntityMetadataCache.getMetadata(entityNumber).getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            if (operationKey.equals(ops.getJSONObject(i).getString("key"))) {
                return ops.getJSONObject(i);
            }
        }
        throw new KDBizException("operation not found: " + entityNumber + "." + operationKey);
    }

    /** The standard effect of an operation type. */
    private static void applyEffect(String type, String entityNumber, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            switch (type == null ? "" : type) {
                case "submit": row.set("status", "B"); break;
                case "audit": row.set("status", "C"); break;
                case "unaudit": row.set("status", "A"); break;
                case "enable": row.set("enable", "1"); break;
                case "disable": row.set("enable", "0"); break;
                case "delete": DataStore.delete(entityNumber, row.getPkValue()); continue;
                case "save": break;
                default: continue;
            }
            DataStore.save(row);
        }
    }
}
