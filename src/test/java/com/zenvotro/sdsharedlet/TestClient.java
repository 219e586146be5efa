/*
 * Starts a host or participant client and reaches the sharedlet, its views and its services
 * through the naming context. Tests use it to build temporary documents, find components in Swing
 * trees, close error dialogs and poll for conditions that other threads make true. Its Peer joins
 * the sharedlet's message stream as another user and records what reaches it as short strings for
 * the tests to compare.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.concepts.User;
import com.zenvotro.concepts.UserID;
import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.framework.DefaultCommunicationService;
import com.zenvotro.sharedlet.framework.SharedletHost;
import com.zenvotro.util.ui.ZenvotroMessageDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import static org.junit.Assert.assertTrue;

/**
 * Starts the client stand-in the way its main does and reaches the sharedlet's parts through it.
 */
class TestClient {
    static final String MIME = SDSharedletInfo.g_sharedletMIME;

    static SDSharedlet start(String role) throws Exception {
        SharedletHost.main(new String[] {role});
        SharedletManager manager = (SharedletManager)service("SharedletManager");
        // The sharedlet is fetched from the manager by the info registered for MIME.
        return (SDSharedlet)manager.getSharedlet(manager.getInfo(MIME));
    }

    /** Loads a first document, which activates the views, and gives the control view. */
    static SDControlView activateViews(SDSharedlet sharedlet) throws Exception {
        sharedlet.loadDocument(document("first.txt", "1"));
        return (SDControlView)sharedlet.getMyView("Shared Display");
    }

    static Object service(String name) throws Exception {
        // Services are bound under services/, as in services/CapabilitiesManager.
        return ContextManager.getInitialContext().lookup("services/" + name);
    }

    static URL document(String name, String content) throws Exception {
        // The nanoTime prefix makes each call a new file even for the same name, so notes.txt
        // becomes something like 123456789notes.txt. A fresh file keeps one test's load from
        // activating another test's window.
        File file = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + name);
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
        return file.toURI().toURL();
    }

    /** The first component of the type under root, with the tool tip when one is given. */
    static Component find(Container root, Class type, String toolTip) {
        for (Component c : root.getComponents()) {
            // Each child is checked before its own children, so the first match in depth-first
            // order wins. When a tip is given, the match is cast to JComponent to read it. Null
            // comes back when nothing matches.
            if (type.isInstance(c) && (toolTip == null || toolTip.equals(((JComponent)c).getToolTipText()))) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container)c, type, toolTip);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The messages of the message dialogs on screen, which are closed. */
    static Vector closeMessageDialogs() {
        Vector messages = new Vector();
        for (Window w : Window.getWindows()) {
            if (w instanceof ZenvotroMessageDialog && w.isShowing()) {
                // Each dialog's message is read from its option pane before the dialog is
                // disposed; with none showing, the list is empty.
                messages.add(((JOptionPane)find((Container)w, JOptionPane.class, null)).getMessage());
                w.dispose();
            }
        }
        return messages;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times 50 ms apart, about five seconds. It then checks once more, so the
        // assertion reports the final state under the given description.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Another user on the sharedlet's stream. It notes each message that reaches it as
     * "bytes KIND INT" (the first byte and the int after it, " diff" when so marked) or
     * "object REQUEST OBJECT", and fails on receipt while failing is set.
     */
    static class Peer implements GMS_MessageListener {
        Vector received = new Vector();
        boolean failing;
        private UserID id;
        private GMS_StreamPublisher publisher;

        Peer(String name) {
            id = new UserID(name);
            // Each peer has its own communication service and joins the stream for MIME, creating
            // the stream when the peer comes first.
            CommunicationService service = new DefaultCommunicationService(new User(id, name));
            GMS_Stream stream = service.findStream(MIME, null);
            if (stream == null) {
                stream = service.createStream(MIME, null);
            }
            publisher = stream.createPublisher();
            stream.createSubscriber().setMessageListener(this);
        }

        public void onMessage(GMS_Message message) {
            // While failing is set, every delivery throws; the event listener thread test expects
            // this to end in one disconnect notice.
            if (failing) {
                throw new IllegalStateException("connection lost");
            }
            try {
                if (message instanceof GMS_BytesMessage) {
                    byte[] b = ((GMS_BytesMessage)message).getBytes();
                    // The kind byte is signed, so a value above 127 would be recorded as negative.
                    received.add("bytes " + b[0] + " " + SDNativeRenderer.byteArrToInt(b, 1)
                            + (message.getProperty("diff") != null ? " diff" : ""));
                } else if (message instanceof GMS_ObjectMessage) {
                    received.add("object " + message.getProperty("req1") + " " + ((GMS_ObjectMessage)message).getObject());
                }
            } catch (GXO_Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void onRequest(GMS_Message message, GMS_MessageReplyer replyer) {
        }

        void requestFullUpdate() {
            // The requester's own id is sent as the object, with the full-update request in req1.
            GMS_ObjectMessage message = (GMS_ObjectMessage)publisher.createMessage((short)1, (short)3);
            message.setObject(id);
            message.setProperty("req1", SDSharedletInfo.REQUEST_FULL_UPDATE);
            publisher.broadcast(message);
        }

        void sendBytes(int length) {
            GMS_BytesMessage message = (GMS_BytesMessage)publisher.createMessage((short)1, (short)4);
            // The message carries length zero bytes; only its size matters to the test.
            message.writeBytes(new byte[length], 0, length);
            publisher.broadcast(message);
        }
    }
}
