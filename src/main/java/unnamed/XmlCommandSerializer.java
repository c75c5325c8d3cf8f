package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import wc.utils.logging.logging;

/**
 * Support for serialization of command objects to XML.
 *
 */
public class XmlCommandSerializer {
    private static final String logSource = "XMLSerializationUtils";

    /**
     * Converts a command to XML, wrapped in a command element.
     * @param command the command to serialize
     */
    public static String toCommandXml(Object command) {
        // The builder grows past 512 characters if needed. The command element always wraps
        // exactly one serialized object.
        StringBuilder commandXmlSink = new StringBuilder(512);
        commandXmlSink.append("<command>\n");
        commandXmlSink.append(toXml(command));
        commandXmlSink.append("</command>\n");
        return commandXmlSink.toString();
    }

    /**
     *
     * @param obj the object to serialize
     * @param prefix indentation of the generated lines
     * @return object XML
     */
    public static String buildObjectXml(Object obj, String prefix) {
        StringBuilder commandXml = new StringBuilder();
        // The object element closes itself, so the statements that follow are its siblings at the
        // same indent, not its children.
        commandXml.append(prefix).append("<object class=\"").append(obj.getClass().getName()).append("\" />\n");
        // Inherited accessors are included, so a subclass serializes the properties of all of its
        // superclasses too.
        commandXml.append(buildSetters(obj, getSerializableMethods(obj, true), prefix));
        commandXml.append("\n");
        return commandXml.toString();
    }

    /**
     *
     * @param obj the object to serialize
     * @return object XML, indented by a tab
     */
    public static String toXml(Object obj) {
        return buildObjectXml(obj, "\t");
    }

    /**
     *
     * @param obj The object from which to derive accessor methods.
     * @param includeSuper true to include superclass accessors
     * @return the accessor methods
     */
    private static Collection<Method> getSerializableMethods(Object obj, boolean includeSuper) {
        // Methods declared on the runtime class come first, so a subclass method wins over a
        // superclass method of the same name. The walk goes all the way up to Object.
        List<Method> methods = new ArrayList<>();

        Class clazz = obj.getClass();

        methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));

        Class superClazz = clazz.getSuperclass();

        if (includeSuper) {
            while (null != superClazz) {
                Arrays.asList(superClazz.getDeclaredMethods()).forEach((superMethod) -> {
                    // Do not add methods which are present in my subclass.
                    if (methods.stream().noneMatch((method) -> (method.getName().equals(superMethod.getName())))) {
                        methods.add(superMethod);
                    }
                });

                superClazz = superClazz.getSuperclass();
            }
        }

        List<Method> filteredMethods = new ArrayList<>();

        for (Method m : methods) {
            // Keep boolean isXxx getters and methods whose names end in "Get"
            if (isBooleanGetter(m) || (m.getName().endsWith("Get") && !m.getReturnType().equals(Void.class))) {
                filteredMethods.add(m);
            }
        }

        return filteredMethods;
    }

    /**
     * Container for accessor/mutator statements. The purpose is to allow sorting of the statements
     * by their method name.
     */
    private static class AppenderGroups {
        /**
         * The TreeMap makes output order alphabetical by statement name, not the order reflection
         * returns methods in. Statements under one key keep their insertion order.
         */
        public TreeMap<String, Collection<Appender2>> appendersByKey = new TreeMap<>();

        public String render() {
            StringBuilder xmlSink = new StringBuilder();

            // Append in the sorted order of the names.
            for (Collection<Appender2> appenders : appendersByKey.values()) {
                for (Appender2 appender : appenders) {
                    appender.append(xmlSink);
                }
            }

            return xmlSink.toString();
        }

        public void addAppender(String key, Appender2 appender) {
            Collection<Appender2> appenders = appendersByKey.get(key);
            if (null == appenders) {
                appenders = new ArrayList<>();
                appendersByKey.put(key, appenders);
            }
            appenders.add(appender);
        }
    }

    /**
     * A statement is rendered only after all accessors have been read, so the order can be fixed
     * before anything is written.
     */
    private interface Appender2 {
        void append(StringBuilder sink);
    }

    /**
     * A Map accessor emits one "<name>Put" element per entry, with arguments key then value. A
     * Collection accessor emits one "<name>Add" element per item. Any other accessor emits one
     * "<name>Set" element. For example, "TimeoutGet" becomes "TimeoutSet". A boolean isXxx getter
     * keeps the bare property name.
     */
    private static String buildSetters(Object obj, Collection<Method> methods, String indent) {
        AppenderGroups groups = new AppenderGroups();

        // See if methods return a Map or Collection object, and emit Put or Add statements to build them

        methods.forEach((method) -> {
            boolean isMap = false;

            isMap = Map.class.isAssignableFrom(method.getReturnType());

            if (isMap) {
                // Get the current map contents and add Put statements to populate it
                String methodName = method.getName().replace("Get", "") + "Put";
                // With the empty default, a getter that throws emits no Put statements.
                Map mapObject = Collections.emptyMap();

                try {
                    mapObject = (Map) method.invoke(obj);
                } catch (Exception e) {
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(logSource, "buildSetters", "Exception invoking method " + methodName + ": " + e.getMessage());
                    }
                }

                if (null == mapObject) {
                    mapObject = Collections.emptyMap();
                }

                Iterator<?> i = mapObject.entrySet().iterator();

                while (i.hasNext()) {
                    Map.Entry e = (Map.Entry) i.next();

                    // Add an appender to run the statement to add the entry to the map, when executed
                    List mapEntry = new ArrayList<>(1);
                    mapEntry.add(e.getKey());
                    mapEntry.add(e.getValue());
                    groups.addAppender(methodName, new Appender2() {
                        @Override
                        public void append(StringBuilder sink) {
                            sink.append(XmlScriptUtil.methodCall(methodName, true, null, mapEntry, indent)).append("\n");
                        }
                    });
                }
            } else if (Collection.class.isAssignableFrom(method.getReturnType())) {
                String methodName = method.getName().replace("Get", "") + "Add";
                // With the empty default, a getter that throws emits no Add statements.
                Collection collectionObject = Collections.emptyList();

                try {
                    collectionObject = (Collection) method.invoke(obj);
                } catch (Exception e) {
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(logSource, "buildSetters", "Exception invoking method " + methodName + ": " + e.getMessage());
                    }
                }

                if (null == collectionObject) {
                    collectionObject = Collections.emptyList();
                }

                for (Object objectInCollection : collectionObject) {
                    // Add an appender to run the statement to add the object to the collection, when executed
                    List collectionItem = new ArrayList<>(1);
                    collectionItem.add(objectInCollection);
                    groups.addAppender(methodName, new Appender2() {
                        @Override
                        public void append(StringBuilder sink) {
                            sink.append(XmlScriptUtil.methodCall(methodName, true, null, collectionItem, indent)).append("\n");
                        }
                    });
                }
            } else {
                // Get the current object's properties and add appenders that will be run upon completion
                String methodName = isBooleanGetter(method) ? methodToPropertyName(method) : method.getName().replace("Get", "") + "Set";

                Object methodObject = null;

                try {
                    // Only a Boolean wrapper return type takes this path. For example, "isEnabled"
                    // becomes "enabled", and then "getEnabled" is looked up. getDeclaredMethod
                    // searches the runtime class only, so an inherited getEnabled is not found and
                    // the isXxx getter runs instead.
                    if (method.getReturnType().equals(Boolean.class)) {
                        String beanMethod = "get" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
                        try {
                            // Attempt to find a bean-style get method.

                            Method booleanGetMethod = obj.getClass().getDeclaredMethod(beanMethod);
                            methodObject = booleanGetMethod.invoke(obj);
                        } catch (NoSuchMethodException e) {
                            // No bean-style method; run the getter itself.
                            methodObject = method.invoke(obj);
                        }
                    } else {
                        methodObject = method.invoke(obj);
                    }
                } catch (Exception e) {
                    if (logging.getInstance().pdebugReady()) {
                        logging.getInstance().pdebug(logSource, "buildSetters", "Exception invoking method " + methodName + ": " + e.getMessage());
                    }
                }

                // A null value, or a getter that threw, emits no Set statement, so the property is
                // left out of the XML.
                if (null != methodObject) {
                    List setterArgs = new ArrayList();

                    // Only a tab changes, to the two characters backslash and t. Any other char
                    // passes through unchanged.
                    if (methodObject instanceof Character) {
                        methodObject = escapeChar((Character) methodObject);
                    }

                    setterArgs.add(methodObject);

                    groups.addAppender(methodName, new Appender2() {
                        @Override
                        public void append(StringBuilder sink) {
                            sink.append(XmlScriptUtil.methodCall(methodName, true, null, setterArgs, indent)).append("\n");
                        }
                    });
                }
            }
        });

        // Render all collected statements in sorted order
        return groups.render();
    }

    /**
     * Callers pass only names that start with "is", so replaceFirst strips that prefix. Then the
     * first letter is lowercased: "isEnabled" becomes "enabled". A method named just "is" leaves
     * an empty string, and substring throws.
     */
    private static String methodToPropertyName(Method method) {
        String propertyName = method.getName().replaceFirst("is", "");
        return propertyName.substring(0, 1).toLowerCase() + propertyName.substring(1);
    }

    /**
     * Parameters are not checked. Any name starting with "is", such as "isolate", matches if it
     * returns boolean or Boolean.
     */
    private static boolean isBooleanGetter(Method method) {
        return method.getName().startsWith("is") && (method.getReturnType().equals(boolean.class) || method.getReturnType().equals(Boolean.class));
    }

    private static String escapeChar(char ch) {
        String value = String.valueOf(ch);

        // Escape characters that do not have a visible representation
        switch (ch) {
            case '\t':
                value = "\\t";
                break;
            default:
                break;
        }

        return value;
    }
}
