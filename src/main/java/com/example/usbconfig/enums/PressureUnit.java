/*
 * Converts pressure values between psi, bar and kPa, and resolves a unit from a numeric code or a
 * symbol. Each factor is how much of that unit equals one kPa, so kPa is the common base every
 * conversion passes through.
 */
package com.example.usbconfig.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 压力单位枚举
 * 支持 psi, bar, kPa 及 code 转换
 */
public enum PressureUnit {
    PSI("psi", new BigDecimal("0.145")),
    BAR("bar", new BigDecimal("0.01")),
    KPA("kPa", BigDecimal.ONE);

    private final String symbol;
    private final BigDecimal factor;

    PressureUnit(String symbol, BigDecimal factor) {
        this.symbol = symbol;
        this.factor = factor;
    }

    /**
     * kPa 转当前单位，保留 1 位小数向下截断
     */
    public BigDecimal convertFromKpa(BigDecimal kpaValue) {
        // Example: 100 kPa to PSI gives 100 × 0.145 = 14.5. DOWN truncates toward zero, so 14.59
        // becomes 14.5.
        return kpaValue.multiply(factor)
                .setScale(1, RoundingMode.DOWN);
    }

    /**
     * 当前单位转目标单位
     */
    public BigDecimal convertTo(BigDecimal value, PressureUnit targetUnit) {
        // A same-unit or null value comes back unchanged and without rounding.
        if (this == targetUnit || value == null) return value;

        // 转换为 kPa
        BigDecimal kpa = value.divide(factor, 10, RoundingMode.HALF_UP);

        // 转换为目标单位
        return kpa.multiply(targetUnit.factor)
                .setScale(1, RoundingMode.DOWN);
    }

    /**
     * code -> PressureUnit
     */
    public static PressureUnit fromCode(int code) {
        return switch (code) {
            case 0 -> PSI;          // psi
            case 1 -> BAR;          // bar
            case 2 -> KPA;          // kPa
            default -> KPA;         // 默认 kPa
        };
    }

    /**
     * symbol -> PressureUnit
     */
    public static PressureUnit fromSymbol(String symbol) {
        if (symbol == null) return KPA;
        return switch (symbol.toLowerCase()) {
            case "psi" -> PSI;
            case "bar" -> BAR;
            case "kpa" -> KPA;
            default -> KPA;
        };
    }

    public String getSymbol() {
        return symbol;
    }
}
