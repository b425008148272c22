// Stand-in for the XMPP server's API: a single-node event bus. Events fired here are local, so
// handlers that take remote events only are not called.
package telnolor.eventbus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

	private final List<Object> handlers = new CopyOnWriteArrayList<>();

	public void registerAll(Object handler) {
		handlers.add(handler);
	}

	public void unregisterAll(Object handler) {
		handlers.remove(handler);
	}

	public void fire(EventBusEvent event) {
		for (Object handler : handlers) {
			for (Method method : handler.getClass().getMethods()) {
				HandleEvent annotation = method.getAnnotation(HandleEvent.class);
				if (annotation != null && annotation.filter() != HandleEvent.Type.remote &&
						method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
					try {
						method.invoke(handler, event);
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
