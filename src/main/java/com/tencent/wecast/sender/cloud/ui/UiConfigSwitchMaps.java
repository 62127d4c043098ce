/*
 * Declares an empty final class that has no members or behavior.
 */
package com.tencent.wecast.sender.cloud.ui;

public final class UiConfigSwitchMaps {
}
