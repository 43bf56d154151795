package com.jaltalor.novalinx;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/** Test helper: runs NovaLinx in MicroEmulator in-process and drives it as a user does. */
public class Phone {

    static {
        // no window, and record stores (--rms file) under a fresh folder
        System.setProperty("java.awt.headless", "true");
        try {
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Points the apps' plain-http requests at localhost:port, as the README's start does. */
    public static void proxy(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts the app in a new emulator, once the app the last one ran has quit. */
    public static void start(String rms) throws Exception {
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        if (running != null && !(running instanceof Launcher)) running.notifyDestroyed();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
            "com.jaltalor.novalinx.NovaLinx"});
        waitFor(() -> current() instanceof Form);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static Form form() {
        return (Form) current();
    }

    /** The labels of the current screen's commands. */
    public static Vector labels() {
        Vector labels = new Vector();
        Vector ui = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) labels.addElement(((CommandUI) ui.elementAt(i)).getCommand().getLabel());
        return labels;
    }

    /** Fires the current screen's command with this label, as its key does. */
    public static void fire(String label) throws Exception {
        Vector ui = display().getCurrentUI().getCommandsUI();
        Command c = ((CommandUI) ui.elementAt(labels().indexOf(label))).getCommand();
        display().commandAction(c, current());
        settle();
    }

    /** Waits until the events queued so far, such as a new current screen, are handled. */
    public static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** The shown form's items, each as "label|text", the box as "[label]text"; none on other screens. */
    public static Vector items() {
        Vector items = new Vector();
        Displayable shown = current();
        for (int i = 0; shown instanceof Form && i < ((Form) shown).size(); i++) {
            Item item = ((Form) shown).get(i);
            if (item instanceof StringItem) items.addElement(item.getLabel() + "|" + ((StringItem) item).getText());
            if (item instanceof TextField) items.addElement("[" + item.getLabel() + "]" + ((TextField) item).getString());
        }
        return items;
    }

    /** Types the question into the box, fires the command and waits for the answer. */
    public static void ask(String command, String question) throws Exception {
        ((TextField) form().get(form().size() - 1)).setString(question);
        fire(command);
        waitFor(() -> !items().toString().contains("Thinking..."));
        settle();
    }

    /** A port that nothing listens at. */
    public static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a server that gives every request this status and Location; returns its port. */
    public static int replying(int status, String location) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            if (location != null) ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.ok(); i++) Thread.sleep(50);
        if (!check.ok()) throw new AssertionError("timed out");
    }
}
