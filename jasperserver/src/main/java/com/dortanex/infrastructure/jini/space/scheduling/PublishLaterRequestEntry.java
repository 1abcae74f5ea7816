package com.dortanex.infrastructure.jini.space.scheduling;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import net.jini.core.entry.Entry;

/** Asks the platform's scheduler to write the entry again after writeAfterMS */
public class PublishLaterRequestEntry extends ServiceRequestEntry {

    private static final long serialVersionUID = 1L;

    public Entry entry;

    /**
     * Milliseconds. The worker sets 600000 ("PT10M") to retry an unreachable Jasper server.
     */
    public Long writeAfterMS;
}
