// Stand-in for Chilkat's licensed tar component (com.chilkatsoft.CkTar). Its licence check stays
// in force: no unlock code is accepted here, and the calls that need the unlock fail and say so.
package com.chilkatsoft;

public class CkTar {

    private String lastErrorText = "";

    /** Refuses every code: there is no licence for this component. */
    public boolean UnlockComponent(String unlockCode) {
        return fail("UnlockComponent", "The unlock code is not valid; no licence for CkTar is installed.");
    }

    public boolean AddDirRoot(String dirPath) {
        return fail("AddDirRoot", "The component is not unlocked (UnlockComponent did not succeed).");
    }

    public boolean WriteTarBz2(String bz2Path) {
        return fail("WriteTarBz2", "The component is not unlocked (UnlockComponent did not succeed).");
    }

    public String lastErrorText() {
        return lastErrorText;
    }

    private boolean fail(String method, String reason) {
        lastErrorText = "CkTar." + method + ": " + reason;
        return false;
    }
}
