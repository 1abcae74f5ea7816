package com.dortanex.infrastructure.jini.space.soa;

import net.jini.core.entry.Entry;

public class ServiceRequestEntry implements Entry {

    private static final long serialVersionUID = 1L;

    public Long expireAfter;

    /**
     * The worker puts its canonical class name here; its response template matches that name as
     * destinationComponent.
     */
    public String sourceComponent;

    /** Id of the process the request was made in, copied into the response's destinationProcess */
    public String sourceProcess;

    @Override
    public String toString() {
        // Prints only these three fields, so subclass fields such as passwords or file data are
        // left out.
        return "ServiceRequestEntry{" +
                "expireAfter=" + expireAfter +
                ", sourceComponent='" + sourceComponent + '\'' +
                ", sourceProcess='" + sourceProcess + '\'' +
                '}';
    }
}
