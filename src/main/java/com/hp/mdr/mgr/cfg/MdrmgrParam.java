package com.hp.mdr.mgr.cfg;

import com.hp.mdr.util.RunLog;

/**
 * MDRMGR 参数,动态修改
 *
 */
public class MdrmgrParam implements MdrmgrParamMBean
{
	// ObjQueue 队列延时时间(milli Seconds) 
	public long _delayMillis = 0;

	public MdrmgrParam()
	{
	}

	/**
	 * Value is in milliseconds; no range check, so zero or negative is stored as given.
	 */
	public MdrmgrParam(long delay_millis)
	{
		this._delayMillis = delay_millis;
	}

	@Override
	public long getObjQueueDelayMillis()
	{
		return this._delayMillis;
	}

	/**
	 * Pairs with getObjQueueDelayMillis, so JMX shows one read-write attribute ObjQueueDelayMillis.
	 */
	@Override
	public void setObjQueueDelayMillis(long delay_millis)
	{
		RunLog.INF0("_delayMillis o:n %d:%d", this._delayMillis, delay_millis);
		this._delayMillis = delay_millis;
	}

}
