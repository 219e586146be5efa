package com.zenvotro.sdsharedlet;

import com.zenvotro.util.nativeutils.NativeUtilsWrapper;

import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SDSharedletTest {
    private static SDSharedlet sharedlet;

    @BeforeClass
    public static void startClient() throws Exception {
        sharedlet = TestClient.start("Host");
    }

    private static int running() {
        return new NativeUtilsWrapper().getCurApps().size();
    }

    @Test
    public void loadingADocumentSharesItAndLoadingItAgainActivatesIt() throws Exception {
        URL url = TestClient.document("notes.txt", "hello");
        int before = running();
        sharedlet.loadDocument(url);
        SDControlView controlView = (SDControlView)sharedlet.getMyView("Shared Display");
        assertEquals(before + 1, running());
        int[] shared = controlView.getSharedWnds();
        assertEquals(1, shared.length);

        sharedlet.loadDocument(url);
        assertEquals(before + 1, running());
        assertEquals(shared[0], controlView.getLastActivatedWnd());
        assertArrayEquals(shared, controlView.getSharedWnds());
    }
}
