/*
 * Edits one pipe section in a dialog. The material and diameter come from combo boxes, and the
 * length and acoustic velocity are typed into text fields. initialize fills the diameter list for
 * the application's length unit and the translated material list, then hooks up the selection and
 * text listeners; setPipeSection may then preselect an existing section. Changing either selection
 * looks up a velocity from the material table and re-evaluates the OK button, while typed text is
 * filtered by the controller's own changed method. On OK the fields are parsed into a new
 * PipeSection, handed to the registered listener, and the window closes.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.pipe.PipeMaterials;
import de.zenlara.local400.model.pipe.PipeSection;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogPipeSectionSettingController implements Initializable, ChangeListener<String> {

    @FXML
    public Button confirmButton;
    @FXML
    public Button cancelButton;
    @FXML
    public ComboBox materialComboBox;
    @FXML
    public ComboBox diameterComboBox;
    @FXML
    public TextField lengthTextField;
    @FXML
    public TextField acousticVelocityTextField;

    @FXML
    public Label materialLabel;
    @FXML
    public Label diameterLabel;
    @FXML
    public Label lengthLabel;
    @FXML
    public Label velocityLabel;

    /**
     * Receives the section built on OK; while it is null, a click on OK neither delivers a section
     * nor closes the dialog.
     */
    private NewPipeSectionListener pipeSectionListener;
    /**
     * Set from the section passed to setPipeSection; when true, the material box holds only the
     * section's raw name, velocity lookups are skipped, and getPipeSection uses the displayed name
     * as the key.
     */
    private boolean pipeSectionLocked;

    /**
     * Finds the window through the scene of the event's source node, so the event must come from a
     * control inside this dialog.
     */
    private void closeDialog(final ActionEvent event) {
        final Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    /**
     * Fills the velocity field from the material table for the selected material and diameter.
     * The imperial length unit queries the imperial table, every other unit the metric one. The
     * field is cleared when either selection is missing. It does nothing for locked sections. Any
     * exception leaves the field unchanged.
     */
    private void changeAcousticVelocity() {
        if (!pipeSectionLocked) {
            try {
                final int materialIndex = materialComboBox.getSelectionModel().getSelectedIndex();
                final int diameterIndex = diameterComboBox.getSelectionModel().getSelectedIndex();

                if (materialIndex > -1 && diameterIndex > -1) {
                    if (Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
                        final int velocity = PipeMaterials.getAcousticVelocity(PipeMaterials.LENGTH_UNIT_IMPERIAL, materialIndex, diameterIndex);
                        acousticVelocityTextField.setText(String.valueOf(velocity));
                    } else {
                        final int velocity = PipeMaterials.getAcousticVelocity(PipeMaterials.LENGTH_UNIT_METRIC, materialIndex, diameterIndex);
                        acousticVelocityTextField.setText(String.valueOf(velocity));
                    }
                }

                if (materialIndex == -1 || diameterIndex == -1) {
                    acousticVelocityTextField.setText("");
                }

            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * Must run after initialize, because it selects among items that initialize loaded. The lock
     * flag is set first so that the selection listeners fired below already see it. The length and
     * velocity fields are written last, because the selections trigger changeAcousticVelocity,
     * which would otherwise replace the stored velocity with the table value.
     */
    public void setPipeSection(final @NotNull PipeSection pipeSection) {
        pipeSectionLocked = pipeSection.isLockMaterialName();

        // A locked section's material is free text rather than a table entry, so the list is
        // replaced by that one text, which becomes the selected item at index 0.
        if (pipeSectionLocked) {
            materialComboBox.getItems().clear();
            materialComboBox.getItems().add(pipeSection.getMaterialLanguageKey());
            materialComboBox.getItems().stream()
                    .filter((material) -> material.equals(pipeSection.getMaterialLanguageKey()))
                    .findAny()
                    .ifPresent(materialComboBox.getSelectionModel()::select);
        } else {
            // Unlocked sections store a language key while the box shows translations, so the key
            // is translated before matching; if nothing matches, no material is selected.
            materialComboBox.getItems().stream()
                    .filter((material) -> material.equals(Application.getTranslation(pipeSection.getMaterialLanguageKey())))
                    .findAny()
                    .ifPresent(materialComboBox.getSelectionModel()::select);
        }

        // Index into the current unit's diameter string table; it matches the combo order because
        // initialize added that same table in order.
        final int diameterIndexKey = pipeSection.getDiameterIndex();

        if (Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
            diameterComboBox.getItems().stream()
                    .filter((diameter) -> diameter.equals(PipeMaterials.PIPE_DIAMETER_IMPERIAL_AS_STRING[diameterIndexKey]))
                    .findAny()
                    .ifPresent(diameterComboBox.getSelectionModel()::select);
        } else {
            diameterComboBox.getItems().stream()
                    .filter((diameter) -> diameter.equals(PipeMaterials.PIPE_DIAMETER_METRIC_AS_STRING[diameterIndexKey]))
                    .findAny()
                    .ifPresent(diameterComboBox.getSelectionModel()::select);
        }

        lengthTextField.setText(String.valueOf(pipeSection.getLength()));
        acousticVelocityTextField.setText(String.valueOf(pipeSection.getAcousticVelocity()));
    }

    /**
     * Returns null instead of throwing whenever a selection is missing or a field does not parse;
     * with no material selected, the unlocked branch indexes the key table at -1 and lands in the
     * catch. A length of "." passes the input filter but fails Float.parseFloat here.
     */
    private @Nullable PipeSection getPipeSection() {
        try {
            final int materialIndexKey = materialComboBox.getSelectionModel().getSelectedIndex();
            final int diameterIndexKey = diameterComboBox.getSelectionModel().getSelectedIndex();
            String key;

            if (pipeSectionLocked) {
                key = materialComboBox.getSelectionModel().getSelectedItem().toString();
            } else {
                // Relies on the material box listing translations of MATERIAL_NAME_LANG_KEYS in
                // array order, as initialize adds them, so the selected index maps back to its
                // key.
                key = PipeMaterials.MATERIAL_NAME_LANG_KEYS[materialIndexKey];
            }

            final String length = lengthTextField.getText();
            final String acousticVelocity = acousticVelocityTextField.getText();

            return new PipeSection(
                    key,
                    Float.parseFloat(length),
                    diameterIndexKey,
                    Integer.parseInt(acousticVelocity),
                    pipeSectionLocked
            );

        } catch (final Exception ignored) {
        }
        return null;
    }

    /**
     * Called after every text and selection change, so the OK button always reflects whether both
     * fields hold text and both boxes have a selection.
     */
    private void updateState() {
        final int materialIndex = materialComboBox.getSelectionModel().getSelectedIndex();
        final int diameterIndex = diameterComboBox.getSelectionModel().getSelectedIndex();

        if (!lengthTextField.getText().isEmpty() && !acousticVelocityTextField.getText().isEmpty() && materialIndex > -1 && diameterIndex > -1) {
            confirmButton.setDisable(false);
        } else {
            confirmButton.setDisable(true);
        }
    }

    /**
     * An unparsable section shows the error dialog and keeps the dialog open so the entry can be
     * corrected.
     */
    @FXML
    public void handleSubmitButtonAction(final ActionEvent event) {
        if ((confirmButton != null) && (event.getSource().equals(confirmButton))) {
            boolean closeDialog = false;

            if (pipeSectionListener != null) {
                final PipeSection pipeSection = getPipeSection();

                if (pipeSection != null) {
                    closeDialog = true;
                    pipeSectionListener.addPipeSection(pipeSection);
                } else {
                    Application.showErrorDialog(Application.getTranslation("error.message.wrong.pipe.section.parameter"));
                }
            }

            if (closeDialog) {
                closeDialog(event);
            }
        }

        if ((cancelButton != null) && (event.getSource().equals(cancelButton))) {
            closeDialog(event);
        }
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        confirmButton.setText(Application.getTranslation("button.ok"));
        cancelButton.setText(Application.getTranslation("button.cancel"));

        materialLabel.setText(Application.getTranslation("label.pipe.material"));
        diameterLabel.setText(Application.getTranslation("label.pipe.diameter"));
        lengthLabel.setText(Application.getTranslation("label.pipe.length"));
        velocityLabel.setText(Application.getTranslation("label.pipe.velocity"));

        // Both fields share this controller as their listener; changed tells them apart by the
        // bean of the property.
        lengthTextField.textProperty().addListener(this);
        acousticVelocityTextField.textProperty().addListener(this);

        // The diameter list follows the application's length unit at opening time, so stored
        // diameter indices refer to that unit's table.
        try {
            if (Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
                final ObservableList<String> pipeDiameters = FXCollections.observableArrayList();
                for (final String d : PipeMaterials.PIPE_DIAMETER_IMPERIAL_AS_STRING) {
                    pipeDiameters.add(d);
                }
                diameterComboBox.getItems().addAll(pipeDiameters);
            } else {
                final ObservableList<String> pipeDiameters = FXCollections.observableArrayList();
                for (final String d : PipeMaterials.PIPE_DIAMETER_METRIC_AS_STRING) {
                    pipeDiameters.add(d);
                }
                diameterComboBox.getItems().addAll(pipeDiameters);
            }

            final ObservableList<String> materials = FXCollections.observableArrayList();
            for (final String d : PipeMaterials.MATERIAL_NAME_LANG_KEYS) {
                materials.add(Application.getTranslation(d));
            }
            materialComboBox.getItems().addAll(materials);


            // Both selection listeners refresh the velocity before the OK state, so the state
            // check sees the new velocity text.
            materialComboBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
                @Override
                public void changed(ObservableValue observableValue, Object oldObject, Object newObject) {
                    changeAcousticVelocity();
                    updateState();
                }
            });

            diameterComboBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
                @Override
                public void changed(ObservableValue observableValue, Object oldObject, Object newObject) {
                    changeAcousticVelocity();
                    updateState();
                }
            });

        } catch (final Exception e) {
            Application.showExceptionDialog(e);
        }

        // Starts disabled because nothing is selected or typed yet; later changes go through
        // updateState.
        confirmButton.setDisable(true);
    }

    /**
     * Rejected input is undone by writing the old value back, which fires this method again with a
     * value that matches. For the length, "1234.56" is kept while "12345" or "1.234" is reverted;
     * for the velocity, "1480" is kept and "14800" reverted.
     */
    @Override
    public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
        if (((StringProperty) observable).getBean().equals(lengthTextField.textProperty().getBean())) {
            if (!newValue.matches("\\d{0,4}([\\.]\\d{0,2})?")) { // allow up to four digits with up to two decimal places
                lengthTextField.setText(oldValue);
            }
        }

        if (((StringProperty) observable).getBean().equals(acousticVelocityTextField.textProperty().getBean())) {
            if (!newValue.matches("\\d{0,4}")) { // allow up to four digits
                acousticVelocityTextField.setText(oldValue);
            }
        }

        // Runs after either field changes, including the reverting call, so the OK state reflects
        // the text actually kept.
        updateState();
    }

    public void setPipeSectionListener(final NewPipeSectionListener pipeSectionListener) {
        this.pipeSectionListener = pipeSectionListener;
    }

    /**
     * Implemented by the caller to receive the section confirmed in this dialog.
     */
    public interface NewPipeSectionListener {
        void addPipeSection(final PipeSection pipeSection);
    }

}
