// Stand-in for the XMPP server's API: an ad-hoc command response.
package telnolor.component.adhoc;

import java.util.ArrayList;
import java.util.List;

import telnolor.xml.Element;

public class AdHocResponse {

	public enum State {
		executing, completed, canceled
	}

	private final List<Element> elements = new ArrayList<>();
	private State state = State.completed;

	public List<Element> getElements() {
		return elements;
	}

	public State getNewState() {
		return state;
	}

	public void setNewState(State state) {
		this.state = state;
	}

	public void cancelSession() {
		state = State.canceled;
	}

	public void completeSession() {
		state = State.completed;
	}
}
