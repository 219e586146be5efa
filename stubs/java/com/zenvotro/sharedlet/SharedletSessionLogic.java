package com.zenvotro.sharedlet;

import com.zenvotro.naming.Context;

/**
 * Stand-in for the client's sharedlet framework: a sharedlet's session logic, started with the client's context.
 */
public interface SharedletSessionLogic {

    void init(Context context);
}
