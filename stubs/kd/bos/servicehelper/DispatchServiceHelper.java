// Stand-in for the platform's service dispatch: a service class is found through
// services/<cloud>.<app>.properties on the classpath (service name = class name).
package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = getService(cloud, app, service);
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(target, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.valueOf(e.getCause() == null ? e : e.getCause()));
        }
        throw new KDBizException("method not found: " + service + "." + method);
    }

    /** A new instance of the service class that the app's service list names. */
    public static Object getService(String cloud, String app, String service) {
        String file = "services/" + cloud + "." + app + ".properties";
        // This stub finds a service only through a properties file on the classpath and calls a
        // new instance in process, while the platform dispatches to its registered services.
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(file)) {
            Properties props = new Properties();
            if (in != null) {
                props.load(in);
            }
            String className = props.getProperty(service);
            if (className == null) {
                throw new KDBizException("service not found: " + cloud + "." + app + "." + service);
            }
            return Class.forName(className.trim()).newInstance();
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }
}
