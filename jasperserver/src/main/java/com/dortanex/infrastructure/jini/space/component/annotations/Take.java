package com.dortanex.infrastructure.jini.space.component.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The parameter's entry is taken from the space before the method is called */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Take {

    /**
     * Key under which the taken entry is kept for later parameters' bind. Parameters are taken in
     * order, so bind can only name an earlier id.
     */
    String id() default "";

    /** Property whose getter returns the template, else a new instance of the parameter's type */
    String template() default "";

    /** "field = takeId.otherField" */
    String bind() default "";

    /** ISO duration, else as long as it takes */
    String waitUpTo() default "";
}
