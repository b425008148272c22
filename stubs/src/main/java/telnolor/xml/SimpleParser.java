// Stand-in for the XMPP server's API: parses XML text into elements, handing on to the JDK's parser.
package telnolor.xml;

import java.io.CharArrayReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class SimpleParser {

	public void parse(DomBuilderHandler handler, char[] data, int off, int len) {
		try {
			SAXParserFactory.newInstance().newSAXParser()
					.parse(new InputSource(new CharArrayReader(data, off, len)), handler);
		} catch (Exception e) {
			Logger.getLogger(SimpleParser.class.getName()).log(Level.FINE, "Could not parse XML", e);
		}
	}
}
