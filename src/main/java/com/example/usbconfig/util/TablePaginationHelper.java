/*
 * Turns a JavaFX Pagination control into a page-number strip for a table that is fed a slice of a
 * full list. The Pagination's page factory slices allData into pages of rowsPerPage rows and
 * passes each slice to the consumer given to the constructor. The control's own page content is an
 * empty label. setData loads or replaces the list, and changing the page size calls refresh. The
 * jump field and button move the current index. The instance registers as a language listener so
 * its labels can be re-read from the resource bundle when the language changes.
 */
package com.example.usbconfig.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

/**
 * 表格分页助手类
 * 
 * 提供通用的表格分页功能，支持：
 * - 分页控件（Pagination）
 * - 页大小选择器（ChoiceBox）
 * - 跳转到指定页
 * - 国际化支持
 * - 数据分页显示
 * 
 * @param <T> 数据类型
 */
public class TablePaginationHelper<T> implements LanguageUtils.LanguageListener {

    private Pagination pagination;
    private ChoiceBox<Integer> pageSizeChoiceBox;
    private TextField pageInputField;
    private Button jumpButton;
    private Label pageInfoLabel;
    private Label pageSizeLabel;
    private Label pageLabel;
    private HBox container;

    // 分页参数
    private int rowsPerPage = 30; // 默认每页30条数据
    /**
     * Holds the caller's own list as passed to setData, not a copy, so later changes to that list
     * show up in the pages.
     */
    private List<T> allData = new ArrayList<>();
    private Consumer<List<T>> pageDataConsumer; // 页面数据消费者

    /**
     * 构造函数
     * 
     * @param pageDataConsumer 页面数据消费者，用于将当前页数据传递给表格
     */
    public TablePaginationHelper(Consumer<List<T>> pageDataConsumer) {
        this.pageDataConsumer = pageDataConsumer;
        // init builds every control before the listener is registered, so onLanguageChange never
        // finds null labels.
        init();
        LanguageUtils.addLanguageListener(this);
    }

    /**
     * 初始化分页控件
     */
    private void init() {
        // 创建分页控件
        pagination = new Pagination();
        // At most 7 page-number buttons are shown at once, however many pages exist.
        pagination.setMaxPageIndicatorCount(7);
        // The Pagination calls createPage with the index of the page to show, and that call is
        // where page data reaches the consumer.
        pagination.setPageFactory(this::createPage);

        // 创建页大小选择器
        pageSizeChoiceBox = new ChoiceBox<>();
        pageSizeChoiceBox.getItems().addAll(10, 20, 30, 50, 100);
        pageSizeChoiceBox.setValue(rowsPerPage);
        pageSizeChoiceBox.setStyle(
                "-fx-background-color: #FFFFFF; " +
                        "-fx-border-color: #BEBFC6; " +
                        "-fx-pref-height: 24px; " +
                        "-fx-border-radius: 4px; " +
                        "-fx-font-size: 14px; " +
                        "-fx-text-fill: #262A41;");
        pageSizeChoiceBox.setPrefWidth(70);
        // A new page size changes every page boundary, so refresh recomputes the page count and
        // goes back to the first page.
        pageSizeChoiceBox.setOnAction(event -> {
            rowsPerPage = pageSizeChoiceBox.getValue();
            refresh();
        });

        // 页码输入框
        pageInputField = new TextField();
        pageInputField.setPrefWidth(50);
        // Any edit that adds a non-digit is undone by restoring the previous text, so jump only
        // ever sees digits or an empty string.
        pageInputField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue.matches("\\d*")) {
                pageInputField.setText(oldValue);
            }
        });
        // Pressing Enter in the field and clicking the button both run the same jump logic.
        pageInputField.setOnAction(event -> jump());

        // 跳转按钮
        jumpButton = new Button();
        jumpButton.setOnAction(event -> jump());

        // 页面信息标签
        pageInfoLabel = new Label();

        // 标签不需要样式，使用CSS默认样式

        // 其他标签
        pageSizeLabel = new Label();
        pageLabel = new Label();

        // 创建容器
        container = new HBox(10,
                pageSizeLabel,
                pageSizeChoiceBox,
                pagination,
                pageLabel,
                pageInputField,
                jumpButton,
                pageInfoLabel);
        container.getStyleClass().add("pagination-container");
        container.setAlignment(Pos.CENTER);
        // Stays hidden until setData receives a non-empty list.
        container.setVisible(false);

        // 加载CSS样式文件
        String cssPath = getClass().getResource("/assets/style/pagination.css").toExternalForm();
        container.getStylesheets().add(cssPath);

        // 刷新标签文本
        updateLabels();
    }

    /**
     * 更新标签文本
     */
    private void updateLabels() {
        // Looked up again on every call so the current language's bundle is used; a missing key
        // makes getString throw MissingResourceException.
        ResourceBundle bundle = LanguageUtils.getResourceBundle();
        pageSizeLabel.setText(bundle.getString("history.pagination.pageSize"));
        pageLabel.setText(bundle.getString("history.pagination.page"));
        jumpButton.setText(bundle.getString("history.pagination.jump"));
    }

    @Override
    public void onLanguageChange() {
        updateLabels();
        // The info label has no translated text, but it is recomputed together with the labels so
        // both stay in step.
        updatePageInfo();
    }

    /**
     * 获取分页容器
     * 
     * @return HBox容器
     */
    public HBox getContainer() {
        return container;
    }

    /**
     * 重置到第一页（公共接口）
     * 如果当前已经是第一页且有数据，不触发 setPageIndex，避免产生不必要事件；
     */
    public void resetToFirstPage() {
        // Does nothing on empty data, or when the first page is already showing, so no page-change
        // event is fired for an index that would not change.
        if (!allData.isEmpty() && pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        }
    }

    /**
     * 设置数据
     * 
     * @param data 全量数据
     */
    public void setData(List<T> data) {
        // A null argument is treated like an empty list.
        this.allData = (data != null) ? data : new ArrayList<>();

        if (allData.isEmpty()) {
            if (container != null) {
                container.setVisible(false);
            }
            // 清空当前页数据
            pageDataConsumer.accept(new ArrayList<>());
            return;
        }

        // Rounds up so a partial last page still counts; for example, 61 rows at 30 per page gives
        // ceil(2.03) = 3 pages.
        int pageCount = (int) Math.ceil((double) allData.size() / rowsPerPage);
        pagination.setPageCount(pageCount);

        // 当前页超出范围时使用最后一页
        int currentPage = pagination.getCurrentPageIndex();
        // Keeps the index valid when the new list is shorter; for example, index 4 with a new
        // pageCount of 3 becomes 2.
        if (currentPage >= pageCount) {
            currentPage = Math.max(0, pageCount - 1);
            pagination.setCurrentPageIndex(currentPage);
        }

        // 手动触发createPage()来加载当前页数据（createPage会调用pageDataConsumer）
        createPage(currentPage);
        updatePageInfo();
        container.setVisible(true);
    }

    /**
     * 创建页面（分页工厂方法）
     */
    private Node createPage(int pageIndex) {
        // For example, page index 2 with 30 rows per page and 61 rows gives start 60 and end
        // min(90, 61) = 61, which is a single row.
        int start = pageIndex * rowsPerPage;
        int end = Math.min(start + rowsPerPage, allData.size());

        // 获取当前页数据
        List<T> pageData = allData.subList(start, end);

        // 将数据传递给表格（表格显示当前页数据）
        pageDataConsumer.accept(pageData);

        // 更新页面信息
        updatePageInfo();

        // 返回空内容（分页控件只显示页码）
        return new Label("");
    }

    /**
     * 刷新分页数据
     */
    private void refresh() {
        // Only hides the strip; unlike setData, it does not clear the consumer's rows.
        if (allData.isEmpty()) {
            container.setVisible(false);
            return;
        }

        // 更新页数
        int pageCount = (int) Math.ceil((double) allData.size() / rowsPerPage);
        pagination.setPageCount(pageCount);

        // 重置到第一页
        pagination.setCurrentPageIndex(0);

        updatePageInfo();
        container.setVisible(true);
    }

    /**
     * 更新页面信息标签
     */
    private void updatePageInfo() {
        // Pagination indices start at 0, so 1 is added for display.
        int currentPage = pagination.getCurrentPageIndex() + 1;
        int totalPages = pagination.getPageCount();
        int totalCount = allData.size();

        // 格式化显示为 "1/12 (361)"
        pageInfoLabel.setText(currentPage + "/" + totalPages + " (" + totalCount + ")");
    }

    /**
     * 跳转到指定页
     */
    private void jump() {
        String inputText = pageInputField.getText();
        if (inputText != null && !inputText.isEmpty()) {
            // The text listener allows only digits here, and the value is clamped below; for
            // example, 0 becomes page 1, and 99 with 3 pages becomes page 3, which is index 2.
            int targetPage = Integer.parseInt(inputText);
            int totalPages = pagination.getPageCount();

            // 限制页码范围
            if (targetPage < 1) {
                targetPage = 1;
            }
            if (targetPage > totalPages) {
                targetPage = totalPages;
            }

            // 设置当前页
            pagination.setCurrentPageIndex(targetPage - 1);

            // 清空输入框
            pageInputField.clear();
        }
    }
}
