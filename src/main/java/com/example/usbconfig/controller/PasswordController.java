/*
 * Backs a password input that pairs a masked PasswordField with a plain TextField, sharing one
 * text through a bidirectional binding. Only one field is visible and laid out at a time, and
 * clicking the eye area flips between them. Callers read or set the text, clear it, disable the
 * whole control, or get whichever field is currently shown.
 */
package com.example.usbconfig.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class PasswordController implements Initializable {

    @FXML
    private TextField visibleField;

    @FXML
    private PasswordField hiddenField;

    @FXML
    private ImageView eyeIcon;
    @FXML
    private HBox eyeIconSelect;

    // 图标资源
    private final Image visibleIcon = new Image(getClass().getResourceAsStream("/assets/image/icon/visible_password.png"));
    private final Image hiddenIcon = new Image(getClass().getResourceAsStream("/assets/image/icon/hidden_password.png"));

    /**
     * False means the masked field is showing, which matches the state set in initialize.
     */
    private boolean showingPassword = false;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // 初始状态：隐藏 TextField，显示 PasswordField
        visibleField.setManaged(false);
        visibleField.setVisible(false);
        eyeIcon.setImage(hiddenIcon);
        // With the binding, typing in either field updates the other, so no text is lost when
        // visibility flips.
        visibleField.textProperty().bindBidirectional(hiddenField.textProperty());
        // 绑定点击事件
        eyeIconSelect.setOnMouseClicked(e -> togglePasswordVisibility());
    }

    private void togglePasswordVisibility() {
        showingPassword = !showingPassword;

        if (showingPassword) {
            // 显示 TextField，隐藏 PasswordField
            visibleField.setVisible(true);
            // Visibility and managed state change together, so the hidden field also gives up its
            // layout space.
            visibleField.setManaged(true);
            hiddenField.setVisible(false);
            hiddenField.setManaged(false);
            eyeIcon.setImage(visibleIcon);
        } else {
            // 显示 PasswordField，隐藏 TextField
            visibleField.setVisible(false);
            visibleField.setManaged(false);
            hiddenField.setVisible(true);
            hiddenField.setManaged(true);
            eyeIcon.setImage(hiddenIcon);
        }
    }

    public String getPassword() {
        // Both fields hold the same bound text, so this returns the text of whichever field is
        // currently shown.
        return showingPassword ? visibleField.getText() : hiddenField.getText();
    }

    public void setPassword(String password) {
        // Each set also reaches the other field through the binding, so both end up holding the
        // password.
        visibleField.setText(password);
        hiddenField.setText(password);
    }

    public TextField getVisibleField() {
        return visibleField;
    }

    public PasswordField getHiddenField() {
        return hiddenField;
    }

    public void setDisable(boolean disable) {
        // The eye icon and its click area are disabled as well, so visibility cannot be toggled
        // while the input is locked.
        hiddenField.setDisable(disable);
        visibleField.setDisable(disable);
        eyeIcon.setDisable(disable);
        eyeIconSelect.setDisable(disable);
    }

    /**
     * 清除密码内容
     */
    public void clear() {
        // Clearing one field also clears the other through the binding.
        this.hiddenField.clear();
        this.visibleField.clear();
    }

    /**
     * 检查是否在显示密码状态
     */
    public boolean isShowingPassword() {
        return showingPassword;
    }

    /**
     * 获取当前可见的输入字段
     */
    public javafx.scene.control.TextField getCurrentInputField() {
        // Returns the field that is currently visible and managed, following the same flag as
        // getPassword.
        return showingPassword ? visibleField : hiddenField;
    }

}
