/*
 * Sets the object-queue delay to 500 ms over JMX and checks that the value reaches
 * MdrmgrSysCfg._ParamMBean. It then runs an audit queue runnable on its own thread and feeds it
 * three audits 100 ms apart. It expects them on MdrmgrGlobal._ToPeerMdrmgrDeque as a single batch
 * message whose body joins three entries with "!". MdrmgrSysCfg and the peer deque are static and
 * shared with the rest of the manager.
 */
package com.hp.mdr.mgr.main;

import static org.junit.Assert.assertEquals;

import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoAudit;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class MdrmgrQueueDelayTest {
    @Test
    public void delaySetOverJmxBatchesAuditsArrivingCloseTogether() throws Exception {
        // the MBean registered as MdrmgrMain registers it
        Method init_mbeans_ = MdrmgrMain.class.getDeclaredMethod("_initMBeans");
        init_mbeans_.setAccessible(true);
        // The null target works because _initMBeans is static.
        init_mbeans_.invoke(null);
        MBeanServer mbs_ = ManagementFactory.getPlatformMBeanServer();
        ObjectName name_ = new ObjectName("com.hp.mdr.mgr.main:type=MdrmgrParamMBean");
        mbs_.setAttribute(name_, new Attribute("ObjQueueDelayMillis", 500L));
        assertEquals(500L, mbs_.getAttribute(name_, "ObjQueueDelayMillis"));
        assertEquals(500L, MdrmgrSysCfg._ParamMBean.getObjQueueDelayMillis());

        // Set well above the three audits sent, so the batch count is not what closes the batch.
        MdrmgrSysCfg._MdrmgrSendBatCnt = 100;
        LinkedBlockingQueue<MdrMsgInfoAudit> queue_ = new LinkedBlockingQueue<MdrMsgInfoAudit>();
        Thread thread_ = new Thread(new MdrmgrAuditQueueRunnable(queue_));
        // A daemon thread, so the runnable's loop does not keep the JVM alive after the test.
        thread_.setDaemon(true);
        thread_.start();
        for (int i = 0; i < 3; ++i) {
            MdrMsgInfoAudit info_ = new MdrMsgInfoAudit();
            info_._auditKey = "k" + i;
            queue_.add(info_);
            // The three audits arrive over about 200 ms, inside the 500 ms delay.
            Thread.sleep(100);
        }
        // Waits up to 5 seconds; on timeout poll returns null and the next line throws.
        MdrMsg bat_ = MdrmgrGlobal._ToPeerMdrmgrDeque.poll(5, TimeUnit.SECONDS);
        assertEquals(MdrMsg._MSGID_005_ADT_BAT, bat_._cmdId);
        // Three "!"-separated parts means all three audits went into one batch.
        assertEquals(3, bat_._rawBody.split("!").length);
    }
}
