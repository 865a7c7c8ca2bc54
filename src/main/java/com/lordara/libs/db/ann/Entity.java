/*
 * Class annotation kept at runtime and inherited by subclasses, naming an optional table for the
 * class.
 */
package com.lordara.libs.db.ann;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {

	/**
	 * 可选的表名
	 * @return 表名
	 */
	String table() default "";
}
