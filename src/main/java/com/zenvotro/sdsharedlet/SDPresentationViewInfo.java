/*
 * Describes the presentation view to the framework with a fixed view name and Java view
 * constraints built with "present".
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;

public class SDPresentationViewInfo extends SharedletViewInfoImpl
{
    public static final String PRESENTATION_VIEW_NAME = "sd_presentation_view";

    public SDPresentationViewInfo()
    {
        super(PRESENTATION_VIEW_NAME, new JavaViewConstraints("present"));
    }
}
