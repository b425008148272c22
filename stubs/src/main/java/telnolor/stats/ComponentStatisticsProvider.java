// Stand-in for the XMPP server's API.
package telnolor.stats;

public interface ComponentStatisticsProvider {

	default void everyHour() {
	}

	default void everyMinute() {
	}

	default void everySecond() {
	}

	void getStatistics(String compName, StatisticsList list);
}
