/*
 * Carries the summary of one recorded history session: device serial and type, start, end and read
 * times, stored and read record counts, the max, min and average of temperature, humidity and
 * pressure with the time of each extreme, an alarm flag and the protocol type. Lombok's @Data
 * supplies accessors, equals, hashCode and toString for the fields. The hand-written accessors
 * below take the place of generated ones with the same name. A JavaFX property holds the row's
 * selection state so UI controls can observe and change it.
 */
package com.example.usbconfig.dto;

import com.example.usbconfig.enums.ProtocolType;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.Data;

@Data
public class HistoryInfoDTO {
    /**
     * 历史记录ID
     */
    private int id;

    /**
     * 设备序列号
     */
    private String deviceSn;

    /**
     * 设备类型
     */
    private String deviceType;

    /**
     * 启动时间
     */
    private LocalDateTime startTime;

    /**
     * 结束时间
     */
    private LocalDateTime endTime;

    /**
     * 读取时间
     */
    private LocalDateTime readTime;

    /**
     * 数据名称
     */
    private String dataName;

    /**
     * 行程号
     */
    private String tripCode;

    /**
     * 数据数量
     */
    private int dataNum;
    /**
     * 读取的数据数量
     */
    private int readNum;

    /**
     * 最大温度
     */
    private BigDecimal temMax;

    /**
     * 最小温度
     */
    private BigDecimal temMin;

    /**
     * 平均温度
     */
    private BigDecimal temAvg;

    /**
     * 最大湿度
     */
    private BigDecimal humMax;

    /**
     * 最小湿度
     */
    private BigDecimal humMin;

    /**
     * 平均湿度
     */
    private BigDecimal humAvg;

    /**
     * 最大压力
     */
    private BigDecimal preMax;

    /**
     * 最小压力
     */
    private BigDecimal preMin;

    /**
     * 平均压力
     */
    private BigDecimal preAvg;

    /**
     * 温度最大值时间
     */
    private LocalDateTime temMaxTime;
    
    /**
     * 温度最小值时间
     */
    private LocalDateTime temMinTime;
    
    /**
     * 湿度最大值时间
     */
    private LocalDateTime humMaxTime;
    
    /**
     * 湿度最小值时间
     */
    private LocalDateTime humMinTime;
    
    /**
     * 压力最大值时间
     */
    private LocalDateTime preMaxTime;
    
    /**
     * 压力最小值时间
     */
    private LocalDateTime preMinTime;

    /**
     * 警报标志
     */
    private int alarmFlag;

    /**
     * 协议类型
     */
    private ProtocolType protocolType;

    /**
     * UI选择属性
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);
    /**
     * Reads the property's current value, which is false for each new instance until changed.
     */
    public boolean isSelected() {
        return selected.get();
    }

    /**
     * Uses the JavaFX xxxProperty naming so bindings and table cells can attach to this observable
     * object; callers get the shared instance itself, so changes they make are seen here.
     */
    public BooleanProperty selectedProperty() {
        return selected;
    }

    /**
     * Writes through the property rather than replacing it, so listeners bound to it are notified
     * when the value changes.
     */
    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }
    public BigDecimal getPreMax() {
        return preMax;
    }

    public void setPreMax(BigDecimal preMax) {
        this.preMax = preMax;
    }

    public BigDecimal getPreMin() {
        return preMin;
    }

    public void setPreMin(BigDecimal preMin) {
        this.preMin = preMin;
    }

    public int getReadNum() {
        return readNum;
    }

    public void setReadNum(int readNum) {
        this.readNum = readNum;
    }
    
    public BigDecimal getTemAvg() {
        return temAvg;
    }

    public void setTemAvg(BigDecimal temAvg) {
        this.temAvg = temAvg;
    }

    public BigDecimal getHumAvg() {
        return humAvg;
    }

    public void setHumAvg(BigDecimal humAvg) {
        this.humAvg = humAvg;
    }

    public BigDecimal getPreAvg() {
        return preAvg;
    }

    public void setPreAvg(BigDecimal preAvg) {
        this.preAvg = preAvg;
    }

    /**
     * Each extreme-time accessor returns the stored LocalDateTime as is; it is null until a setter
     * assigns it.
     */
    public LocalDateTime getTemMaxTime() {
        return temMaxTime;
    }
    
    public void setTemMaxTime(LocalDateTime temMaxTime) {
        this.temMaxTime = temMaxTime;
    }
    
    public LocalDateTime getTemMinTime() {
        return temMinTime;
    }
    
    public void setTemMinTime(LocalDateTime temMinTime) {
        this.temMinTime = temMinTime;
    }
    
    public LocalDateTime getHumMaxTime() {
        return humMaxTime;
    }
    
    public void setHumMaxTime(LocalDateTime humMaxTime) {
        this.humMaxTime = humMaxTime;
    }
    
    public LocalDateTime getHumMinTime() {
        return humMinTime;
    }
    
    public void setHumMinTime(LocalDateTime humMinTime) {
        this.humMinTime = humMinTime;
    }
    
    public LocalDateTime getPreMaxTime() {
        return preMaxTime;
    }
    
    public void setPreMaxTime(LocalDateTime preMaxTime) {
        this.preMaxTime = preMaxTime;
    }
    
    public LocalDateTime getPreMinTime() {
        return preMinTime;
    }
    
    public void setPreMinTime(LocalDateTime preMinTime) {
        this.preMinTime = preMinTime;
    }
}
