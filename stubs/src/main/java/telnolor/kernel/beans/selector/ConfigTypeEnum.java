// Stand-in for the XMPP server's API.
package telnolor.kernel.beans.selector;

public enum ConfigTypeEnum {
	DefaultMode, SessionManagerMode, ComponentMode
}
