package com.obtatec.ad.sdkbase.common.utils;

import java.security.PrivilegedAction;

/**
 * security class，获取属性
 * 
 */
class GetPropertyAction implements PrivilegedAction<String> {
	private String theProp;
	private String defaultVal;

	public GetPropertyAction(String theProp) {
		this.theProp = theProp;
	}

	public GetPropertyAction(String theProp, String defaultVal) {
		this.theProp = theProp;
		this.defaultVal = defaultVal;
	}

	@Override
	public String run() {
		String value = System.getProperty(theProp);
		return (value == null) ? defaultVal : value;
	}
}
