/* Stand-in for Rio's annotation of the same name: Rio is served by no registry here. */
package org.rioproject.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PreAdvertise {
}
