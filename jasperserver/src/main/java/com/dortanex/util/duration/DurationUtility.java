package com.dortanex.util.duration;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public final class DurationUtility {

    private DurationUtility() {
    }

    /** Milliseconds of an ISO 8601 duration such as "PT10M"; IllegalArgumentException for anything else */
    public static long asMilliseconds(Object isoDuration) {
        try {
            // Measured from the epoch, so "P1D" gives 86400000 and "PT10M" 600000. Months and
            // years take their lengths at that point. A null argument becomes "null", which does
            // not parse.
            return DatatypeFactory.newInstance().newDuration(String.valueOf(isoDuration)).getTimeInMillis(new Date(0));
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
