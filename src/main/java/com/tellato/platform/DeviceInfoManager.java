/*
 * Delegates serial-number reads to the FactoryBurn object that each instance creates in its
 * constructor.
 */
package com.tellato.platform;

import com.tellato.coress.FactoryBurn;

public class DeviceInfoManager {
	FactoryBurn mFactoryBurn = null;
	public DeviceInfoManager() {
		mFactoryBurn = new FactoryBurn();
	}
	
	public String readDeviceSN(int snlength) {
		return mFactoryBurn.readDeviceSN(snlength);
	}
}
