// Stand-in for the XMPP server's API.
package telnolor.kernel.beans.config;

public enum ConfigFieldType {
	Normal, Password
}
