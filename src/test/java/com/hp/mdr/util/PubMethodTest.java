/*
 * Checks three helpers. Time strings convert both ways while keeping milliseconds. MdrMsg.GenSeqId
 * yields distinct 32-digit ids when two threads call it at once. CfgFile replaces environment
 * references in values, and the substitution reports failure for an unset variable.
 */
package com.hp.mdr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.mdr.msg.MdrMsg;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PubMethodTest {
    @Test
    public void wireTimeKeepsMillis() {
        // on the wire Fmt18 is followed by "000"
        long ts_ = PubMethod.Str2Long("20120902151319.564000", PubMethod.TimeStrFmt.Fmt18);
        // Parsing "…564000" and formatting it again gives ".564": the trailing three digits are
        // dropped and the milliseconds kept.
        assertEquals("20120902151319.564", PubMethod.Long2Str(ts_, PubMethod.TimeStrFmt.Fmt18));
        // The same second in the 14-character form parses to 564 ms less, since it carries no
        // fraction.
        assertEquals(ts_ - 564, PubMethod.Str2Long("20120902151319", PubMethod.TimeStrFmt.Fmt14));
        assertTrue(PubMethod._ExpTMFMT18.matcher("20120902151319.564000").find());
        assertTrue(PubMethod._ExpTMFMT18.matcher("20120902151319.564").find());
        // Only 13 digits before the dot, so no part of the string matches.
        assertFalse(PubMethod._ExpTMFMT18.matcher("2012090215131.564000").find());
    }

    @Test
    public void seqIdsFillTheHeaderAndNeverRepeat() throws Exception {
        // Synchronized because two threads add to the set at once.
        final Set<String> ids_ = Collections.synchronizedSet(new HashSet<String>());
        Runnable gen_ = new Runnable() {
            public void run() {
                for (int i = 0; i < 5000; ++i) {
                    ids_.add(MdrMsg.GenSeqId());
                }
            }
        };
        Thread t = new Thread(gen_);
        t.start();
        // The test thread runs the same loop while t runs, so 2 × 5000 = 10000 ids are made and
        // all must be distinct.
        gen_.run();
        t.join();
        assertEquals(10000, ids_.size());
        for (String id_ : ids_) {
            // 32 digits is the width of the sequence id field in a message header.
            assertTrue(id_, id_.matches("[0-9]{32}"));
        }
    }

    @Test
    public void cfgValuesTakeEnvOrFail() throws Exception {
        File f = File.createTempFile("node", ".cfg");
        // Covers both the ${PATH} and the bare $PATH forms, plus a value with no reference; the
        // test needs PATH set.
        Files.write(f.toPath(), "[LOCAL]\nH2_DIR = ${PATH}/h2\nA = $PATH\nB = plain\n".getBytes());
        CfgFile cfg_ = new CfgFile();
        assertTrue(cfg_.init(f.getPath()));
        assertTrue(cfg_.subValByEnv());
        assertEquals(System.getenv("PATH") + "/h2", cfg_.getValByKeyInSection("LOCAL", "H2_DIR"));
        assertEquals(System.getenv("PATH"), cfg_.getValByKeyInSection("LOCAL", "A"));
        assertEquals("plain", cfg_.getValByKeyInSection("LOCAL", "B"));

        Files.write(f.toPath(), "[LOCAL]\nH2_DIR = ${MDR_NO_SUCH_VAR}/h2\n".getBytes());
        // The same CfgFile is loaded again from the rewritten file.
        assertTrue(cfg_.init(f.getPath()));
        // An unset variable makes subValByEnv return false, and SubStrByEnv returns null for it.
        assertFalse(cfg_.subValByEnv());
        assertNull(PubMethod.SubStrByEnv("${MDR_NO_SUCH_VAR}"));
        // The temp file is removed only when every assertion above passes.
        f.delete();
    }
}
