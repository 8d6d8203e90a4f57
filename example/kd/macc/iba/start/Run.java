/*
 * The start: does the platform's part for one call into the plug-ins and prints what comes back.
 *
 *   action <class> <action> [key=value ...]    IGPTAction.invokeAction, prints the returned map
 *   task <class> [key=value ...]               AbstractTask.execute with the current context
 *   chat '<user message json>'                 GptChatServiceImpl.processUserMsg, prints each message
 *   call <class> <method> [json-argument ...]  a public method; --new '<json array>' makes the instance
 *                                              (public constructor, else the class's static create);
 *                                              "--and <class> <method> ..." makes more calls in this process,
 *                                              "--and action|task|chat ..." runs that mode in it;
 *                                              there "$name" in an argument is the entry (property) name of what the call before returned
 *
 * A value "@file" reads the file; a whole number given for an Object parameter (also in an Object
 * place inside an argument) or as a task parameter is a Long, as the platform's ids are; a record parameter (DynamicObject) is written
 * {"entity": name, "id": id} and is the stored record (a record array, DynamicObject[], a JSON array
 * of such); a cached data set (CachedDataSet) is written as its cache id; a project class with a
 * static create(x) or build<Class>(x) is
 * made by it from the argument (a model from its id), and an enum takes its constant's name. A job (JobSession) that a call returns is
 * committed. Classes are reached by name, so each mode works as soon as the
 * classes it calls are in the build.
 */
package kd.macc.iba.start;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Run {

    /** Parses a whole number in an Object place (a set's item, a map's value) as a Long, as the platform's ids are. */
    private static final ParserConfig LONGS = new ParserConfig();

    static {
        LONGS.putDeserializer(Object.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                Object value = parser.parse(fieldName);
                return (T) (value instanceof Integer ? (Object) Long.valueOf((Integer) value) : value);
            }

            @Override
            public int getFastMatchToken() {
                return 0;
            }
        });
    }

    /** The instance the last call ran on: a later call of its class without --new runs on it too. */
    private static Object kept;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ./run action|task|chat|call ...");
            System.exit(2);
        }
        if (args[0].equals("call") && Arrays.asList(args).contains("--and")) {
            calls(Arrays.asList(args).subList(1, args.length));
            return;
        }
        try {
            Object result = run(args);
            if (result != null) {
                print(result);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            System.err.println("refused: " + cause);
            cause.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /** Calls separated by "--and", one after the other in this process; a refused call does not stop the next. */
    private static void calls(List<String> args) throws Exception {
        boolean refused = false;
        Map<?, ?> previous = null;
        List<String> call = new ArrayList<>();
        for (int i = 0; i <= args.size(); i++) {
            if (i < args.size() && !args.get(i).equals("--and")) {
                call.add(args.get(i));
                continue;
            }
            try {
                for (int k = 0; k < call.size() && previous != null; k++) {
                    // longer names first, so a name that begins another does not replace inside it
                    List<Map.Entry<?, ?>> entries = new ArrayList<>(previous.entrySet());
                    entries.sort((a, b) -> String.valueOf(b.getKey()).length() - String.valueOf(a.getKey()).length());
                    for (Map.Entry<?, ?> entry : entries) {
                        call.set(k, call.get(k).replace("$" + entry.getKey(), String.valueOf(entry.getValue())));
                    }
                }
                // a part may also be an action, task or chat, as its own mode runs it
                Object result = call.get(0).matches("action|task|chat") ? run(call.toArray(new String[0])) : call(call);
                if (result != null) {
                    print(result); // before what the next part reads, which may read a data set through
                }
                previous = result instanceof Map ? (Map<?, ?>) result
                        : result != null && !(result instanceof Iterable) && JSON.toJSON(result) instanceof Map ? (Map<?, ?>) JSON.toJSON(result) : null;
            } catch (InvocationTargetException e) {
                System.err.println("refused: " + e.getCause());
                refused = true;
            }
            call = new ArrayList<>();
        }
        if (refused) {
            System.exit(1);
        }
    }

    static Object run(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
        switch (args[0]) {
            case "action": {
                Object action = Class.forName(rest.get(0)).getConstructor().newInstance();
                Method invoke = action.getClass().getMethod("invokeAction", String.class, Map.class);
                return invoke.invoke(action, rest.get(1), keyValues(rest.subList(2, rest.size()), false));
            }
            case "task": {
                Object task = Class.forName(rest.get(0)).getConstructor().newInstance();
                Class<?> contextClass = Class.forName("kd.bos.context.RequestContext");
                Method execute = task.getClass().getMethod("execute", contextClass, Map.class);
                execute.invoke(task, contextClass.getMethod("get").invoke(null), keyValues(rest.subList(1, rest.size()), true));
                return null;
            }
            case "chat": {
                Class<?> sender = Class.forName("kd.macc.iba.diagnosis.chat.SseMsgSender");
                Class<?> queueClass = Class.forName("kd.ai.httpsse.core.BlockingIterator");
                Iterator<?> queue = (Iterator<?>) queueClass.getConstructor().newInstance();
                sender.getMethod("init", queueClass).invoke(null, queue);
                Object service = Class.forName("kd.macc.iba.diagnosis.chat.GptChatServiceImpl").getConstructor().newInstance();
                service.getClass().getMethod("processUserMsg", String.class).invoke(service, value(rest.get(0)));
                sender.getMethod("clean").invoke(null);
                while (queue.hasNext()) {
                    System.out.println(queue.next());
                }
                return null;
            }
            case "call":
                return call(rest);
            default:
                throw new IllegalArgumentException("unknown mode " + args[0]);
        }
    }

    private static Object call(List<String> rest) throws Exception {
        String constructorArgs = null;
        int newAt = rest.indexOf("--new");
        if (newAt >= 0) {
            constructorArgs = value(rest.get(newAt + 1));
            rest.subList(newAt, newAt + 2).clear();
        }
        Class<?> clazz = Class.forName(rest.get(0));
        String name = rest.get(1);
        List<String> values = new ArrayList<>();
        for (String arg : rest.subList(2, rest.size())) {
            values.add(value(arg));
        }
        Exception lastFailure = new NoSuchMethodException(clazz.getName() + "." + name + " with " + values.size() + " arguments");
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != values.size()) {
                continue;
            }
            Object[] converted;
            try {
                converted = convert(method.getGenericParameterTypes(), values);
            } catch (RuntimeException e) {
                lastFailure = e;
                continue;
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null
                    : constructorArgs == null && kept != null && kept.getClass() == clazz ? kept : newInstance(clazz, constructorArgs);
            kept = target == null ? kept : target;
            return method.invoke(target, converted);
        }
        throw lastFailure;
    }

    private static Object newInstance(Class<?> clazz, String constructorArgs) throws Exception {
        if (constructorArgs == null) {
            return clazz.getConstructor().newInstance();
        }
        List<String> values = new ArrayList<>();
        for (Object item : JSON.parseArray(constructorArgs)) {
            values.add(item instanceof String ? (String) item : JSON.toJSONString(item));
        }
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (constructor.getParameterCount() == values.size()) {
                try {
                    return constructor.newInstance(convert(constructor.getGenericParameterTypes(), values));
                } catch (RuntimeException ignored) {
                    // try the next constructor of this arity
                }
            }
        }
        // a class made through its static create method, as the project's callers make it
        for (Method create : clazz.getMethods()) {
            if (create.getName().equals("create") && Modifier.isStatic(create.getModifiers())
                    && clazz.isAssignableFrom(create.getReturnType()) && create.getParameterCount() == values.size()) {
                return create.invoke(null, convert(create.getGenericParameterTypes(), values));
            }
        }
        throw new NoSuchMethodException(clazz.getName() + " constructor with " + values.size() + " arguments");
    }

    /** A String parameter takes the text as it is, unless it is written as a JSON string. */
    private static Object[] convert(Type[] types, List<String> values) {
        Object[] converted = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String text = values.get(i);
            if (types[i] == String.class && !text.startsWith("\"")) {
                converted[i] = text;
            } else if (text.startsWith("{") && JSON.parseObject(text).containsKey("new")) {
                converted[i] = newObject(JSON.parseObject(text)); // {"new": class, "args": [...]}: an object made as --new makes one
            } else if (types[i] == Object.class && text.matches("-?\\d+")) {
                converted[i] = Long.valueOf(text); // ids are long
            } else if (types[i] instanceof Class && ((Class<?>) types[i]).getName().equals("kd.bos.dataentity.entity.DynamicObject")) {
                converted[i] = storedRecord(text);
            } else if (types[i] instanceof Class && ((Class<?>) types[i]).getName().equals("[Lkd.bos.dataentity.entity.DynamicObject;")) {
                com.alibaba.fastjson.JSONArray refs = JSON.parseArray(text);
                Object records = java.lang.reflect.Array.newInstance(((Class<?>) types[i]).getComponentType(), refs.size());
                for (int r = 0; r < refs.size(); r++) {
                    java.lang.reflect.Array.set(records, r, storedRecord(refs.getString(r)));
                }
                converted[i] = records;
            } else if (types[i] instanceof Class && ((Class<?>) types[i]).getName().equals("kd.bos.algo.CachedDataSet")) {
                converted[i] = cachedDataSet(text);
            } else if (types[i] instanceof Class && ((Class<?>) types[i]).isEnum() && !text.startsWith("\"")) {
                converted[i] = enumConstant((Class<?>) types[i], text);
            } else if (types[i] instanceof Class && ((Class<?>) types[i]).isInterface() && text.matches("[\\w.$]+")) {
                converted[i] = newObject(text); // an interface parameter takes a new object of the named class
            } else if (factory(types[i]) != null) {
                converted[i] = made(factory(types[i]), text);
            } else {
                converted[i] = JSON.parseObject(text, types[i], LONGS);
            }
        }
        return converted;
    }

    private static Object newObject(com.alibaba.fastjson.JSONObject spec) {
        try {
            return newInstance(Class.forName(spec.getString("new")), spec.containsKey("args") ? spec.getString("args") : "[]");
        } catch (Exception e) {
            throw new IllegalArgumentException("no object of " + spec, e);
        }
    }

    private static Object newObject(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no object of " + className, e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, String name) {
        return Enum.valueOf((Class<? extends Enum>) type, name);
    }

    /** The static create(x) of a project class, which makes its objects from one value (such as a record's id). */
    private static Method factory(Type type) {
        if (type instanceof Class && ((Class<?>) type).getName().startsWith("kd.macc.iba.")) {
            for (Method create : ((Class<?>) type).getMethods()) {
                if ((create.getName().equals("create") || create.getName().equals("build" + ((Class<?>) type).getSimpleName()))
                        && Modifier.isStatic(create.getModifiers()) && create.getParameterCount() == 1
                        && create.getReturnType() == type) {
                    return create;
                }
            }
        }
        return null;
    }

    private static Object made(Method create, String text) {
        try {
            return create.invoke(null, convert(create.getGenericParameterTypes(), java.util.Collections.singletonList(text)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(create.getDeclaringClass().getName() + " can't be made from " + text, e);
        }
    }

    /** A record argument written as {"entity": name, "id": id}: the stored record, as a form hands it over. */
    private static Object storedRecord(String text) {
        com.alibaba.fastjson.JSONObject ref = JSON.parseObject(text);
        try {
            return Class.forName("kd.bos.servicehelper.BusinessDataServiceHelper").getMethod("loadSingle", Object.class, String.class)
                    .invoke(null, ref.getLong("id"), ref.getString("entity"));
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A cached data set argument written as its cache id: the cached output kept under it in this process. */
    private static Object cachedDataSet(String cacheId) {
        try {
            return Class.forName("kd.bos.algo.Algo").getMethod("getCacheDataSet", String.class).invoke(null, cacheId);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> keyValues(List<String> pairs, boolean longs) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String pair : pairs) {
            int at = pair.indexOf('=');
            String value = value(pair.substring(at + 1));
            map.put(pair.substring(0, at), longs && value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value);
        }
        return map;
    }

    private static String value(String arg) throws Exception {
        return arg.startsWith("@") ? new String(Files.readAllBytes(new File(arg.substring(1)).toPath()), StandardCharsets.UTF_8) : arg;
    }

    private static void print(Object result) throws Exception {
        if (result instanceof byte[]) {
            File file = File.createTempFile("run-", ".out");
            Files.write(file.toPath(), (byte[]) result);
            System.out.println("bytes written to " + file);
        } else if (result.getClass().getName().equals("kd.bos.algox.JobSession")) {
            // a job handed back is run, as the caller that asked for it commits it
            result.getClass().getMethod("commit", long.class, java.util.concurrent.TimeUnit.class)
                    .invoke(result, 1L, java.util.concurrent.TimeUnit.DAYS);
            System.out.println("job " + result.getClass().getMethod("getName").invoke(result) + " committed");
        } else if (result.getClass().getName().equals("kd.bos.algo.CachedDataSet")) {
            // a cached data set: its id and its rows
            System.out.println("cached data set " + result.getClass().getMethod("getCacheId").invoke(result));
            for (Object row : (Iterable<?>) result.getClass().getMethod("getList", int.class, int.class)
                    .invoke(result, 0, Integer.MAX_VALUE)) {
                System.out.println(row);
            }
        } else if (result.getClass().getName().startsWith("kd.bos.algo") && result instanceof Iterable) {
            for (Object row : (Iterable<?>) result) {
                System.out.println(row);
            }
        } else if (result instanceof CharSequence) {
            System.out.println(result);
        } else {
            // a data set inside the result prints as its rows
            com.alibaba.fastjson.serializer.ValueFilter rows = (object, name, value) -> {
                if (value != null && value.getClass().getName().startsWith("kd.bos.algo") && value instanceof Iterable) {
                    List<String> list = new ArrayList<>();
                    for (Object row : (Iterable<?>) value) {
                        list.add(String.valueOf(row));
                    }
                    return list;
                }
                return value;
            };
            String json;
            try {
                json = JSON.toJSONString(result, rows, SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
            } catch (StackOverflowError | RuntimeException e) {
                json = plainProperties(result); // an object of a library whose graph has cycles
            }
            System.out.println(json);
        }
    }

    /** The object's getters that answer a plain value (text, number, yes/no, constant), one a line. */
    private static String plainProperties(Object object) {
        StringBuilder sb = new StringBuilder(object.getClass().getName());
        for (Method getter : object.getClass().getMethods()) {
            Class<?> type = getter.getReturnType();
            boolean plain = type.isPrimitive() || type.isEnum() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class;
            if (getter.getParameterCount() == 0 && plain && type != void.class && getter.getName().matches("(get|is)[A-Z].*")) {
                try {
                    sb.append('\n').append(getter.getName()).append(" = ").append(getter.invoke(object));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // a getter that fails for this object is left out
                }
            }
        }
        return sb.toString();
    }
}
