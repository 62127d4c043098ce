/*
 * Sets up the SDK's modules that need the application context before the native sender starts:
 * for now the account store, which reads the saved user from its preferences.
 */
package com.tencent.wecast.core;

import android.content.Context;

import com.tencent.wecast.service.AccountStore;

public class ModuleManager
{
	private static final ModuleManager instance = new ModuleManager();

	public static ModuleManager getInstance()
	{
		return instance;
	}

	private ModuleManager() {}

	public void init(Context context)
	{
		AccountStore.getInstance().load(context);
	}
}
