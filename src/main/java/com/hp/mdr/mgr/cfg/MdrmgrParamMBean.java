package com.hp.mdr.mgr.cfg;

/**
 * Mdrmgr 参数,动态修改
 *
 */
public interface MdrmgrParamMBean
{
	/**
	 * 获取ObjQueue队列延时毫秒
	 */
	long getObjQueueDelayMillis();

	/**
	 * 改变ObjQueue队列延时毫秒
	 */
	void setObjQueueDelayMillis(long delay_millis);
}
