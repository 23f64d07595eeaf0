/*
 * Starts the program, then calls every static no-argument getter of FxmlContext whose name begins
 * with get and ends in View, Controller or Root, except the listed on-demand ones, and fails if
 * any returns null.
 */
package com.example.usbconfig.context;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.usbconfig.ProgramTestSupport;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FxmlContextTest {

    @Test
    void everyViewTheProgramLoadsHasItsRootAndController() throws Exception {
        ProgramTestSupport.start();
        // the on-demand popups (Popup, ConfirmConfigView, ComparisonSetupView, SettingView) load with their jobs
        List<String> onDemand = List.of("getSettingView", "getSettingController", "getPopupController",
                "getConfirmConfigController", "getComparisonSetupController", "getComparisonSetupView");
        List<String> missing = new ArrayList<>();
        int checked = 0;
        for (Method getter : FxmlContext.class.getDeclaredMethods()) {
            String name = getter.getName();
            // Skips instance methods, methods with parameters and other getters, so only the
            // views, controllers and roots loaded at start are invoked.
            if (!Modifier.isStatic(getter.getModifiers()) || !name.startsWith("get") || getter.getParameterCount() != 0
                    || !(name.endsWith("View") || name.endsWith("Controller") || name.endsWith("Root"))
                    || onDemand.contains(name)) {
                continue;
            }
            checked++;
            // invoke(null) works because only static methods get past the filter above.
            if (getter.invoke(null) == null) {
                missing.add(name);
            }
        }
        // A lower bound on the count stops the test from passing when the filter matches few or no
        // getters.
        assertTrue(checked >= 58, "getters checked: " + checked);
        assertTrue(missing.isEmpty(), "not loaded: " + missing);
    }
}
