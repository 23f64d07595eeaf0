/*
 * Holds the FXML-injected root BorderPane and lets other code replace the node shown in its center
 * region; initialize does nothing.
 */
package com.example.usbconfig.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

public class WindowsController implements Initializable {
    @FXML
    private BorderPane borderPane;
    public BorderPane getBorderPane() {
        return borderPane;
    }
    public void setCenterContent(Node content) {
        borderPane.setCenter(content);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

    }
}
