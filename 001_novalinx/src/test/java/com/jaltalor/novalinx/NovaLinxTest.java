/*
 * Drives the NovaLinx app in the emulator through Phone and checks the chat screen after each user
 * action. A NovaStandIn server, reached through the http proxy settings, records the history field
 * of every request it gets. Expected items follow Phone.items' "label|text" and "[label]text"
 * forms.
 */
package com.jaltalor.novalinx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import com.jaltalor.novalinx.stubs.NovaStandIn;

public class NovaLinxTest {

    /**
     * The greeting has no label, so it renders as "null|". In this app every text item ends with a
     * newline.
     */
    private static final String GREETING = "null|Hi! I am Nova. Type a question and press Send.\n";

    /**
     * Port 0 lets the system pick a free port. The proxy is pointed at it before the app starts.
     */
    private static NovaStandIn startWithNova() throws Exception {
        NovaStandIn nova = new NovaStandIn(0);
        Phone.proxy(nova.server.getAddress().getPort());
        Phone.start("memory");
        return nova;
    }

    /**
     * The expected answer item is the "Nova:|" label plus the server's reply. Its line count is
     * the number of history lines the request carried.
     */
    private static String answer(String question, int lines) {
        return "Nova:|Nova stand-in: you asked \"" + question + "\" after " + lines + " earlier lines\n";
    }

    @Test
    public void startScreen() throws Exception {
        Phone.start("memory");
        assertEquals("Nova Linx", Phone.form().getTitle());
        assertEquals(Arrays.asList(GREETING, "[Ask Nova]"), Phone.items());
        assertEquals(Arrays.asList("Send", "New chat", "Exit"), Phone.labels());
    }

    @Test
    public void send() throws Exception {
        NovaStandIn nova = startWithNova();
        // The &, ? and é check that the question survives form encoding and UTF-8 both ways.
        Phone.ask("Send", "2 & 2 = ? café");
        Phone.ask("Send", "and then?");
        assertEquals(Arrays.asList(GREETING, "You:|2 & 2 = ? café\n", answer("2 & 2 = ? café", 0),
            "You:|and then?\n", answer("and then?", 2), "[Ask Nova]"), Phone.items());
        // The second request carries the first exchange as one "u:" line and one "a:" line, which
        // is why its answer reports 2 earlier lines. substring(6) strips "Nova:|" and leaves the
        // reply with its newline.
        assertEquals("u:2 & 2 = ? café\na:" + answer("2 & 2 = ? café", 0).substring(6), nova.histories.get(1));
    }

    @Test
    public void emptyQuestionSendsNothing() throws Exception {
        NovaStandIn nova = startWithNova();
        Phone.ask("Send", "   ");
        // A blank question sends nothing and adds no item, but the box keeps what was typed.
        assertEquals(Arrays.asList(GREETING, "[Ask Nova]   "), Phone.items());
        assertTrue(nova.histories.isEmpty());
    }

    @Test
    public void noService() throws Exception {
        Phone.proxy(Phone.deadPort());
        Phone.start("memory");
        Phone.ask("Send", "anyone?");
        Alert alert = (Alert) Phone.current();
        assertEquals("Nova Linx", alert.getTitle());
        assertTrue(alert.getString().startsWith("No connection to Nova."));
        Phone.fire("OK");
        // After OK, the chat records "(no answer)" and the question stays in the box.
        assertEquals(Arrays.asList(GREETING, "You:|anyone?\n", "Nova:|(no answer)\n", "[Ask Nova]anyone?"),
            Phone.items());
    }

    @Test
    public void newChat() throws Exception {
        NovaStandIn nova = startWithNova();
        Phone.ask("Send", "first");
        Phone.fire("New chat");
        assertEquals(Arrays.asList(GREETING, "[Ask Nova]"), Phone.items());
        Phone.ask("Send", "second");
        // Index 1 is the request for "second". Its empty history shows that New chat dropped the
        // earlier exchange.
        assertEquals("", nova.histories.get(1));
    }

    @Test
    public void exit() throws Exception {
        Phone.start("memory");
        Phone.fire("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void redirectIsFollowedAndOtherCodesGiveNoAnswer() throws Exception {
        NovaStandIn nova = startWithNova();
        // This server answers with 302 pointing at NovaStandIn. The reply at index 2 with 0 lines
        // shows the redirect was followed.
        Phone.proxy(Phone.replying(302, "http://localhost:" + nova.server.getAddress().getPort() + "/lite/api/txt"));
        Phone.ask("Send", "moved?");
        assertEquals(answer("moved?", 0), Phone.items().get(2));
        Phone.proxy(Phone.replying(503, null));
        Phone.ask("Send", "busy?");
        Phone.fire("OK");
        assertEquals("Nova:|(no answer)\n", Phone.items().get(4));
    }

    @Test
    public void historySentHoldsTheLast24Entries() throws Exception {
        NovaStandIn nova = startWithNova();
        // The 14th request carries 13 exchanges, which is 26 lines. Keeping the last 24 drops q0
        // and its answer.
        for (int i = 0; i < 14; i++) Phone.ask("Send", "q" + i);
        String sent = nova.histories.get(13);
        assertEquals(24, sent.split("\n").length);
        assertTrue(sent.startsWith("u:q1\n"));
    }
}
