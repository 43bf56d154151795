/*
 * Lets the user type a question, sends it with the recent conversation as a URL-encoded POST, and
 * shows the plain-text reply in a form. On Send, commandAction adds the question and a
 * "Thinking..." placeholder, sets busy and pending, and starts a worker thread. The worker's run
 * calls post, which tries the two endpoints in order and uses postOnce for each attempt and
 * redirect. The result is passed back through callSerially, which clears busy and either fills the
 * placeholder and records the exchange in hist, or shows an alert and restores the question. Only
 * one request is in flight at a time, because busy blocks another Send or New chat until the
 * callback runs.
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
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Nova Linx -- a small Java ME (MIDP 2.0) client for the Nova assistant,
 * written as a plain MIDlet using only standard classes.
 *
 * It POSTs the question + rolling history to the endpoint and shows the
 * plain-text answer. Network runs on a worker thread; UI updates are
 * marshalled through Display.callSerially.
 */
public class NovaLinx extends MIDlet implements Runnable, CommandListener {

    private Display display;
    private Form form;
    private TextField box;

    private final Command send = new Command("Send", Command.OK, 1);
    private final Command newChat = new Command("New chat", Command.SCREEN, 2);
    private final Command exit = new Command("Exit", Command.EXIT, 3);

    // Rolling history as pairs {role, text}: "u" or "a".
    private final Vector hist = new Vector();
    /**
     * Set on the UI thread when a request starts and cleared only inside the callSerially
     * callback.
     */
    private boolean busy = false;
    /**
     * The question of the current request, used by the worker for the body and by the callback to
     * record history or refill the box.
     */
    private String pending;
    /**
     * The placeholder item of the current request, whose text the callback replaces with the
     * answer or "(no answer)".
     */
    private StringItem thinking;

    protected void startApp() {
        // Display is null only on the first start, so a resume after pauseApp keeps the existing
        // form and conversation.
        if (display == null) {
            display = Display.getDisplay(this);
            buildForm();
        }
        display.setCurrent(form);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    private void buildForm() {
        form = new Form("Nova Linx");
        // The icon is optional; a missing resource is ignored.
        try {
            Image iconImg = Image.createImage("/icon.png");
            form.append(new ImageItem(null, iconImg, ImageItem.LAYOUT_LEFT,
                    "Nova"));
        } catch (Exception ignored) {
        }
        form.append(new StringItem(null, "Hi! I am Nova. Type a question and press Send.\n"));
        box = new TextField("Ask Nova", "", 500,
                TextField.ANY);
        form.append(box);
        form.addCommand(send);
        form.addCommand(newChat);
        form.addCommand(exit);
        form.setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            notifyDestroyed();
            return;
        }
        if (c == newChat) {
            if (busy) return; // don't wipe a reply that is still arriving
            hist.removeAllElements();
            // Rebuilding the form drops every earlier exchange item and creates a new box, instead
            // of removing items one by one.
            buildForm();
            display.setCurrent(form);
            return;
        }
        if (c == send) {
            String q = box.getString().trim();
            // Blank input or a request already in flight is ignored, and the box keeps its text in
            // that case.
            if (q.length() == 0 || busy) return;
            busy = true;
            pending = q;
            box.setString("");
            insertBeforeBox(new StringItem("You:", q + "\n"));
            thinking = new StringItem("Nova:", "Thinking...\n");
            insertBeforeBox(thinking);
            display.setCurrentItem(box);
            new Thread(this).start();
        }
    }

    private void insertBeforeBox(Item item) {
        // The box is always the last item because every later item is added here, so index size-1
        // places the item just above it (with icon, greeting and box, size 3 gives index 2).
        form.insert(form.size() - 1, item);
    }

    // ---- network worker (never touches the Form directly) ----

    public void run() {
        String answer = null;
        String errMsg = null;
        try {
            // Reading hist here does not overlap with changes to it, because it changes only in
            // the callback and in New chat, and both wait for busy to clear.
            answer = post(pending);
        } catch (Exception e) {
            errMsg = "No connection to Nova. Check data/internet settings and try again."
                    + " (" + e.getClass().getName() + ")";
        }
        final String result = answer;
        final String err = errMsg;
        // Form and history updates run on the UI event thread, not on this worker.
        display.callSerially(new Runnable() {
            public void run() {
                busy = false;
                if (result != null && result.length() > 0) {
                    thinking.setText(result + "\n");
                    // History grows only on success and is capped at 24 entries, which is 12
                    // exchanges; entries are added in pairs and the cap is even, so trimming from
                    // the front drops whole question/answer pairs.
                    hist.addElement(new String[]{"u", pending});
                    hist.addElement(new String[]{"a", result});
                    while (hist.size() > 24) hist.removeElementAt(0);
                } else {
                    thinking.setText("(no answer)\n");
                    // Show the failure reason (exception class / HTTP code).
                    Alert al = new Alert("Nova Linx",
                            err != null ? err : "Nova is busy. Try again.",
                            null, AlertType.ERROR);
                    al.setTimeout(4000);
                    display.setCurrent(al, form);
                    // The failed question goes back into the box so the user can resend it.
                    box.setString(pending);
                    return; // focusing the box would replace the alert
                }
                display.setCurrentItem(box);
            }
        });
    }

    /** Percent-encode (UTF-8) for a form body value. */
    private static String enc(String s) {
        StringBuffer o = new StringBuffer();
        byte[] b;
        try {
            b = s.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default encoding if UTF-8 is unavailable.
            b = s.getBytes();
        }
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            // Only letters, digits, '-', '_' and '.' pass through unchanged; any other byte
            // becomes %XX from its high and low nibble, so a space gives "%20" and 'é' (UTF-8 C3
            // A9) gives "%C3%A9".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                o.append((char) c);
            } else {
                o.append('%');
                o.append("0123456789ABCDEF".charAt(c >> 4));
                o.append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return o.toString();
    }

    /** Tries the HTTPS endpoint first, then the HTTP one. Follows up to two
     *  redirects per endpoint, and if an endpoint fails, falls through to the
     *  next one. */
    private String post(String q) throws Exception {
        Exception last = null;
        String[] hosts = new String[]{
            "https://nova-service.example/lite/api/txt",
            "http://j.nova-service.example/lite/api/txt"
        };
        for (int h = 0; h < hosts.length; h++) {
            String url = hosts[h];
            // Each host gets one initial attempt plus at most two redirects; url becomes null
            // after an exception, which moves on to the next host.
            for (int hop = 0; hop < 3 && url != null; hop++) {
                try {
                    String[] res = postOnce(url, q);
                    if (res[0] != null) return res[0];
                    url = res[1]; // redirect target
                } catch (Exception e) {
                    last = e;
                    url = null; // this host failed; move to the next host
                }
            }
        }
        // If hosts only ran out of redirect hops and none threw, last is null and a generic "no
        // answer" is thrown; otherwise the last host error is rethrown.
        throw (last != null) ? last : new Exception("no answer");
    }

    /** One attempt: returns {answer, redirectTo} (redirectTo != null => retry). */
    private String[] postOnce(String url, String q) throws Exception {
        // Serializes history as "role:text" lines with newlines in the text turned into spaces,
        // e.g. "u:hi\na:hello\n".
        StringBuffer h = new StringBuffer();
        for (int i = 0; i < hist.size(); i++) {
            String[] t = (String[]) hist.elementAt(i);
            h.append(t[0]).append(':').append(t[1].replace('\n', ' ')).append('\n');
        }
        // The encoded parts are pure ASCII, so the byte count used for Content-Length equals the
        // string length.
        byte[] body = ("q=" + enc(q) + "&h=" + enc(h.toString())).getBytes("UTF-8");

        HttpConnection c = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // Opened read-write, with timeout exceptions enabled.
            c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            c.setRequestProperty("User-Agent", "NovaLinxJ2ME/1.0 Profile/MIDP-2.0 Configuration/CLDC-1.1");
            os = c.openOutputStream();
            os.write(body);
            os.flush();

            // Reading the status sends the request body and waits for the reply.
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                // Only an absolute http(s) Location is followed, and an https URL is never
                // redirected to plain http; any other 3xx falls through and ends as an "HTTP 3xx"
                // error.
                if (loc != null && loc.startsWith("http")
                        && (!url.startsWith("https:") || loc.startsWith("https:"))) {
                    return new String[]{null, loc};
                }
            }

            is = (code >= 400) ? null : c.openInputStream();
            if (is == null) throw new Exception("HTTP " + code);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            String resp = new String(bos.toByteArray(), "UTF-8").trim();
            // Only 200 counts as success; other 2xx and 3xx codes throw with the body attached,
            // and an empty 200 body returns "" which the callback shows as no answer.
            if (code == HttpConnection.HTTP_OK) return new String[]{resp, null};
            throw new Exception("HTTP " + code + (resp.length() > 0 ? ": " + resp : ""));
        } finally {
            // Streams and connection are closed in reverse order, each in its own try so that one
            // failing close does not skip the rest.
            try { if (is != null) is.close(); } catch (Exception e) { }
            try { if (os != null) os.close(); } catch (Exception e) { }
            try { if (c != null) c.close(); } catch (Exception e) { }
        }
    }
}
