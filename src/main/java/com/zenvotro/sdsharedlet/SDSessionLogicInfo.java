/*
 * Describes the session logic to the framework, reporting the fixed ID "SD Logic".
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.sharedlet.SharedletSessionLogicInfo;

public class SDSessionLogicInfo implements SharedletSessionLogicInfo
{
    public SDSessionLogicInfo()
    {
        super();
    }

    public String getID()
    {
        return "SD Logic";
    }
}
