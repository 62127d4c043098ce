/*
 * Keeps the active environment number in a static field that is persisted in the "wecast_config"
 * preferences. loadEnv restores it and switchEnv advances it, and both need AppContextHolder to
 * supply a context.
 */
package com.tencent.wecast;

import android.content.Context;
import android.content.SharedPreferences;

public class CastModeHelper
{
	private static int env = 0; // 0正式 1预发布 2测试

	/**
	 * Cycles 0 → 1 → 2 → 0 and saves the new value; the returned tip says the change applies only
	 * after a restart.
	 */
	public static int switchEnv()
	{
		env++;
		if (env > 2)
			env = 0;

		SharedPreferences sharedPref = AppContextHolder.getContext().getSharedPreferences("wecast_config",
				Context.MODE_PRIVATE);
		sharedPref.edit().putInt("env", env).apply();

		return env;
	}

	public static int getEnv()
	{
		return env;
	}

	public static String getSwitchTip()
	{
		if (env == 1)
			return "切换到预发布环境，关闭进程，重启应用后生效。";
		else if (env == 2)
			return "切换到测试环境，关闭进程，重启应用后生效。";
		else
			return "切换到正式环境，关闭进程，重启应用后生效。";
	}

	public static void loadEnv()
	{
		Context context = AppContextHolder.getContext();
		SharedPreferences sharedPref = context.getSharedPreferences("wecast_config", Context.MODE_PRIVATE);
		// Uses the in-memory value as the default, so env stays 0 when nothing is stored.
		env = sharedPref.getInt("env", env);
	}
}
