/*
 * Holds one device configuration as plain mutable fields, with Lombok generating getters, setters,
 * equals, hashCode and toString over all of them.
 */
package com.example.usbconfig.dto;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The fields are public as well, so callers can read or assign them directly without the generated
 * accessors. Equality covers every field, including list contents.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class OldConfigDataDTO {
    /**
     * These time parts are plain ints, and nothing here checks their ranges.
     */
    public int hours;
    public int minutes;
    public int seconds;
    public int startDay;
    public int startHour;
    public int startMinute;
    public int startModeHour;
    public int startModeMinute;
    public String workDay;
    public String startMode;
    public String utc;
    public String temperatureUnit;
    public String dateFormat;
    public String reportFormat;
    public String stopMode;
    public String repeatStart;
    public String interimReport;
    public String pause;
    public String reportLanguage;
    public String devicePassword;
    public String reportPassword;
    public String workDays;
    public String tripDescription;
    public LocalDate startModeDate;

    /**
     * Each list starts empty rather than null, so callers can add to it straight away unless a
     * setter replaces it with null.
     */
    public List<String> alarmThresholds = new ArrayList<>();
    public List<Integer> alarmHours = new ArrayList<>();
    public List<Integer> alarmMinutes = new ArrayList<>();
    public List<String> unitLabels = new ArrayList<>();
    public List<String> alarmTypes = new ArrayList<>();
    public List<String> alarmModes = new ArrayList<>();
    public List<String> alarmMethods = new ArrayList<>();
    public int secondIntervalEnabled;
}
