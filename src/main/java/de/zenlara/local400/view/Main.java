/*
 * JavaFX entry point that owns the single primary stage and switches screens by replacing the
 * scene root. start loads the stored length unit and locale, shows the start screen, and then
 * opens the correlation screen if the first command-line argument names an existing measurement
 * file. changeScene clears the registered ResizableController before loading the FXML, so only a
 * controller set during or after the load receives resize calls. The first changePane creates the
 * scene and its width and height listeners. Those listeners keep actualWidth and actualHeight
 * current and forward every size change to whichever controller is registered at that moment.
 */
package de.zenlara.local400.view;

import de.zenlara.local400.controller.CorrelationScreenController;
import de.zenlara.local400.controller.ResizableController;

import java.io.File;
import java.net.URL;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.controlsfx.dialog.ExceptionDialog;
import org.jetbrains.annotations.Nullable;

public class Main extends Application {
    private static Stage primaryStage;
    private static ResizableController resizableController;
    /**
     * Set when the scene is first created and updated by the size listeners; read whenever the
     * registered controller must be resized.
     */
    private static Number actualWidth;
    private static Number actualHeight;

    private static final int MINIMUM_APP_WIDTH = 800;
    private static final int MINIMUM_APP_HEIGHT = 600;

    private static void changePane(Parent pane) {
        // Once a scene exists only its root is swapped, so the stage size and the listeners
        // installed below are kept and never registered twice.
        if( Main.primaryStage.getScene() != null ) {

            Main.primaryStage.getScene().setRoot(pane);

            if( Main.resizableController != null )
                Main.resizableController.doResize(actualWidth.doubleValue(), actualHeight.doubleValue());
        }
        else {
            // The initial scene is 100 pixels smaller than the visible screen area in each
            // direction, e.g. visual bounds of 1920x1040 give a 1820x940 scene.
            final Rectangle2D dimension = Screen.getPrimary().getVisualBounds();

            actualWidth = dimension.getWidth() - 100;
            actualHeight = dimension.getHeight() - 100;

            Scene scene = new Scene(pane, actualWidth.doubleValue(), actualHeight.doubleValue());

            // The listeners read the static fields when an event fires, so they reach the
            // controller registered now, not the one present when the scene was built.
            scene.widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                    Main.actualWidth = newValue;

                    if( Main.resizableController != null )
                        Main.resizableController.doResize(Main.actualWidth.doubleValue(), Main.actualHeight.doubleValue());
                }
            });

            scene.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observableValue, Number oldValue, Number newValue) {
                    Main.actualHeight = newValue;

                    if( Main.resizableController != null )
                        Main.resizableController.doResize(Main.actualWidth.doubleValue(), Main.actualHeight.doubleValue());
                }
            });

            // The stage cannot be shrunk below 800 by 600 pixels.
            Main.primaryStage.setMinHeight(MINIMUM_APP_HEIGHT);
            Main.primaryStage.setMinWidth(MINIMUM_APP_WIDTH);
            Main.primaryStage.setScene(scene);

            if( Main.resizableController != null )
                Main.resizableController.doResize(actualWidth.doubleValue(), actualHeight.doubleValue());
        }
    }

    public static void changeScene(URL fxmlFile, File l400MeasureDataFile) throws Exception {
        // Cleared first so the previous screen's controller no longer receives resize calls for a
        // scene it does not show.
        Main.setResizableController(null);

        Parent pane = null;
        CorrelationScreenController correlationScreenController = null;

        // A loader instance is needed here because only it exposes the controller created for the
        // loaded FXML.
        if (l400MeasureDataFile != null) {
            FXMLLoader loader = new FXMLLoader(fxmlFile);
            pane = loader.load();

            Object controller = loader.getController();

            if( controller instanceof CorrelationScreenController ) {
                correlationScreenController = (CorrelationScreenController) controller;
            }
        }
        else {
            pane = FXMLLoader.load(fxmlFile);
        }

        changePane(pane);

        // Loading starts only after changePane, so the correlation screen is already the scene
        // root; if the FXML's controller is of another type, the file is not used.
        if( l400MeasureDataFile != null && correlationScreenController != null ) {
            correlationScreenController.startLoadingMeasurement(l400MeasureDataFile);
        }
    }

    public static void changeScene(URL fxmlFile) throws Exception {
        Main.setResizableController(null);
        changePane(FXMLLoader.load(fxmlFile));
    }

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Setzt den Controller der Scene für die Größenanpassung
     */
    public static void setResizableController(ResizableController controller) {
        Main.resizableController = controller;
    }

    /**
     * Prüft die Kommandozeilenparameter auf eine Messdaten L400-Filepath
     */
    @Nullable
    private File checkCommandlineParameter() {
        // Raw parameters are taken unparsed, and only the first one is examined.
        List<String> args = getParameters().getRaw();

        // Parameter prüfen: keine Parameter übergeben
        String l400MeasFile = (args.size() > 0) ? args.get(0) : "";
        String mask = de.zenlara.local400.model.Application.MEASUREMENT_FILE_SUFFIX;

        // Every asterisk is stripped from the suffix, so the remaining text can be used as a plain
        // substring test on the path.
        mask = mask.replace("*", "");

        File file = new File(l400MeasFile);

        // Parameter prüfen: valide Messdatei?
        if( file != null && file.exists() && file.isFile() && file.getPath().contains(mask) ) {
            return file;
        }

        return null;
    }

    /**
     * Main
     */
    public static void main(String[] args) {
        Application.launch(args);
    }

    /**
     * Start des JavaFX Layouts
     */
    @Override
    public void start(Stage primaryStage) {
        // Stored before changeScene because changePane dereferences the stage.
        Main.primaryStage = primaryStage;

        try {
            // Setze diese Instanz
            de.zenlara.local400.model.Application.getInstance().setApplication(this);
            // Length unit and locale are loaded before the first scene and before the title, which
            // is built with getTranslation.
            de.zenlara.local400.model.Application.loadLengthUnit();
            de.zenlara.local400.model.Application.loadLocale();
            Main.changeScene(getClass().getResource(de.zenlara.local400.model.Application.getPathResourcesFxml("scene_start.fxml")));

            final String title = de.zenlara.local400.model.Application.getTranslation("application.name") + " " + de.zenlara.local400.model.Application.PROGRAM_VERSION;

            Main.primaryStage.setTitle(title);
            Main.primaryStage.initStyle(StageStyle.DECORATED);

            try {
                // The icon is chosen by a text match on the translated title; any failure while
                // loading it is ignored, so the stage is still shown without an icon.
                if( title.contains("CorControl LD20HC")) {
                    Main.primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream(de.zenlara.local400.model.Application.getPathResourcesDrawable("luncher_icon_trotec.png"))));
                }
                else {
                    Main.primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream(de.zenlara.local400.model.Application.getPathResourcesDrawable("luncher_icon.png"))));
                }
            }
            catch (Exception e) {

            }

            // Shown before the command-line check, so the start screen appears first and is then
            // replaced when a valid measurement file was passed.
            Main.primaryStage.show();

            File file = this.checkCommandlineParameter();
            if( file != null ) {
                Main.changeScene(getClass().getResource(de.zenlara.local400.model.Application.getPathResourcesFxml("scene_correlation.fxml")), file);
            }
        }
        catch (Exception e) {
            // Any startup failure shows this dialog, then deletes the stored preferences (ignoring
            // errors there) and exits, so the next launch reads no saved preferences.
            final ExceptionDialog dialog = new ExceptionDialog(e);

            dialog.getDialogPane().setHeaderText("Attention! An error has occurred. Application will not started.");
            dialog.initStyle(StageStyle.UTILITY);
            dialog.showAndWait();

            try { de.zenlara.local400.model.Application.deletePreferences(); } catch (Exception ex) { }

            Platform.exit();
        }
    }
}
