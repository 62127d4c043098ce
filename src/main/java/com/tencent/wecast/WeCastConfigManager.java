/*
 * Singleton that loads cast and cloud settings from per-environment SharedPreferences, copies the
 * cloud part into a JSON file, and keeps a locale index in memory. load must run first, because it
 * stores the context that saveToFile and saveCastSettings need. Getters read the in-memory
 * Settings object. saveCastSettings updates that object before it writes the preferences, so
 * readers see new values at once.
 */
package com.tencent.wecast;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.tencent.wecast.utils.LogUtil;
import com.tencent.wecast.utils.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class WeCastConfigManager
{
	/**
	 * Mutable holder shared by every method; the constructor values are the fallbacks load uses
	 * for the cast keys when nothing has been stored.
	 */
	private static class Settings
	{
		public int cloudType;
		public String configCenterUrl;

		public int castScheme;
		public boolean openAirplay;
		public boolean usingXcast;

		private Settings()
		{
			cloudType = 0;
			configCenterUrl = "";

			castScheme = 2;
			openAirplay = false;
			usingXcast = true;
		}
	}

	/**
	 * Created eagerly, so getInstance never returns null, but the settings are only defaults until
	 * load runs.
	 */
	private static final WeCastConfigManager instance = new WeCastConfigManager();
	private Settings settings = new WeCastConfigManager.Settings();
	private int localeIndex = 0;

	/**
	 * Null until load runs; it then holds the application context rather than the caller's
	 * context.
	 */
	private Context context;

	public static WeCastConfigManager getInstance()
	{
		return instance;
	}

	private WeCastConfigManager() {}

	/**
	 * Writes only cloud_type and config_center_url and replaces any earlier file content. A failed
	 * write is logged and otherwise ignored, and the stream is still closed in finally.
	 */
	private void saveToFile()
	{
		String configDir = PathUtil.ensureConfigDir(context);
		String configFile = configDir + File.separatorChar + "cloud_type_info.json";
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("cloud_type", settings.cloudType);
		jsonObject.addProperty("config_center_url", settings.configCenterUrl);

		FileOutputStream out = null;
		try
		{
			File fileObj = new File(configFile);
			if (!fileObj.exists())
			{
				fileObj.createNewFile();
			}

			out = new FileOutputStream(fileObj);

			out.write(jsonObject.toString().getBytes());
			out.flush();
		}
		catch (IOException e)
		{
			LogUtil.keyPoint().debug("Write cloud config to file failure: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends the current environment from CastModeHelper, so env 0 gives "wecast_cloud_config0"
	 * and each environment keeps separate settings.
	 */
	private String getConfigPrefsName()
	{
		return "wecast_cloud_config" + CastModeHelper.getEnv();
	}

	/**
	 * Indexes 0, 1 and 2 give simplified Chinese, traditional Chinese and English; any other
	 * value, such as -1 or 3, falls back to generic Chinese.
	 */
	private static Locale toLocale(int index)
	{
		switch (index)
		{
			case 0:
				return Locale.SIMPLIFIED_CHINESE;
			case 1:
				return Locale.TRADITIONAL_CHINESE;
			case 2:
				return Locale.ENGLISH;
			default:
				return Locale.CHINESE;
		}
	}

	public void load(Context context, int env)
	{
		this.context = context.getApplicationContext();
		SharedPreferences sharedPref = this.context.getSharedPreferences(this.getConfigPrefsName(),
				Context.MODE_PRIVATE);
		settings.cloudType = sharedPref.getInt("cloud_type", 0);
		settings.configCenterUrl = sharedPref.getString("config_center_url", "");

		// Missing cast keys keep the current in-memory value, which on the first load is scheme 2,
		// airplay off and xcast on.
		settings.castScheme = sharedPref.getInt("cast_scheme", settings.castScheme);
		settings.openAirplay = sharedPref.getBoolean("open_airplay", settings.openAirplay);
		settings.usingXcast = sharedPref.getBoolean("using_xcast", settings.usingXcast);

		// Only env 0 rewrites the JSON file; any other value leaves an existing file as it is.
		if (env == 0)
		{
			saveToFile();
		}
	}

	public String getCloudUrl()
	{
		return settings.configCenterUrl;
	}

	/**
	 * No range check; an out-of-range index is stored and later maps to the fallback in toLocale.
	 */
	public void setLocaleIndex(int index)
	{
		localeIndex = index;
	}

	public int getLocaleIndex()
	{
		return localeIndex;
	}

	public Locale getLocale()
	{
		return toLocale(localeIndex);
	}

	public void saveCastSettings(int scheme, boolean airplay, boolean xcast)
	{
		settings.castScheme = scheme;
		settings.openAirplay = airplay;
		settings.usingXcast = xcast;

		// apply writes asynchronously; this throws NullPointerException if load has not yet set
		// context.
		this.context.getSharedPreferences(getConfigPrefsName(), Context.MODE_PRIVATE).edit()
				.putInt("cast_scheme", settings.castScheme)
				.putBoolean("open_airplay", settings.openAirplay)
				.putBoolean("using_xcast", settings.usingXcast)
				.apply();
	}

	public void setCastScheme(int scheme)
	{
		saveCastSettings(scheme, settings.openAirplay, settings.usingXcast);
	}

	public boolean isSchemeOne()
	{
		return settings.castScheme == 1;
	}
}
