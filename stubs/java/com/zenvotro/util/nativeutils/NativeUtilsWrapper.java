package com.zenvotro.util.nativeutils;

import java.io.File;
import java.util.Hashtable;

/**
 * Stand-in for the maker's native application launcher. A file whose type is among the supported
 * types (system property zenvotro.filetypes, a '.'-separated list) "launches" as a new window
 * handle and is recorded as a running application; any other file gives -1.
 */
public class NativeUtilsWrapper {
    private static Hashtable runningApps = new Hashtable();
    private static int lastHandle = 0;
    private Hashtable curApps = new Hashtable();

    public int launch(String path) {
        String name = new File(path).getName();
        String type = name.substring(name.lastIndexOf('.') + 1);
        if (name.indexOf('.') < 0 || (getAllSupportedFileTypes() + ".").indexOf("." + type + ".") < 0) {
            return -1;
        }
        synchronized (runningApps) {
            int handle = ++lastHandle;
            runningApps.put(new Integer(handle), new SharedAppInfo(handle, name));
            return handle;
        }
    }

    public String getAllSupportedFileTypes() {
        return System.getProperty("zenvotro.filetypes", ".txt.url.doc.ppt");
    }

    public void clearCurApps() {
        curApps = new Hashtable();
    }

    public Hashtable getCurApps() {
        curApps.putAll(runningApps);
        return curApps;
    }

    public static class SharedAppInfo {
        private int id;
        private String name;

        public SharedAppInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return name;
        }
    }
}
