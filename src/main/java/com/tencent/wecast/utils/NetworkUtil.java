/*
 * Reports the device's connection type, Wi-Fi identity, local IPv4 address and URL reachability
 * through stateless static methods. getNetworkType maps the active NetworkInfo's type and mobile
 * subtype to a NetworkType. getNetworkTypeName turns that into a short label, which
 * isWifiConnected uses below API 28. Local address lookup chains getActiveNetworkInterface into
 * getIpv4Address. Most failures collapse to a default value instead of propagating: null, "",
 * "Unknown", false, or true for isWifiConnected.
 */
package com.tencent.wecast.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

// Helpers for querying network state and local addresses.
public class NetworkUtil {
    // All 6 kinds of network type.
    public enum NetworkType {
        NETWORK_ETHERNET,
        NETWORK_WIFI,
        NETWORK_4G,
        NETWORK_3G,
        NETWORK_2G,
        /**
         * Also the result for unavailable networks and for any connection type or subtype not
         * matched below.
         */
        NETWORK_UNKNOWN
    }

    /**
     * Returns the currently active NetworkInfo, or null when the connectivity service is missing;
     * getNetworkType treats that null as unknown.
     */
    @SuppressLint("MissingPermission")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager conn_manager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn_manager == null) {
            return null;
        }
        return conn_manager.getActiveNetworkInfo();
    }

    // Capabilities of the active network, or null below API 23.
    private static NetworkCapabilities getNetworkCapabilities(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        // getActiveNetwork exists only from API 23 (M), so on older releases this method returns
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            return cm.getNetworkCapabilities(network);
        }
        return null;
    }

    /**
     * Classifies the active connection. Anything unavailable, or not Wi-Fi, Ethernet or mobile,
     * stays NETWORK_UNKNOWN.
     */
    public static NetworkType getNetworkType(Context context) {
        NetworkType nettype = NetworkType.NETWORK_UNKNOWN;

        NetworkInfo network_info = getActiveNetworkInfo(context);
        if (network_info == null || !network_info.isAvailable()) {
            return nettype;
        }

        int network_type = network_info.getType();
        if (network_type == ConnectivityManager.TYPE_WIFI) {
            nettype = NetworkType.NETWORK_WIFI;
        } else if (network_type == ConnectivityManager.TYPE_ETHERNET) {
            nettype = NetworkType.NETWORK_ETHERNET;
        } else if (network_type == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes are grouped by generation; for example, NETWORK_TYPE_EDGE gives
            // NETWORK_2G and NETWORK_TYPE_LTE gives NETWORK_4G.
            switch (network_info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    nettype = NetworkType.NETWORK_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    nettype = NetworkType.NETWORK_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    nettype = NetworkType.NETWORK_4G;
                    break;
                default:
                    // For subtypes not listed above, the subtype name is matched
                    // case-insensitively against three 3G family names; any other name ends as
                    // unknown.
                    String subtypeName = network_info.getSubtypeName();
                    if (subtypeName.equalsIgnoreCase("TD-SCDMA") ||
                            subtypeName.equalsIgnoreCase("WCDMA") ||
                            subtypeName.equalsIgnoreCase("CDMA2000")) {
                        nettype = NetworkType.NETWORK_3G;
                    } else {
                        nettype = NetworkType.NETWORK_UNKNOWN;
                    }
            }
        } else {
            nettype = NetworkType.NETWORK_UNKNOWN;
        }

        return nettype;
    }

    /**
     * @return {@code true} when the device is connected to Wi-Fi, and also {@code true} when the
     * network capabilities are unavailable or any exception occurs; otherwise {@code false}.
     */
    public static boolean isWifiConnected(Context context) {
        try {
            // From API 28 the check uses the active network's transport flags, and a null
            // capabilities object counts as connected. Older releases compare the
            // getNetworkTypeName label with "wifi".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NetworkCapabilities networkCapabilities = getNetworkCapabilities(context);
                if (networkCapabilities == null) {
                    return true;
                }
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } else {
                return getNetworkTypeName(context).equalsIgnoreCase("wifi");
            }
        } catch (Exception e) {
            // The error is only logged, then control falls through to the true result below.
            LogUtil.withTag("NetworkUtil").error("Exception: " + e.toString());
        }
        return true;
    }

    /**
     * @return {@code true} when the device is currently connected to the Wi-Fi specified by
     * SSID, otherwise {@code false}.
     */
    public static boolean isCurrentSsid(Context context, String ssid) {
        // getWifiSsid returns "Unknown" rather than null when it cannot read the SSID, so the
        // comparison itself does not throw. A null ssid argument gives false, while passing
        // "Unknown" matches whenever the SSID is unreadable.
        return getWifiSsid(context).equalsIgnoreCase(ssid);
    }

    /**
     * @return SSID string for current network, or "Unknown" when it cannot be read.
     */
    @SuppressLint("MissingPermission")
    public static String getWifiSsid(Context context) {
        String ssid = "Unknown";
        WifiManager mWifiManager;
        try {
            // Only API 27 (O_MR1) satisfies both bounds, so the inner equality check repeats the
            // same condition. There the SSID is read from the active NetworkInfo's extra info;
            // every other version, including 26 and 28+, uses WifiManager's connection info.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
                    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    assert manager != null;
                    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                    // A null active NetworkInfo throws here and is caught, leaving "Unknown".
                    if (networkInfo.isConnected()) {
                        if (networkInfo.getExtraInfo() != null) {
                            // Surrounding double quotes are stripped, so a stored value of "MyNet"
                            // in quotes becomes MyNet.
                            ssid = networkInfo.getExtraInfo().replace("\"", "");
                        } else { ssid = "Unknown"; }
                    } else { ssid = "Unknown"; }
                }
            } else {
                mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                assert mWifiManager != null;
                // Quotes are stripped the same way. A null manager or a null SSID throws a
                // NullPointerException here, which the catch turns into "Unknown".
                ssid = mWifiManager.getConnectionInfo().getSSID().replace("\"", "");
            }
        } catch (Exception e) {
            // falls back to "Unknown"
        }
        return ssid;
    }

    /**
     * Return BSSID string for current network.
     */
    @SuppressLint("MissingPermission")
    public static String getWifiBssid(Context context) {
        // A null context gives "". Because Throwable is caught, any failure during the lookup also
        // keeps "", while whatever getBSSID returns, including null, is passed through unchanged.
        if (context == null) {
            return "";
        }
        String bssid = "";
        try {
            bssid = ((WifiManager)context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).getConnectionInfo().getBSSID();
        } catch (Throwable e) {
            // ignore
        }
        return bssid;
    }

    /**
     * @return simple string name of current network.
     */
    public static String getNetworkTypeName(Context context) {
        NetworkType type = getNetworkType(context);
        String nettype = "unknown";
        // Ethernet is labelled "wired", and NETWORK_UNKNOWN reaches the default "unknown".
        // isWifiConnected depends on the exact "wifi" label, compared ignoring case.
        switch (type) {
            case NETWORK_ETHERNET:
                nettype = "wired";
                break;
            case NETWORK_WIFI:
                nettype = "wifi";
                break;
            case NETWORK_2G:
                nettype = "2G";
                break;
            case NETWORK_3G:
                nettype = "3G";
                break;
            case NETWORK_4G:
                nettype = "4G";
                break;
            default:
                nettype = "unknown";
        }
        return nettype;
    }

    /**
     * @return the first network interface that has a non-loopback, non-link-local IPv4 address,
     * or {@code null} if there is none or the interfaces cannot be listed.
     */
    public static NetworkInterface getActiveNetworkInterface() {
        Enumeration<NetworkInterface> interfaces;

        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            return null;
        }

        while (interfaces.hasMoreElements()) {
            NetworkInterface network_interface = interfaces.nextElement();
            Enumeration<InetAddress> inetaddrs = network_interface.getInetAddresses();
            while (inetaddrs.hasMoreElements()) {
                InetAddress inetaddr = inetaddrs.nextElement();
                // An interface qualifies on its first IPv4 address that is neither loopback
                // (127.x) nor link-local (169.254.x). Interfaces are scanned in the order the
                // platform lists them, and the first match wins.
                if (inetaddr instanceof Inet4Address && !inetaddr.isLoopbackAddress() && !inetaddr.isLinkLocalAddress()) {
                    return network_interface;
                }
            }
        }

        return null;
    }

    /**
     * @return the first non-loopback IPv4 address of the given interface, or {@code null}.
     */
    public static InetAddress getIpv4Address(NetworkInterface network_interface) {
        Enumeration<InetAddress> inetaddrs = network_interface.getInetAddresses();
        while (inetaddrs.hasMoreElements()) {
            InetAddress inetaddr = inetaddrs.nextElement();
            // Link-local addresses are not excluded here, so on an interface holding both a
            // 169.254.x address and a routable one, whichever is listed first is returned.
            if (inetaddr instanceof Inet4Address && !inetaddr.isLoopbackAddress()) {
                return inetaddr;
            }
        }
        return null;
    }

    /**
     * @return valid IPv4 address in string format.
     */
    public static String getLocalIpAddress() {
        // With no qualifying interface or IPv4 address, the result is "" rather than null.
        NetworkInterface interface_obj = getActiveNetworkInterface();
        if (interface_obj != null) {
            InetAddress inetAddr = getIpv4Address(interface_obj);
            if (inetAddr != null) {
                return inetAddr.getHostAddress();
            }
        }

        return "";
    }

    /**
     * @return {@code true} if network is enabled, where network means Wi-Fi, 2G, 3G, etc.
     */
    @SuppressLint("MissingPermission")
    public static boolean isNetworkAvailable(Context context) {
        // A null context, a missing connectivity service or no active network each yield false;
        // otherwise the active network's availability flag decides.
        if (context == null) {
            return false;
        }

        ConnectivityManager conn_manager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn_manager == null) {
            return false;
        }

        NetworkInfo info = conn_manager.getActiveNetworkInfo();
        if (info != null) {
            return info.isAvailable();
        }

        return false;
    }

    /**
     * Check url reachable, timeout 2s.
     */
    public static boolean isUrlReachable(String url) {
        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(url);
            // Opening the connection sends nothing yet; the request goes out at connect and the
            // status is read by getResponseCode.
            conn = (HttpURLConnection)requestUrl.openConnection();
            conn.setRequestMethod("GET");
            // The connect phase and each read have a 2000 ms limit.
            int connectionTimeout = 2000;
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(connectionTimeout);
            conn.connect();
            int code = conn.getResponseCode();
            // Only status 200 counts, so any other code such as 204 or 404 gives false. A
            // malformed URL, a timeout or any other exception also gives false.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            // The connection is disconnected on every path (success, non-200 status or exception),
            // and errors from disconnect are swallowed.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

}
