package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;

/**
 * <b>Description:</b>
 * <p> Control View information class for the Shared Display Sharedlet.
 * This holds the view name used for the control view.
 *
 */
public class SDControlViewInfo extends SharedletViewInfoImpl {

    /**
     * The control view is registered under this name, so lookups by view name must use it.
     */
    public static final String g_SDControlViewName = "Shared Display";

    // CONSTRUCTOR ==========================================================

    public SDControlViewInfo() {
        super(g_SDControlViewName, new JavaViewConstraints("control"));
    }

}
