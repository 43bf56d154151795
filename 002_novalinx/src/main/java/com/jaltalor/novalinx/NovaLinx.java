/*
 * A MIDP chat client keeps a list of question and answer turns and shows the last few on a main
 * form above a text box. Pressing Ask shows the question with a "Thinking..." placeholder and
 * starts a worker thread. The worker posts the question and the whole stored history as form data,
 * trying one HTTP endpoint and then one HTTPS endpoint and following redirects. The reply is
 * applied on the UI thread through callSerially, appended as a turn, trimmed and saved to a single
 * record. The busy and pending fields are shared by the UI and worker threads and allow one
 * request at a time.
 */
package com.jaltalor.novalinx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the command listener for every screen it builds and the Runnable for the network
 * thread.
 */
public class NovaLinx extends MIDlet implements Runnable, CommandListener {
    private Display display;
    private Form form;
    private TextField box;
    private List histList;
    private Form detail;

    private final Command ask = new Command("Ask", Command.OK, 1);
    private final Command history = new Command("History", Command.SCREEN, 2);
    private final Command newChat = new Command("New chat", Command.SCREEN, 3);
    private final Command help = new Command("Help", Command.SCREEN, 4);
    private final Command exit = new Command("Exit", Command.EXIT, 9);
    private final Command back = new Command("Back", Command.BACK, 1);

    /**
     * Each element is a String[2] of role ("u" or "a") and text. Saved turns are appended two at a
     * time, and load drops a leading odd entry, so even indexes hold questions.
     */
    private final Vector hist = new Vector();   // "u"/"a" + text, in pairs
    /**
     * Set by Ask and cleared only in the callSerially callback. While it is true, Ask and New chat
     * do nothing.
     */
    private boolean busy = false;
    /**
     * The question being sent. The worker reads it, and buildForm reads it when it redraws the
     * form mid-request.
     */
    private String pending;
    /**
     * The answer slot that the callback writes into. buildForm replaces it when it rebuilds during
     * a request, so the reply lands on the visible form.
     */
    private StringItem thinking;

    protected void startApp() {
        // display is null only on the first start, so history is loaded and the form built once.
        // Later resumes just show the form again.
        if (display == null) {
            display = Display.getDisplay(this);
            load();
            buildForm();
        }
        display.setCurrent(form);
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {
        save();
    }

    private static StringItem text(String label, String body) {
        StringItem s = new StringItem(label, body);
        s.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        return s;
    }

    private void buildForm() {
        form = new Form("Nova Linx");
        try {
            // A missing or unreadable icon is ignored, and the form is built without it.
            form.append(new ImageItem(null, Image.createImage("/icon.png"),
                Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER, "N"));
        } catch (Exception skip) {}

        int total = hist.size();
        // Shows only the last 6 entries (3 turns). For example, with total 10, from is 4: entries
        // 4 to 9 are shown, after the hint to open History.
        int from = total - 6;
        if (from < 0) from = 0;
        if (total == 0) {
            form.append(text(null, "Hi! I am Nova. Type a question and press Ask."));
        } else if (from > 0) {
            form.append(text(null, "(Older: Menu > History)"));
        }
        for (int i = from; i < total; i++) {
            String[] t = (String[]) hist.elementAt(i);
            form.append(text("u".equals(t[0]) ? "You: " : "Nova: ", t[1]));
        }
        // When the form is rebuilt during a request, the pending question and a new placeholder
        // are redrawn so the callback's setText still reaches the screen.
        if (busy) {   // the question still waiting for its answer
            form.append(text("You: ", pending));
            thinking = text("Nova: ", "Thinking...");
            form.append(thinking);
        }

        box = new TextField("Ask Nova", "", 500, TextField.ANY);
        box.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_EXPAND);
        form.append(box);

        form.addCommand(ask);
        form.addCommand(history);
        form.addCommand(newChat);
        form.addCommand(help);
        form.addCommand(exit);
        form.setCommandListener(this);
    }

    private void showMain() {
        buildForm();
        display.setCurrent(form);
        // Puts focus on the text box so the user can type at once.
        display.setCurrentItem(box);
    }

    private void showHistory() {
        histList = new List("History", Choice.IMPLICIT);
        // Walks the question entries from newest to oldest, so list row 0 is the latest question.
        // With size 6, i takes 4, 2, 0.
        for (int i = hist.size() - 2; i >= 0; i -= 2) {
            String q = ((String[]) hist.elementAt(i))[1];
            histList.append(q.length() > 40 ? q.substring(0, 40) + "..." : q, null);
        }
        // Selecting this placeholder maps to index -2 in showTurn and is rejected there.
        if (histList.size() == 0) histList.append("(No chats yet)", null);
        histList.addCommand(back);
        histList.setCommandListener(this);
        display.setCurrent(histList);
    }

    private void showTurn(int index) {
        // Reverses the showHistory mapping. With size 6, row 1 gives i = 2, the pair at 2 and 3.
        int i = hist.size() - 2 - index * 2;
        if (i < 0 || i + 1 >= hist.size()) return;
        detail = new Form("Nova Linx");
        detail.append(text("You: ", ((String[]) hist.elementAt(i))[1]));
        detail.append(text("Nova: ", ((String[]) hist.elementAt(i + 1))[1]));
        detail.addCommand(back);
        detail.setCommandListener(this);
        display.setCurrent(detail);
    }

    private void showHelp() {
        // Reuses the detail field with the title "Help", which the Back handling tells apart from
        // a turn view titled "Nova Linx".
        detail = new Form("Help");
        detail.append(text(null,
            "Type a question in Ask Nova, then press Ask."));
        detail.append(text(null,
            "Menu: History shows past questions, New chat starts over."));
        detail.append(text(null,
            "Needs mobile data. If it can't connect, allow network access in the app settings."));
        detail.append(text(null, "Web: j.novalinx.example"));
        detail.append(text(null, "Nova Linx 1.1.0 by Sample Works"));
        detail.addCommand(back);
        detail.setCommandListener(this);
        display.setCurrent(detail);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            save();
            notifyDestroyed();
            return;
        }
        if (c == back) {
            // Back from a turn view returns to the existing history list. Any other Back rebuilds
            // the main form, so it reflects the current history and busy state.
            if (d == detail && histList != null
                    && display.getCurrent() == detail
                    && detail.getTitle().equals("Nova Linx")) {
                display.setCurrent(histList);
            } else {
                showMain();
            }
            return;
        }
        // From the history list, only the implicit select does anything. Back was already handled
        // above.
        if (d == histList) {
            if (c == List.SELECT_COMMAND) showTurn(histList.getSelectedIndex());
            return;
        }
        if (c == history) {
            showHistory();
            return;
        }
        if (c == help) {
            // Clearing histList makes Back from Help go to the main form rather than the list.
            histList = null;
            showHelp();
            return;
        }
        if (c == newChat) {
            if (busy) return;
            hist.removeAllElements();
            save();
            showMain();
            return;
        }
        if (c == ask) {
            String q = box.getString().trim();
            if (q.length() == 0 || busy) return;
            busy = true;
            pending = q;
            box.setString("");
            // The text box is always the last item, so form.size() - 1 is its index. Inserting
            // there places the question and placeholder just above it.
            int insert = form.size() - 1;   // in front of the text box
            form.insert(insert, text("You: ", q));
            thinking = text("Nova: ", "Thinking...");
            form.insert(insert + 1, thinking);
            display.setCurrentItem(box);
            // The request runs off the UI thread so the screen stays responsive. busy prevents a
            // second thread from starting.
            new Thread(this).start();
        }
    }

    public void run() {
        String answer = null;
        String error = null;
        try {
            answer = post(pending);
        } catch (Exception e) {
            error = "No connection. Turn on mobile data, allow network access, then try again.";
        }
        final String ans = answer;
        final String err = error;
        // The result is applied on the UI thread, in sequence with commandAction, so busy and the
        // form are not changed concurrently.
        display.callSerially(new Runnable() {
            public void run() {
                busy = false;
                // A null or empty answer counts as a failure. History is left unchanged, the
                // question goes back into the box, and a 4-second alert returns to the form.
                if (ans == null || ans.length() == 0) {
                    thinking.setText("(no answer)");
                    box.setString(pending);   // give the question back to retry
                    Alert a = new Alert("Nova Linx",
                        err != null ? err : "Nova is busy. Try again.",
                        null, AlertType.ERROR);
                    a.setTimeout(4000);
                    display.setCurrent(a, form);
                    return;
                }
                hist.addElement(new String[] { "u", pending });
                hist.addElement(new String[] { "a", ans });
                while (hist.size() > 24) hist.removeElementAt(0);
                save();
                // If another screen is showing, the answer exists only in history. The next
                // showMain rebuilds the form with it, since busy is now false.
                if (display.getCurrent() == form) {
                    thinking.setText(ans);
                    display.setCurrentItem(box);
                }
            }
        });
    }

    // --- persistence: one record "novalinx-h" -------------------------------

    private void save() {
        RecordStore rs = null;
        try {
            // One line per entry, "role:text". Newlines in the text become spaces so load can
            // split on newline.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < hist.size(); i++) {
                String[] t = (String[]) hist.elementAt(i);
                sb.append(t[0]).append(':').append(t[1].replace('\n', ' ')).append('\n');
            }
            byte[] b = sb.toString().getBytes("UTF-8");
            rs = RecordStore.openRecordStore("novalinx-h", true);
            // Overwrites record 1 once a record exists. Otherwise it creates the first one. Any
            // failure leaves the stored copy as it was.
            if (rs.getNumRecords() > 0) rs.setRecord(1, b, 0, b.length);
            else rs.addRecord(b, 0, b.length);
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    private void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("novalinx-h", true);
            if (rs.getNumRecords() > 0) {
                String all = new String(rs.getRecord(1), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) end = all.length();
                    String line = all.substring(start, end);
                    // Keeps only lines longer than 2 characters with ':' at index 1, so an entry
                    // whose text is empty is dropped on load.
                    if (line.length() > 2 && line.charAt(1) == ':') {
                        hist.addElement(new String[] {
                            line.substring(0, 1), line.substring(2) });
                    }
                    start = end + 1;
                }
                // An odd count means a turn lost one half. Dropping the oldest entry realigns the
                // pairs, for example 5 entries become 4.
                if (hist.size() % 2 == 1) hist.removeElementAt(0);
            }
        } catch (Exception e) {
            // Any read or decode error leaves the history empty rather than partly loaded.
            hist.removeAllElements();
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    // --- minimal URL encoder ------------------------------------------------

    private static String enc(String s) {
        // Percent-encodes the UTF-8 bytes of s, keeping letters, digits, '-', '_' and '.' as they
        // are. For example, a space becomes "%20" and "é" becomes "%C3%A9".
        StringBuffer sb = new StringBuffer();
        byte[] b;
        try { b = s.getBytes("UTF-8"); } catch (Exception e) { b = s.getBytes(); }
        for (int i = 0; i < b.length; i++) {
            // Masking turns the signed byte into 0 to 255, so the two hex lookups below stay in
            // range.
            int c = b[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
                sb.append((char) c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4))
                    .append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    // --- the network: HTTP first, then HTTPS --------------------------------

    private String post(String q) throws Exception {
        // Tries the URLs in order. Each one gets up to 3 requests: the first plus up to two
        // redirects. An exception abandons that URL and moves on to the next.
        Exception lastErr = null;
        String[] urls = { "http://j.novalinx.example/lite/api/txt",
                          "https://novalinx.example/lite/api/txt" };
        for (int u = 0; u < urls.length; u++) {
            String url = urls[u];
            // follow up to two redirects, one URL at a time
            for (int hop = 0; hop < 3 && url != null; hop++) {
                try {
                    String[] step = postOnce(url, q);
                    if (step[0] != null) return step[0];   // the answer
                    url = step[1];                          // redirect target
                } catch (Exception e) {
                    lastErr = e;
                    url = null;
                }
            }
        }
        // If no request returned an answer, this throws the last exception seen, or "no answer"
        // when the redirect limit ran out without an error.
        throw lastErr != null ? lastErr : new Exception("no answer");
    }

    // returns {answer, null} on success, or {null, redirectUrl}
    private String[] postOnce(String url, String q) throws Exception {
        StringBuffer sb = new StringBuffer();
        // Sends the saved history in the same line format as save. The question being asked is not
        // in hist yet, since it is added only after a successful answer.
        for (int i = 0; i < hist.size(); i++) {
            String[] t = (String[]) hist.elementAt(i);
            sb.append(t[0]).append(':').append(t[1].replace('\n', ' ')).append('\n');
        }
        // The question and the history text are each URL-encoded into the q and h fields.
        byte[] body = ("q=" + enc(q) + "&h=" + enc(sb.toString())).getBytes("UTF-8");

        HttpConnection c = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url,
                Connector.READ_WRITE, true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            c.setRequestProperty("User-Agent",
                "NovaLinxJ2ME/1.1.0 Profile/MIDP-2.0 Configuration/CLDC-1.1");
            out = c.openOutputStream();
            out.write(body);
            out.flush();

            int status = c.getResponseCode();
            // Only a 3xx with a Location starting with "http" becomes a redirect. A 3xx without
            // one falls through, is read, and then throws because it is not 200.
            if (status >= 300 && status < 400) {
                String loc = c.getHeaderField("Location");
                if (loc != null && loc.startsWith("http")) return new String[] { null, loc };
            }
            in = (status >= 400) ? null : c.openInputStream();
            if (in == null) throw new Exception("HTTP " + status);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            while ((n = in.read(chunk)) > 0) bos.write(chunk, 0, n);
            String reply = new String(bos.toByteArray(), "UTF-8").trim();
            // Every status other than 200, including other 2xx codes, throws, and the trimmed body
            // is added to the message.
            if (status != HttpConnection.HTTP_OK) throw new Exception("HTTP " + status
                + (reply.length() > 0 ? ": " + reply : ""));
            return new String[] { reply, null };
        } finally {
            // Closes the input, the output and then the connection, each separately, so one failed
            // close does not skip the others.
            try { if (in != null) in.close(); } catch (Exception e) {}
            try { if (out != null) out.close(); } catch (Exception e) {}
            try { if (c != null) c.close(); } catch (Exception e) {}
        }
    }
}
