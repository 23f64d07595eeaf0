/*
 * Runs the sidebar of a JavaFX window: each click swaps the center and right regions of the main
 * BorderPane from FxmlContext between overview graph, configuration and history views. The
 * overview and configuration views are picked by the protocol type in ConfigContext. Each switch
 * highlights the chosen icon and label through updateIcons, resetOtherIcons and updateLabelStyles
 * and resets the other two. The configuration switch can first require a password from the
 * AlarmInfoDTO. Labels come from LanguageUtils, and registering as a listener in initialize keeps
 * them current.
 */
package com.example.usbconfig.controller;

import com.example.usbconfig.context.ConfigContext;
import com.example.usbconfig.context.FxmlContext;
import com.example.usbconfig.dto.AlarmInfoDTO;
import com.example.usbconfig.enums.PageMode;
import com.example.usbconfig.enums.ProtocolType;
import com.example.usbconfig.util.LanguageUtils;
import com.example.usbconfig.util.LoggingUtils;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class SidebarController implements Initializable, LanguageUtils.LanguageListener {

  @FXML private ImageView configIcon;
  @FXML private ImageView overview;
  @FXML private ImageView history;
  @FXML private VBox overviewClick;
  @FXML private VBox configClick;
  @FXML private VBox historyClick;
  @FXML private Label overviewTitle;
  @FXML private Label configTitle;
  @FXML private Label historyTitle;
  /**
   * No handler below reads this field; each one declares a local of the same name filled from
   * FxmlContext.getWindowsView(), so setting it here does not change which pane gets swapped.
   */
  private BorderPane mainBorderPane;

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // After registering, every language change calls onLanguageChange, which fetches the
    // now-current bundle and relabels the three titles.
    LanguageUtils.addLanguageListener(this);
    // Fills the labels once at load, because a listener only fires on later changes.
    updateLabels(LanguageUtils.getResourceBundle());
  }

  @Override
  public void onLanguageChange() {
    updateLabels(LanguageUtils.getResourceBundle());
  }

  /**
   * ResourceBundle.getString throws MissingResourceException if a key is absent, so all three keys
   * must exist in every language bundle.
   */
  public void updateLabels(ResourceBundle bundle) {

    overviewTitle.setText(bundle.getString("sidebar.overview"));
    configTitle.setText(bundle.getString("sidebar.configuration"));
    historyTitle.setText(bundle.getString("sidebar.historyData"));
  }

  /** icon path */
  public static final String CONFIG_SELECTED_ICON =
      SidebarController.class
          .getResource("/assets/image/icon/configIcon_select@2x.png")
          .toExternalForm();

  /**
   * Each path is resolved once, when the class initializes; if a resource were absent, getResource
   * would return null and toExternalForm would fail the class load.
   */
  public static final String CONFIG_ICON =
      SidebarController.class
          .getResource("/assets/image/icon/configuration@2x.png")
          .toExternalForm();

  public static final String OVERVIEW_SELECTED_ICON =
      SidebarController.class
          .getResource("/assets/image/icon/overview_select@2x.png")
          .toExternalForm();
  public static final String OVERVIEW_ICON =
      SidebarController.class.getResource("/assets/image/icon/overviewIcon.png").toExternalForm();

  public static final String HISTORY_SELECTED_ICON =
      SidebarController.class
          .getResource("/assets/image/icon/historyData_select@2x.png")
          .toExternalForm();
  public static final String HISTORY_ICON =
      SidebarController.class
          .getResource("/assets/image/icon/historyData@2x.png")
          .toExternalForm();

  @FXML
  private void handleConfigIconClick() {
    AlarmInfoDTO alarmInfoDTO = ConfigContext.getAlarmInfoDTO();
    // Without alarm data there is no password to check, so the click does nothing: no highlight,
    // no page change.
    if (alarmInfoDTO == null) {
      return;
    }

    // 设置了软件密码（长度不为 0xFF）时，先输入密码，正确后再加载配置页面
    if (alarmInfoDTO.getSoftwarePasswordLength().intValue() != 0xFF) {
      // Passing loadConfigPage as a callback means the highlight and view swap happen only after a
      // correct password. The stored password is trimmed but the typed one is not, so a stored
      // "1234 " matches typed "1234", while typed " 1234" fails.
      showPasswordInputDialog(alarmInfoDTO.getSoftwarePassword().trim(), this::loadConfigPage);
    } else {
      // A length of 0xFF marks that no software password is set, so the page opens at once.
      loadConfigPage();
    }
  }

  /** 显示密码输入框，密码正确时打开配置页面 */
  void showPasswordInputDialog(String password, Runnable openConfigPage) {
    ResourceBundle bundle = LanguageUtils.getResourceBundle();
    Alert alert = new Alert(Alert.AlertType.WARNING);
    alert.setGraphic(null);
    alert.setHeaderText(null);
    alert.setTitle("");

    Label contentLabel = new Label(bundle.getString("config.alert.inputPassword.content"));
    PasswordField passwordField = new PasswordField();
    passwordField.setPromptText(bundle.getString("config.alert.inputPassword.promptText"));
    HBox hBox = new HBox(10);
    hBox.getChildren().addAll(contentLabel, passwordField);

    alert.getDialogPane().setContent(hBox);
    alert.setWidth(400);
    alert.setHeight(200);

    // 设置自定义按钮
    ButtonType buttonTypeOK = new ButtonType(bundle.getString("config.alert.button.confirm"));
    ButtonType buttonTypeCancel = new ButtonType(bundle.getString("config.alert.button.cancel"));
    // setAll replaces the alert's default buttons, leaving only the localized confirm and cancel
    // choices.
    alert.getButtonTypes().setAll(buttonTypeOK, buttonTypeCancel);

    // showAndWait blocks until the dialog closes, so the check below sees the field's final text.
    Optional<ButtonType> result = alert.showAndWait();
    // Only the confirm button goes on; cancel or any other close leaves the current page as it is.
    if (result.isPresent() && result.get() == buttonTypeOK) {
      String enteredPassword = passwordField.getText();
      // The comparison is exact and case-sensitive; a mismatch shows the error dialog and does not
      // reopen the prompt.
      if (enteredPassword.equals(password)) {
        openConfigPage.run();
      } else {
        // 显示错误提示
        showErrorDialog(bundle.getString("config.alert.inputPassword.error"));
      }
    }
  }

  /** 显示错误提示框 */
  private void showErrorDialog(String message) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    // This title is a fixed literal, not read from the bundle, so it does not follow language
    // changes.
    alert.setTitle("错误");
    alert.setHeaderText(null);
    alert.setContentText(message);
    alert.showAndWait();
  }

  /** 加载配置页面 */
  private void loadConfigPage() {
    updateIcons(configIcon, CONFIG_SELECTED_ICON, CONFIG_ICON);
    updateLabelStyles(configTitle, overviewTitle, historyTitle);
    resetOtherIcons(configIcon);
    BorderPane mainBorderPane = FxmlContext.getWindowsView();
    StackPane configView = FxmlContext.getConfigView();
    StackPane pressureConfigView = FxmlContext.getPressureConfigView();

    // Switching on a null protocol type would throw NullPointerException; a constant not listed
    // below leaves the layout unchanged even though the icons were already updated.
    ProtocolType protocolType = ConfigContext.getProtocolType();

    // Only configView is checked here; the USB_V1 branch uses the old config view and PRE_V1 uses
    // the pressure config view, neither checked for null.
    if (configView != null) {

      switch (protocolType) {
        case USB_V2:
          mainBorderPane.setCenter(FxmlContext.getMainContentView());
          FxmlContext.getMainContentView().setCenter(configView);
          // Clearing the right region removes any side panel the overview left there.
          mainBorderPane.setRight(null);

          break;
        case USB_V1:
          mainBorderPane.setCenter(FxmlContext.getOldMainContentView());
          FxmlContext.getOldMainContentView().setCenter(FxmlContext.getOldConfigView());
          mainBorderPane.setRight(null);

          break;
        case PRE_V1:
          mainBorderPane.setCenter(FxmlContext.getPressureMainContentView());
          FxmlContext.getPressureMainContentView().setCenter(pressureConfigView);
          mainBorderPane.setRight(null);
          break;
      }

    } else {
      System.err.println("ConfigView is not initialized or not found.");
    }
  }

  /** 处理 Overview 点击事件 */
  @FXML
  public void handleOverviewClick() {
    updateIcons(overview, OVERVIEW_SELECTED_ICON, OVERVIEW_ICON);
    updateLabelStyles(overviewTitle, configTitle, historyTitle);
    resetOtherIcons(overview);
    ProtocolType protocolType = ConfigContext.getProtocolType();
    // OLD_GRAPH is set before the null check and for both USB branches; only PRE_V1 overrides it,
    // to PRESSURE_GRAPH.
    ConfigContext.setCurrentPageMode(PageMode.OLD_GRAPH);

    BorderPane mainBorderPane = FxmlContext.getWindowsView();
    if (mainBorderPane == null) {
      LoggingUtils.error("Main BorderPane is not initialized.");
      return;
    }

    StackPane oldGraphView = FxmlContext.getOldGraphView();
    StackPane graphView = FxmlContext.getGraphView();
    StackPane sideView = FxmlContext.getSideContentView();
    StackPane pressureSideView = FxmlContext.getPressureSideContentView();
    StackPane pressureGraphView = FxmlContext.getPressureGraphView();

    FxmlContext.getOldGraphController();

    switch (protocolType) {
      case USB_V2:
        if (graphView != null) {
          mainBorderPane.setCenter(FxmlContext.getMainContentView());
          FxmlContext.getMainContentView().setCenter(graphView);
          // Both USB protocols share the same side content view; only PRE_V1 uses its own.
          mainBorderPane.setRight(sideView);
        } else {
          LoggingUtils.error("USB_V2 GraphView is not initialized.");
        }
        break;
      case USB_V1:
        if (oldGraphView != null) {
          mainBorderPane.setCenter(FxmlContext.getOldMainContentView());
          FxmlContext.getOldMainContentView().setCenter(oldGraphView);
          mainBorderPane.setRight(sideView);
        } else {
          LoggingUtils.error("USB_V1 OldGraphView is not initialized.");
        }
        break;
      case PRE_V1:
        ConfigContext.setCurrentPageMode(PageMode.PRESSURE_GRAPH);
        if (pressureGraphView != null) {
          mainBorderPane.setCenter(FxmlContext.getPressureMainContentView());
          FxmlContext.getPressureMainContentView().setCenter(pressureGraphView);
          mainBorderPane.setRight(pressureSideView);

        } else {
          LoggingUtils.error("PRE_V1 PressureGraphView is not initialized.");
        }
        break;
      default:
        LoggingUtils.error("Unknown ProtocolType: " + protocolType);
        break;
    }
  }

  /** 处理 History 点击事件 */
  @FXML
  private void handleHistoryClick() {
    updateIcons(history, HISTORY_SELECTED_ICON, HISTORY_ICON);
    updateLabelStyles(historyTitle, overviewTitle, configTitle);
    resetOtherIcons(history);
    HistoryController historyController = FxmlContext.getHistoryController();
    // Data and the date picker are refreshed on every click, before the view is shown, so the
    // history page always reflects current data.
    historyController.loadData();
    historyController.updateDatePicker();
    BorderPane mainBorderPane = FxmlContext.getWindowsView();
    StackPane historyView = FxmlContext.getHistoryView();

    if (historyView != null) {
      // The history view goes straight into the center, not inside a protocol-specific main
      // content view, so it does not depend on the protocol type.
      mainBorderPane.setCenter(historyView);
      mainBorderPane.setRight(null);
    } else {
      System.err.println("HistoryView is not initialized or not found.");
    }
  }

  /** 更新 ImageView 的图标 */
  public void updateIcons(ImageView selectedIcon, String selectedIconPath, String defaultIconPath) {
    // Only the selected path is used; the other two icons are reset to their defaults by
    // resetOtherIcons. Each call decodes a new Image.
    selectedIcon.setImage(new Image(selectedIconPath));
    resetOtherIcons(selectedIcon);
  }

  /** 重置其他图标为默认图标 */
  private void resetOtherIcons(ImageView selectedIcon) {
    // The checks compare references, so only the exact injected ImageView counts as selected; the
    // other two get their default images.
    if (selectedIcon != overview) {
      overview.setImage(new Image(OVERVIEW_ICON));
    }
    if (selectedIcon != configIcon) {
      configIcon.setImage(new Image(CONFIG_ICON));
    }
    if (selectedIcon != history) {
      history.setImage(new Image(HISTORY_ICON));
    }
  }

  /** 更新标签的样式 */
  private void updateLabelStyles(Label selectedLabel, Label... otherLabels) {
    // 更新选中的标签样式
    for (Label label : new Label[] {selectedLabel}) {
      // removeAll clears every copy of "default", and the contains check keeps "selected" from
      // being added twice; for example, classes [label, default] become [label, selected].
      label.getStyleClass().removeAll("default");
      if (!label.getStyleClass().contains("selected")) {
        label.getStyleClass().add("selected");
      }
    }

    // 重置其他标签的样式
    for (Label label : otherLabels) {
      // Mirrors the step above, so each label carries exactly one of the two state classes after
      // any click.
      label.getStyleClass().removeAll("selected");
      if (!label.getStyleClass().contains("default")) {
        label.getStyleClass().add("default");
      }
    }
  }

  public ImageView getConfigIcon() {
    return configIcon;
  }

  /**
   * Replacing an icon changes what resetOtherIcons compares against and updates; the node shown in
   * the scene is not swapped by this setter.
   */
  public void setConfigIcon(ImageView configIcon) {
    this.configIcon = configIcon;
  }

  public ImageView getOverview() {
    return overview;
  }

  public void setOverview(ImageView overview) {
    this.overview = overview;
  }

  public BorderPane getMainBorderPane() {
    return mainBorderPane;
  }

  public void setMainBorderPane(BorderPane mainBorderPane) {
    this.mainBorderPane = mainBorderPane;
  }

  public ImageView getHistory() {
    return history;
  }

  public void setHistory(ImageView history) {
    this.history = history;
  }
}
