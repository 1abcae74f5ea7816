/*
 * Creates an instance of a type through its no-arg constructor and fills in context fields. A
 * ProcessEntry gets a fresh UUID id and the request that started it, and a ServiceRequestEntry
 * made inside a process gets that process's id as sourceProcess.
 */
package com.dortanex.util.creation.contextual;

import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import java.util.Arrays;
import java.util.UUID;

/** Creates entries in the context of the request or process they are made in */
public final class Contextually {

    private Contextually() {
    }

    public static <T> T create(Class<T> type) {
        return create(type, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> type, Object context) {
        T created;
        try {
            created = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unable to create " + type.getName(), e);
        }
        if (created instanceof ProcessEntry) {
            InContextOf inContextOf = type.getAnnotation(InContextOf.class);
            // A process type needs @InContextOf listing a class that the context is an instance
            // of. A null context never qualifies, so create(type) always fails for process types.
            if (inContextOf == null || Arrays.stream(inContextOf.value()).noneMatch(c -> c.isInstance(context))) {
                throw new IllegalArgumentException(type.getName() + " can not be started by " + context);
            }
            ProcessEntry<ServiceRequestEntry> process = (ProcessEntry<ServiceRequestEntry>) created;
            process.id = UUID.randomUUID().toString();
            process.startedBy = (ServiceRequestEntry) context;
        }
        if (created instanceof ServiceRequestEntry && context instanceof ProcessEntry) {
            ((ServiceRequestEntry) created).sourceProcess = ((ProcessEntry<?>) context).id;
        }
        return created;
    }
}
