/*
 * Singleton that holds the user name, password and nick name read from the "wecast_user"
 * preferences. load fills the single Account object, and if either credential is missing it
 * replaces both with newly generated values.
 */
package com.tencent.wecast.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.wecast.utils.CaptureAuthHelper;

public class AccountStore
{
    public static class Account
	{
		public String userName = "";
		public String password = "";
		public String nickName = "";
	}

	private static final AccountStore instance = new AccountStore();
	private Account account = new Account();

	public static AccountStore getInstance()
	{
		return instance;
	}

	private AccountStore() {}

	public void load(Context context)
	{
		SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("wecast_user",
				Context.MODE_PRIVATE);
		account.userName = sharedPref.getString("user_name", "");
		account.password = sharedPref.getString("user_pwd", "");
		account.nickName = sharedPref.getString("user_nick", "");

		// Regenerating both keeps the pair consistent even when only one was missing. The nick
		// name keeps its stored or empty value, and load never writes the new pair back, so a
		// later load with nothing saved generates another pair.
		if (TextUtils.isEmpty(account.userName) || TextUtils.isEmpty(account.password))
		{
			account.userName = CaptureAuthHelper.generateUuid();
			account.password = CaptureAuthHelper.generateUuid();
		}
	}

}
