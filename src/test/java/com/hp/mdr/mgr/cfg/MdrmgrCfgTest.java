/*
 * Points the manager's config-file globals at a shipped settings file, loads it and checks the
 * parsed values, then points them at a temp copy with one attribute altered and checks that the
 * reload fails. Both tests share static state: the file fields in MdrmgrEnv and the loaded
 * settings held in MdrmgrSysCfg and MdrmgrSrvCfg. The refusal check compares references, so a
 * failed reload must leave the earlier objects in place.
 */
package com.hp.mdr.mgr.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The shipped settings load; a bad file is refused and the loaded settings stay.
 */
public class MdrmgrCfgTest {
    /**
     * Sets both the File object and the path string, for the system config when sys is true and
     * for the service config otherwise; returns f so a call can be nested.
     */
    private static File _Use(File f, boolean sys) {
        if (sys) {
            MdrmgrEnv._SysCfgFileObj = f;
            MdrmgrEnv._SysCfgFileNm = f.getPath();
        } else {
            MdrmgrEnv._SrvCfgFileObj = f;
            MdrmgrEnv._SrvCfgFileNm = f.getPath();
        }
        return f;
    }

    /**
     * String.replace swaps every occurrence of from; if from is absent, the copy equals the good
     * file and the refusal assertion that follows would fail.
     */
    private static File _Bad(File good, String from, String to) throws Exception {
        File f = File.createTempFile("bad", ".xml");
        Files.write(f.toPath(), new String(Files.readAllBytes(good.toPath())).replace(from, to).getBytes());
        return f;
    }

    @Test
    public void sysCfgRefusesBadIp() throws Exception {
        File good_ = _Use(new File("mdr_home/SH/etc/mdrmgr_config.xml"), true);
        assertTrue(MdrmgrSysCfg.RefreshCfg(false));
        LoginCtrlInfo local_ = MdrmgrSysCfg._MdrmgrLoginCtrlLocal;
        assertEquals(55550, local_._port);
        assertEquals(33330, MdrmgrSysCfg._MdrmgrLoginCtrlPeer._port);
        assertTrue(MdrmgrSysCfg._ApiLoginCtrlMap.keySet().containsAll(Arrays.asList("HSSSH", "cmdset", "SR")));

        // Inserts an ip attribute holding only three octets in front of the peer entry's port
        // 33330.
        _Use(_Bad(good_, "port=\"33330\" unixuser", "ip=\"127.0.0\" port=\"33330\" unixuser"), true);
        assertFalse(MdrmgrSysCfg.RefreshCfg(false));
        // assertSame, not assertEquals: the refused reload must keep the very object loaded
        // before.
        assertSame(local_, MdrmgrSysCfg._MdrmgrLoginCtrlLocal);
    }

    @Test
    public void srvCfgRefusesBadAuditMode() throws Exception {
        File good_ = _Use(new File("mdr_home/BJ/etc/mdr_service_cfg.xml"), false);
        assertTrue(MdrmgrSrvCfg.RefreshCfg(false));
        Map<String, MdrNodeCfgInfo> map_ = MdrmgrSrvCfg._NodeMap;
        MdrNodeCfgInfo hss_ = MdrmgrSrvCfg.GetNodeCfgInfo("HSSSH");
        assertEquals("HSS", hss_._name);
        assertEquals("SLAVE", hss_.getDrStatusStr("HSSSH"));
        assertEquals("MASTER", hss_.getDrStatusStr("HSSBJ"));
        assertEquals(10000L, hss_._auditTimeout);
        assertEquals("Q1", hss_._cap2QueMap.get("HSS-TestCap2"));

        // Only the audit mode changes, so the refusal can come only from that value.
        _Use(_Bad(good_, "AuditMode=\"SYNC\"", "AuditMode=\"ASYNC\""), false);
        assertFalse(MdrmgrSrvCfg.RefreshCfg(false));
        assertSame(map_, MdrmgrSrvCfg._NodeMap);
    }
}
