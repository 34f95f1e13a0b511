/*
 * Stand-in for the Crosswalk runtime's JavascriptInterface annotation (no registry serves it): the
 * runtime exposes to the page only the methods of an added object that carry it.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
