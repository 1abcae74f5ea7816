/*
 * Space entry for a running process: its id and the request that started it.
 */
package com.dortanex.infrastructure.jini.space.soa;

import net.jini.core.entry.Entry;

public class ProcessEntry<T extends ServiceRequestEntry> implements Entry {

    private static final long serialVersionUID = 1L;

    public String id;

    public T startedBy;
}
