/*
 * Fills the labels of the program information dialog from translation keys and joins the name,
 * street and location entries into one multi-line value. One shared action handler closes the
 * window on OK and opens the translated web address in the host's browser when the link is
 * clicked.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/**
 * About dialog. All texts come from translations except the program version.
 */
public class DialogProgramInfoController implements Initializable {

    public Label lbProgramVersion;
    public Label lbProgramVersionValue;
    public Label lbCompany;
    public Label lbCompanyValue;
    public Label lbPhone;
    public Label lbPhoneValue;
    public Label lbWeb;
    public Hyperlink hlWebValue;
    public Button confirmButton;

    private void closeDialog(final ActionEvent event) {
        final Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    /**
     * Serves both the OK button and the hyperlink; the event source decides which branch runs, and
     * following the link leaves the dialog open.
     */
    public void handleSubmitButtonAction(final ActionEvent event) {
        if ((confirmButton != null) && (event.getSource().equals(confirmButton))) {
            closeDialog(event);
        }
        if ((hlWebValue != null) && (event.getSource().equals(hlWebValue))) {
            // The translation holds the address without a scheme, so a secure web scheme is
            // prepended before HostServices opens it.
            Application.getApplication().getHostServices().showDocument("https://" + Application.getTranslation("company.internet"));
        }
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        lbProgramVersion.setText(Application.getTranslation("label.program.version"));
        lbProgramVersionValue.setText(Application.PROGRAM_VERSION);
        lbCompany.setText(Application.getTranslation("label.company.colon"));
        lbCompanyValue.setText(
                Application.getTranslation("company.name") + " \n" +
                Application.getTranslation("company.street") + "\n" +
                Application.getTranslation("company.location")
        );
        lbPhone.setText(Application.getTranslation("label.phone"));
        lbPhoneValue.setText(Application.getTranslation("company.phone"));
        lbWeb.setText(Application.getTranslation("label.internet"));
        hlWebValue.setText(Application.getTranslation("company.internet"));
        confirmButton.setText(Application.getTranslation("button.ok"));
    }

}
