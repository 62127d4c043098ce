/*
 * The SDK's version as a number, for servers that compare versions: the digits of
 * CaptureAuthHelper.getVersion() with the dots left out.
 */
package com.tencent.wecast;

import com.tencent.wecast.utils.CaptureAuthHelper;

public class AppVersion
{
	public static final long versionCode = Long.parseLong(CaptureAuthHelper.getVersion().replace(".", ""));
}
