// Stand-in for the XMPP server's API.
package telnolor.component;

import telnolor.server.Packet;

public interface PacketWriter {

	void write(Packet packet);
}
