/*
 * Builds a PDF report that compares several recorded data sets and then asks the user where to
 * save it. The first page, and any overflow pages, hold the comparison details, a device table and
 * summary tables for temperature, humidity and pressure. A separate page holds a JFreeChart line
 * chart and a legend drawn with PDFBox. exportBatchPDF is the only public entry: it stores the
 * bundle, the comparison data and a new PDDocument in fields, then calls the drawing methods in a
 * fixed order. Those methods share the contentStream field and the currentY cursor, which moves
 * downward in PDF points; checkPageOverflow and createNewPage replace the stream and reset the
 * cursor when a page fills. Because all per-export state lives in fields, one export must finish
 * before another starts on the same instance.
 */
package com.example.usbconfig.util;

import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.dto.DataCompareDTO;
import com.example.usbconfig.dto.DataPointDTO;
import com.example.usbconfig.dto.DeviceInfoDTO;
import com.example.usbconfig.dto.HistoryInfoDTO;
import com.example.usbconfig.enums.PressureUnit;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.sql.DeviceDataRepository;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * 多对比数据详情的PDF导出工具
 *
 * 功能规范：
 * 1. 页头：LOGO、大标题、创建时间、时间格式与时区。
 * 2. 表格：对比信息、涉及设备列表、温度/湿度/压力汇总。
 * 3. 压力曲线：PRE_V1 协议取 pressure 字段（无效时回退 humidity 字段），按 kPa 换算为用户选择的显示单位输出。
 * 4. 表 3 (历史记录信息)：包含“压力信息”板块。
 */

public class BatchPdfExport {

    /**
     * Language bundle for every label and the dialog title; exportBatchPDF assigns it before any
     * drawing method reads it.
     */
    private ResourceBundle bundle;
    /**
     * Comparison metadata, which may be null; the compare section then prints "--" and the file
     * name falls back to "BatchReport".
     */
    private DataCompareDTO compareDTO;

    /** PDF 文档对象 */
    private PDDocument document;
    /** 当前页的内容流 */
    private PDPageContentStream contentStream;
    /** 纵向坐标游标 */
    private float currentY;
    /** 粗体/普通字体 */
    private PDFont fontBold, fontReg;
    /** PDF 安全策略 */
    private StandardProtectionPolicy pdfPolicy;

    /**
     * Fifteen base colors picked by series index modulo 15 in getAwtHSBColor, so the chart line
     * and the legend square for record i resolve to the same entry.
     */
    private static final String[] PROFESSIONAL_PALETTE = {
            "#5470c6", "#91cc75", "#fac858", "#ee6666", "#73c0de",
            "#3ba272", "#fc8452", "#9a60b4", "#ea7ccc", "#2f4554",
            "#61a0a8", "#d48265", "#c23531", "#749f83", "#ca8622"
    };

    /**
     * 导出批量对比 PDF 主入口
     * @param bundle 语言资源包
     * @param batchData 批量数据（Key 为历史记录信息，Value 为原始数据点）
     * @param compareDTO 对比元数据（时间范围、名称等）
     */
    public void exportBatchPDF(ResourceBundle bundle, Map<HistoryInfoDTO, List<DataPointDTO>> batchData,
                               DataCompareDTO compareDTO) throws IOException {
        // The fields are filled first because the helpers read them instead of taking parameters.
        this.bundle = bundle;
        this.compareDTO = compareDTO;
        // The document must exist before initPdfSettings loads fonts into it; the finally block
        // closes it on every path, including a cancelled dialog or an exception.
        this.document = new PDDocument();

        try {
            // 1. 初始化字体、加密配置
            initPdfSettings();
            // 2. 创建第一页并绘制所有表格数据
            createNewPage(bundle, true);
            // 3. 依次绘制各数据板块
            drawCompareSection(); // 绘制对比基础信息
            // Dashed separator under the compare section at the fixed height 680, spanning x 39 to
            // 544 like the page frame from createNewPage.
            contentStream.setLineDashPattern(new float[]{2, 2}, 0); // 虚线
            contentStream.setLineWidth(0.2f); // 设置线宽
            PdfUtils.drawHorizontalLine(contentStream, 39, 544, 680); // 综述底部横线
            // An empty dash array restores solid strokes for what follows; the 0.2 line width
            // stays in effect.
            contentStream.setLineDashPattern(new float[]{}, 0);
            // drawCompareSection writes at absolute positions and leaves currentY untouched, so
            // the cursor is placed just below the separator by hand before the cursor-driven
            // sections start.
            currentY = 665;
            drawDeviceSection(batchData);     // 绘制涉及设备表格
            contentStream.setLineDashPattern(new float[]{2, 2}, 0); // 虚线
            contentStream.setLineWidth(0.2f); // 设置线宽
            // This divider follows currentY because the device table length varies; if the table
            // broke the page, the divider lands on the overflow page.
            PdfUtils.drawHorizontalLine(contentStream, 39, 544, currentY); // 涉及设备底部横线
            contentStream.setLineDashPattern(new float[]{}, 0);
            // Leaves 15 points between the divider and the record heading.
            currentY -= 15;
            drawRecordSection(batchData);     // 绘制温/湿/压汇总记录
            // 4. 关闭绘制记录页
            contentStream.close();
            // 5. 创建单独的图表页
            PDPage chartPage = new PDPage(PDRectangle.A4);
            // The chart page is added directly rather than through createNewPage, so it gets no
            // header, no dashed frame and no cursor reset; drawChartPage writes its own footer.
            document.addPage(chartPage);
            try (PDPageContentStream chartStream = new PDPageContentStream(document, chartPage)) {
                // Pointing the field at the chart stream lets drawChartPage and the writing
                // helpers, which use contentStream, draw on this page. try-with-resources closes
                // the stream before saveToFile writes the document.
                this.contentStream = chartStream;
                drawChartPage(chartStream, bundle, batchData);
            }

            // 6. 弹出文件选择框并保存文件
            saveToFile();
        } finally {
            // 确保文档句柄被关闭
            if (document != null) document.close();
        }
    }

    /**
     * 初始化 PDF 基础配置
     */
    private void initPdfSettings() throws IOException {
        // 设置访问权限：禁止修改
        AccessPermission perm = new AccessPermission();
        // Only modification is forbidden; every other permission keeps the AccessPermission
        // default.
        perm.setCanModify(false);
        // With an empty user password the PDF opens without a prompt, and the owner password
        // governs the restrictions. The policy is only stored here; saveToFile applies it right
        // before saving.
        pdfPolicy = new StandardProtectionPolicy("OWNER_PASSWORD", "", perm);

        // 加载字重：粗体用于标题，常规体用于表格
        fontBold = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-85-Bold.ttf"), true);
        // The third argument embeds only the glyphs actually used. Both fonts must be loaded
        // before createNewPage, because the footer is written with fontReg.
        fontReg = PDType0Font.load(document, getClass().getResourceAsStream("/assets/font/AlibabaPuHuiTi-3-55-Regular.ttf"), true);
    }

    /**
     * 创建新页面并初始化页眉页脚
     */
    private void createNewPage(ResourceBundle bundle, boolean withHeader) throws IOException {
        // A4 is 595 by 842 points, and every coordinate in this class assumes that size.
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        // The new stream replaces the field, so the previous page's stream must already be closed;
        // checkPageOverflow and exportBatchPDF do this before calling here.
        contentStream = new PDPageContentStream(document, page);

        // Only the first page is created with the header; overflow pages skip it.
        if (withHeader) {
            // 绘制顶部 LOGO、大标题等基础修饰
            drawBaseDecorations(bundle);
        }
        // Every page created here gets the footer, including overflow pages without a header.
        PdfUtils.writeFooter(contentStream, fontReg);

        // 注释：利用 currentY 在各绘制方法中进行动态换页判断
        // 注释：绘制辅助线框，设为虚线
        float height = withHeader ? 689f : 730f; // 有页眉时线框高度较小
        // Example: on the first page the frame spans y 40 to 729 (40 plus 689), just under the
        // header line at 734, and writing starts at 710. On later pages the frame reaches 770 and
        // writing starts at 755.
        float startY = withHeader ? 710f : 755f; // 起始 Y 坐标
        contentStream.setLineWidth(0.2f);         // 设置细线
        contentStream.setLineDashPattern(new float[]{2, 2}, 0); // 虚线

        // The frame runs from x 39 to 544 (39 plus 505), matching the divider lines drawn in
        // exportBatchPDF.
        contentStream.addRect(39, 40, 505, height);
        contentStream.stroke();

        // Solid strokes are restored so later lines on this page are not dashed unless a caller
        // switches again.
        contentStream.setLineDashPattern(new float[]{}, 0); // 恢复为实线

        // Resetting the cursor here lets callers continue at the top of the new page after a
        // break.
        currentY = startY;
    }

    /**
     * 检查页面剩余空间，不足时换页
     */
    private boolean checkPageOverflow(float neededHeight) throws IOException {
        // 页底安全边距设为 50点
        if (currentY - neededHeight < 50) {
            // The old stream is closed first, since createNewPage overwrites the field with the
            // new page's stream.
            contentStream.close();
            // Overflow pages never get the header, so content resumes at y 755.
            createNewPage(bundle, false);
            // true tells callers a break happened, so they can repeat a table header or title.
            // Example: currentY 70 with neededHeight 30 gives 40, below 50, so a new page starts
            // and currentY becomes 755.
            return true;
        }
        return false;
    }

    /**
     * 绘制表格头行
     */
    private void drawDeviceTableHeader(float x1, float x2, float x3, float x4) throws IOException {
        // Writes at the current cursor without moving it; callers subtract the row height
        // afterwards. The column x values come from drawDeviceSection.
        PdfUtils.writeText(contentStream, fontReg, 7.5f, x1, currentY, bundle.getString("pdf.recordName"));
        PdfUtils.writeText(contentStream, fontReg, 7.5f, x2, currentY, bundle.getString("pdf.serialNumber"));
        PdfUtils.writeText(contentStream, fontReg, 7.5f, x3, currentY, bundle.getString("pdf.deviceModel"));
        PdfUtils.writeText(contentStream, fontReg, 7.5f, x4, currentY, bundle.getString("pdf.recordCount"));
    }

    /**
     * 绘制汇总统计表头行
     */
    private void drawRecordTableHeader(float x1, float x2, float x3, float x4, float x5, float x6, float x7) throws IOException {
        // Seven captions for the columns laid out in drawSingleDataSection; like the device
        // header, it leaves currentY unchanged.
        PdfUtils.writeText(contentStream, fontReg, 6.5f, x1, currentY, bundle.getString("pdf.recordName"));
        PdfUtils.writeText(contentStream, fontReg, 6.5f, x2, currentY, bundle.getString("pdf.maxTime"));
        PdfUtils.writeText(contentStream, fontReg, 6.5f, x3, currentY, bundle.getString("pdf.max"));
        PdfUtils.writeText(contentStream, fontReg, 6.5f, x4, currentY, bundle.getString("pdf.minTime"));
        PdfUtils.writeText(contentStream, fontReg, 6.5f, x5, currentY, bundle.getString("pdf.min"));
        PdfUtils.writeText(contentStream, fontReg, 6.5f, x6, currentY, bundle.getString("pdf.average"));
        PdfUtils.writeText(contentStream, fontReg, 6.5f, x7, currentY, bundle.getString("pdf.difference"));
    }

    /**
     * 页眉修饰元素
     */
    private void drawBaseDecorations(ResourceBundle bundle) throws IOException {
        // LOGO
        // 在页面的 (460, 750) 画一个 Logo
        PdfUtils.drawLogo(document, contentStream, "/assets/image/icon/demo_logo.png", 460f, 750f);

        // 正式大标题
        PdfUtils.writeText(contentStream, fontBold, 34, 37, 769,
                bundle.getString("pdf.title"));

        // 处理时区设置（UTC 前缀转为 ZoneId 可识别的 GMT 前缀）
        String tzId = DateFormatManager.getInstance().getEffectiveTimezone();
        // The rewrite happens only when the id starts with "UTC", and then every "UTC" in it
        // becomes "GMT", e.g. "UTC+08:00" becomes "GMT+08:00". Other ids reach ZoneId.of
        // unchanged, and an id it rejects throws.
        String safePzId = tzId.startsWith("UTC") ? tzId.replace("UTC", "GMT") : tzId;
        // The creation time is the current moment in the application's effective zone, not the JVM
        // default.
        LocalDateTime mt = LocalDateTime.now(ZoneId.of(safePzId));

        // 左侧标识：创建时间
        String time_ = mt.format(DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString()));
        // The header line sits at 734, above the first-page frame top at 729.
        PdfUtils.writeText(contentStream, fontReg, 7, 44, 734,
                bundle.getString("pdf.fileCreatAt") + ": " + time_);

        // 中部标识：时间格式
        String timeZoneFormatPattern = DateFormatManager.getInstance().getFormatString().replace("yy", "YY")
                .replace("MM", "MM")
                .replace("dd", "DD")
                .replace("HH", "HH")
                .replace("mm", "MM")
                .replace("ss", "SS");

        // The displayed pattern is an upper-case guide, e.g. "yyyy-MM-dd HH:mm:ss" becomes
        // "YYYY-MM-DD HH:MM:SS". Months and minutes both read MM, since the month step changes
        // nothing and minutes are rewritten later. The zone label next to it prints the raw id,
        // not the GMT form.
        PdfUtils.writeText(contentStream, fontReg, 7, 197, 734,
                "[" + timeZoneFormatPattern + "]");

        // 绘制当前生效的时区
        PdfUtils.writeText(contentStream, fontReg, 7, 350, 734,
                "[" + tzId + "]");
    }

    /**
     * 绘制独立图表页。
     * XYDataset 构建 -> JFreeChart(BufferedImage) -> PDImageXObject(PDF Stream)
     */
    private void drawChartPage(PDPageContentStream stream, ResourceBundle bundle, Map<HistoryInfoDTO, List<DataPointDTO>> batchData) throws IOException {
        // Uses the field, which exportBatchPDF has pointed at the same stream that arrives as the
        // stream parameter.
        PdfUtils.writeFooter(contentStream, fontReg); // 图表页单独绘制页脚

        // The heading sits at 770; this page has no frame.
        PdfUtils.writeText(contentStream, fontBold, 10.5f, 49, 770, bundle.getString("compare.chart"));

        // 创建 JFreeChart 并转换为 PDImageXObject
        BufferedImage chartImage = createComparisonChart(batchData);
        // LosslessFactory keeps the pixel data without lossy compression, so thin lines and tick
        // labels stay sharp.
        PDImageXObject pdImage = LosslessFactory.createFromImage(document, chartImage);

        // 图表区域设定：左对齐、宽度 500、高度 310
        float chartWidth = 500;
        float chartHeight = 310;
        // The 1200 by 700 pixel image is scaled into 500 by 310 points with its lower left corner
        // at (49, 440), so it reaches y 750. The aspect ratios differ (about 1.71 against 1.61),
        // so the picture is stretched slightly in height.
        contentStream.drawImage(pdImage, 49, 440f, chartWidth, chartHeight); // 缩放填充

        // 绘制自定义 Legend（图例）
        drawChartLegend(stream, batchData);
    }

    /**
     * 构建温度/湿度/压力三组时间序列并生成对比图表图像。
     * <p>
     * 温度使用左侧主 Y 轴，湿度与压力使用右侧副 Y 轴；每条记录的数据点按其设备时区转换为绝对时间。
     * </p>
     */
    private BufferedImage createComparisonChart(Map<HistoryInfoDTO, List<DataPointDTO>> batchData) {
        // S holds temperature series, S_H humidity and S_P pressure. Each record adds exactly one
        // series to each, so series index i means the same record in all three collections and in
        // the legend.
        final TimeSeriesCollection S = new TimeSeriesCollection();
        final TimeSeriesCollection S_H = new TimeSeriesCollection();
        final TimeSeriesCollection S_P = new TimeSeriesCollection();
        // Counter used only for the fallback labels "S0", "S1" and so on.
        int idx_ = 0;
        // Earliest and latest timestamps over all records, used later for the time axis range.
        Date globalMin = null; Date globalMax = null;

        // 获取当前温度展示单位
        String tNowUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // Only the exact symbol "°F" switches to Fahrenheit; any other setting plots the stored
        // values unchanged.
        boolean isFahrenheit = "°F".equals(tNowUnit);

        // 获取压力单位
        String pNowUnit = SettingsManager.getInstance().getEffectivePressureUnit();
        // Pressure values are converted from kPa to this unit point by point below.
        PressureUnit targetUnit = PressureUnit.fromSymbol(pNowUnit);

        // Caches one device time zone per record id, so a repeated id is queried only once.
        Map<Integer, String> deviceTimeZones = new HashMap<>();
        for (HistoryInfoDTO info : batchData.keySet()) {
            if (!deviceTimeZones.containsKey(info.getId())) {
                try {
                    DeviceInfoDTO deviceInfo = DeviceDataRepository.queryDeviceInfo(info.getId());
                    // A missing device, a null or empty zone, or any exception falls back to the
                    // JVM default zone, so one failed lookup does not abort the export.
                    if (deviceInfo != null && deviceInfo.getTimeZone() != null && !deviceInfo.getTimeZone().isEmpty()) {
                        deviceTimeZones.put(info.getId(), deviceInfo.getTimeZone());
                    } else {
                        deviceTimeZones.put(info.getId(), ZoneId.systemDefault().getId());
                    }
                } catch (Exception e) {
                    deviceTimeZones.put(info.getId(), ZoneId.systemDefault().getId());
                }
            }
        }

        // drawChartLegend walks the same map; legend colors line up with the series only because
        // both loops visit the unchanged map in the same order.
        for (Map.Entry<HistoryInfoDTO, List<DataPointDTO>> entry : batchData.entrySet()) {
            HistoryInfoDTO info = entry.getKey();
            // 判断是否为 PRE_V1
            boolean isV1 = info.getProtocolType() == ProtocolType.PRE_V1;

            // 提前解析设备所属的时区
            String devTzId = deviceTimeZones.getOrDefault(info.getId(), ZoneId.systemDefault().getId());
            // Same "UTC" to "GMT" rewrite as the header, but only the first three characters are
            // replaced, e.g. "UTC-05:00" becomes "GMT-05:00".
            String safeZoneId = devTzId.startsWith("UTC") ? "GMT" + devTzId.substring(3) : devTzId;
            ZoneId devZoneId = ZoneId.of(safeZoneId);

            // Labels need not be unique; the fallback uses the map position.
            String label = info.getDataName() != null ? info.getDataName() : "S" + idx_;

            // 初始化三条独立的序列流
            final TimeSeries sT = new TimeSeries(label + "-T"),
                    sH = new TimeSeries(label + "-H"),
                    sP = new TimeSeries(label + "-P");;

            // A null list still adds three empty series, which keeps the index alignment across
            // the three collections.
            List<DataPointDTO> data = entry.getValue();
            if (data != null) {
                for (DataPointDTO dp : data) {
                    // XYDataset 需要绝对时间戳，利用设备时区进行转换
                    Date realPointDate = Date.from(dp.getDataTime().atZone(devZoneId).toInstant());

                    // 使用 Millisecond 类精确到毫秒
                    Millisecond mS = new Millisecond(realPointDate);
                    // The time span covers every point, including points whose values are all
                    // filtered out.
                    if (globalMin == null || realPointDate.before(globalMin)) globalMin = realPointDate;
                    if (globalMax == null || realPointDate.after(globalMax)) globalMax = realPointDate;

                    // 温度序列填充，过滤负值、特殊值和 null
                    if (dp.getTemperature() != null && dp.getTemperature().doubleValue() > -0.1 &&
                            PdfUtils.getSpecialValueType(dp.getTemperature()) == null) {
                        // Reached only for non-null values above -0.1 that PdfUtils does not
                        // classify as special; e.g. -0.05 is drawn, while -0.1 and -3.2 become
                        // gaps.
                        double tV = dp.getTemperature().doubleValue();
                        if (isFahrenheit) {
                            tV = DataInfoUtils.celsiusToFahrenheit(dp.getTemperature()).doubleValue();
                        }
                        // addOrUpdate replaces the value when two points fall in the same
                        // millisecond, so the later point in the list wins.
                        sT.addOrUpdate(mS, tV);
                    } else {
                        // A null value makes the renderer break the line here instead of joining
                        // across the gap.
                        sT.addOrUpdate(mS, (Number)null); // JFreeChart 自动处理中断
                    }

                    // 湿度序列填充 (处理空点)
                    if (!isV1 && dp.getHumidity() != null && PdfUtils.getSpecialValueType(dp.getHumidity()) == null) {
                        // PRE_V1 records never draw humidity: their humidity column feeds the
                        // pressure fallback, and their humidity series holds only nulls.
                        sH.addOrUpdate(mS, dp.getHumidity().doubleValue());
                    } else {
                        sH.addOrUpdate(mS, (Number)null);
                    }

                    // 压力数据抉择，并过滤无效点
                    BigDecimal drawP = null;
                    // For records of any other protocol drawP stays null, so their pressure series
                    // contains only gaps.
                    if (isV1) {
                        if (dp.getPressure() != null && PdfUtils.getSpecialValueType(dp.getPressure()) == null) {
                            drawP = dp.getPressure();
                        } else if (dp.getHumidity() != null && PdfUtils.getSpecialValueType(dp.getHumidity()) == null) {
                            // Fallback example: a PRE_V1 point with a special pressure value and a
                            // valid humidity value plots the humidity value as pressure.
                            drawP = dp.getHumidity();
                        }
                    }

                    if (drawP != null) {
                        // drawP is taken as kPa and converted to the display unit.
                        double tP = targetUnit.convertFromKpa(drawP).doubleValue();
                        sP.addOrUpdate(mS, tP);
                    } else {
                        sP.addOrUpdate(mS, (Number)null);
                    }
                }
            }
            // Series are added even when every value is null, so the humidity and pressure axes
            // below are created whenever at least one record exists.
            S.addSeries(sT);
            S_H.addSeries(sH);
            S_P.addSeries(sP);
            idx_++;
        }

        // 基础图表
        JFreeChart chart = ChartFactory.createTimeSeriesChart(null, null, null, S);
        // The factory places S in dataset 0 with a DateAxis domain and a NumberAxis range, which
        // the casts here and below rely on.
        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);

        // Y主轴 - 温度模式
        NumberAxis tempAxis = (NumberAxis) plot.getRangeAxis();
        // Auto range without zero and with 5% margins, so readings of 27 to 31 degrees fill the
        // height.
        configureAxis(tempAxis, "Temperature (" + tNowUnit + ")", 0.05);
        // 左侧轴
        plot.setRangeAxisLocation(0, org.jfree.chart.axis.AxisLocation.BOTTOM_OR_LEFT);
        // 开启线段，禁用散点（避免密集数据点遮挡）
        plot.setRenderer(0, createRenderer(S.getSeriesCount(), 0));

        // Y轴 - 湿度模式
        if (S_H.getSeriesCount() > 0) {
            // Humidity uses a fixed 0 to 105 range, leaving a little space above 100.
            NumberAxis humAxis = new NumberAxis("Humidity");
            humAxis.setRange(0, 105);
            humAxis.setNumberFormatOverride(new DecimalFormat("0.0"));
            // 设置 Tick 字体
            humAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
            // 标签间距
            humAxis.setLabelInsets(new RectangleInsets(2, 5, 2, 5));
            humAxis.setTickLabelInsets(new RectangleInsets(2, 5, 2, 5));

            plot.setRangeAxis(1, humAxis);
            plot.setRangeAxisLocation(1, org.jfree.chart.axis.AxisLocation.BOTTOM_OR_RIGHT);
            plot.setDataset(1, S_H);
            // Mapping dataset 1 to axis 1 scales humidity on its own right-hand axis instead of
            // the temperature axis.
            plot.mapDatasetToRangeAxis(1, 1);
            // Type 1 gives dashed, paler lines; humidity and pressure of the same record share one
            // color.
            plot.setRenderer(1, createRenderer(S_H.getSeriesCount(), 1));
        }

        // Y轴 - 压力模式
        if (S_P.getSeriesCount() > 0) {
            String pressureLabel = "Pressure (" + pNowUnit + ")";

            NumberAxis pAxis = new NumberAxis(pressureLabel);

            // 动态范围计算
            double minY = Double.POSITIVE_INFINITY;
            // The pressure range is computed by hand from S_P alone; NaN minimums or maximums, as
            // from series without values, are skipped.
            double maxY = Double.NEGATIVE_INFINITY;

            // 只遍历压力数据集 S_P
            for (int i = 0; i < S_P.getSeriesCount(); i++) {
                TimeSeries series = S_P.getSeries(i);
                if (series.getItemCount() > 0) {
                    double sMin = series.getMinY();
                    double sMax = series.getMaxY();
                    if (!Double.isNaN(sMin)) minY = Math.min(minY, sMin);
                    if (!Double.isNaN(sMax)) maxY = Math.max(maxY, sMax);
                }
            }

            // Still infinite only when no record has a plottable pressure; the axis then keeps its
            // automatic range.
            if (minY != Double.POSITIVE_INFINITY) {
                // Example: minimum 100.0 and maximum 102.0 give a margin of 0.2, which is raised
                // to 1.0, so the axis runs from 99.0 to 103.0. A range of 90 to 110 gives a margin
                // of 2 and an axis from 88 to 112.
                double margin = (maxY - minY) * 0.1; // 自动缩放 10% margin

                // 数据极度平稳时，保证至少 1.0 的边距
                if (margin < 1.0) margin = 1.0;

                pAxis.setRange(minY - margin, maxY + margin);
                pAxis.setAutoRange(false);  // 手动范围
            }

            // 右侧压力轴
            pAxis.setNumberFormatOverride(new DecimalFormat("0.0"));
            // 设置 Tick 字体
            pAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
            // 标签间距
            pAxis.setLabelInsets(new RectangleInsets(2, 5, 2, 5));
            pAxis.setTickLabelInsets(new RectangleInsets(2, 5, 2, 5));

            plot.setRangeAxis(2, pAxis);
            // Both extra axes use BOTTOM_OR_RIGHT, so humidity and pressure axes stand side by
            // side on the right.
            plot.setRangeAxisLocation(2, org.jfree.chart.axis.AxisLocation.BOTTOM_OR_RIGHT);
            plot.setDataset(2, S_P);
            // Dataset 2 is mapped to axis 2 so pressure is not scaled against the temperature
            // axis.
            plot.mapDatasetToRangeAxis(2, 2);
            plot.setRenderer(2, createRenderer(S_P.getSeriesCount(), 1));
        }

        // X轴 (时间轴) 范围优化，解决单点数据点居中问题
        DateAxis timeAxis = (DateAxis) plot.getDomainAxis();
        // Both stay null when no record has data points, and the time axis then keeps its
        // automatic range.
        if (globalMin != null && globalMax != null) {
            // Example: a single point gives a span of 0, raised to one hour (3,600,000 ms). The
            // pad is span / 50 = 72,000 ms, so the point has 72 seconds on each side. A 10-hour
            // span gets 12 minutes of padding.
            long timeSpan = globalMax.getTime() - globalMin.getTime();
            // 时间跨度不足 1 小时时，按 1 小时计算
            if (timeSpan < 3600_000) timeSpan = 3600_000;

            // 在左右各留 2% 的 Padding
            long pad = timeSpan / 50;
            timeAxis.setRange(new Date(globalMin.getTime() - pad), new Date(globalMax.getTime() + pad));
        }
        // 获取当前应用层设置的日期格式
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormatManager.getInstance().getFormatString()) {
            {
                // 按当前生效的时区显示轴标签
                setTimeZone(DateFormatManager.getInstance().getEffectiveTimeZoneObj());
            }
        };
        // The anonymous subclass's initializer sets the time zone, so tick labels show instants in
        // the effective application zone, while each record's points were placed using its own
        // device zone.
        timeAxis.setDateFormatOverride(sdf);

        // The built-in legend is removed because drawChartLegend draws one directly in the PDF.
        chart.removeLegend(); // 移除默认图例，由 PDFBox 绘制

        // Rendered at 1200 by 700 pixels and scaled down into the 500 by 310 point chart area.
        return chart.createBufferedImage(1200, 700);
    }

    /**
     * Formatting for the temperature axis; the humidity and pressure axes repeat the same font,
     * number format and insets inline.
     */
    private void configureAxis(NumberAxis axis, String label, double marginPct) {
        axis.setLabel(label);
        axis.setAutoRange(true); // 开启自动范围伸缩
        axis.setAutoRangeIncludesZero(false); // 注释：关闭强制包含零点，确保范围紧贴当前数据流（如 27-31度而非 0-31度）
        // marginPct is a fraction of the data range, e.g. 0.05 on 27 to 31 adds 0.2 at each end.
        axis.setLowerMargin(marginPct); // 设置上下边距
        axis.setUpperMargin(marginPct);
        // 设置 Tick 字体
        axis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 10));
        // One decimal on tick labels, matching the one-decimal values in the tables.
        axis.setNumberFormatOverride(new DecimalFormat("0.0"));
        // 标签间距
        axis.setLabelInsets(new RectangleInsets(2, 5, 2, 5));
        axis.setTickLabelInsets(new RectangleInsets(2, 5, 2, 5));
    }

    /**
     * Sets a paint and a stroke for each of count series, and series i gets color index i, which
     * is how lines match the legend squares.
     */
    private XYLineAndShapeRenderer createRenderer(int count, int seriesType) {
        // 只开启线段，不绘制形状(Shapes)；主轴为实线，副轴为虚线
        XYLineAndShapeRenderer r = new XYLineAndShapeRenderer(true, false);
        for (int i = 0; i < count; i++) {
            r.setSeriesPaint(i, getAwtHSBColor(i, seriesType));
            // Type 0 (temperature) uses solid 1.5-point lines; any other type uses 1.0-point lines
            // dashed 4 on and 4 off, with round caps and joins.
            if (seriesType == 0) r.setSeriesStroke(i, new BasicStroke(1.5f));
            else {
                r.setSeriesStroke(i, new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{4, 4}, 0));
            }
        }
        return r;
    }

    /**
     * 在 PDF 下方绘制图表图例（Legend），使用不同颜色方块区分序列。
     * <p>
     * 实现逻辑：
     * <ul>
     *   <li>使用 PDFBox 底层指令绘制色块与文本。</li>
     *   <li>颜色映射逻辑与 {@link #createRenderer} 一致，确保图例与曲线色相统一。</li>
     *   <li>采用双方块（主轴色/副轴色）表征符，每行 4 组，最多 32 组。</li>
     * </ul>
     * </p>
     *
     * @param stream    PDF 内容流
     * @param batchData 原始批量数据
     */
    private void drawChartLegend(PDPageContentStream stream, Map<HistoryInfoDTO, List<DataPointDTO>> batchData) throws IOException {
        // The legend grid starts below the chart image, whose bottom edge is at 440.
        float startX = 49f;
        float startY = 400f;
        float colWidth = 135f;
        float rowHeight = 15f;

        int i = 0;
        for (HistoryInfoDTO info : batchData.keySet()) {
            // Four columns 135 points wide, rows 15 points apart; e.g. entry 5 lands in column 1
            // of row 1, at x 184 and y 385.
            float curX = startX + (i % 4) * colWidth;
            float curY = startY - (i / 4) * rowHeight;

            // Same index and color types as the renderers, so c1 matches the temperature line and
            // c2 the dashed humidity and pressure lines.
            Color c1 = getAwtHSBColor(i, 0);
            Color c2 = getAwtHSBColor(i, 1);

            // 1. 绘制双色方块
            // 左块：主轴色 (温度)
            stream.setNonStrokingColor(c1);
            // Each square is 6 by 8 points, sits 2 points above the text baseline and touches its
            // neighbor.
            stream.addRect(curX, curY + 2f, 6f, 8f);
            stream.fill();

            // 右块：副轴浅色 (湿度/压力)
            stream.setNonStrokingColor(c2);
            stream.addRect(curX + 6f, curY + 2f, 6f, 8f);
            stream.fill();

            // 2. 绘制边框
            stream.setStrokingColor(new Color(208, 208, 208)); // 浅灰色
            stream.setLineWidth(0.5f);
            // One 12 by 8 border framed around both squares.
            stream.addRect(curX, curY + 2f, 12f, 8f);
            stream.stroke();

            // 3. 绘制文本标签
            stream.setNonStrokingColor(Color.BLACK);
            // The fallback here is the record id, unlike the "S" index used for series names,
            // which never appear because the chart's own legend is removed.
            String name = (info.getDataName() != null) ? info.getDataName() : ("ID:" + info.getId());
            // Example: an 18-character name keeps its first 12 characters plus "..", so the label
            // fits in a 135-point column; names of 14 or fewer characters print whole.
            if (name.length() > 14) name = name.substring(0, 12) + "..";
            PdfUtils.writeText(stream, fontReg, 6.5f, curX + 17f, curY + 3f, name);

            // Stops after 32 entries (8 rows, the last at y 295); the chart itself still draws
            // every record.
            if (++i >= 32) break; // 最多显示 32 组
        }
    }

    /**
     * 生成基于调色板的高辨识度色彩。
     * <p>
     * 设计细节：
     * <ul>
     *   <li>基础调色：采用 15 色调色板，确保基础色相分明。</li>
     *   <li>微调策略：第二轮（索引 15~29）对 HSB 进行细微的色相偏移与饱和度/亮度调整，生成衍生变体。</li>
     *   <li>主/副轴区分：主轴（如温度）使用原色，副轴（如湿度）使用低饱和度、高亮度的浅色。</li>
     * </ul>
     * </p>
     *
     * @param index      序列索引（决定基础色号）
     * @param type       渲染模式（0: 实线/主轴, 1: 虚线/辅轴）
     * @return 优化后的 java.awt.Color 对象
     */
    private Color getAwtHSBColor(int index, int type) {
        // 获取基础的十六进制颜色
        int colorIndex = index % PROFESSIONAL_PALETTE.length;
        // The color index wraps every 15 entries.
        Color baseAwtColor = Color.decode(PROFESSIONAL_PALETTE[colorIndex]);

        // 将基础颜色转换为 HSB（色相 Hue, 饱和度 Saturation, 亮度 Brightness）
        float[] hsb = Color.RGBtoHSB(baseAwtColor.getRed(), baseAwtColor.getGreen(), baseAwtColor.getBlue(), null);
        float h = hsb[0]; // 色相值 (0.0 ~ 1.0)
        float s = hsb[1]; // 饱和度 (0.0 ~ 1.0)
        float b = hsb[2]; // 亮度 (0.0 ~ 1.0)

        // 第二轮使用调色板时，产生轻微的色相（Hue）与饱和度/亮度变动
        int cycle = index / PROFESSIONAL_PALETTE.length;
        // Only the second round (indices 15 to 29) is adjusted. Indices of 30 and above reuse the
        // unmodified base colors, so index 30 looks like index 0.
        if (cycle == 1) {
            // The modulo keeps the hue inside 0 to 1 when the shift passes the top of the hue
            // circle.
            h = (h + 0.05f) % 1.0f; // 轻微偏移色相，推向邻近颜色
            s = s * 0.7f;           // 稍微降低饱和度，产生明暗区分
            // Brightness is capped at 1.0, the top of the HSB range.
            b = Math.min(1.0f, b * 1.1f);
        }

        // type 0: 主轴 (保持原饱和度, 正常亮度)
        if (type == 0) {
            // Primary color: the base color, or its second-round variant, with no further change.
            return Color.getHSBColor(h, s, b);
        }

        // type 1: 辅轴 (降低饱和度, 提高亮度)
        float subS = s * 0.4f;
        // Secondary color keeps the hue, takes 40% of the saturation and 20% more brightness,
        // capped at 1.0. Example: saturation 0.6 and brightness 0.8 become 0.24 and 0.96.
        float subB = Math.min(1.0f, b * 1.2f);
        return Color.getHSBColor(h, subS, subB);
    }

    /**
     * Opens a JavaFX FileChooser, so it must run on the JavaFX Application Thread; exportBatchPDF
     * calls it only after both content streams are closed.
     */
    private void saveToFile() throws IOException {
        FileChooser fc = new FileChooser();
        fc.setTitle(bundle.getString("pdf.compareInfo"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF 文件 (*.pdf)", "*.pdf"));

        String defaultName = (compareDTO != null && compareDTO.getDataCompareName() != null)
                ? compareDTO.getDataCompareName()
                : "BatchReport";
        // Characters not allowed in Windows file names become "_", e.g. "Line A/B: test" becomes
        // "Line A_B_ test".
        String fName = defaultName.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Second-precision timestamp in the JVM default zone, not the display zone, appended to
        // the base name.
        String ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        fc.setInitialFileName(fName + "_" + ts + ".pdf");

        File file = fc.showSaveDialog(StageContext.primaryStage);
        // A cancelled dialog returns null: nothing is written, and exportBatchPDF's finally block
        // still closes the document.
        if (file != null) {
            // Encryption is applied only here, immediately before writing the file.
            if (pdfPolicy != null) document.protect(pdfPolicy);
            document.save(file);
        }
    }

    /**
     * 表 1：基础对比信息
     */
    private void drawCompareSection() throws IOException {
        // 标题
        float startY = 718;
        // Written at fixed heights 718, 703 and 688 without touching currentY; exportBatchPDF
        // places the cursor after this section.
        PdfUtils.writeText(contentStream, fontBold, 10.5f, 49, startY, bundle.getString("pdf.compareInfo"));

        // 描述信息
        String name = (compareDTO != null && compareDTO.getDataCompareName() != null) ? compareDTO.getDataCompareName() : "--";
        PdfUtils.writeText(contentStream, fontReg, 7.5f, 49, startY - 15, bundle.getString("pdf.compareName") + ": " + name);

        // 时间范围
        String timeRange = "--";
        // Both ends must be present; otherwise the range prints as "--".
        if (compareDTO != null && compareDTO.getStartTime() != null && compareDTO.getEndTime() != null) {
            // 获取当前应用层设置的日期格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());
            // Formatted with the application's pattern, with no zone conversion.
            timeRange = compareDTO.getStartTime().format(formatter) + " - " + compareDTO.getEndTime().format(formatter);
        }
        PdfUtils.writeText(contentStream, fontReg, 7.5f, 49, startY - 30, bundle.getString("pdf.timeRange") + ": " + timeRange);
    }

    /**
     * 表 2：涉及设备列表概述
     */
    private void drawDeviceSection(Map<HistoryInfoDTO, List<DataPointDTO>> batchData) throws IOException {
        // Column x positions in points; rows are 9.2 points apart.
        float col1 = 49;   // 数据名称列
        float col2 = 185;  // 序列号列
        float col3 = 330;  // 模型列
        float col4 = 440;  // 数量列
        float rowH = 9.2f; // 行高

        // Called only for its page-break effect; the heading is written the same way whether or
        // not a break happened.
        if (checkPageOverflow(30)) {}
        PdfUtils.writeText(contentStream, fontBold, 10.5f, col1, currentY, bundle.getString("pdf.deviceInfo"));
        currentY -= 12;

        // If the break happens here, the header below is drawn once on the new page, so nothing is
        // repeated.
        if (checkPageOverflow(20)) {}
        drawDeviceTableHeader(col1, col2, col3, col4);
        currentY -= 12;

        int count = 0;
        for (Map.Entry<HistoryInfoDTO, List<DataPointDTO>> entry : batchData.entrySet()) {
            // At most 30 records are listed; the chart and summary tables apply their own limits.
            if (count >= 30) break;
            // Reserves one row plus 5 points; after a break the column header is repeated at the
            // top of the new page.
            if (checkPageOverflow(rowH + 5)) {
                drawDeviceTableHeader(col1, col2, col3, col4);
                currentY -= 12;
            }

            HistoryInfoDTO i = entry.getKey();
            PdfUtils.writeText(contentStream, fontReg, 7f, col1, currentY, i.getDataName() != null ? i.getDataName() : "--");
            PdfUtils.writeText(contentStream, fontReg, 7f, col2, currentY, i.getDeviceSn() != null ? i.getDeviceSn() : "--");
            PdfUtils.writeText(contentStream, fontReg, 7f, col3, currentY, i.getDeviceType() != null ? i.getDeviceType() : "--");
            PdfUtils.writeText(contentStream, fontReg, 7f, col4, currentY, String.valueOf(i.getDataNum()));

            currentY -= rowH;
            count++;
        }
        // Leaves 24 points under the last row; exportBatchPDF draws the divider at the resulting
        // cursor.
        currentY -= 24;
    }

    /**
     * 表 3：历史记录信息（温、湿、压力汇总板块）
     */
    private void drawRecordSection(Map<HistoryInfoDTO, List<DataPointDTO>> batchData) throws IOException {
        // 单位准备
        String tNowUnit = SettingsManager.getInstance().getEffectiveTempUnit();
        // The label is "°C" only for that exact setting and "°F" for anything else, while the
        // conversions below run only for the exact symbol "°F".
        String tNowUnit_Y = "°C".equals(tNowUnit) ? "°C" : "°F";

        String pNowUnit = SettingsManager.getInstance().getEffectivePressureUnit();

        // Copied into a list so the three filters below keep the map's order.
        List<HistoryInfoDTO> dataList = new java.util.ArrayList<>(batchData.keySet());

        // Breaks the page when fewer than 30 points remain above the bottom margin; without a
        // break currentY is at least 80.
        if (checkPageOverflow(30)) {
            // 顺延
        }
        if (currentY < 60) {
            contentStream.close();
            createNewPage(bundle, false);
        }
        PdfUtils.writeText(contentStream, fontBold, 10.5f, 49, currentY, bundle.getString("pdf.recordInfo"));
        currentY -= 15;

        // 温度对比表 - 只要有任何温度数据就显示
        List<HistoryInfoDTO> effectTList = dataList.stream()
                .filter(i -> i.getTemMax() != null)
                .collect(Collectors.toList());
        // The temperature table appears only if some record has a maximum temperature, and records
        // without one are left out of it.
        if (!effectTList.isEmpty()) {
            // Capped at 30 rows, and the total row reports this capped count.
            int limit = Math.min(effectTList.size(), 30);
            drawSingleDataSection(bundle.getString("pdf.temperatureInfo"), tNowUnit_Y, effectTList, limit,
                    i -> { // Max: 仅换算
                        // Values are taken as Celsius and converted only when Fahrenheit is
                        // selected; the max and min times are used as stored.
                        BigDecimal r = i.getTemMax();
                        if ("°F".equals(tNowUnit) && r != null) {
                            r = DataInfoUtils.celsiusToFahrenheit(r);
                        }
                        return r;
                    },
                    i -> { // Min: 仅换算
                        BigDecimal r = i.getTemMin();
                        if ("°F".equals(tNowUnit) && r != null) {
                            r = DataInfoUtils.celsiusToFahrenheit(r);
                        }
                        return r;
                    },
                    i -> { // Avg: 仅换算
                        BigDecimal r = i.getTemAvg();
                        if ("°F".equals(tNowUnit) && r != null) {
                            r = DataInfoUtils.celsiusToFahrenheit(r);
                        }
                        return r;
                    },
                    HistoryInfoDTO::getTemMaxTime, HistoryInfoDTO::getTemMinTime);
        }

        // 湿度对比表 - 只要有任何湿度数据就显示
        List<HistoryInfoDTO> effectHList = dataList.stream()
                .filter(i -> i.getHumMax() != null)
                .collect(Collectors.toList());
        if (!effectHList.isEmpty()) {
            int limit = Math.min(effectHList.size(), 30);
            // Humidity values are shown as stored, with a "%" suffix.
            drawSingleDataSection(bundle.getString("pdf.humidityInfo"), "%", effectHList, limit,
                    HistoryInfoDTO::getHumMax, HistoryInfoDTO::getHumMin, HistoryInfoDTO::getHumAvg,
                    HistoryInfoDTO::getHumMaxTime, HistoryInfoDTO::getHumMinTime);
        }

        // 压力对比表
        // 设备压力单位与显示单位不同时需要换算
        String pDevCapUnit = SettingsManager.getInstance().getDevicePressureUnit();
        // Table pressures are converted from the device unit to the display unit only when the two
        // symbols differ, ignoring case. The chart instead treats point values as kPa.
        boolean isPressConverted = !pDevCapUnit.equalsIgnoreCase(pNowUnit);

        List<HistoryInfoDTO> effectPList = dataList.stream()
                .filter(i -> i.getPreMax() != null)
                .collect(Collectors.toList());
        if (!effectPList.isEmpty()) {
            int limit = Math.min(effectPList.size(), 30);
            drawSingleDataSection(bundle.getString("pdf.pressureInfo"), pNowUnit, effectPList, limit,
                    i -> {
                        // Max 转换逻辑：仅换算
                        BigDecimal r = i.getPreMax();
                        // Both units are resolved by symbol on each call; a null maximum stays
                        // null and prints as "--".
                        if (isPressConverted && r != null) r = PressureUnit.fromSymbol(pDevCapUnit).convertTo(r, PressureUnit.fromSymbol(pNowUnit));
                        return r;
                    },
                    i -> {
                        // Min 转换逻辑：仅换算
                        BigDecimal r = i.getPreMin();
                        if (isPressConverted && r != null) r = PressureUnit.fromSymbol(pDevCapUnit).convertTo(r, PressureUnit.fromSymbol(pNowUnit));
                        return r;
                    },
                    i -> {
                        // Avg 转换逻辑：仅换算
                        BigDecimal r = i.getPreAvg();
                        if (isPressConverted && r != null) r = PressureUnit.fromSymbol(pDevCapUnit).convertTo(r, PressureUnit.fromSymbol(pNowUnit));
                        return r;
                    },
                    HistoryInfoDTO::getPreMaxTime, HistoryInfoDTO::getPreMinTime);
        }
    }

    /**
     * 通用单维度数据汇总表 (Max, Min, Avg, Diff)
     */
    private void drawSingleDataSection(String title, String unit, List<HistoryInfoDTO> data, int limit,
                                       java.util.function.Function<HistoryInfoDTO, BigDecimal> maxF,
                                       java.util.function.Function<HistoryInfoDTO, BigDecimal> minF,
                                       java.util.function.Function<HistoryInfoDTO, BigDecimal> avgF,
                                       java.util.function.Function<HistoryInfoDTO, LocalDateTime> maxTF,
                                       java.util.function.Function<HistoryInfoDTO, LocalDateTime> minTF) throws IOException {

        // Column x positions for name, max time, max, min time, min, average and difference.
        float c1 = 49;
        float c2 = 140;
        float c3 = 212;
        float c4 = 268;
        float c5 = 340;
        float c6 = 396;
        float c7 = 454;

        // One formatter for all time cells, using the application's pattern with no zone
        // conversion.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DateFormatManager.getInstance().getFormatString());

        if (checkPageOverflow(30)) {}
        if (currentY < 60) {
            contentStream.close();
            createNewPage(bundle, false);
        }

        // Bold 9-point title, 10 points above the column header.
        PdfUtils.writeText(contentStream, fontBold, 9f, c1, currentY, title);
        currentY -= 10;

        // If the header no longer fits, the title is repeated on the new page so it stays above
        // the header.
        if (checkPageOverflow(15)) {
            PdfUtils.writeText(contentStream, fontBold, 9f, c1, currentY, title);
            currentY -= 10;
        }
        drawRecordTableHeader(c1, c2, c3, c4, c5, c6, c7);
        currentY -= 11;

        // Running totals for the summary row: the largest maximum, the smallest minimum, and the
        // sum and count of non-null averages.
        BigDecimal globalMax = null;
        BigDecimal globalMin = null;
        BigDecimal sumAvg = BigDecimal.ZERO;
        int avgCount = 0;

        for (int i = 0; i < limit; i++) {
            // Reserves 12 points per row; after a break the column header is redrawn at the top of
            // the new page.
            if (checkPageOverflow(12)) {
                drawRecordTableHeader(c1, c2, c3, c4, c5, c6, c7);
                currentY -= 11;
            }

            HistoryInfoDTO d = data.get(i);
            // The extractors return values already in the display unit, so differences and totals
            // are in that unit too.
            BigDecimal maxV = maxF.apply(d);
            BigDecimal minV = minF.apply(d);
            BigDecimal avgV = avgF.apply(d);
            LocalDateTime maxT = maxTF.apply(d);
            LocalDateTime minT = minTF.apply(d);

            // 累加用于总计行
            if (maxV != null && (globalMax == null || maxV.compareTo(globalMax) > 0)) globalMax = maxV;
            if (minV != null && (globalMin == null || minV.compareTo(globalMin) < 0)) globalMin = minV;
            if (avgV != null) {
                sumAvg = sumAvg.add(avgV);
                avgCount++;
            }

            // Per-row difference is this record's max minus its min, e.g. 26.1 and 18.2 give
            // "7.9°C"; if either is missing, "--" is shown.
            String diff = (maxV != null && minV != null) ? formatValue(maxV.subtract(minV), unit) : "--";
            String timeMax = (maxT != null) ? maxT.format(formatter) : "--";
            String timeMin = (minT != null) ? minT.format(formatter) : "--";
            String name = d.getDataName() != null ? d.getDataName() : "--";

            // Name and time cells use 6-point text, value cells 6.5-point text.
            PdfUtils.writeText(contentStream, fontReg, 6f, c1, currentY, name);
            PdfUtils.writeText(contentStream, fontReg, 6f, c2, currentY, timeMax);
            PdfUtils.writeText(contentStream, fontReg, 6.5f, c3, currentY, formatValue(maxV, unit));
            PdfUtils.writeText(contentStream, fontReg, 6f, c4, currentY, timeMin);
            PdfUtils.writeText(contentStream, fontReg, 6.5f, c5, currentY, formatValue(minV, unit));
            PdfUtils.writeText(contentStream, fontReg, 6.5f, c6, currentY, formatValue(avgV, unit));
            PdfUtils.writeText(contentStream, fontReg, 6.5f, c7, currentY, diff);

            // Rows are 8 points apart while the check above reserves 12, so each row keeps some
            // room above the bottom margin.
            currentY -= 8;
        }

        // 总计行
        if (checkPageOverflow(15)) {}
        // 12 points of space before the total row.
        currentY -= 12;
        // The count in parentheses is the number of rows drawn, not the number of non-null
        // averages.
        PdfUtils.writeText(contentStream, fontBold, 8.5f, c1, currentY, bundle.getString("pdf.total") + " (" + limit + ")");

        if (globalMax != null) {
            PdfUtils.writeText(contentStream, fontBold, 7f, c3, currentY, formatValue(globalMax, unit));
        }
        if (globalMin != null) {
            PdfUtils.writeText(contentStream, fontBold, 7f, c5, currentY, formatValue(globalMin, unit));
        }
        if (avgCount > 0) {
            // The total average is the plain mean of per-record averages, not weighted by point
            // count; e.g. 20.0, 21.5 and 22.4 give 63.9 / 3 = 21.3, rounded half up to one
            // decimal.
            BigDecimal finalAvg = sumAvg.divide(BigDecimal.valueOf(avgCount), 1, RoundingMode.HALF_UP);
            PdfUtils.writeText(contentStream, fontBold, 7f, c6, currentY, formatValue(finalAvg, unit));
        }
        if (globalMax != null && globalMin != null) {
            // The overall difference spans records, the largest maximum minus the smallest
            // minimum; e.g. 27.4 and 17.9 give 9.5 even when they come from different records.
            PdfUtils.writeText(contentStream, fontBold, 7f, c7, currentY, formatValue(globalMax.subtract(globalMin), unit));
        }

        // 30 points of space below the total row before the next table.
        currentY -= 30;
    }

    /**
     * Null prints as "--" with no unit.
     */
    private String formatValue(BigDecimal value, String unit) {
        if (value == null) return "--";
        // One decimal, rounded half up, with the unit appended without a space: 21.25 with "°C"
        // gives "21.3°C", and -1.04 with "%" gives "-1.0%".
        return value.setScale(1, RoundingMode.HALF_UP).toString() + unit;
    }
}
