package com.hp.mdr.mgr.cfg;

import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

/**
 * 保存支持远程登录节点的资料。<br>
 * 内容读取后，可用{@link #isValid()}进行合法性检查。
 */
public class LoginCtrlInfo
{
	// sub node name in system config
	public String	_name		= "";
	// IP address of unix machine
	public String	_ip			= "";
	// port of the node
	public int		_port		= -1;
	// unix user for remote login
	public String	_unixUser	= "";

	
	// check that _name, _ip and _unixUser are set and _ip matches IPv4 format
	boolean isValid()
	{
		boolean rc_ = true;
		if (_name == null || _name.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_name is empty");
		}

		if (_ip == null || _ip.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_ip is empty");
		}
		else
		{
			// find() accepts a match anywhere in _ip, so whether extra text around an address
			// passes depends on the pattern's anchors.
			if (PubMethod._ExpIPv4.matcher(_ip).find() == false)
			{
				rc_ = false;
				RunLog.WRN(_ip, null, 0, "_ip not match pattern [%s]", PubMethod._ExpIPv4.pattern());
			}
		}
		
		if (_unixUser == null || _unixUser.length() == 0)
		{
			rc_ = false;
			RunLog.WRN0("_unixUser is empty");
		}
		
		return rc_;
	}
	
	// output contents in system config
	@Override
	public String toString()
	{
		StringBuilder sb_ = new StringBuilder();

		sb_.append("_name=[");
		sb_.append(_name);
		sb_.append("],_ip=[");
		sb_.append(_ip);
		sb_.append("],_port=");
		sb_.append(_port);
		sb_.append(",_unixUser=[");
		sb_.append(_unixUser);
		sb_.append("]");

		return sb_.substring(0);
	}
}
