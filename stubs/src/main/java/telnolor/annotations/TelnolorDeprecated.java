// Stand-in for the XMPP server's API.
package telnolor.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TelnolorDeprecated {

	String since();

	String note() default "";

	String removeIn() default "";
}
