// Stand-in for the XMPP server's API: a bean with a kernel of its own for its child beans.
package telnolor.kernel.beans;

import telnolor.kernel.core.Kernel;

public interface RegistrarBean {

	void register(Kernel kernel);
}
