/*
 * Maps product model codes to display names, with code-to-name and name-to-code lookups done by
 * linear scan. A separate fixed set marks some codes as special. Constants of one family share the
 * high hex digit of their code.
 */
package com.example.usbconfig.enums;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 产品类型枚举
 *
 */
@Getter
@AllArgsConstructor
public enum ProductModelEnum {
                                FRESH_TAG_1(0x10, "Fresh Tag 1"),
                                FRESH_TAG_1D(0x11, "Fresh Tag 1D"),
                                FRESH_TAG_1E(0x12, "Fresh Tag 1E"),
                                FRESH_TAG_1U(0x13, "Fresh Tag 1U"),
                                FRESH_TAG_10T(0x14, "Fresh Tag 10T"),
                                FRESH_TAG_10TH(0x15, "Fresh Tag 10TH"),

                                THERMIS_LOG_1(0x20, "Thermis Log 1"),
                                THERMIS_LOG_10T(0x21, "Thermis Log 10T"),
                                THERMIS_LOG_10TH(0x22, "Thermis Log 10TH"),

                                TAG_PLUS_TH(0x31, "TagPlus-TH"),

                                FRESH_KEEPER_1(0x40, "Fresh Keeper 1"),
                                FRESH_KEEPER_IUT(0x41, "Fresh Keeper-IUT"),

                                ATLAS_LOG_30(0x60, "Atlas Log-30"),
                                ATLAS_LOG_60(0x61, "Atlas Log-60"),
                                ATLAS_LOG_90(0x62, "Atlas Log-90"),
                                ATLAS_LOG_200(0x63, "Atlas Log-200"),
                                ATLAS_LOG_TH(0x64, "Atlas Log-TH"),
                                ATLAS_LOG_IUT(0x65, "Atlas Log-IUT"),

                                /**
                                 * Declared after the 0x6x group, so values() does not run in code
                                 * order.
                                 */
                                IRON_TAG_1(0x50, "Iron Tag 1"),
                                IRON_TAG_100(0x51, "Iron Tag 100"),
                                IRON_TAG_200(0x52, "Iron Tag 200"),
                                IRON_TAG_300(0x53, "Iron Tag 300"),

                                Atlas_Pro_T(0x70, "Atlas Pro-T"),
                                Atlas_Pro_TH(0x71, "Atlas Pro-TH"),
                                Atlas_Pro_IUT(0x72, "Atlas Pro-IUT"),
                                Atlas_Pro_T_BLE(0x73, "Atlas Pro-T-BLE"),
                                Atlas_Pro_TH_BLE(0x74, "Atlas Pro-TH-BLE");

    private Integer code;

    private String name;


    // 通过code获取枚举
    public static ProductModelEnum getProductModelByCode(Integer code) {
        // Unknown or null codes return null. Integer.equals compares values, so boxed codes
        // outside the small-integer cache still match.
        for (ProductModelEnum productModelEnum : ProductModelEnum.values()) {
            if(productModelEnum.code.equals(code)) {
                return productModelEnum;
            }
        }
        return null;
    }

    public static ProductModelEnum getProductModelByName(String name) {
        for (ProductModelEnum productModelEnum : ProductModelEnum.values()) {
            // Matching is exact and case-sensitive on the display name: "Atlas Pro-T" finds
            // Atlas_Pro_T, while "atlas pro-t" returns null.
            if(productModelEnum.name.equals(name)) {
                return productModelEnum;
            }
        }
        return null;
    }

    /**
     * Holds exactly the nine codes of the Fresh Tag and Thermis Log constants, 0x10–0x15 and
     * 0x20–0x22, in an immutable set. A new model in those families is not included unless its
     * code is added here too.
     */
    private static final Set<Integer> SPECIAL_MODEL_CODES = Set.of(
            0x10,
            0x11,
            0x12,
            0x13,
            0x14,
            0x15,

            0x20,
            0x21,
            0x22
    );

    /**
     * Checks membership by numeric code only: 0x21 gives true and 0x31 gives false.
     */
    public static boolean isSpecialModel(int code) {
        return SPECIAL_MODEL_CODES.contains(code);
    }
}
