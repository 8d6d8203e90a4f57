/*
 * Stand-in for the platform's service dispatcher (kd.bos.servicehelper.DispatchServiceHelper).
 * A service is found by "cloud.app.service" in services.properties (the project's own services)
 * or stub-services.properties (stand-ins for other apps' services) on the class path; the method
 * of that name and arity runs on one instance of the class. A platform service called with
 * invokeBOSService(app, service, ...) is registered as "bos.app.service".
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static Properties registry;

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invoke(cloudId + "." + appId + "." + serviceName, methodName, params);
    }

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke("bos." + appId + "." + serviceName, methodName, params);
    }

    private static Object invoke(String key, String methodName, Object[] params) {
        Object service = SERVICES.computeIfAbsent(key, DispatchServiceHelper::create);
        int count = params == null ? 0 : params.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDException(e.getCause().toString());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException("service " + key + " has no method " + methodName + " with " + count + " arguments");
    }

    private static Object create(String key) {
        String className = registry().getProperty(key);
        if (className == null) {
            throw new KDException("no service registered as " + key);
        }
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service " + key + " can't be made", e);
        }
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            for (String name : new String[]{"services.properties", "stub-services.properties"}) {
                try {
                    Enumeration<URL> urls = DispatchServiceHelper.class.getClassLoader().getResources(name);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            registry.load(in);
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return registry;
    }
}
