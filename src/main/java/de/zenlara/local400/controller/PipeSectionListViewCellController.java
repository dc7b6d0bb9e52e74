/*
 * Fills one pipe-section list cell with material, length and diameter texts, and sets the delete
 * and edit button tooltips when FXML initializes the controller. updatePipeSection chooses metric
 * or imperial unit text and diameter strings from the application's length unit, looked up by the
 * section's diameter index. A null section shows a question mark in every label. The last section
 * passed in is kept for getPipeSection.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.pipe.PipeMaterials;
import de.zenlara.local400.model.pipe.PipeSection;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;

public class PipeSectionListViewCellController implements Initializable {

    private PipeSection pipeSection;

    /**
     * Both unit texts are translated once, when the controller is created, so a later language
     * switch does not change them for this instance.
     */
    private String unitMeter = Application.getTranslation("unit.meter");
    private String unitFeet = Application.getTranslation("unit.feet");

    @FXML
    public AnchorPane anchorPane;

    @FXML
    public Label materialLabel;

    @FXML
    public Label lengthLabel;

    @FXML
    public Label diameterLabel;

    @FXML
    public Button pipeSectionDeleteButton;

    @FXML
    public Button pipeSectionEditButton;

    public AnchorPane getAnchorPane() {
        return anchorPane;
    }

    public void updatePipeSection(PipeSection pipeSection) {

        // A null section also clears the stored section, so getPipeSection then returns null and
        // every label shows a question mark.
        if (pipeSection == null) {

            this.pipeSection = null;
            materialLabel.setText("?");
            lengthLabel.setText("?");
            diameterLabel.setText("?");
            return;
        }
        // Metric is the default; the unit text and diameter string switch to imperial only when
        // the application length unit is imperial, and both diameter tables use the same diameter
        // index.
        String unitName = unitMeter;
        String diameter = PipeMaterials.PIPE_DIAMETER_METRIC_AS_STRING[pipeSection.getDiameterIndex()];

        try {
            if (Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
                unitName = unitFeet;
                diameter = PipeMaterials.PIPE_DIAMETER_IMPERIAL_AS_STRING[pipeSection.getDiameterIndex()];
            }
        } catch (Exception exception) {
            return;
        } finally {

            // The finally block also runs when the catch returns, so the labels are filled for
            // every non-null section, with whatever unit and diameter were assigned before a
            // failure.
            this.pipeSection = pipeSection;
            // A locked material name is shown exactly as stored; otherwise the stored value is
            // used as a translation key.
            String materialSectionName = this.pipeSection.isLockMaterialName() ?
                    pipeSection.getMaterialLanguageKey():
                    Application.getTranslation(pipeSection.getMaterialLanguageKey());
            materialLabel.setText(materialSectionName);
            lengthLabel.setText(pipeSection.getLength() + " " + unitName);
            diameterLabel.setText(diameter);
        }
    }

    public PipeSection getPipeSection() {
        return pipeSection;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        pipeSectionDeleteButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.delete.pipe.section")));
        pipeSectionEditButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.edit.pipe.section")));
    }
}
