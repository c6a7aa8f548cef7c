package de.jallavia.micro.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the lock that must be held to access the annotated field.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface GuardedBy {
	/**
	 * The name of the lock, e.g. a field name.
	 */
	String value();
}
