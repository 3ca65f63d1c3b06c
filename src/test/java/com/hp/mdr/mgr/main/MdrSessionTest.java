/*
 * Checks that an MdrSession written by toString loads back through loadFromStr with every field
 * intact, and that a HashSet treats two sessions with the same audit key as one.
 */
package com.hp.mdr.mgr.main;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MdrSessionTest {
    @Test
    public void toStringLoadsBackIntoEveryField() {
        MdrSession ms_ = new MdrSession();
        ms_._hostName = "HSS";
        ms_._auditKey = "k1";
        ms_._rFlag = MdrSession._RFlagOCS;
        ms_._queueName = "Q1";
        ms_._localSessionId = "s1";
        ms_._peerAdtTimeTs = 1346569999564L;
        ms_._doubleInfoFlag = MdrSession._DoubleInfoFlagPeer;
        ms_._manualResendTimes = 2;
        ms_._deleteTimeTs = 7L;
        // the last field stays empty

        MdrSession got_ = new MdrSession();
        // Comparing toGsonStr as well as toString catches a field that both toString and
        // loadFromStr drop.
        got_.loadFromStr(ms_.toString());
        assertEquals(ms_.toGsonStr(), got_.toGsonStr());
        assertEquals(ms_.toString(), got_.toString());
    }

    @Test
    public void sessionsWithOneAuditKeyAreOneInAHashSet() {
        MdrSession a_ = new MdrSession(), b_ = new MdrSession();
        a_._auditKey = b_._auditKey = "k1";
        b_._hostName = "HSS";
        Set<MdrSession> set_ = new HashSet<MdrSession>();
        set_.add(a_);
        set_.add(b_);
        // b_ differs from a_ in _hostName, yet the set keeps one entry, so equals and hashCode
        // must not depend on the host name.
        assertEquals(1, set_.size());
    }
}
