/*
 * Exports history records to a CSV file the user picks. It warns on an empty list, offers a
 * timestamped file name in a save dialog, writes a BOM, a localized header and one row per record,
 * then reports success or failure in a localized alert. Temperatures are taken as Celsius and
 * converted when the effective unit is "°F". Pressures are taken as kPa and converted to the
 * effective pressure unit, and every number is rounded to one decimal HALF_UP. Header and rows
 * each read the units from SettingsManager, so column labels and values agree only if the settings
 * stay the same between the two reads.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.PressureUnit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;

/**
 * 历史记录导出工具类
 */
public class ExportHistoryDataUtils {

    /**
     * 导出历史记录到Excel文件（CSV格式）
     */
    public static void exportHistoryToExcel(List<HistoryInfoDTO> historyDataList) {
        // The bundle is loaded before the empty check so that even the no-data warning is
        // localized.
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        if (historyDataList == null || historyDataList.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, resources.getString("history.export.alert.nodata"));
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(resources.getString("history.export.alert.savetitle"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV", "*.csv"));

        // 建议文件名
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        fileChooser.setInitialFileName(resources.getString("history.export.alert.filename") + "_" + timestamp);

        // 显示保存对话框
        File file = fileChooser.showSaveDialog(null);
        // A cancelled dialog returns null, and the method then ends silently.
        if (file == null) {
            return;
        }

        // FileOutputStream overwrites any existing file, and try-with-resources flushes and closes
        // the writer when the block exits.
        try (BufferedWriter csvWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            // 写入UTF-8 BOM，防止Excel中文乱码
            csvWriter.write('\ufeff');

            // 写入表头
            String header = getHeaderLine(resources);
            csvWriter.write(header);
            csvWriter.newLine();

            // 格式化时间
            DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

            SettingsManager settings = SettingsManager.getInstance();
            String tempUnit = settings.getEffectiveTempUnit();
            String pressureUnit = settings.getEffectivePressureUnit();
            // Any unit text other than exactly "°F" leaves temperatures in Celsius.
            boolean needFahrenheit = "°F".equals(tempUnit);

            // 写入数据行
            for (HistoryInfoDTO item : historyDataList) {
                // Column order must match getHeaderLine. Only the three text fields pass through
                // escapeCsv, and a null read time becomes an empty cell.
                String line = String.join(",",
                        escapeCsv(item.getDeviceSn()),
                        escapeCsv(item.getDeviceType()),
                        escapeCsv(item.getDataName()),
                        item.getReadTime() != null ? item.getReadTime().format(timeFormatter) : "",
                        String.valueOf(item.getDataNum()),
                        formatTempValue(item.getTemMax(), needFahrenheit, tempUnit),
                        formatTempValue(item.getTemMin(), needFahrenheit, tempUnit),
                        formatHumValue(item.getHumMax()),
                        formatHumValue(item.getHumMin()),
                        formatPreValue(item.getPreMax(), pressureUnit),
                        formatPreValue(item.getPreMin(), pressureUnit)
                );
                csvWriter.write(line);
                csvWriter.newLine();
            }

            // Shown before the writer is closed, because closing happens when the try block exits.
            showAlert(Alert.AlertType.INFORMATION, resources.getString("history.export.alert.success"));

        } catch (IOException e) {
            // The stack trace goes to standard error, while the user sees only the localized
            // failure alert.
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, resources.getString("history.export.alert.fail"));
        }
    }

    private static String getHeaderLine(ResourceBundle resources) {
        SettingsManager settings = SettingsManager.getInstance();
        String tempUnit = settings.getEffectiveTempUnit();
        String pressureUnit = settings.getEffectivePressureUnit();

        // For example, a unit of "°F" gives the suffix " (°F)". Humidity always uses the fixed "
        // (%RH)".
        String tempSuffix = " (" + tempUnit + ")";
        String pressureSuffix = " (" + pressureUnit + ")";

        return String.join(",",
                resources.getString("history.export.header.deviceid"),
                resources.getString("history.export.header.devicemodel"),
                resources.getString("history.export.header.loggingname"),
                resources.getString("history.export.header.createtime"),
                resources.getString("history.export.header.readings"),
                resources.getString("history.export.header.maxtemp") + tempSuffix,
                resources.getString("history.export.header.mintemp") + tempSuffix,
                resources.getString("history.export.header.maxhum") + " (%RH)",
                resources.getString("history.export.header.minhum") + " (%RH)",
                resources.getString("history.export.header.maxpre") + pressureSuffix,
                resources.getString("history.export.header.minpre") + pressureSuffix
        );
    }

    /**
     * 格式化数值，处理null情况
     */
    private static String formatValue(Object value) {
        if (value == null) return "";
        String str = value.toString().trim();
        // Blank text and the word null in any letter case both become an empty cell, so " NULL "
        // returns "".
        return str.isEmpty() || "null".equalsIgnoreCase(str) ? "" : str;
    }

    /**
     * 格式化温度值
     */
    private static String formatTempValue(BigDecimal celsiusValue, boolean needFahrenheit, String unit) {
        if (celsiusValue == null) return "";
        BigDecimal finalValue = celsiusValue;
        if (needFahrenheit) {
            finalValue = DataInfoUtils.celsiusToFahrenheit(finalValue);
        }
        // Rounding happens after the conversion, so the Fahrenheit value keeps full precision
        // until this point; 25.04 in Celsius prints as "25.0".
        return finalValue.setScale(1, RoundingMode.HALF_UP).toString();
    }

    /**
     * 格式化湿度值
     */
    private static String formatHumValue(BigDecimal humValue) {
        if (humValue == null) return "";
        return humValue.setScale(1, RoundingMode.HALF_UP).toString();
    }

    /**
     * 格式化压力值
     */
    private static String formatPreValue(BigDecimal kpaValue, String targetUnitStr) {
        if (kpaValue == null) return "";
        PressureUnit targetUnit = PressureUnit.fromSymbol(targetUnitStr);
        BigDecimal convertedValue = targetUnit.convertFromKpa(kpaValue);
        // The stored kPa value is converted first and then rounded to one decimal.
        return convertedValue.setScale(1, RoundingMode.HALF_UP).toString();
    }

    /**
     * 显示提示框
     */
    private static void showAlert(Alert.AlertType type, String message) {
        ResourceBundle resources = LanguageUtils.getResourceBundle();
        Alert alert = new Alert(type, message);
        alert.setHeaderText(null);
        String titleKey;
        // INFORMATION and any other type not handled here get the success title.
        if (type == Alert.AlertType.ERROR) {
            titleKey = "history.export.title.error";
        } else if (type == Alert.AlertType.WARNING) {
            titleKey = "history.export.title.warning";
        } else {
            titleKey = "history.export.title.success";
        }
        alert.setTitle(resources.getString(titleKey));
        // The default buttons are replaced with a single localized confirm button, and showAndWait
        // blocks until the alert closes.
        alert.getButtonTypes().setAll(new ButtonType(resources.getString("config.alert.button.confirm")));
        alert.showAndWait();
    }

    /**
     * CSV转义处理
     */
    private static String escapeCsv(String value) {
        if (value == null || value.isEmpty()) return "";
        // For example, a"b,c becomes "a""b,c" with its quotes doubled and the whole value wrapped.
        // Only a comma, a double quote or LF triggers quoting; CR alone does not.
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
