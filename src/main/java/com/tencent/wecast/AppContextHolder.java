/*
 * Holds the application context that the SDK's modules share; CloudSender.initModules sets it
 * before anything reads it.
 */
package com.tencent.wecast;

import android.content.Context;

public class AppContextHolder
{
	private static Context context;

	public static Context getContext()
	{
		return context;
	}

	public static void setContext(Context context)
	{
		AppContextHolder.context = context;
	}
}
