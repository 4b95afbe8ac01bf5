// Stand-in for the maker's framework class (not served by any registry): only the members this
// app calls. The owner is Android's user 0; the answer comes from the user this process runs as.
package com.norletor.commonframework;

import android.os.Process;
import android.os.UserHandle;

public final class SMARTUserHandle {
    private SMARTUserHandle() {
    }

    public static boolean isOwnerUser() {
        return Process.myUserHandle().equals(UserHandle.getUserHandleForUid(0));
    }
}
