/*
 * Keeps one shared instance holding the display date format and time zone choices. The format
 * index and any manual time zone persist in the user Preferences node for this package, while the
 * device time zone lives only in memory. The effective time zone is the manual one when the
 * isTimezoneManual flag is set, and otherwise the device zone. Setters write preferences and then
 * run each registered listener synchronously, in registration order; updateDeviceTimezone runs
 * them only when no manual zone is set, because only then does the effective zone change.
 */
package com.example.usbconfig.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.prefs.Preferences;

/**
 * 日期格式与时区管理
 * 负责软件界面显示日期格式的维护、用户设置的时区覆盖、设备时区的维护，
 * 以及配置变动的监听通知。
 */
public class DateFormatManager {
    private static final DateFormatManager instance = new DateFormatManager();
    
    // 用户首选项持久化
    private final Preferences prefs = Preferences.userNodeForPackage(DateFormatManager.class);
    
    // 配置变动监听器
    private final List<Runnable> listeners = new ArrayList<>();
    
    // 当前连接设备的时区
    private String deviceTimezone = "UTC+00:00"; 

    private DateFormatManager() {}

    public static DateFormatManager getInstance() { return instance; }

    /**
     * 获取实际生效的软件显示时区。
     * 如果用户手动设置过时区，则使用用户设定；
     * 否则使用设备时区。
     */
    public String getEffectiveTimezone() {
        // Once setTimezone sets the manual flag, no method here clears it, so later device zones
        // stop affecting the result.
        if (prefs.getBoolean("isTimezoneManual", false)) {
            return prefs.get("timezone", deviceTimezone);
        }
        return deviceTimezone;
    }

    /**
     * 手动设置时区。
     */
    public void setTimezone(String timezone) { 
        prefs.putBoolean("isTimezoneManual", true);
        prefs.put("timezone", timezone); 
        notifyListeners(); 
    }

    /**
     * 更新设备时区。
     * 如果用户当前未手动设置时区，则通知监听器刷新。
     */
    public void updateDeviceTimezone(String timezone) {
        if (timezone == null || timezone.isEmpty()) return;
        this.deviceTimezone = timezone;
        if (!prefs.getBoolean("isTimezoneManual", false)) {
             notifyListeners();
        }
    }

    /**
     * 切换日期显示格式。
     */
    public void setFormat(int index) { 
        prefs.putInt("dateFormat", index); 
        notifyListeners(); 
    }

    /**
     * 获取日期格式索引（默认为2）。
     */
    public int getFormatIndex() { return prefs.getInt("dateFormat", 2); }

    public String getFormatString() {
        // Index 2 and any unknown index both give the year-first pattern.
        switch (getFormatIndex()) {
            case 0: return "MM/dd/yy HH:mm:ss";
            case 1: return "dd/MM/yy HH:mm:ss";
            case 2: return "yy/MM/dd HH:mm:ss";
            default: return "yy/MM/dd HH:mm:ss";
        }
    }
    
    /**
     * 返回只带有日期部分（去掉时分秒）的格式串。
     */
    public String getDateOnlyFormat() {
        // Keeps the text before the first space, so "MM/dd/yy HH:mm:ss" gives "MM/dd/yy".
        return getFormatString().split(" ")[0];
    }

    public void addListener(Runnable r) { listeners.add(r); }

    /**
     * 将系统默认时区的时间转换为显示时区的时间。
     */
    public LocalDateTime convertToDisplayTime(LocalDateTime deviceTime) {
        if (deviceTime == null) return null;
        String targetZone = getEffectiveTimezone();
        // Converts from the JVM default zone, not the device zone. IDs are compared as text, and a
        // target zone that cannot be parsed returns the input unchanged.
        String localSystemZone = ZoneId.systemDefault().getId();
        if (targetZone == null || targetZone.equals(localSystemZone)) return deviceTime;
        try {
            return deviceTime.atZone(ZoneId.systemDefault())
                    .withZoneSameInstant(ZoneId.of(targetZone))
                    .toLocalDateTime();
        } catch (Exception e) {
            return deviceTime;
        }
    }

    /**
     * 将显示时区的时间转换回系统默认时区的时间。
     */
    public LocalDateTime convertFromDisplayTime(LocalDateTime displayTime) {
        if (displayTime == null) return null;
        String targetZone = getEffectiveTimezone();
        String localSystemZone = ZoneId.systemDefault().getId();
        if (targetZone == null || targetZone.equals(localSystemZone)) return displayTime;
        try {
            return displayTime.atZone(ZoneId.of(targetZone))
                    .withZoneSameInstant(ZoneId.systemDefault())
                    .toLocalDateTime();
        } catch (Exception e) {
            return displayTime;
        }
    }

    /**
     * 获取生效时区对应的TimeZone对象（"UTC"前缀替换为"GMT"）。
     */
    public TimeZone getEffectiveTimeZoneObj() {
        String tz = getEffectiveTimezone();
        if (tz == null) return TimeZone.getDefault();
        // java.util.TimeZone understands custom "GMT+hh:mm" IDs, so "UTC+08:00" becomes
        // "GMT+08:00"; an ID it cannot parse yields GMT.
        String id = tz.startsWith("UTC") ? "GMT" + tz.substring(3) : tz;
        return TimeZone.getTimeZone(id);
    }

    /**
     * 通知所有已注册的监听器。
     */
    private void notifyListeners() { for (Runnable r : listeners) r.run(); }
}
