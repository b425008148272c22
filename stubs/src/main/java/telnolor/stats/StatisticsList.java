// Stand-in for the XMPP server's API: collected statistics, one line each.
package telnolor.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class StatisticsList {

	private final List<String> lines = new ArrayList<>();

	public void add(String comp, String description, long value, Level level) {
		lines.add(comp + "/" + description + " = " + value);
	}

	public List<String> getLines() {
		return lines;
	}

	@Override
	public String toString() {
		return String.join("\n", lines);
	}
}
