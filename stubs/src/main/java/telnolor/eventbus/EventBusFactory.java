// Stand-in for the XMPP server's API.
package telnolor.eventbus;

public class EventBusFactory {

	private static final EventBus INSTANCE = new EventBus();

	public static EventBus getInstance() {
		return INSTANCE;
	}
}
