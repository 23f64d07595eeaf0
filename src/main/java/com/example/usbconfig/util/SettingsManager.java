/*
 * Holds the temperature and pressure display units in one shared instance. Each quantity has a
 * device-reported unit kept in memory and an optional user override stored through
 * java.util.prefs. The effective unit is the override while that quantity's manual flag is set,
 * and the device unit otherwise. Changes notify Runnable listeners, but nested beginBatch/endBatch
 * calls hold notifications back until the outermost endBatch, which then notifies once.
 */
package com.example.usbconfig.util;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();
    /**
     * The user preference node keeps the manual flags and chosen units across restarts, while the
     * device units go back to °C and kPa at each start.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(SettingsManager.class);
    private final List<Runnable> listeners = new ArrayList<>();

    private int batchDepth = 0;

    private String deviceTempUnit = "°C"; // 设备来的原始单位

    private String devicePressureUnit = "kPa";

    public void beginBatch() {
        batchDepth++;
    }

    public void endBatch() {
        // Clamping keeps an unmatched endBatch from going negative, and that call still notifies
        // listeners.
        batchDepth = Math.max(0, batchDepth - 1);
        if (batchDepth == 0) {
            // 只有在没有更层的 beginBatch 时才真正通知
            notifyListeners();
        }
    }

    public static SettingsManager getInstance() { return instance; }

    // 获取最终生效的单位（核心逻辑）
    public String getEffectiveTempUnit() {
        // 如果 isTempManual 为 true, 返回缓存的 tempUnit, 否则返回 deviceTempUnit
        return prefs.getBoolean("isTempManual", false)
                ? prefs.get("tempUnit", deviceTempUnit)
                : deviceTempUnit;
    }

    public boolean isTempManual() {return prefs.getBoolean("isTempManual", false);}

    // 用户手动修改单位
    public void setTempUnit(String unit) {
        prefs.putBoolean("isTempManual", true); // 进入手动模式
        prefs.put("tempUnit", unit);
        notifyListeners();
    }

    public String getEffectivePressureUnit() {
        return prefs.getBoolean("isPressureManual", false)
                ? prefs.get("pressureUnit", devicePressureUnit)
                : devicePressureUnit;
    }
    public String getDevicePressureUnit() { return devicePressureUnit; }

    // 气压手动设置
    public void setPressureUnit(String unit) {
        prefs.putBoolean("isPressureManual", true);
        prefs.put("pressureUnit", unit);
        notifyListeners();
    }

    // 气压硬件同步
    public void updateDevicePressureDefault(String hardwareUnit) {
        // The device unit is always stored, but listeners hear about it only in automatic mode,
        // because in manual mode the effective unit doesn't change.
        this.devicePressureUnit = hardwareUnit;
        if (!prefs.getBoolean("isPressureManual", false)) {
            notifyListeners();
        }
    }

    // 气压恢复自动
    public void resetPressureToAuto() {
        // Clearing only the flag leaves the stored pressureUnit in place, so it comes back the
        // next time the flag is set.
        prefs.putBoolean("isPressureManual", false);
        notifyListeners();
    }

    public void updateDeviceDefaults(String temp) {
        this.deviceTempUnit = temp;
        // 只有在非手动模式下，设备同步才触发刷新
        if (!prefs.getBoolean("isTempManual", false)) {
            notifyListeners();
        }
    }

    // 温度恢复自动
    public void resetToAuto() {
        prefs.putBoolean("isTempManual", false);
        notifyListeners(); // 立即刷新
    }

    private void notifyListeners() {
        if (batchDepth > 0) {
            // 在批量模式中，不要立即通知（延迟到 endBatch）
            return;
        }
        // Listeners run on the calling thread in the order they were registered; there is no way
        // to remove one.
        for (Runnable r : listeners) r.run();
    }

    public void addListener(Runnable r) { listeners.add(r); }
}
