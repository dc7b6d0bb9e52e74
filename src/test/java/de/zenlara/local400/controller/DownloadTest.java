/*
 * Downloads measurements from a device through the serial port ttyUSB41. The program starts
 * without a file and goes straight to the correlation screen. Test 1 first shows the warning for
 * missing serial settings and then saves settings for the port, which every later test relies on.
 * Tests 2 to 4 each start a device with a given software version and close it again, and test 5
 * runs with no device.
 */
package de.zenlara.local400.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.zenlara.local400.CorrelatorStandIn;
import de.zenlara.local400.Fx;
import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.io.ComPortSettings;
import de.zenlara.local400.model.io.Local400Connection;
import de.zenlara.local400.model.io.SerialIOConnection;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DownloadTest {

    /**
     * This link name differs from the one SerialSettingsTest uses.
     */
    private static final String PORT = "ttyUSB41";

    @BeforeAll
    static void start() throws Exception {
        Fx.launch();
        Fx.click(Fx.node("correlationButton"));
        Fx.waitFor(() -> Fx.node("toolBarButtonDownload") != null);
    }

    /**
     * Opening the download dialog starts a read by itself, and the notification about two
     * measurements marks its end.
     */
    private static Stage download() throws Exception {
        Fx.click(Fx.node("toolBarButtonDownload"));
        Stage dialog = Fx.window("measurementListView");
        Fx.notification("2 measurements have been read.");
        return dialog;
    }

    private static void doubleClickSecond(Stage dialog) throws Exception {
        ListView<?> list = Fx.node(dialog, "measurementListView");
        Fx.waitFor(() -> list.getItems().size() == 2);
        Fx.run(() -> {
            list.getSelectionModel().select(1);
            // The event is a synthetic primary-button click with a click count of 2, which the
            // list treats as a double click on the selected second item.
            list.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
        Fx.waitFor(Fx::noDialog);
        // After the dialog closes, the second downloaded measurement is shown: 1500 Hz low pass,
        // 34.76 m, -8.0 ms and two pipe sections.
        Fx.waitFor(() -> "1500 Hz".equals(Fx.<Label>node("lowPassFilterValueLabel").getText()));
        assertEquals("34.76 m", Fx.<Label>node("distanceChannelOneValueLabel").getText());
        assertEquals("-8.0 ms", Fx.<Label>node("timeDelayValueLabel").getText());
        assertEquals(2, Fx.call(() -> Fx.<ListView<?>>node("pipeSectionsListView").getItems().size()));
    }

    @Test
    @Order(1)
    void withoutSerialSettingsAWarningShows() throws Exception {
        Fx.click(Fx.node("toolBarButtonDownload"));
        Fx.press(Fx.dialog("No serial port has been set up yet."), ButtonType.OK);
        Fx.waitFor(Fx::noDialog);
        // Saves port ttyUSB41 at 115200 baud, 8 data bits, one stop bit, no parity and no flow
        // control. The wait confirms the settings can be loaded again.
        Fx.run(() -> Application.saveComPortSettings(new ComPortSettings(PORT, 115200, 8, 1, 0, 0, 0)));
        Fx.waitFor(() -> Application.loadComPortSettings() != null);
    }

    @Test
    @Order(2)
    void downloadsAndShowsMeasurementsFromSoftware115() throws Exception {
        // Try-with-resources stops the device and deletes its link at the end of each test, so the
        // next test starts its own device.
        try (CorrelatorStandIn device = CorrelatorStandIn.start("/dev/" + PORT, 115)) {
            Stage dialog = download();
            ListView<?> list = Fx.node(dialog, "measurementListView");
            // Empty slot labels are dropped, and the rest are sorted as strings. This gives "3"
            // and "7", the only used device memory slots.
            List<String> slots = Fx.call(() -> list.lookupAll("#deviceMemoryIndexValueLabel").stream()
                    .map(l -> ((Label) l).getText()).filter(t -> !t.isEmpty()).sorted().collect(Collectors.toList()));
            assertEquals(List.of("3", "7"), slots);
            // Reading again with the device button must find the same two measurements.
            Fx.waitFor(() -> !Fx.node(dialog, "readDeviceButton").isDisabled());
            Fx.click(Fx.node(dialog, "readDeviceButton"));
            Fx.notification("2 measurements have been read.");
            doubleClickSecond(dialog);
        }
    }

    @Test
    @Order(3)
    void downloadsFromSoftwareBelow115() throws Exception {
        // Software version 114 must give the same list and the same second measurement as version
        // 115.
        try (CorrelatorStandIn device = CorrelatorStandIn.start("/dev/" + PORT, 114)) {
            doubleClickSecond(download());
        }
    }

    @Test
    @Order(4)
    void measurementListHoldsOnlyUsedSlots() throws Exception {
        try (CorrelatorStandIn device = CorrelatorStandIn.start("/dev/" + PORT, 115)) {
            // Uses the connection singleton directly, with the saved settings, bypassing the
            // dialog.
            SerialIOConnection connection = SerialIOConnection.getInstance();
            connection.setSerialConfig(Application.loadComPortSettings().getSerialParameter());
            // A close right after an open, before the connect thread runs, leaves the connection reusable.
            connection.openConnection();
            connection.closeConnection();
            // The pause lets the cancelled connect attempt settle before the second open.
            Thread.sleep(200);
            connection.openConnection();
            Fx.waitFor(() -> connection.getState() == SerialIOConnection.STATE_CONNECTED);
            List<Local400Connection.MeasurementListItem> items = Local400Connection.getInstance().getMeasurementList();
            // The connection is closed before the assertions, so a failing assertion does not
            // leave it open.
            connection.closeConnection();
            assertEquals(List.of(3, 7), items.stream().map(Local400Connection.MeasurementListItem::getIndex).collect(Collectors.toList()));
            assertEquals(List.of(1765449000000L, 1765535400000L), items.stream().map(Local400Connection.MeasurementListItem::getTime).collect(Collectors.toList()));
        }
    }

    @Test
    @Order(5)
    void withoutTheDeviceThePortErrorShows() throws Exception {
        // No device is running now, so the download click shows the open error first. The list
        // dialog still opens after it, with its read button enabled.
        Fx.click(Fx.node("toolBarButtonDownload"));
        Fx.press(Fx.dialog("The connection to the device could not be opened."), ButtonType.OK);
        Stage dialog = Fx.window("measurementListView");
        Fx.waitFor(() -> !Fx.node(dialog, "readDeviceButton").isDisabled());
        Fx.click(Fx.node(dialog, "cancelButton"));
        Fx.waitFor(Fx::noDialog);
    }
}
