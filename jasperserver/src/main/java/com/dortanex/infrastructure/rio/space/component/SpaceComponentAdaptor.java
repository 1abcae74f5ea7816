/*
 * Drives a plain component object from a JavaSpace by reflection. setParameters feeds
 * configuration values to the component's @Parameter setters, and start gives each qualifying
 * method a daemon thread that calls serve forever. serve takes one entry per parameter, calls the
 * method with them and writes what it returns to the space with an unlimited lease. setJavaSpace
 * must come before start, because every thread uses that one space.
 */
package com.dortanex.infrastructure.rio.space.component;

import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.util.duration.DurationUtility;

import java.beans.Introspector;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.space.JavaSpace;

import org.rioproject.bean.PreAdvertise;
import org.rioproject.bean.SetParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rio service bean that runs a space component: each public method whose parameters all carry @Take
 * is called over and over with entries taken from the space, and what it returns is written back.
 */
public class SpaceComponentAdaptor<T> {

    private static final Logger logger = LoggerFactory.getLogger(SpaceComponentAdaptor.class);

    private final T spaceComponent;

    private JavaSpace javaSpace;

    public SpaceComponentAdaptor(T spaceComponent) {
        this.spaceComponent = spaceComponent;
    }

    public T getSpaceComponent() {
        return spaceComponent;
    }

    public void setJavaSpace(JavaSpace javaSpace) {
        this.javaSpace = javaSpace;
    }

    @SetParameters
    public void setParameters(Map<String, Object> parameters) throws ReflectiveOperationException {
        for (Method method : spaceComponent.getClass().getMethods()) {
            // Strips a leading "set" and decapitalizes the rest, so setToEMailAddress gives
            // toEMailAddress. A setter with no matching key is not called.
            String property = Introspector.decapitalize(method.getName().replaceFirst("^set", ""));
            if (method.isAnnotationPresent(Parameter.class) && parameters.containsKey(property)) {
                method.invoke(spaceComponent, parameters.get(property));
            }
        }
    }

    @PreAdvertise
    public void start() {
        for (Method method : spaceComponent.getClass().getMethods()) {
            Take[] takes = Arrays.stream(method.getParameters()).map(parameter -> parameter.getAnnotation(Take.class)).toArray(Take[]::new);
            // Zero-parameter methods such as getters are skipped, as is any method that has even
            // one parameter without @Take.
            if (takes.length > 0 && Arrays.stream(takes).allMatch(Objects::nonNull)) {
                Thread thread = new Thread(() -> {
                    while (true) {
                        try {
                            serve(method, takes);
                        } catch (Exception e) {
                            // Each failure is logged and the loop goes straight on to the next
                            // serve, so a thread only ends with the JVM.
                            logger.error("Failed to serve " + method, e);
                        }
                    }
                }, method.getName());
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private void serve(Method method, Take[] takes) throws Exception {
        Entry[] taken = new Entry[takes.length];
        Map<String, Entry> takenById = new HashMap<>();
        for (int i = 0; i < takes.length; i++) {
            String template = takes[i].template();
            // With no template, the parameter type's no-arg instance has all fields null and so
            // matches any entry of that type. Otherwise template "x" calls getX() on the
            // component.
            Entry entry = template.isEmpty() ? (Entry) method.getParameterTypes()[i].getDeclaredConstructor().newInstance()
                    : (Entry) spaceComponent.getClass().getMethod("get" + template.substring(0, 1).toUpperCase() + template.substring(1)).invoke(spaceComponent);
            if (!takes[i].bind().isEmpty()) {
                // "destinationProcess = process.id" splits into destinationProcess, process and
                // id. The template's destinationProcess then gets the id field of the entry taken
                // under id "process", which must belong to an earlier parameter.
                String[] bind = takes[i].bind().split("\\s*[=.]\\s*");
                Entry bound = takenById.get(bind[1]);
                entry.getClass().getField(bind[0]).set(entry, bound.getClass().getField(bind[2]).get(bound));
            }
            // An empty waitUpTo waits without limit; "PT10S" waits 10000 ms.
            taken[i] = javaSpace.take(entry, null, takes[i].waitUpTo().isEmpty() ? Long.MAX_VALUE : DurationUtility.asMilliseconds(takes[i].waitUpTo()));
            if (taken[i] == null) {
                logger.warn("No " + entry.getClass().getSimpleName() + " came within " + takes[i].waitUpTo() + ", not calling " + method.getName());
                // Entries already taken for earlier parameters go back to the space, so other
                // calls can have them.
                writeBack(taken);
                return;
            }
            takenById.put(takes[i].id(), taken[i]);
        }
        Object result;
        try {
            result = method.invoke(spaceComponent, (Object[]) taken);
        } catch (Exception e) {
            // The entries are put back before rethrowing, so the inputs of a failed call are
            // served again on a later pass.
            writeBack(taken);
            throw e;
        }
        // A Collection result is written element by element, null writes nothing, and anything
        // else is written on its own; each written object must be an Entry.
        for (Object output : result instanceof Collection ? (Collection<?>) result : result == null ? List.of() : List.of(result)) {
            javaSpace.write((Entry) output, null, Lease.FOREVER);
        }
    }

    /** Puts the entries taken for a call that did not happen or failed back in the space */
    private void writeBack(Entry[] taken) throws Exception {
        for (Entry entry : taken) {
            if (entry != null) {
                javaSpace.write(entry, null, Lease.FOREVER);
            }
        }
    }
}
