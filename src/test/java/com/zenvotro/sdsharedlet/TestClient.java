package com.zenvotro.sdsharedlet;

import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.SharedletManager;
import com.zenvotro.sharedlet.framework.SharedletHost;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;

import static org.junit.Assert.assertTrue;

/**
 * Starts the client stand-in the way its main does and reaches the sharedlet's parts through it.
 */
class TestClient {

    static SDSharedlet start(String role) throws Exception {
        SharedletHost.main(new String[] {role});
        return sharedlet();
    }

    static SDSharedlet sharedlet() throws Exception {
        SharedletManager manager = (SharedletManager)service("SharedletManager");
        return (SDSharedlet)manager.getSharedlet(manager.getInfo(SDSharedletInfo.g_sharedletMIME));
    }

    static Object service(String name) throws Exception {
        return ContextManager.getInitialContext().lookup("services/" + name);
    }

    static URL document(String name, String content) throws Exception {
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

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
