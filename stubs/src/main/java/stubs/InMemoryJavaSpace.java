/*
 * Stand-in for a JavaSpace: none served here runs on Java 17. Keeps serialized copies of the entries
 * written in memory and takes them by template; nothing calls the other operations.
 */
package stubs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.rmi.MarshalledObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jini.core.entry.Entry;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.lease.Lease;
import net.jini.core.transaction.Transaction;
import net.jini.space.JavaSpace;

public class InMemoryJavaSpace implements JavaSpace {

    private final List<Entry> entries = new ArrayList<>();

    /** Keeps a serialized copy of the entry and prints it; leases are not kept, so none is returned */
    public synchronized Lease write(Entry entry, Transaction txn, long lease) {
        try {
            entries.add((Entry) new MarshalledObject<>(entry).get());
        } catch (Exception e) {
            throw new IllegalArgumentException("Entry can not be serialized: " + entry, e);
        }
        StringBuilder line = new StringBuilder("write " + entry.getClass().getName());
        fields(entry).forEach((name, value) -> line.append(' ').append(name).append('=')
                .append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value));
        System.out.println(line);
        notifyAll();
        return null;
    }

    /** Removes and returns the oldest entry matching the template, waiting up to timeout ms; null when none came */
    public synchronized Entry take(Entry template, Transaction txn, long timeout) throws InterruptedException {
        // The transaction argument is ignored in this stub, unlike JavaSpace, which takes under
        // it.
        long end = System.currentTimeMillis() + Math.min(timeout, Long.MAX_VALUE / 2);
        Map<String, Object> wanted = fields(template);
        while (true) {
            for (Entry entry : entries) {
                Map<String, Object> fields = fields(entry);
                // Fields are compared with equals, unlike JavaSpace, which compares their
                // serialized forms, so a non-null byte[] in a template never matches here.
                if (template.getClass().isInstance(entry) && wanted.entrySet().stream()
                        .allMatch(field -> field.getValue() == null || Objects.equals(field.getValue(), fields.get(field.getKey())))) {
                    entries.remove(entry);
                    return entry;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private static Map<String, Object> fields(Entry entry) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Field field : entry.getClass().getFields()) {
            try {
                // Transient and final public fields are matched too, unlike Jini, which ignores
                // them in entries.
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.put(field.getName(), field.get(entry));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    public Entry read(Entry template, Transaction txn, long timeout) {
        throw new UnsupportedOperationException();
    }

    public Entry readIfExists(Entry template, Transaction txn, long timeout) {
        throw new UnsupportedOperationException();
    }

    public Entry takeIfExists(Entry template, Transaction txn, long timeout) {
        throw new UnsupportedOperationException();
    }

    public EventRegistration notify(Entry template, Transaction txn, RemoteEventListener listener, long lease, MarshalledObject handback) {
        throw new UnsupportedOperationException();
    }

    public Entry snapshot(Entry entry) {
        throw new UnsupportedOperationException();
    }
}
