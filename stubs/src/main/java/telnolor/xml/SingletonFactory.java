// Stand-in for the XMPP server's API.
package telnolor.xml;

public class SingletonFactory {

	private static final SimpleParser PARSER = new SimpleParser();

	public static SimpleParser getParserInstance() {
		return PARSER;
	}
}
