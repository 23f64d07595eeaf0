/*
 * A JavaFX date picker that also carries a time of day, edited through a row of hour, minute and
 * second spinners added under the calendar popup. The inherited value property holds only the
 * date, while dateTimeValue holds the combined date-time that the rest of the class reads and
 * writes. Picking a date keeps the held time, and changing any spinner rebuilds the date-time from
 * the current date plus all three spinners. Editor text is rendered with formatter, which is
 * rebuilt each time DateFormatManager notifies its listeners. setDateTimeValue pushes an outside
 * value into the date, the editor and, once they exist, the spinners.
 */
package com.example.usbconfig.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.DatePickerSkin;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class DateTimePicker extends DatePicker {

    // 当前显示的日期时间
    private final ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>(null);
    // 原始存储的日期时间值
    private LocalDateTime rawDateTime = null;
    // 添加日期格式化器
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
            DateFormatManager.getInstance().getFormatString()
    );

    /**
     * Stay null until the popup is first laid out and createTimeSelector builds them, so every
     * reader checks for null first.
     */
    private Spinner<Integer> hourSpinner;
    private Spinner<Integer> minuteSpinner;
    private Spinner<Integer> secondSpinner;

    public DateTimePicker() {
        super();

        // 应用样式类
        getStyleClass().add("date-time-picker");

        // 设置转换器
        setConverter(new InternalConverter());

        // 监听日期格式管理器的变化
        DateFormatManager.getInstance().addListener(() -> {
            // Rebuilt from DateFormatManager's current pattern string on each change; the editor
            // text and InternalConverter both read this field.
            formatter = DateTimeFormatter.ofPattern(
                    DateFormatManager.getInstance().getFormatString()
            );
            // 刷新显示
            Platform.runLater(() -> {
                // Only refreshes a held value, so an empty editor stays empty after a format
                // change.
                if (dateTimeValue.get() != null) {
                    getEditor().setText(dateTimeValue.get().format(formatter));
                }
            });
        });

        // 修改样式设置
        setStyle("-fx-base: white; " +
                "-fx-accent: #13A33B; " + // 修改强调色
                "-fx-focus-color: #13A33B; " + // 修改焦点颜色
                "-fx-control-inner-background: white;");

        // 添加日期样式
        setDayCellFactory(createDayCellFactory());

        // 皮肤变化时应用自定义布局
        skinProperty().addListener((obs, oldSkin, newSkin) -> {
            // Only a DatePickerSkin exposes the popup content that applyCustomLayout extends.
            if (newSkin instanceof DatePickerSkin) {
                applyCustomLayout((DatePickerSkin) newSkin);
            }
        });

        // 每次显示弹窗前应用自定义布局
        setOnShowing(event -> {
            // Runs before every popup display; the TIME_PANEL marker check in applyCustomLayout
            // keeps this from adding a second time row.
            if (getSkin() instanceof DatePickerSkin) {
                applyCustomLayout((DatePickerSkin) getSkin());
            }
        });

        // 监听日期变化
        valueProperty().addListener((obs, oldDate, newDate) -> {
            if (newDate != null) {
                // Keeps the time already held and falls back to midnight when nothing is held;
                // holding 14:30:05 and picking another day gives that day at 14:30:05. The
                // spinners are not touched here.
                LocalDateTime newDateTime = LocalDateTime.of(
                        newDate,
                        dateTimeValue.get() != null ? dateTimeValue.get().toLocalTime() : LocalTime.of(0, 0, 0));
                dateTimeValue.set(newDateTime);
                Platform.runLater(() -> getEditor().setText(newDateTime.format(formatter)));
            }
        });

        // 默认设置为空
        getEditor().setText("");

        // 自定义日历按钮和输入框样式
        customizeCalendarIcon();
    }

    private void applyCustomLayout(DatePickerSkin skin) {
        // The cast assumes the skin's popup content is a VBox; the time row is appended as its
        // last child.
        VBox popupContent = (VBox) skin.getPopupContent();

        // 检查是否已经添加了时间选择器
        boolean hasTimeSelector = popupContent.getChildren().stream()
                .anyMatch(node -> node.getProperties().containsKey("TIME_PANEL"));

        if (!hasTimeSelector) {
            HBox timeSelector = createTimeSelector();
            // Marker key that applyCustomLayout searches for to detect an existing time row.
            timeSelector.getProperties().put("TIME_PANEL", true);
            popupContent.getChildren().add(timeSelector);
        }
    }

    private void customizeCalendarIcon() {
        // The lookups are deferred to a later FX pulse; if the arrow button or icon is not found
        // then, its styling is skipped and not retried.
        Platform.runLater(() -> {
            // 自定义日历按钮背景和图标
            StackPane calendarButton = (StackPane) lookup(".arrow-button");
            if (calendarButton != null) {
                // 设置按钮样式
                calendarButton.setStyle(
                    "-fx-background-color: white; " +
                    "-fx-background-insets: 1; " +
                    "-fx-background-radius: 0 4 4 0;"
                );

                // 查找并自定义日历图标
                Region calendarIcon = (Region) calendarButton.lookup(".calendar-icon");
                if (calendarIcon != null) {
                    calendarIcon.setStyle("-fx-background-color: #13A33B; -fx-min-width: 16px; -fx-min-height: 16px;");
                }
            }

            // 自定义输入框样式
            TextField editor = getEditor();
            editor.setStyle(
                "-fx-border-color: #BEBFC6; " +
                "-fx-border-width: 1; " +
                "-fx-border-radius: 4 0 0 4; " +
                "-fx-background-radius: 4 0 0 4; " +
                "-fx-background-color: white; " +
                "-fx-padding: 5;"
            );
        });
    }

    private Callback<DatePicker, DateCell> createDayCellFactory() {
        return datePicker -> new DateCell() {
            @Override
            public void updateItem(LocalDate date, boolean empty) {
                super.updateItem(date, empty);
                if (date != null && !empty) {
                    // Only the cell equal to the picker's current date gets the green highlight.
                    if (date.equals(datePicker.getValue())) {
                        setStyle("-fx-background-color: #13A33B; -fx-text-fill: white;");
                    } else {
                        setStyle("-fx-background-color: white; -fx-text-fill: black;");
                    }
                }
            }
        };
    }

    private HBox createTimeSelector() {
        // Spinners start from the held date-time, or at zero when none is held; each call replaces
        // all three spinner fields.
        LocalDateTime current = dateTimeValue.get();

        // 创建选择器
        hourSpinner = new Spinner<>(0, 23, current != null ? current.getHour() : 0);
        minuteSpinner = new Spinner<>(0, 59, current != null ? current.getMinute() : 0);
        secondSpinner = new Spinner<>(0, 59, current != null ? current.getSecond() : 0);

        // 设置各个选择器的外观
        setupSpinner(hourSpinner);
        setupSpinner(minuteSpinner);
        setupSpinner(secondSpinner);

        // 创建绿色的时间图标
        Region clockIcon = new Region();
        clockIcon.setStyle(
            "-fx-shape: \"M12 2C6.5 2 2 6.5 2 12s4.5 10 10 10 10-4.5 10-10S17.5 2 12 2zm0 18c-4.41 0-8-3.59-8-8s3.59-8 8-8 8 3.59 8 8-3.59 8-8 8zm.5-13H11v6l5.2 3.2.8-1.3-4.5-2.7V7z\"; " +
            "-fx-background-color: #13A33B;"
        );
        // Min, pref and max are all set so the layout cannot stretch or shrink the icon away from
        // 14 by 14.
        clockIcon.setMinSize(14, 14);
        clockIcon.setPrefSize(14, 14);
        clockIcon.setMaxSize(14, 14);

        // 将图标放入一个容器中，添加右侧 padding
        StackPane iconContainer = new StackPane(clockIcon);
        iconContainer.setPadding(new Insets(0, 5, 0, 0));  // 设置右侧 padding 为 5px

        // 创建时间控件的容器
        HBox timeBox = new HBox(5, iconContainer, hourSpinner, createColon(), minuteSpinner, createColon(), secondSpinner);
        timeBox.setAlignment(Pos.CENTER);
        timeBox.setStyle("-fx-padding: 10; -fx-background-color: white; " +
                         "-fx-border-color: #E0E0E0; " +
                         "-fx-border-width: 1 0 0 0;"); // 只在顶部添加边框
        timeBox.setMinHeight(50); // 设置最小高度

        return timeBox;
    }

    private void setupSpinner(Spinner<Integer> spinner) {
        spinner.setPrefWidth(75);
        spinner.setPrefHeight(30);
        spinner.setEditable(true);

        // 设置spinner整体样式
        spinner.setStyle(
            "-fx-background-color: white;" +
            "-fx-border-color: #DCDDE2;" +
            "-fx-border-radius: 4;" +
            "-fx-background-radius: 4;" +
            "-fx-body-color: white;" +
            "-fx-mark-color: #13A33B;"
        );

        // 添加样式来修改增减按钮的外观
        Platform.runLater(() -> {
            // 设置上箭头按钮样式
            spinner.lookupAll(".increment-arrow-button").forEach(node -> {
                node.setStyle("-fx-background-color: transparent; " +
                            "-fx-background-insets: 0; " +
                            "-fx-padding: 2; " +
                            "-fx-background-radius: 0 4 0 0;");
            });

            // 设置下箭头按钮样式
            spinner.lookupAll(".decrement-arrow-button").forEach(node -> {
                node.setStyle("-fx-background-color: transparent; " +
                            "-fx-background-insets: 0; " +
                            "-fx-padding: 2; " +
                            "-fx-background-radius: 0 0 4 0;");
            });

            // 修改箭头图标颜色
            spinner.lookupAll(".increment-arrow, .decrement-arrow").forEach(node -> {
                node.setStyle("-fx-background-color: #13A33B; " +
                            "-fx-scale-x: 0.7; " +
                            "-fx-scale-y: 0.7;");
            });

            // 设置边框样式
            Node leftBorder = spinner.lookup(".spinner-label");
            if (leftBorder != null) {
                leftBorder.setStyle("-fx-border-color: transparent; " +
                                  "-fx-background-color: transparent;");
            }
        });

        // 设置输入框样式
        spinner.getEditor().setStyle(
            "-fx-background-color: transparent;" +
            "-fx-alignment: CENTER;" +
            "-fx-padding: 0;" +
            "-fx-font-size: 13px;"
        );

        // 监听值变化
        spinner.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Any single spinner change rebuilds the whole date-time from all three spinners. When
            // setDateTimeValue moves 08:15:00 to 10:40:30, this fires three times: 10:15:00, then
            // 10:40:00, then 10:40:30.
            syncDateTime();
        });

        // 添加鼠标滚轮支持
        spinner.setOnScroll(event -> {
            // A positive wheel delta steps up; zero or negative deltas step down.
            if (event.getDeltaY() > 0) {
                spinner.increment();
            } else {
                spinner.decrement();
            }
        });
    }

    private Label createColon() {
        Label colon = new Label(":");
        colon.getStyleClass().add("time-colon");
        return colon;
    }

    private void syncDateTime() {
        LocalDate date = getValue();
        // Without a date there is nothing to attach a time to, so spinner changes are ignored
        // until a date is picked.
        if (date == null) return;

        // Missing spinners count as zero; in practice all three are created together.
        LocalTime time = LocalTime.of(
                hourSpinner != null ? hourSpinner.getValue() : 0,
                minuteSpinner != null ? minuteSpinner.getValue() : 0,
                secondSpinner != null ? secondSpinner.getValue() : 0
        );

        dateTimeValue.set(LocalDateTime.of(date, time));
        // 使用格式化器更新显示
        getEditor().setText(dateTimeValue.get().format(formatter));
    }

    public void setDateTimeValue(LocalDateTime dateTime) {
        // The valueProperty listener ignores a null date, so dateTimeValue and the editor text are
        // cleared here explicitly.
        if (dateTime == null) {
            rawDateTime = null;
            dateTimeValue.set(null);
            setValue(null);
            Platform.runLater(() -> getEditor().setText(""));
            return;
        }

        // Setting dateTimeValue before setValue means the date listener reads this same time back
        // and rebuilds an identical date-time instead of mixing the new date with the old time.
        dateTimeValue.set(dateTime);
        // 使用格式化器更新显示
        setValue(dateTime.toLocalDate());
        Platform.runLater(() -> {
            getEditor().setText(dateTime.format(formatter));
            // Only hourSpinner is checked because createTimeSelector assigns all three spinners in
            // one call.
            if (hourSpinner != null) {
                hourSpinner.getValueFactory().setValue(dateTime.getHour());
                minuteSpinner.getValueFactory().setValue(dateTime.getMinute());
                secondSpinner.getValueFactory().setValue(dateTime.getSecond());
            }
        });
    }

    /**
     * Records the value in rawDateTime and then hands it to setDateTimeValue; both branches pass
     * the same argument, and a null one clears rawDateTime again there.
     */
    public void setRawDateTimeValue(LocalDateTime rawDateTime) {
        this.rawDateTime = rawDateTime;
        if (rawDateTime == null) {
            setDateTimeValue(null);
            return;
        }
        setDateTimeValue(rawDateTime);
    }

    public LocalDateTime getDateTimeValue() {
        // Returns the combined value, or null when nothing has been picked or set.
        return dateTimeValue.get();
    }

    // 内部转换器，处理空值情况
    class InternalConverter extends StringConverter<LocalDate> {
        /**
         * Ignores the date argument and renders the full held date-time, so the editor shows the
         * time as well as the date.
         */
        @Override
        public String toString(LocalDate date) {
            return dateTimeValue.get() != null ?
                    dateTimeValue.get().format(formatter) : "";
        }

        @Override
        public LocalDate fromString(String string) {
            // Parsing uses the current pattern; on success the typed time is stored along with the
            // date. Any exception, including text the pattern cannot parse into a full date-time,
            // returns the current date and leaves dateTimeValue unchanged.
            try {
                LocalDateTime dateTime = LocalDateTime.parse(string, formatter);
                dateTimeValue.set(dateTime);
                return dateTime.toLocalDate();
            } catch (Exception e) {
                return getValue();
            }
        }
    }
}
