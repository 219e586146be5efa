/*
 * Session logic that only stores the context passed to init; suspend, shutdown and resume do
 * nothing.
 */
package com.zenvotro.sdsharedlet;

import com.zenvotro.naming.Context;
import com.zenvotro.sharedlet.SharedletSessionLogic;

public class SDSessionLogic implements SharedletSessionLogic
{
    private Context context;

    public void init(Context context)
    {
        this.context = context;
    }

    public void suspend() {}

    public void shutdown() {}

    public void resume() {}
}
