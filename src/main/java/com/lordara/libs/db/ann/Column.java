/*
 * Field annotation read at runtime, carrying an optional column name, an auto flag that defaults
 * to true and a primary-key flag that is off by default.
 */
package com.lordara.libs.db.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

	String name() default "";
	boolean auto() default true;
	boolean pk() default false;
}
