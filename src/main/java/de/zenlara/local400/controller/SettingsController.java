/*
 * Runs the settings screen. initialize translates the toolbar tooltips and tile labels and plays a
 * grow-and-fade-in of the tile pane. handleSubmitButtonAction then acts on whichever button fired
 * the event. Toolbar buttons switch to the start or correlation scene, show a not-available notice
 * or close the application. The tiles open modal program info or serial settings windows, or a
 * choice dialog for language or length unit built by showChoiceDialog. A chosen language or unit
 * is handed to Application and confirmed by a notification, and exceptions in the scene, window
 * and choice branches are shown in an exception dialog.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.view.Main;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.TilePane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * The SettingsController is responsible for setting scene
 * for program settings like language or serial parameter.
 *
 */
public class SettingsController implements Initializable {

    @FXML
    public Button toolBarHomeButton;

    @FXML
    public Button toolBarCorrelationButton;

    @FXML
    public Button toolBarUpdateButton;

    @FXML
    public Button programInfoButton;

    @FXML
    public Label lbProgramInfoButton;

    @FXML
    public Button languageButton;

    @FXML
    public Label lbLanguageButton;

    @FXML
    public Button serialSettingsButton;

    @FXML
    public Label lbSerialSettingsButton;

    @FXML
    public Button unitsButton;

    @FXML
    public Label lbUnitButton;

    @FXML
    public TilePane settingsTilerPane;

    @FXML
    public Button toolBarExitButton;

    /**
     * Every visible text comes from the translation lookup; the scale and fade transitions then
     * start together and both last 0.8 seconds, so the tiles grow from nothing while turning
     * opaque.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        this.toolBarHomeButton.setTooltip(new Tooltip(Application.getTranslation("label.home")));
        this.toolBarCorrelationButton.setTooltip(new Tooltip(Application.getTranslation("label.correlation")));
        this.toolBarUpdateButton.setTooltip(new Tooltip(Application.getTranslation("label.firmware.update")));
        this.toolBarExitButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.ext.application")));

        this.lbProgramInfoButton.setText(Application.getTranslation("label.program.info"));
        this.lbLanguageButton.setText(Application.getTranslation("label.language"));
        this.lbSerialSettingsButton.setText(Application.getTranslation("label.communication"));
        this.lbUnitButton.setText(Application.getTranslation("label.units"));

        ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(0.8), settingsTilerPane);
        scaleTransition.setFromX(0.0f);
        scaleTransition.setFromY(0.0f);
        scaleTransition.setToX(1.0f);
        scaleTransition.setToY(1.0f);

        FadeTransition fadeTransition = new FadeTransition(Duration.seconds(0.8), settingsTilerPane);
        fadeTransition.setFromValue(0.0);
        fadeTransition.setToValue(1.0);

        scaleTransition.play();
        fadeTransition.play();
    }

    /**
     * The handleSubmitButtonAction is called by the j-fx
     * program event. It handles the setting actions e.g.
     * changing the language.
     *
     * @param event are the called javafx action event e.g. button
     */
    @FXML
    public void handleSubmitButtonAction(ActionEvent event) {

        // Each branch compares its own button with the event source, so a click runs only the
        // matching branch; the null checks skip buttons that were not injected.
        if (toolBarHomeButton != null && event.getSource().equals(toolBarHomeButton)) {
            try {
                // A failure while switching scenes is reported in an exception dialog instead of
                // propagating out of the event handler.
                Main.changeScene(getClass().getResource(Application.getPathResourcesFxml("scene_start.fxml")));
            } catch (Exception exception) {
                Application.showExceptionDialog(exception);
            }
        }

        if (toolBarCorrelationButton != null && event.getSource().equals(toolBarCorrelationButton)) {
            try {
                Main.changeScene(getClass().getResource(Application.getPathResourcesFxml("scene_correlation.fxml")));
            } catch (Exception exception) {
                Application.showExceptionDialog(exception);
            }
        }

        if (toolBarUpdateButton != null && event.getSource().equals(toolBarUpdateButton)) {
            Application.showInformationDialog(Application.getTranslation("label.feature.not.available.yet"));
        }

        if (toolBarExitButton != null && event.getSource().equals(toolBarExitButton)) {
            Application.closeApplication();
        }

        if (programInfoButton != null && event.getSource().equals(programInfoButton)) {
            try {

                // The program info window is a fresh stage built from its FXML on every click,
                // modal for the whole application and owned by the primary stage.
                Parent parent = FXMLLoader.load(getClass().getResource(Application.getPathResourcesFxml("dialog_program_info.fxml")));
                Scene scene = new Scene(parent);

                Stage stage = new Stage();
                // JavaFX requires initModality and initOwner before a stage is first shown, so
                // showAndWait comes last and blocks this handler until the window closes.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setScene(scene);
                stage.setResizable(false);
                stage.setTitle(Application.getTranslation("label.program.info"));
                stage.initOwner(Application.getPrimaryStage());

                stage.showAndWait();

            } catch (Exception exception) {
                Application.showExceptionDialog(exception);
            }
        }

        if (languageButton != null && event.getSource().equals(languageButton)) {

            try {

                // languageName is filled in the same order as languages, so a position in one
                // array names the file at the same position in the other.
                ArrayList<String> languages = Application.getLanguageFiles();
                Locale locale = Application.getLocale();

                Properties properties = new Properties();
                String languageName[] = new String[languages.size()];
                int index = 0;
                int currentLanguageIndex = 0;
                for (String key : languages) {
                    // The file name without its .xml ending is compared with the locale's language
                    // code, for example de.xml gives de.
                    String fileLanguage = key.replace(".xml", "");
                    InputStream inputStream = Application.class.getResourceAsStream(Application.getPathResourcesStrings(key));
                    // If a file cannot be read, the exception leaves the loop and the outer catch
                    // shows it, so no choice dialog appears.
                    properties.loadFromXML(inputStream);
                    inputStream.close();
                    languageName[index] = properties.getProperty("language.name");

                    // Matching ignores case; if no file matches, currentLanguageIndex stays 0 and
                    // the first language is preselected.
                    if (locale.getLanguage().equalsIgnoreCase(fileLanguage)) {
                        currentLanguageIndex = index;
                    }
                    // Clearing the shared Properties keeps a file without a language.name entry
                    // from showing the previous file's name.
                    properties.clear();

                    index++;
                }

                Optional<String> result = this.showChoiceDialog(languageName,
                                                                currentLanguageIndex,
                                                                Application.getTranslation("label.language"),
                                                                Application.getTranslation("label.select.language"));

                if (result.isPresent()) {

                    // The chosen display name is mapped back to its position; if two files share a
                    // display name, indexOf returns the first of them.
                    int selectedIndex = List.of(languageName).indexOf(result.get());

                    Application.setLocale(languages.get(selectedIndex), selectedIndex);

                    // The settings scene is loaded again after the locale changes, so its texts
                    // are set under the new language before the notification appears.
                    Main.changeScene(getClass().getResource(Application.getPathResourcesFxml("scene_settings.fxml")));

                    // The notification text has a %S1 placeholder that is replaced literally by
                    // the chosen language name.
                    Application.showNotification(Application.getTranslation("label.language"),
                            Application.getTranslation("label.notification.language").replace("%S1", result.get()));
                }


            } catch (Exception exception) {
                Application.showExceptionDialog(exception);
            }
        }

        if (serialSettingsButton != null && event.getSource().equals(serialSettingsButton)) {


            try {

                Parent parent = FXMLLoader.load(getClass().getResource(Application.getPathResourcesFxml("dialog_serial_settings.fxml")));
                Scene scene = new Scene(parent);

                Stage stage = new Stage();
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setScene(scene);
                stage.setResizable(false);
                stage.setTitle(Application.getTranslation("label.communication"));
                stage.initOwner(Application.getPrimaryStage());

                stage.showAndWait();

            } catch (Exception exception) {
                Application.showExceptionDialog(exception);
            }
        }

        if (unitsButton != null && event.getSource().equals(unitsButton)) {
            try {

                // The order matters: position 0 is the metric entry and position 1 the imperial
                // entry, which the save step below relies on.
                String[] units = new String[] {
                        Application.getTranslation("label.units.metric"),
                        Application.getTranslation("label.units.imperial")
                };
                // The current length unit is used directly as the preselected position in units,
                // so it must be 0 or 1, or showChoiceDialog fails with an index error.
                int defaultIndex = Application.getLengthUnit();
                String title = Application.getTranslation("label.units");
                String header = Application.getTranslation("label.select.units");

                Optional<String> result = this.showChoiceDialog(units, defaultIndex, title, header);

                if (result.isPresent()) {

                    int selectedIndex = List.of(units).indexOf(result.get());

                    // Only position 1 saves imperial; position 0 saves metric.
                    if (selectedIndex == 1) {
                        Application.saveLengthUnit(Application.LENGTH_UNIT_IMPERIAL);
                    } else {
                        Application.saveLengthUnit(Application.LENGTH_UNIT_METRIC);
                    }

                    Application.showNotification(Application.getTranslation("label.units"),
                            Application.getTranslation("label.notification.units").replace("%S1", result.get()));

                }

            } catch (Exception exception) {
                Application.showExceptionDialog(exception);
            }
        }

    }

    /**
     * Shows a modal choice box preselected at elements[defaultIndex], so defaultIndex must lie
     * inside elements, and an empty array fails before anything appears. The call blocks until the
     * dialog closes and yields the chosen text on OK, or an empty Optional on cancel or close.
     */
    private Optional<String> showChoiceDialog(String[] elements, int defaultIndex, String title, String header) {
        ChoiceDialog<String> choiceDialog = new ChoiceDialog<>(elements[defaultIndex], elements);
        choiceDialog.setTitle(title);
        choiceDialog.setHeaderText(header);
        // A null content text leaves only the header above the choice box, with no label beside
        // it.
        choiceDialog.setContentText(null);
        choiceDialog.initOwner(Application.getPrimaryStage());

        // The OK and Cancel buttons get translated captions in place of the default ones.
        Button ok = (Button) choiceDialog.getDialogPane().lookupButton(ButtonType.OK);
        ok.setText(Application.getTranslation("button.ok"));

        Button cancel = (Button) choiceDialog.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancel.setText(Application.getTranslation("button.cancel"));

        // The stylesheet goes on the scene that holds this dialog's pane, so it styles this dialog
        // only.
        choiceDialog.getDialogPane().getScene().getStylesheets().add(getClass().getResource(Application.getPathResourcesCSS("dialog_button_collored.css")).toExternalForm());

        return choiceDialog.showAndWait();
    }
}
