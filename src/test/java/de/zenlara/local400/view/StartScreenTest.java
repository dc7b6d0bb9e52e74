/*
 * Drives the start screen of the launched application. It checks the English texts under a system
 * language that has no strings file, tile scaling on resize, the firmware placeholder, navigation
 * from the tiles and the exit question. The tests run in their declared order on one window. The
 * last one closes the primary stage, so no test can follow it.
 */
package de.zenlara.local400.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlara.local400.Fx;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.TilePane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartScreenTest {

    @BeforeAll
    static void start() throws Exception {
        // A system language without a strings file starts in English.
        System.setProperty("user.language", "es");
        // Both properties are set before Fx.launch so the application sees them when it picks its
        // strings.
        System.setProperty("user.country", "ES");
        Fx.launch();
    }

    @Test
    @Order(1)
    void showsTheStartScreenInEnglishWithTitleAndIcon() throws Exception {
        // The title is the program name followed by its version.
        assertEquals("Local400 1.0.0.6", Fx.call(() -> Main.getPrimaryStage().getTitle()));
        assertFalse(Fx.call(() -> Main.getPrimaryStage().getIcons().isEmpty()));
        TilePane tiles = Fx.node("startScreenRootPane");
        // The three tiles are settings, correlation and firmware update.
        assertEquals(3, Fx.call(() -> tiles.getChildren().size()));
        assertEquals("Settings", Fx.<Label>node("lbStartScreenSettings").getText());
        assertEquals("Correlation", Fx.<Label>node("lbStartScreenCorrelation").getText());
        assertEquals("Firmware update", Fx.<Label>node("lbStartScreenFirmwareUpdate").getText());
    }

    @Test
    @Order(2)
    void resizingRescalesTilesAndLabels() throws Exception {
        // The settings tile's image is the button's graphic, and its fit width follows the window
        // size.
        ImageView tile = Fx.call(() -> (ImageView) ((javafx.scene.control.Button) Fx.node("settingsButton")).getGraphic());
        Label label = Fx.node("lbStartScreenFirmwareUpdate");
        Fx.run(() -> {
            Main.getPrimaryStage().setWidth(800);
            Main.getPrimaryStage().setHeight(600);
        });
        // Layout catches up after the resize, so the test polls until the tile is narrower than
        // 240 and the label is scaled below 1.
        Fx.waitFor(() -> tile.getFitWidth() < 240 && label.getScaleX() < 1);
        double small = tile.getFitWidth();
        Fx.run(() -> {
            Main.getPrimaryStage().setWidth(1400);
            Main.getPrimaryStage().setHeight(900);
        });
        // Growing the window must widen the tile by more than 100 and bring the label scale back
        // to exactly 1.
        Fx.waitFor(() -> tile.getFitWidth() > small + 100 && label.getScaleX() == 1);
    }

    @Test
    @Order(3)
    void firmwareUpdateIsNotAvailableYet() throws Exception {
        Fx.click(Fx.node("firmwareButton"));
        Fx.press(Fx.dialog("This function is not available yet."), ButtonType.OK);
        Fx.waitFor(Fx::noDialog);
    }

    @Test
    @Order(4)
    void tilesChangeScreens() throws Exception {
        Fx.click(Fx.node("settingsButton"));
        // Each switch is confirmed by a node that only the target screen contains.
        Fx.waitFor(() -> Fx.node("settingsTilerPane") != null);
        Fx.click(Fx.node("toolBarHomeButton"));
        Fx.waitFor(() -> Fx.node("startScreenRootPane") != null);
        Fx.click(Fx.node("correlationButton"));
        Fx.waitFor(() -> Fx.node("correlationChart") != null);
        Fx.click(Fx.node("toolBarHomeButton"));
        Fx.waitFor(() -> Fx.node("startScreenRootPane") != null);
    }

    @Test
    @Order(5)
    void exitAsksAndQuitsOnOk() throws Exception {
        Fx.click(Fx.node("toolBarExitButton"));
        DialogPane question = Fx.dialog("Do you really want to close the program?");
        Fx.press(question, ButtonType.CANCEL);
        Fx.waitFor(Fx::noDialog);
        // Cancel must leave the stage showing.
        assertTrue(Fx.call(() -> Main.getPrimaryStage().isShowing()));

        Fx.click(Fx.node("toolBarExitButton"));
        Fx.press(Fx.dialog("Do you really want to close the program?"), ButtonType.OK);
        // Polls for up to 10 seconds, reading isShowing outside the FX thread, because the stage
        // closes asynchronously.
        long end = System.currentTimeMillis() + 10000;
        while (Main.getPrimaryStage().isShowing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(Main.getPrimaryStage().isShowing());
        // The stage reference is kept after closing, so getPrimaryStage does not return null.
        assertNotNull(Main.getPrimaryStage());
    }
}
