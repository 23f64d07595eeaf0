package com.example.usbconfig;

import static com.example.usbconfig.ProgramTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.context.StageContext;
import com.example.usbconfig.util.SingleInstanceCheckerUtils;
import com.example.usbconfig.util.sql.SQLiteUtils;

import java.util.List;

import javafx.scene.layout.BorderPane;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(1)
class LauncherTest {

    @Test
    void startShowsHeaderAndGuideCreatesTablesAndHoldsTheInstanceLock() {
        ProgramTestSupport.start();

        BorderPane window = FxmlContext.getWindowsView();
        assertSame(FxmlContext.getHeaderView(), fx(window::getTop));
        assertSame(FxmlContext.getGuideView(), fx(window::getCenter));
        assertSame(FxmlContext.getWindowsRoot(), fx(() -> StageContext.getPrimaryStage().getScene().getRoot()));
        assertTrue(fx(() -> FxmlContext.getSwitchButtonView().getScene() != null), "language/settings buttons in the header");

        List<String> tables = SQLiteUtils.executeQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", rs -> rs.getString("name"));
        assertTrue(tables.containsAll(List.of("history_info", "device_set", "device_info", "alarm_info", "alarm_point",
                "trip_info", "trip_code_info", "data_point", "data_limit_point", "data_compare", "data_compare_detail")), tables.toString());

        assertFalse(SingleInstanceCheckerUtils.lockInstance(Launcher.INSTANCE_PORT), "a second start must be refused");
        assertEquals(1, fx(() -> javafx.stage.Window.getWindows().size()));
    }
}
