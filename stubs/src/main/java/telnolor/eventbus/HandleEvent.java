// Stand-in for the XMPP server's API.
package telnolor.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandleEvent {

	Type filter() default Type.all;

	enum Type {
		all, local, remote
	}
}
