/*
 * Eager singleton whose public string fields collect fills from device and network utility
 * queries; other code then reads the fields directly. One field is set later by a callback, so
 * values can be incomplete right after collect returns. Calling collect again overwrites every
 * field.
 */
package com.tencent.wecast;

import android.content.Context;

import com.tencent.wecast.utils.DeviceInfoUtil;
import com.tencent.wecast.utils.NetworkUtil;

public class DeviceInfo
{
	private static final DeviceInfo instance = new DeviceInfo();

	public static DeviceInfo getInstance()
	{
		return instance;
	}

	private DeviceInfo() {}

	public String deviceModel;
	public String ethMac;
	public String totalStorage;
	public String systemVersion;
	public String totalMemory;
	public String cpuHardware;
	public String networkType;
	/**
	 * Starts as an empty string, unlike the other fields, so readers see "" rather than null until
	 * the callback runs.
	 */
	public String glRenderer ="";
	public String resolution;
	public String wlanMac;
	public String wifiSsid;
	public String wifiBssid;

	public void collect(Context context)
	{
		deviceModel = DeviceInfoUtil.getDeviceModel();

        systemVersion = DeviceInfoUtil.getSystemVersion();

        networkType = NetworkUtil.getNetworkTypeName(context);

        wlanMac = DeviceInfoUtil.getWlanMac();

        ethMac = DeviceInfoUtil.getEthMac();

        totalStorage = DeviceInfoUtil.getTotalStorage();

        totalMemory = DeviceInfoUtil.getTotalMemory();

        cpuHardware = DeviceInfoUtil.getCpuHardware();

        // Filled in asynchronously by the callback
        DeviceInfoUtil.requestGlRenderer(new DeviceInfoUtil.InfoCallback() {
            @Override
            public void onResult(String result) {
                glRenderer = result;
            }
        });

        resolution = DeviceInfoUtil.getResolution(context);

        // Network
        boolean wifiConnected = "wifi".equals(networkType);
        wifiSsid = wifiConnected ? NetworkUtil.getWifiSsid(context) : "-";
        wifiBssid = wifiConnected ? NetworkUtil.getWifiBssid(context) : "-";
	}
}
