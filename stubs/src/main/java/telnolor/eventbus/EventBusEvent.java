// Stand-in for the XMPP server's API.
package telnolor.eventbus;

public interface EventBusEvent {
}
