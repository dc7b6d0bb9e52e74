/*
 * Runs the start screen. initialize sets the translated tile labels and exit tooltip and takes the
 * image views from the three tile buttons. It registers this controller with Main for resize calls
 * when all of them are present, and plays a grow-and-fade-in of the tile pane.
 * handleSubmitButtonAction switches to the settings or correlation scene, shows a not-available
 * notice or closes the application. doResize sizes the three tile images as equal squares that fit
 * the scene, and shrinks all labels together when the firmware update label would be wider than an
 * image.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.view.Main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.TilePane;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * The StartScreenController is responsible for the start
 * screen scene.
 */
public class StartScreenController implements Initializable, ResizableController {

    @FXML
    public Button settingsButton;

    @FXML
    public Button correlationButton;

    @FXML
    public Button firmwareButton;

    @FXML
    public Label lbStartScreenSettings;

    @FXML
    public Label lbStartScreenCorrelation;

    @FXML
    public Label lbStartScreenFirmwareUpdate;

    @FXML
    public TilePane startScreenRootPane;

    @FXML
    public Button toolBarExitButton;

    /**
     * These image views come from the buttons' graphics in initialize, and doResize sets their
     * size.
     */
    private ImageView settingsImage;
    private ImageView correlationImage;
    private ImageView firmwareImage;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        this.lbStartScreenSettings.setText(Application.getTranslation("label.settings"));
        this.lbStartScreenCorrelation.setText(Application.getTranslation("label.correlation"));
        this.lbStartScreenFirmwareUpdate.setText(Application.getTranslation("label.firmware.update"));

        this.toolBarExitButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.ext.application")));

        settingsImage = getImageView(settingsButton);
        correlationImage = getImageView(correlationButton);
        firmwareImage = getImageView(firmwareButton);

        // The controller registers for resize calls only when the root pane and all three image
        // views exist, since doResize reads the pane and sizes the images.
        if (startScreenRootPane != null && settingsImage != null && correlationImage != null && firmwareImage != null) {
            setActiveController(this);
        }

        // Scale and fade run together for 0.8 seconds, so the tiles grow from nothing while
        // becoming opaque.
        ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(0.8), startScreenRootPane);
        scaleTransition.setFromX(0.0f);
        scaleTransition.setFromY(0.0f);
        scaleTransition.setToX(1.0f);
        scaleTransition.setToY(1.0f);

        FadeTransition fadeTransition = new FadeTransition(Duration.seconds(0.8), startScreenRootPane);
        fadeTransition.setFromValue(0);
        fadeTransition.setToValue(1.0);

        scaleTransition.play();
        fadeTransition.play();
    }

    /**
     * The handleSubmitButtonAction is called by the j-fx
     * program event. It handles the home screen actions
     * like exit the program.
     *
     * @param event are the called javafx action event e.g. button
     */
    @FXML
    public void handleSubmitButtonAction(ActionEvent event) {

        // Each branch tests its own button against the event source; the firmware tile only shows
        // a not-available notice.
        if (settingsButton != null && event.getSource().equals(settingsButton)) {
            try {
                Main.changeScene(getClass().getResource(Application.getPathResourcesFxml("scene_settings.fxml")));
            } catch (Exception exception) {
                Application.showExceptionDialog(exception);
            }
        }

        if (correlationButton != null && event.getSource().equals(correlationButton)) {
            try {
                Main.changeScene(getClass().getResource(Application.getPathResourcesFxml("scene_correlation.fxml")));
            } catch (Exception exception) {
                exception.printStackTrace();
                Application.showExceptionDialog(exception);
            }
        }

        if (firmwareButton != null && event.getSource().equals(firmwareButton)) {
            Application.showInformationDialog(Application.getTranslation("label.feature.not.available.yet"));
        }

        if (toolBarExitButton != null && event.getSource().equals(toolBarExitButton)) {
            Application.closeApplication();
        }

    }

    @Override
    public void doResize(double sceneWidth, double sceneHeight) {

        // The horizontal and vertical padding of the root pane are subtracted before the images
        // are sized.
        double leftRightPadding = startScreenRootPane.getPadding().getRight()
                + startScreenRootPane.getPadding().getLeft();

        double topBottomPadding = startScreenRootPane.getPadding().getTop()
                + startScreenRootPane.getPadding().getBottom();

        // Eight horizontal gaps are reserved on top of the padding before the remaining width is
        // split across three images.
        double reservedWidth = leftRightPadding + startScreenRootPane.getHgap() * 8;

        // A detached Text with the label's font and text gives the full text width and height,
        // however the label itself is currently sized or scaled.
        Text measuredText = new Text();
        measuredText.setFont(lbStartScreenFirmwareUpdate.getFont());
        measuredText.setText(lbStartScreenFirmwareUpdate.getText());
        double labelWidth = measuredText.getLayoutBounds().getWidth();

        // The image edge is the smaller of a third of the free width and the free height below the
        // text. For example, padding 10 on each side, hgap 10, a 1000 by 600 scene and text 20
        // high give min((1000 - 100) / 3, 600 - 20 - 20) = min(300, 560) = 300.
        double imageViewSize = Math.min((sceneWidth - reservedWidth) / 3,
                sceneHeight - topBottomPadding - measuredText.getLayoutBounds().getHeight());

        if (settingsImage != null) {
            settingsImage.setFitWidth(imageViewSize);
            settingsImage.setFitHeight(imageViewSize);
        }

        if (correlationImage != null) {
            correlationImage.setFitWidth(imageViewSize);
            correlationImage.setFitHeight(imageViewSize);
        }

        if (firmwareImage != null) {
            firmwareImage.setFitWidth(imageViewSize);
            firmwareImage.setFitHeight(imageViewSize);
        }

        // All three labels get one scale, taken from the firmware update label alone. With a 350
        // wide text and 300 wide images the scale is 300 / 350 - 0.005, about 0.852; the small
        // subtraction keeps the text just narrower than the image.
        if (labelWidth > imageViewSize) {
            double scaling = (imageViewSize / labelWidth) - 0.005;
            this.lbStartScreenFirmwareUpdate.scaleXProperty().setValue(scaling);
            this.lbStartScreenFirmwareUpdate.scaleYProperty().setValue(scaling);
            this.lbStartScreenCorrelation.scaleXProperty().setValue(scaling);
            this.lbStartScreenCorrelation.scaleYProperty().setValue(scaling);
            this.lbStartScreenSettings.scaleXProperty().setValue(scaling);
            this.lbStartScreenSettings.scaleYProperty().setValue(scaling);
        } else {
            this.lbStartScreenFirmwareUpdate.scaleXProperty().setValue(1);
            this.lbStartScreenFirmwareUpdate.scaleYProperty().setValue(1);
            this.lbStartScreenCorrelation.scaleXProperty().setValue(1);
            this.lbStartScreenCorrelation.scaleYProperty().setValue(1);
            this.lbStartScreenSettings.scaleXProperty().setValue(1);
            this.lbStartScreenSettings.scaleYProperty().setValue(1);
        }
    }
}
