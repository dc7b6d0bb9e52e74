/*
 * Checks the serial settings dialog against a device on ttyUSB40 running software version 115. The
 * device is started before the program and closed after all tests. Tests run in order and share
 * the program, the device and the preferences store. Test 3 saves the port. Test 4 clears the FTDI
 * port property, so it has to come last.
 */
package de.zenlara.local400.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlara.local400.CorrelatorStandIn;
import de.zenlara.local400.Fx;

import java.util.prefs.Preferences;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SerialSettingsTest {

    private static final String PORT = "ttyUSB40";
    private static CorrelatorStandIn device;

    @BeforeAll
    static void start() throws Exception {
        // The device starts before the program, so the link and the local400.ftdi.port property
        // are in place for every test.
        device = CorrelatorStandIn.start("/dev/" + PORT, 115);
        Fx.launch();
        Fx.click(Fx.node("settingsButton"));
        Fx.waitFor(() -> Fx.node("settingsTilerPane") != null);
    }

    @AfterAll
    static void stop() throws Exception {
        device.close();
    }

    private static Stage openDialog() throws Exception {
        Fx.click(Fx.node("serialSettingsButton"));
        Stage dialog = Fx.window("comPortsComboBox");
        // The dialog is treated as ready once the baud rate list has items.
        Fx.waitFor(() -> !Fx.<ComboBox<?>>node(dialog, "baudRateComboBox").getItems().isEmpty());
        return dialog;
    }

    private static Object selected(Stage dialog, String id) throws Exception {
        return Fx.call(() -> Fx.<ComboBox<?>>node(dialog, id).getSelectionModel().getSelectedItem());
    }

    @Test
    @Order(1)
    void portsAreListedWithManufacturerAndDriver() throws Exception {
        Stage dialog = openDialog();
        ComboBox<?> ports = Fx.node(dialog, "comPortsComboBox");
        // Confirm stays disabled until a port is chosen. Choosing ttyUSB40 shows a notification
        // with the port's description and enables confirm, with 115200 baud preselected.
        assertTrue(Fx.node(dialog, "confirmButton").isDisabled());
        Fx.run(() -> ports.getItems().stream().filter(p -> p.toString().equals(PORT)).findAny()
                .ifPresent(p -> ports.getSelectionModel().select(ports.getItems().indexOf(p))));
        Fx.notification("Pseudo-Terminal Device");
        assertFalse(Fx.node(dialog, "confirmButton").isDisabled());
        assertEquals(115200, selected(dialog, "baudRateComboBox"));
        Fx.click(Fx.node(dialog, "cancelButton"));
        Fx.waitFor(Fx::noDialog);
    }

    @Test
    @Order(2)
    void expertBoxOpensAndClosesAndFactorySettingsRestore() throws Exception {
        Stage dialog = openDialog();
        CheckBox expert = Fx.node(dialog, "cbExpertMode");
        VBox box = Fx.node(dialog, "vBoxExpertSettings");
        double height = Fx.call(dialog::getHeight);
        // Opening the expert box makes the dialog 200 taller. The test waits until the box is
        // managed, fully scaled and the check box is enabled again, which marks the end of the
        // animation.
        Fx.run(expert::fire);
        Fx.waitFor(() -> box.isManaged() && box.getScaleY() == 1 && !expert.isDisabled());
        assertEquals(height + 200, Fx.call(dialog::getHeight), 1);

        // Baud rate entry 6 and parity entry 2 are changed away from the defaults, so the factory
        // button has something to restore: 115200, NONE and 8 data bits.
        Fx.run(() -> {
            ((ComboBox<?>) dialog.getScene().lookup("#baudRateComboBox")).getSelectionModel().select(6);
            ((ComboBox<?>) dialog.getScene().lookup("#parityComboBox")).getSelectionModel().select(2);
        });
        Fx.click(Fx.node(dialog, "factorySettingsButton"));
        Fx.waitFor(() -> Integer.valueOf(115200).equals(selected(dialog, "baudRateComboBox")));
        assertEquals("NONE", selected(dialog, "parityComboBox"));
        assertEquals(8, selected(dialog, "dataBitsComboBox"));

        Fx.run(expert::fire);
        // Closing the box makes it unmanaged again, which the wait checks before cancelling.
        Fx.waitFor(() -> !box.isManaged() && !expert.isDisabled());
        Fx.click(Fx.node(dialog, "cancelButton"));
        Fx.waitFor(Fx::noDialog);
    }

    @Test
    @Order(3)
    void searchFindsTheDeviceAndOkSavesTheSettings() throws Exception {
        Stage dialog = openDialog();
        // The search finds the device at ttyUSB40 and selects it, and the baud rate list then
        // holds 12 entries.
        Fx.click(Fx.node(dialog, "searchDeviceButton"));
        Fx.notification("The device was found at port " + PORT + ".");
        assertEquals(PORT, String.valueOf(selected(dialog, "comPortsComboBox")));
        assertEquals(12, Fx.call(() -> Fx.<ComboBox<?>>node(dialog, "baudRateComboBox").getItems().size()));

        Fx.click(Fx.node(dialog, "confirmButton"));
        Fx.notification("The port " + PORT + " has been saved.");
        // The settings are stored under this preferences node with the keys com_port_name,
        // baud_rate and dat_bits, and the port name is awaited because confirm is clicked without
        // waiting.
        Preferences comPort = Preferences.userRoot().node("de.zenlara.local400/com_port");
        Fx.waitFor(() -> PORT.equals(comPort.get("com_port_name", "")));
        assertEquals(115200, comPort.getInt("baud_rate", -1));
        assertEquals(8, comPort.getInt("dat_bits", -1));

        Stage again = openDialog();
        Fx.waitFor(() -> PORT.equals(String.valueOf(selected(again, "comPortsComboBox"))));
        // The reopened dialog preselects the saved port. Confirming with the selection cleared
        // shows a generic error, and the dialog stays open.
        Fx.run(() -> ((ComboBox<?>) again.getScene().lookup("#comPortsComboBox")).getSelectionModel().clearSelection());
        Fx.click(Fx.node(again, "confirmButton"));
        Fx.press(Fx.dialog("An error has occurred."), ButtonType.OK);
        assertTrue(Fx.call(again::isShowing));
        Fx.click(Fx.node(again, "cancelButton"));
        Fx.waitFor(Fx::noDialog);
    }

    @Test
    @Order(4)
    void searchWithoutFtdiPortShowsTheConnectHint() throws Exception {
        // Without the property, no port reports as FTDI, so the search shows the connect hint. The
        // property stays cleared for the rest of this JVM.
        System.clearProperty("local400.ftdi.port");
        Stage dialog = openDialog();
        Fx.click(Fx.node(dialog, "searchDeviceButton"));
        Fx.press(Fx.dialog("No device was found. Please connect the correlator and switch it on."), ButtonType.OK);
        Fx.click(Fx.node(dialog, "cancelButton"));
        Fx.waitFor(Fx::noDialog);
    }
}
