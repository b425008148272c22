// Stand-in for the XMPP server's API: a counter with its total and the count of the last period.
package telnolor.stats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public class Counter {

	private final String name;
	private final Level level;
	private final AtomicLong total = new AtomicLong();
	private final AtomicLong lastHour = new AtomicLong();

	public Counter(String name, Level level) {
		this.name = name;
		this.level = level;
	}

	public void inc() {
		total.incrementAndGet();
		lastHour.incrementAndGet();
	}

	public long getCounter() {
		return total.get();
	}

	public void everyHour() {
		lastHour.set(0);
	}

	public void everyMinute() {
	}

	public void everySecond() {
	}

	public void getStatistics(String compName, StatisticsList list) {
		list.add(compName, name, total.get(), level);
		list.add(compName, name + " last hour", lastHour.get(), Level.FINEST);
	}
}
