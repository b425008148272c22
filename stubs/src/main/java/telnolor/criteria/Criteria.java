// Stand-in for the XMPP server's API.
package telnolor.criteria;

import telnolor.xml.Element;

public interface Criteria {

	Criteria add(Criteria criteria);

	boolean match(Element element);
}
