/*
 * Drives the later NovaLinx app through Phone and checks its five commands against three things:
 * the screen, the history each request brings to NovaStandIn, and the history the app saves in its
 * "novalinx-h" record store. exitThenStartAgain uses the "file" record mode, so saved chats
 * outlast an Exit and a fresh emulator. Here text items carry no trailing newline, and the You and
 * Nova labels end in a space.
 */
package com.jaltalor.novalinx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import com.jaltalor.novalinx.stubs.NovaStandIn;

public class NovaLinxTest {

    private static final String GREETING = "null|Hi! I am Nova. Type a question and press Ask.";

    /**
     * The record mode, "memory" or "file", is handed to the emulator. The proxy is set before the
     * app starts.
     */
    private static NovaStandIn startWithNova(String rms) throws Exception {
        NovaStandIn nova = new NovaStandIn(0);
        Phone.proxy(nova.server.getAddress().getPort());
        Phone.start(rms);
        return nova;
    }

    private static String answer(String question, int lines) {
        return "Nova: |Nova stand-in: you asked \"" + question + "\" after " + lines + " earlier lines";
    }

    /** The saved history, as the app keeps it in its record store. */
    private static String saved() throws Exception {
        // Passing false does not create the store. A store with no records reads as "". Otherwise
        // record 1 is decoded as UTF-8, and the store is closed even if reading fails.
        RecordStore store = RecordStore.openRecordStore("novalinx-h", false);
        try {
            byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
            return record == null ? "" : new String(record, "UTF-8");
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void startScreen() throws Exception {
        Phone.start("memory");
        assertEquals("Nova Linx", Phone.form().getTitle());
        assertEquals(Arrays.asList(GREETING, "[Ask Nova]"), Phone.items());
        assertEquals(Arrays.asList("Ask", "History", "New chat", "Help", "Exit"), Phone.labels());
    }

    @Test
    public void ask() throws Exception {
        NovaStandIn nova = startWithNova("memory");
        Phone.ask("Ask", "2 & 2 = ? café");
        Phone.ask("Ask", "and then?");
        assertEquals(Arrays.asList(GREETING, "You: |2 & 2 = ? café", answer("2 & 2 = ? café", 0),
            "You: |and then?", answer("and then?", 2), "[Ask Nova]"), Phone.items());
        // Every sent entry ends with a newline, the last one too. substring(7) strips "Nova: |".
        assertEquals("u:2 & 2 = ? café\na:" + answer("2 & 2 = ? café", 0).substring(7) + "\n",
            nova.histories.get(1));
    }

    @Test
    public void emptyQuestionSendsNothing() throws Exception {
        NovaStandIn nova = startWithNova("memory");
        Phone.ask("Ask", "   ");
        assertEquals(Arrays.asList(GREETING, "[Ask Nova]   "), Phone.items());
        assertTrue(nova.histories.isEmpty());
    }

    @Test
    public void noService() throws Exception {
        Phone.proxy(Phone.deadPort());
        Phone.start("memory");
        Phone.ask("Ask", "anyone?");
        Alert alert = (Alert) Phone.current();
        assertEquals("Nova Linx", alert.getTitle());
        assertTrue(alert.getString().startsWith("No connection."));
        Phone.fire("OK");
        assertEquals(Arrays.asList(GREETING, "You: |anyone?", "Nova: |(no answer)", "[Ask Nova]anyone?"),
            Phone.items());
        // A question that got no answer is not saved.
        assertEquals("", saved());
    }

    @Test
    public void history() throws Exception {
        startWithNova("memory");
        Phone.fire("History");
        // With nothing saved, the list holds a single placeholder row.
        assertEquals("(No chats yet)", ((List) Phone.current()).getString(0));
        Phone.fire("Back");
        Phone.ask("Ask", "first");
        Phone.ask("Ask", "second");
        Phone.fire("History");
        List list = (List) Phone.current();
        // The newest chat is listed first.
        assertEquals(Arrays.asList("second", "first"), Arrays.asList(list.getString(0), list.getString(1)));
        list.setSelectedIndex(1, true);
        // The List's select action goes straight to the display instead of through fire. So settle
        // is called here to let the new screen appear.
        Phone.display().commandAction(List.SELECT_COMMAND, list);
        Phone.settle();
        // Picking an entry shows only that exchange.
        assertEquals(Arrays.asList("You: |first", answer("first", 0)), Phone.items());
        Phone.fire("Back");
        assertEquals(list, Phone.current());
        Phone.fire("Back");
        // Going back from the list shows the chat rebuilt without the greeting. Both exchanges and
        // the empty box remain.
        assertEquals(Arrays.asList("You: |first", answer("first", 0), "You: |second", answer("second", 2),
            "[Ask Nova]"), Phone.items());
    }

    @Test
    public void help() throws Exception {
        NovaStandIn nova = startWithNova("memory");
        Phone.fire("Help");
        assertEquals("Help", Phone.form().getTitle());
        assertEquals("null|Type a question in Ask Nova, then press Ask.", Phone.items().get(0));
        Phone.fire("Back");
        assertEquals(Arrays.asList(GREETING, "[Ask Nova]"), Phone.items());
        // Collections.synchronizedList locks on the list itself, so NovaStandIn's histories.add
        // blocks on this monitor until the block ends. The box is filled directly because
        // Phone.ask waits for the answer and would never return while the lock is held.
        synchronized (nova.histories) {   // the stand-in answers only after Help and Back
            ((TextField) Phone.form().get(Phone.form().size() - 1)).setString("still there?");
            Phone.fire("Ask");
            Phone.fire("Help");
            Phone.fire("Back");
        }
        // The answer arrives after the user went to Help and back, and it still replaces
        // "Thinking..." in the chat.
        Phone.waitFor(() -> !Phone.items().toString().contains("Thinking..."));
        assertEquals(Arrays.asList(GREETING, "You: |still there?", answer("still there?", 0), "[Ask Nova]"),
            Phone.items());
    }

    @Test
    public void newChat() throws Exception {
        startWithNova("memory");
        Phone.ask("Ask", "first");
        Phone.fire("New chat");
        assertEquals(Arrays.asList(GREETING, "[Ask Nova]"), Phone.items());
        // New chat also empties the saved record and the History list.
        assertEquals("", saved());
        Phone.fire("History");
        assertEquals("(No chats yet)", ((List) Phone.current()).getString(0));
    }

    @Test
    public void exitThenStartAgain() throws Exception {
        startWithNova("file");
        for (int i = 0; i < 4; i++) Phone.ask("Ask", "q" + i);
        Phone.fire("Exit");
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        Phone.start("file");
        // After four questions and a restart, a note about older chats comes first, followed by q1
        // to q3. The counts 2, 4 and 6 are the history lengths those questions were sent with.
        assertEquals(Arrays.asList("null|(Older: Menu > History)", "You: |q1", answer("q1", 2), "You: |q2",
            answer("q2", 4), "You: |q3", answer("q3", 6), "[Ask Nova]"), Phone.items());
    }

    @Test
    public void redirectIsFollowed() throws Exception {
        NovaStandIn nova = startWithNova("memory");
        Phone.proxy(Phone.replying(302, "http://localhost:" + nova.server.getAddress().getPort() + "/lite/api/txt"));
        Phone.ask("Ask", "moved?");
        assertEquals(answer("moved?", 0), Phone.items().get(2));
    }

    @Test
    public void last24EntriesAreKeptSentAndSaved() throws Exception {
        NovaStandIn nova = startWithNova("memory");
        for (int i = 0; i < 14; i++) Phone.ask("Ask", "q" + i);
        // This is sent with the 14th question: 26 lines of earlier history, cut to 24, starting at
        // q1.
        String sent = nova.histories.get(13);
        assertEquals(24, sent.split("\n").length);
        assertTrue(sent.startsWith("u:q1\n"));
        String saved = saved();
        assertEquals(24, saved.split("\n").length);
        // This is saved after the 14th answer: 28 lines cut to 24, which drops q0 and q1. Those 24
        // lines make 12 History entries.
        assertTrue(saved.startsWith("u:q2\n"));
        Phone.fire("History");
        assertEquals(12, ((List) Phone.current()).size());
    }
}
