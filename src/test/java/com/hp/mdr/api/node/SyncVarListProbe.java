package com.hp.mdr.api.node;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper run as a node program in a child JVM: asks mdr_SyncVarList until a var comes back,
 * then prints it as "var key^sessionId^syncVar".
 */
public class SyncVarListProbe {
    public static void main(String[] args) throws Exception {
        List<MdrVarInfo> vars_ = new ArrayList<MdrVarInfo>();
        // the node logs in to mdrmgr first
        Thread.sleep(3000);
        // Up to 20 tries, 500 ms apart, stopping as soon as the list fills; each return code is
        // printed so the parent can read it from the output.
        for (int i = 0; i < 20 && vars_.isEmpty(); ++i) {
            System.out.printf("rc=%d%n", MdrNodeApi.mdr_SyncVarList(vars_));
            Thread.sleep(500);
        }
        for (MdrVarInfo var_ : vars_) {
            System.out.printf("var %s^%s^%s%n", var_.key, var_.sessionId, var_.syncVar);
        }
        System.exit(0);
    }
}
