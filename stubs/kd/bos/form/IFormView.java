// Stand-in for the platform's form view and client: opening a form creates its model and
// plug-ins from metadata and runs their events; the view keeps custom parameters, page cache,
// controls, tips, confirm questions, enabled and visible states, and lets a caller act as a
// person: click a control, answer a confirm question.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IFormView {
    private final FormShowParameter parameter;
    private IDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final IPageCache pageCache = new IPageCache();
    private final List<String> tips = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private Object returnData;
    private boolean closed;
    private IFormView shownView;
    private IFormView parent;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;

    private IFormView(FormShowParameter parameter) { this.parameter = parameter; }

    /** Opens a form: a new data entity, or the stored one whose key the parameter names. */
    public static IFormView open(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        JSONObject form = EntityMetadataCache.getMetadata(formId).getJSONObject("form");
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        IFormView view = new IFormView(parameter);
        boolean isNew = parameter.getPkId() == null;
        DynamicObject data = isNew ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(parameter.getPkId(), formId);
        view.model = new IDataModel(view, type, data);
        JSONObject controls = form.getJSONObject("controls");
        try {
            for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
                String name = controls.getString(key);
                Class<?> cls;
                try {
                    cls = Class.forName("kd.bos.form.control." + name);
                } catch (ClassNotFoundException e) {
                    cls = Class.forName("kd.bos.form.field." + name);
                }
                Control control = (Control) cls.newInstance();
                control.bind(key, view);
                view.controls.put(key, control);
            }
            JSONArray plugins = form.getJSONArray("plugins");
            for (int i = 0; plugins != null && i < plugins.size(); i++) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(plugins.getString(i)).newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("form " + formId + ": " + e);
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.plugins) {
            p.registerListener(e);
        }
        for (AbstractFormPlugin p : view.plugins) {
            if (isNew) {
                p.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.afterBindData(e);
        }
        return view;
    }

    public FormShowParameter getFormShowParameter() { return parameter; }
    public IDataModel getModel() { return model; }
    public IPageCache getPageCache() { return pageCache; }
    public List<AbstractFormPlugin> getPlugins() { return plugins; }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control c = new Control();
            c.bind(k, this);
            return c;
        });
    }

    public void addClickListeners(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** A person clicks a control; a business exception is shown as a tip. */
    public void click(String key) {
        try {
            for (AbstractFormPlugin p : clickListeners.getOrDefault(key, new ArrayList<>())) {
                p.click(new EventObject(getControl(key)));
            }
        } catch (KDBizException e) {
            tips.add(e.getMessage());
        }
    }

    public void showTipNotification(String message) { tips.add(message); }
    public List<String> getTips() { return tips; }

    public void showForm(FormShowParameter child) {
        shownView = open(child);
        shownView.parent = this;
    }

    /** The form this one showed last. */
    public IFormView getShownView() { return shownView; }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isEnable(String key) { return enabled.getOrDefault(key, true); }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public boolean isVisible(String key) { return visible.getOrDefault(key, true); }
    /**
     * updateView does nothing in this stub, which has no client page; the platform's view sends
     * the control's current value to the page.
     */
    public void updateView(String key) { }
    /**
     * updateControlMetadata ignores the metadata here, while the platform's view applies it to the
     * control on the page.
     */
    public void updateControlMetadata(String key, Map<String, Object> metadata) { }
    public void returnDataToParent(Object data) { this.returnData = data; }
    public Object getReturnData() { return returnData; }

    /** Closes the form; the parent's plug-in gets the close callback with the returned data. */
    public void close() {
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
        }
    }

    public boolean isClosed() { return closed; }

    /**
     * showConfirm only records the message and listener in this stub and ignores the options,
     * while the platform shows a message box with the buttons the options name. A test answers it
     * with answerConfirm.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        this.confirmMessage = message;
        this.confirmListener = listener;
    }

    public String getConfirmMessage() { return confirmMessage; }

    /** A person answers the confirm question shown last. */
    public void answerConfirm(MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(confirmListener.getCallBackId(), result);
        confirmMessage = null;
        for (AbstractFormPlugin p : plugins) {
            p.confirmCallBack(e);
        }
    }
}
