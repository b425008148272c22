// Stand-in for the XMPP server's API.
package telnolor.kernel.beans.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigField {

	String desc();

	String alias() default "";

	ConfigFieldType type() default ConfigFieldType.Normal;
}
