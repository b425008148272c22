// Stand-in for the XMPP server: plays the server's part for one component. Reads a properties file,
// starts the kernel with the component, hands each stanza read from standard input (one per line)
// to the component and prints every stanza the component writes, one per line; at the end of input
// it waits for the answers to the IQs it handed on and prints the component's statistics.
package telnolor.launcher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import telnolor.component.AbstractKernelBasedComponent;
import telnolor.component.PacketWriter;
import telnolor.db.DataRepository;
import telnolor.db.UserRepository;
import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.vhosts.VHostItem;
import telnolor.vhosts.VHostManager;
import telnolor.xml.DomBuilderHandler;
import telnolor.xml.Element;
import telnolor.xml.SingletonFactory;
import telnolor.xmpp.jid.BareJID;

public class Launcher {

	private final Map<String, String> config;
	private final UserRepository userRepository = new UserRepository();
	private final VHostManager vHostManager = new VHostManager();
	private final Set<String> pending = ConcurrentHashMap.newKeySet();
	private final PacketWriter writer;
	private DataRepository dataRepository;
	private Kernel kernel;
	private AbstractKernelBasedComponent component;

	public Launcher(Map<String, String> config, Consumer<Packet> output) throws Exception {
		this.config = config;
		this.writer = packet -> {
			if ("result".equals(packet.getType()) || "error".equals(packet.getType())) {
				pending.remove(packet.getStanzaId());
			}
			output.accept(packet);
		};
		for (String domain : config.getOrDefault("vhosts", "").split("\\s*,\\s*")) {
			if (!domain.isEmpty()) {
				vHostManager.addVHost(new VHostItem(domain, config.get("vhost/" + domain + "/owner"),
													Set.of(config.getOrDefault("vhost/" + domain + "/admins", "").split("\\s*,\\s*"))));
			}
		}
		for (String user : config.getOrDefault("users", "").split("\\s*,\\s*")) {
			if (!user.isEmpty()) {
				userRepository.addUser(BareJID.bareJIDInstance(user));
			}
		}
		for (Map.Entry<String, String> entry : config.entrySet()) {
			// user/<jid>/<subnode>/<key>=<value>
			String[] key = entry.getKey().split("/");
			if (key.length == 4 && key[0].equals("user")) {
				userRepository.setData(BareJID.bareJIDInstance(key[1]), key[2], key[3], entry.getValue());
			}
		}
		if (config.containsKey("dataSource/uri")) {
			dataRepository = new DataRepository(config.get("dataSource/uri"),
												Integer.parseInt(config.getOrDefault("dataSource/pool-size", "2")));
		}
	}

	public void start() throws Exception {
		kernel = new Kernel(null, null, config);
		kernel.registerInstance("vHostManager", vHostManager);
		kernel.registerInstance("userRepository", userRepository);
		kernel.registerInstance("writer", writer);
		if (dataRepository != null) {
			kernel.registerInstance("dataSource", dataRepository);
		}
		kernel.registerBean(Class.forName(config.get("component.class"))).setName(config.get("component.name")).exec();
		kernel.start();
		component = kernel.getInstances(AbstractKernelBasedComponent.class).get(0);
	}

	public void stop() {
		kernel.stop();
	}

	public UserRepository getUserRepository() {
		return userRepository;
	}

	public Kernel getKernel() {
		return kernel;
	}

	public void process(String xml) throws Exception {
		DomBuilderHandler handler = new DomBuilderHandler();
		SingletonFactory.getParserInstance().parse(handler, xml.toCharArray(), 0, xml.length());
		Element element = handler.getParsedElements().poll();
		if (element == null) {
			throw new IllegalArgumentException("Not a stanza: " + xml);
		}
		Packet packet = Packet.packetInstance(element);
		if ("iq".equals(packet.getElemName()) && ("get".equals(packet.getType()) || "set".equals(packet.getType()))) {
			pending.add(packet.getStanzaId());
		}
		component.processPacket(packet);
	}

	/** Waits until every IQ handed on has its answer, at most the given time. */
	public boolean awaitAnswers(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!pending.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return pending.isEmpty();
	}

	public StatisticsList getStatistics() {
		StatisticsList list = new StatisticsList();
		component.getStatistics(list);
		return list;
	}

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		Map<String, String> config = new HashMap<>();
		properties.stringPropertyNames().forEach(key -> config.put(key, properties.getProperty(key)));
		Launcher launcher = new Launcher(config, packet -> System.out.println(packet));
		launcher.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.isBlank() && !line.startsWith("#")) {
				launcher.process(line);
			}
		}
		if (!launcher.awaitAnswers(Long.parseLong(config.getOrDefault("launcher/wait-ms", "30000")))) {
			System.err.println("Some IQs got no answer");
		}
		launcher.getStatistics().getLines().forEach(stat -> System.out.println("# " + stat));
		launcher.stop();
		System.exit(0);
	}
}
