// Stand-in for the XMPP server's API.
package telnolor.kernel.beans;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Bean {

	String name();

	Class<?> parent() default void.class;

	boolean active() default true;
}
