package com.example.usbconfig.controller;

import com.example.usbconfig.util.LanguageUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

/**
 * GuideController is responsible for controlling the guide page of the USB configuration tool.
 * It manages the display and language switching of the guide content.
 */
public class GuideController implements Initializable, LanguageUtils.LanguageListener {

    // FXML annotated fields to access UI elements from FXML file
    @FXML private Label guideTitle;   // Title of the guide
    /**
     * Each tip label maps to one resource key in updateLabels, so adding a tip needs a field, a
     * key and an FXML node.
     */
    @FXML private Label tip1;         // First tip content
    @FXML private Label tip2;         // Second tip content
    @FXML private Label tip3;         // Third tip content
    /**
     * The initialize method is called automatically by the JavaFX framework when the associated FXML file is loaded.
     * It initializes the guide content based on the current language setting and registers the controller
     * as a listener for language changes.
     *
     * @param location The location used to resolve relative paths for the root object, or null if the location is not known.
     * @param resources The resources used to localize the root object, or null if the resources are not known.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Call to update labels ensures that the initial language settings are applied when the controller is loaded.
        updateLabels(LanguageUtils.getResourceBundle());
        // Register this controller to listen to language change events.
        LanguageUtils.addLanguageListener(this);
    }
    /**
     * This method is triggered when the application's language is changed.
     * It updates the guide content to reflect the newly selected language.
     */
    @Override
    public void onLanguageChange() {
        // Fetches the bundle again because the listener carries no bundle, and the current
        // language is read at the time of the change.
        updateLabels(LanguageUtils.getResourceBundle());
    }

    /**
     * Sets the text for the guide content based on the resource bundle for the selected language.
     * This method updates the title and tips to ensure they display the correct language.
     *
     * @param bundle The current resource bundle containing language-specific strings.
     */
    public void updateLabels(ResourceBundle bundle) {
        // getString throws MissingResourceException if any key is absent, which would leave the
        // later tips unset.
        guideTitle.setText(bundle.getString("guide.title"));
        tip1.setText(bundle.getString("guide.content.step1"));
        tip2.setText(bundle.getString("guide.content.step2"));
        tip3.setText(bundle.getString("guide.content.step3"));
    }
}
