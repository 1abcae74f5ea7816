package com.dortanex.util.creation.contextual;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The request types a process entry can be started by */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InContextOf {
    /**
     * Checked with isInstance, so subclasses of a listed type also qualify.
     */
    Class<?>[] value();
}
