// Stand-in for the XMPP server's API.
package telnolor.kernel.beans.selector;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigType {

	ConfigTypeEnum[] value();
}
