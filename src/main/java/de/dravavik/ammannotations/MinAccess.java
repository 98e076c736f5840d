/*
 * Tags a method or constructor with one required AccessModifier value; SOURCE retention keeps it
 * out of class files.
 */
package de.dravavik.ammannotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MinAccess {
    public AccessModifier value();
}
