package telnolor.extensions.tags;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import telnolor.launcher.Launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drives the tags component through the launcher, as the kernel joins it, with MariaDB behind. */
public class TagsComponentTest {

	/**
	 * One address serves both the launcher's dataSource/uri and the per-test cleanup, so both
	 * reach the same database.
	 */
	private static final String URI = "jdbc:mariadb://127.0.0.1:3306/test?user=root";
	/**
	 * Shared by all tests: the launcher's sink appends to it and send clears it, so stanzas are
	 * processed one call at a time.
	 */
	private static final List<String> output = new ArrayList<>();
	private static Launcher launcher;

	@BeforeAll
	static void start() throws Exception {
		// The schema file becomes the client's stdin, and stderr is inherited so SQL errors show
		// in the test log.
		Process process = new ProcessBuilder("mariadb", "-h127.0.0.1", "-uroot", "test")
				.redirectInput(new File("src/main/resources/schema/tags-mariadb.sql"))
				.redirectError(ProcessBuilder.Redirect.INHERIT)
				.start();
		// A nonzero exit fails setup before the launcher is built.
		assertEquals(0, process.waitFor());
		Map<String, String> config = new HashMap<>();
		config.put("component.class", TagsComponent.class.getName());
		config.put("component.name", "tags");
		config.put("vhosts", "example.com");
		config.put("vhost/example.com/admins", "boss@example.com");
		config.put("users", "alice@example.com,bob@example.com,carol@example.com");
		// Only alice and bob get a nickname; the assign test depends on carol having none.
		config.put("user/alice@example.com/vcard-xep-0292/vcard-xep-0292",
				   "<vcard xmlns='urn:ietf:params:xml:ns:vcard-4.0'><nickname><text>Alice</text></nickname></vcard>");
		config.put("user/bob@example.com/vcard-xep-0292/vcard-xep-0292",
				   "<vcard xmlns='urn:ietf:params:xml:ns:vcard-4.0'><nickname><text>Bob</text></nickname></vcard>");
		config.put("dataSource/uri", URI);
		// Each outgoing packet is kept as its toString form, which the assertions match with
		// contains and regexes.
		launcher = new Launcher(config, packet -> output.add(packet.toString()));
		launcher.start();
	}

	@AfterAll
	static void stop() {
		launcher.stop();
	}

	@BeforeEach
	void clean() throws Exception {
		try (Connection connection = DriverManager.getConnection(URI); Statement statement = connection.createStatement()) {
			// Tag ids differ from run to run, so tests take them from create's answer rather than
			// hard-coding them.
			statement.execute("delete from tig_tags");
		}
	}

	private static List<String> send(String xml) throws Exception {
		// Clearing first keeps packets from an earlier call out of this result.
		output.clear();
		launcher.process(xml);
		// The copy is taken right after process returns, so a later clear does not change the
		// returned list.
		return new ArrayList<>(output);
	}

	/** Runs a command; fields are var and value pairs. Gives the answer, or the answer and what else was written. */
	private static String command(String from, String node, String... fields) throws Exception {
		// Fields come in var/value pairs; an odd count makes fields[i + 1] throw. For example,
		// ("id", "x") yields one field element. Values are inserted into the XML unescaped.
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append("<field var='").append(fields[i]).append("'><value>").append(fields[i + 1]).append("</value></field>");
		}
		// Packets are joined by newlines in the order they were emitted, so tests can split on
		// "\n" to count them. With no fields the submit form is empty, and the component answers
		// with a form.
		return String.join("\n", send("<iq type='set' id='c1' from='" + from + "/res' to='tags.example.com'>" +
				"<command xmlns='http://jabber.org/protocol/commands' node='" + node + "'><x xmlns='jabber:x:data' type='submit'>" +
				form + "</x></command></iq>"));
	}

	private static String create(String from, String name, String scope) throws Exception {
		String answer = command(from, "telnolor:tags:create:0", "FORM_TYPE", "telnolor:tags:create:0", "tag", name,
								"scope", scope);
		// The reply uses double-quoted attributes even though requests use single quotes, hence
		// the escaped quotes here.
		Matcher matcher = Pattern.compile("var=\"id\" label=\"Identifier\"><value>([^<]+)<").matcher(answer);
		// On failure the whole answer becomes the assertion message.
		assertTrue(matcher.find(), answer);
		return matcher.group(1);
	}

	private static String query(String from, String contains) throws Exception {
		// The contains attribute is added only when the filter is non-null, and only the first
		// emitted packet is returned.
		return send("<iq type='get' id='q1' from='" + from + "/res' to='tags.example.com'><query xmlns='telnolor:tags:disco:0'" +
							(contains == null ? "" : " contains='" + contains + "'") + "/></iq>").get(0);
	}

	@Test
	void createTag() throws Exception {
		// A bare command opens an executing form; its scope options depend on the caller, so alice
		// gets private but not public.
		String form = command("alice@example.com", "telnolor:tags:create:0");
		assertTrue(form.contains("status=\"executing\"") && form.contains("<value>private</value>"), form);
		assertTrue(!form.contains("<value>public</value>"), form);
		assertTrue(command("boss@example.com", "telnolor:tags:create:0").contains("<value>template</value>"));

		String id = create("alice@example.com", "Friends", "private");
		assertTrue(query("alice@example.com", null).contains("<tag id=\"" + id + "\" name=\"Friends\" scope=\"private\"/>"));
		// The same name in the same scope a second time gives a conflict error.
		assertTrue(command("alice@example.com", "telnolor:tags:create:0", "FORM_TYPE", "telnolor:tags:create:0", "tag",
						   "Friends", "scope", "private").contains("<conflict "));
		assertTrue(command("alice@example.com", "telnolor:tags:create:0", "FORM_TYPE", "telnolor:tags:create:0", "tag",
						   "Staff", "scope", "public").contains("<forbidden "));
		// A name of only spaces brings the form back instead of an error.
		String blank = command("alice@example.com", "telnolor:tags:create:0", "FORM_TYPE", "telnolor:tags:create:0", "tag",
							   "  ", "scope", "private");
		assertTrue(blank.contains("type=\"form\""), blank);
		// a user of another domain may manage no scope at all
		assertTrue(command("eve@other.com", "telnolor:tags:create:0").contains("<forbidden "));
	}

	@Test
	void editAndDeleteTag() throws Exception {
		String domainTag = create("boss@example.com", "Team", "public");
		String bobs = create("bob@example.com", "Bobs", "private");
		// Edit and delete share the same checks: unknown id, another user's private tag and a
		// domain tag are all refused for alice.
		for (String node : new String[]{"telnolor:tags:edit:0", "telnolor:tags:delete:0"}) {
			assertTrue(command("alice@example.com", node, "id", "unknown").contains("<item-not-found "));
			assertTrue(command("alice@example.com", node, "id", bobs).contains("<forbidden "));
			assertTrue(command("alice@example.com", node, "id", domainTag).contains("<forbidden "));
		}
		// The id alone returns the form; sending FORM_TYPE with the fields completes the edit.
		assertTrue(command("boss@example.com", "telnolor:tags:edit:0", "id", domainTag).contains("type=\"form\""));
		assertTrue(command("boss@example.com", "telnolor:tags:edit:0", "FORM_TYPE", "telnolor:tags:edit:0", "id", domainTag,
						   "tag", "Crew", "scope", "public", "color", "red").contains("status=\"completed\""));
		assertTrue(query("alice@example.com", null).contains("<tag id=\"" + domainTag + "\" name=\"Crew\" scope=\"public\" color=\"red\"/>"));

		assertTrue(command("bob@example.com", "telnolor:tags:delete:0", "id", bobs).contains("status=\"completed\""));
		assertTrue(!query("bob@example.com", null).contains(bobs));
	}

	@Test
	void assignAndDissociateTag() throws Exception {
		String team = create("boss@example.com", "Team", "public");
		// Without a jid the assignment is not done and the form is returned.
		assertTrue(command("boss@example.com", "telnolor:tags:assign:0", "tag-id", team, "type", "channel",
						   "join-required", "1").contains("type=\"form\""));
		command("boss@example.com", "telnolor:tags:assign:0", "tag-id", team, "jid", "lobby@mix.example.com", "type",
				"channel", "join-required", "1");
		command("boss@example.com", "telnolor:tags:assign:0", "tag-id", team, "jid", "chat@mix.example.com", "type",
				"channel", "join-required", "0");
		// alice has a nickname, so she is sent into the channel that requires the tag; carol has none
		String alice = command("boss@example.com", "telnolor:tags:assign:0", "tag-id", team, "jid", "alice@example.com",
							   "type", "user");
		// The join iq must come before the completed result, with an id of 36 hex digits and
		// dashes, and the join carries the vCard nickname.
		assertTrue(alice.matches("<iq id=\"[0-9a-f-]{36}\" type=\"set\" from=\"alice@example.com\" to=\"lobby@mix.example.com\">" +
										 "<join xmlns=\"urn:xmpp:mix:core:1\"><subscribe node=\"urn:xmpp:mix:nodes:messages\"/>.*<nick>Alice</nick></join></iq>\n[^\n]*status=\"completed\".*"), alice);
		// A single line means only the result came back, with no join for carol.
		assertEquals(1, command("boss@example.com", "telnolor:tags:assign:0", "tag-id", team, "jid", "carol@example.com",
								"type", "user").split("\n").length);
		// a user tagged with join-required joins that channel too, and no join goes to the user's own address
		String bob = command("boss@example.com", "telnolor:tags:assign:0", "tag-id", team, "jid", "bob@example.com",
							 "type", "user", "join-required", "1");
		// Only lobby is joined, since chat was assigned with join-required 0.
		assertTrue(bob.matches("<iq id=[^\n]*from=\"bob@example.com\" to=\"lobby@mix.example.com\"><join[^\n]*<nick>Bob</nick></join></iq>\n[^\n]*status=\"completed\".*"), bob);
		// The malformed bad@@jid is left out of the reply, and dave, who has no tags, comes back
		// as an empty jid element.
		assertTrue(send("<iq type='get' id='q2' from='alice@example.com/res' to='tags.example.com'><query xmlns='telnolor:tags:disco:jids:0'>" +
								"<jid jid='lobby@mix.example.com'/><jid jid='bad@@jid'/><jid jid='dave@example.com'/></query></iq>").get(0)
						   .matches(".*<jid jid=\"lobby@mix.example.com\"><tag id=\"" + team + "\".*</jid><jid jid=\"dave@example.com\"/></query></iq>"));

		// dissociating the user makes it leave the channels that require the tag
		String left = command("boss@example.com", "telnolor:tags:dissociate:0", "tag-id", team, "jid", "carol@example.com");
		// The leave for lobby comes before the command's result.
		assertTrue(left.matches("<iq id=[^\n]*from=\"carol@example.com\" to=\"lobby@mix.example.com\"><leave xmlns=\"urn:xmpp:mix:core:1\"/></iq>\n<iq type=\"result\".*"), left);
		// A second dissociation of the same pair finds nothing.
		assertTrue(command("boss@example.com", "telnolor:tags:dissociate:0", "tag-id", team, "jid", "carol@example.com")
						   .contains("<item-not-found "));
		// with kick-out, the users whose tag requires joining leave the channel
		String kicked = command("boss@example.com", "telnolor:tags:dissociate:0", "tag-id", team, "jid",
								"lobby@mix.example.com", "kick-out", "1");
		// Only bob leaves, since his assignment had join-required 1 and alice's did not.
		assertTrue(kicked.matches("<iq id=[^\n]*from=\"bob@example.com\" to=\"lobby@mix.example.com\"><leave[^\n]*\n<iq type=\"result\".*"), kicked);
		// kick-out on a user sends no other user anything
		assertTrue(command("boss@example.com", "telnolor:tags:dissociate:0", "tag-id", team, "jid", "alice@example.com",
						   "kick-out", "1").startsWith("<iq type=\"result\""));
	}

	@Test
	void copyTemplatesAndQuery() throws Exception {
		create("boss@example.com", "Starter", "template");
		create("boss@example.com", "Team", "public");
		// Copying templates is refused for a non-admin.
		assertTrue(command("alice@example.com", "telnolor:tags:copy-templates:0", "jid", "bob@example.com")
						   .contains("<forbidden "));
		assertTrue(command("boss@example.com", "telnolor:tags:copy-templates:0", "jid", "bob@example.com")
						   .contains("status=\"completed\""));
		// The contains filter "Star" matches both bob's private copy and the admin's template.
		String bobs = query("bob@example.com", "Star");
		assertTrue(bobs.contains("name=\"Starter\" scope=\"private\"/>") && bobs.contains("name=\"Starter\" scope=\"template\"/>"), bobs);
		// Alice was not a target, so she got no private copies.
		assertTrue(!query("alice@example.com", null).contains("scope=\"private\""));
	}

	@Test
	void discovery() throws Exception {
		String info = send("<iq type='get' id='d1' from='alice@example.com/res' to='tags.example.com'><query xmlns='http://jabber.org/protocol/disco#info'/></iq>").get(0);
		// The component identity takes its name from component.name in the config.
		assertTrue(info.contains("<identity category=\"component\" type=\"generic\" name=\"tags\"/>"), info);
		String items = send("<iq type='get' id='d2' from='alice@example.com/res' to='tags.example.com'><query xmlns='http://jabber.org/protocol/disco#items' node='http://jabber.org/protocol/commands'/></iq>").get(0);
		// Every command node must be listed under the commands node.
		for (String node : new String[]{"assign", "copy-templates", "create", "delete", "dissociate", "edit"}) {
			assertTrue(items.contains("node=\"telnolor:tags:" + node + ":0\""), items);
		}
	}
}
