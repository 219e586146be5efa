/*
 * Checks how one host client loads documents. A new file is launched and shared, a file already
 * shared is activated, and .url files are launched on every load. Each unusable document shows one
 * error and shares nothing. Counts of running applications and of the control view's shared
 * windows are taken before and after each load.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SDSharedletTest {
    private static SDSharedlet sharedlet;
    private static SDControlView controlView;

    @BeforeClass
    public static void startClient() throws Exception {
        sharedlet = TestClient.start("Host");
        controlView = TestClient.activateViews(sharedlet);
    }

    /**
     * Counts the applications the native utilities report as running, fetched fresh on each call.
     */
    private static int running() {
        return new NativeUtilsWrapper().getCurApps().size();
    }

    @Test
    public void loadingADocumentSharesItAndLoadingItAgainActivatesIt() throws Exception {
        URL url = TestClient.document("notes.txt", "hello");
        int before = running();
        int shared = controlView.getSharedWnds().length;
        sharedlet.loadDocument(url);
        assertEquals(before + 1, running());
        assertEquals(shared + 1, controlView.getSharedWnds().length);

        sharedlet.loadDocument(url);
        assertEquals(before + 1, running());
        assertEquals(shared + 1, controlView.getSharedWnds().length);
        // The second load must activate the newest window, taken to be the one with the highest
        // id.
        assertEquals(Arrays.stream(controlView.getSharedWnds()).max().getAsInt(), controlView.getLastActivatedWnd());
    }

    @Test
    public void aPercentEncodedPathIsDecodedAndAPlusKept() throws Exception {
        // File.toURI writes the space as %20 but leaves the plus as it is, so the load must decode
        // the one and keep the other.
        URL url = TestClient.document("my notes+1.txt", "hello");
        int shared = controlView.getSharedWnds().length;
        sharedlet.loadDocument(url);
        assertEquals(0, TestClient.closeMessageDialogs().size());
        assertEquals(shared + 1, controlView.getSharedWnds().length);
    }

    @Test
    public void anUnusableDocumentShowsAnErrorAndSharesNothing() throws Exception {
        // A file that does not exist, an http URL, and a file with no application for its type.
        // Each must give exactly its own message.
        URL[] urls = {new File(System.getProperty("java.io.tmpdir"), "missing.txt").toURI().toURL(),
                new URL("http://localhost/notes.txt"), TestClient.document("data.xyz", "x")};
        String[] errors = {"File doesn't exist ...", "Cannot open the URL :http://localhost/notes.txt",
                "Cannot launch the file ...\nNo supported application for this file found ..."};
        for (int i = 0; i < urls.length; i++) {
            int shared = controlView.getSharedWnds().length;
            sharedlet.loadDocument(urls[i]);
            assertEquals(Arrays.asList(errors[i]), TestClient.closeMessageDialogs());
            assertEquals(shared, controlView.getSharedWnds().length);
        }
    }

    @Test
    public void aUrlFileIsLaunchedAfreshOnEachLoad() throws Exception {
        URL url = TestClient.document("site.url", "[InternetShortcut]\nURL=http://localhost/\n");
        int before = running();
        int shared = controlView.getSharedWnds().length;
        sharedlet.loadDocument(url);
        sharedlet.loadDocument(url);
        // Two loads of the same .url file must give two new applications and two new shared
        // windows.
        assertEquals(before + 2, running());
        assertEquals(shared + 2, controlView.getSharedWnds().length);
    }

    @Test
    public void theUrlEntryIsReadInAnyCase() throws Exception {
        assertEquals("http://localhost/a", sharedlet.getActualURL(new File(TestClient.document("a.url", "url=http://localhost/a").toURI())));
        // A file with no URL entry gives an empty string.
        assertEquals("", sharedlet.getActualURL(new File(TestClient.document("b.url", "[InternetShortcut]\nname=b").toURI())));
    }

    @Test
    public void mainLoadsTwoUrlFilesRelativeToTheWorkingDirectory() throws Exception {
        File dir = new File("C:/jdoe/tmp");
        dir.mkdirs();
        String[] names = {"a.url", "b.url"};
        for (int i = 0; i < names.length; i++) {
            FileWriter writer = new FileWriter(new File(dir, names[i]));
            writer.write("URL=http://localhost/" + names[i]);
            writer.close();
        }
        // Main is run with no arguments after the two files are written. The test expects both to
        // be running, matched by the text of each entry.
        SDSharedlet.main(new String[0]);
        Hashtable apps = new NativeUtilsWrapper().getCurApps();
        assertEquals(2, apps.values().stream().filter(a -> Arrays.asList(names).contains(a.toString())).count());
    }
}
