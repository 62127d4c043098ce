/*
 * Holds one application-wide numeric identifier as a boxed Long constant.
 */
package com.tencent.wecast;

public class AppConstants
{
	public static final Long appId = 2000200000014L;
}
