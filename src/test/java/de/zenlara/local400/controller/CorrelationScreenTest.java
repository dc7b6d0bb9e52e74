/*
 * Starts the program with a temporary copy of example.l400 and checks the correlation screen
 * through the user interface. The tests run in a fixed order and share one program instance, one
 * measurement file, the preferences store and the screen state. Test 2 rewrites the file, test 4
 * must find three sections, and test 5 fills the list to twenty. Test 6 reloads the original file,
 * test 7 leaves no measurement loaded, and test 8 relies on that.
 */
package de.zenlara.local400.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlara.local400.Fx;
import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.L400Measurement;
import de.zenlara.local400.model.L400MeasurementWrapperXML;
import de.zenlara.local400.view.Main;
import de.zenlara.local400.view.chart.AreaChartMarker;
import de.zenlara.local400.view.pipe.PipePane;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.prefs.Preferences;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The order is required: each test starts from the screen, file and preferences state the previous
 * test left behind.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CorrelationScreenTest {

    /**
     * Points to the temporary copy, so saving and overwriting never touch the resource in
     * src/test/resources.
     */
    private static File measurementFile;

    @BeforeAll
    static void start() throws Exception {
        Path copy = Files.createTempDirectory("local400-test").resolve("measurement.l400");
        Files.copy(Paths.get("src/test/resources/example.l400"), copy);
        measurementFile = copy.toFile();
        // The file path becomes the program's single command-line argument, which opens the
        // measurement directly on start.
        Fx.launch(measurementFile.getPath());
        waitForLoaded();
    }

    private static void waitForLoaded() throws Exception {
        // Loading counts as finished once channel two's distance label has text and no dialog is
        // showing, which also rules out a pending error dialog.
        Fx.waitFor(() -> !Fx.<Label>node("distanceChannelTwoValueLabel").getText().isEmpty() && Fx.noDialog());
    }

    private static String text(String id) throws Exception {
        return Fx.<Label>node(id).getText();
    }

    /**
     * Opens the file through Main.changeScene on the FX thread. Checked exceptions are wrapped,
     * because a Runnable cannot throw them, and the wrapper reaches the caller through Fx.call's
     * future.
     */
    private static void open(File file) throws Exception {
        Fx.run(() -> {
            try {
                Main.changeScene(CorrelationScreenController.class.getResource(Application.getPathResourcesFxml("scene_correlation.fxml")), file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static ListView<?> sections() throws Exception {
        return Fx.node("pipeSectionsListView");
    }

    @Test
    @Order(1)
    void startWithFileShowsTheMeasurement() throws Exception {
        // These values come from example.l400. The screen appends units, for example "12.0 ms" for
        // the time delay and "54.3 m" for the distance on channel one.
        assertEquals("800 Hz", text("lowPassFilterValueLabel"));
        assertEquals("200 Hz", text("highPassFilterValueLabel"));
        assertEquals("60 %", text("amplificationChannelOneValueLabel"));
        assertEquals("55 %", text("amplificationChannelTwoValueLabel"));
        assertEquals("12.0 ms", text("timeDelayValueLabel"));
        assertEquals("54.3 m", text("distanceChannelOneValueLabel"));
        assertEquals("46.2 m", text("distanceChannelTwoValueLabel"));
        assertFalse(text("dateValeLabel").isEmpty());
        assertTrue(Fx.<ImageView>node("channelOneImageView").isVisible() && Fx.<ImageView>node("channelOneImageView").getImage() != null);
        assertEquals(3, Fx.call(() -> sections().getItems().size()));
        AreaChartMarker<?, ?> correlation = Fx.node("correlationChart");
        AreaChartMarker<?, ?> coherence = Fx.node("coherenceChart");
        // Example.l400 yields 1500 correlation points and 128 coherence points in the first series
        // of each chart.
        assertEquals(1500, Fx.call(() -> correlation.getData().get(0).getData().size()));
        assertEquals(128, Fx.call(() -> coherence.getData().get(0).getData().size()));
        // The correlation chart labels its marker with the time delay, and the coherence chart
        // shows both filter limits.
        assertTrue(Fx.call(() -> Fx.shows(correlation, "12.0 ms")));
        assertTrue(Fx.call(() -> Fx.shows(coherence, "800 Hz") && Fx.shows(coherence, "200 Hz")));

        // The green leak mark (rightmost in the top row) sits at 54.3 m inside the second section,
        // behind five flange widths: outer pipe, outer flange, both flanges of the first section
        // and the second section's left flange.
        PipePane pane = Fx.node("pipeSectionsPane");
        // The flange width is 5 when the pane is at most 60 high and 10 otherwise, which keeps the
        // expected position right for a small window too.
        double flange = Fx.call(() -> pane.getHeight() <= 60 ? 5.0 : 10.0);
        // Ten flange widths are taken from the pane width, and the rest is scaled as if it spans
        // 100.5 m. For example, a width of 1000 and flange 10 give (1000 - 100) / 100.5 * 54.3 +
        // 50 ≈ 536.3.
        double expected = Fx.call(() -> (pane.getWidth() - 4 * flange - 6 * flange) / 100.5 * 54.3 + 5 * flange);
        // Scans pixel row 1 of a snapshot from left to right and keeps overwriting x. The result
        // is the rightmost pixel whose green beats both red and blue by more than 0.05, or -1 if
        // none does.
        int leakMark = Fx.call(() -> {
            PixelReader pixels = pane.snapshot(null, null).getPixelReader();
            int x = -1;
            for (int i = 0; i < pane.getWidth(); i++) {
                Color c = pixels.getColor(i, 1);
                if (c.getGreen() > c.getRed() + 0.05 && c.getGreen() > c.getBlue() + 0.05) {
                    x = i;
                }
            }
            return x;
        });
        // A two-pixel tolerance absorbs rounding in the drawing and in the expected position.
        assertEquals(expected, leakMark, 2.0);
    }

    @Test
    @Order(2)
    void saveWritesTheMeasurementAgain() throws Exception {
        // Emptying the file first means the read below can only succeed if the save wrote the
        // measurement again.
        Files.write(measurementFile.toPath(), new byte[0]);
        // The click is not awaited, so the saved notification is the signal that the write has
        // finished.
        Fx.click(Fx.node("toolBarButtonSave"));
        Fx.notification("The measurement has been saved.");
        L400Measurement saved = L400MeasurementWrapperXML.getInstance()
                .readFromXmlString(new String(Files.readAllBytes(measurementFile.toPath()), StandardCharsets.UTF_8));
        assertEquals(54.3f, saved.getDistanceChannelOne());
        assertEquals(3, saved.getPipeSections().size());
        // The customer name stored in example.l400 is also what test 3 expects to see prefilled.
        assertEquals("Stadtwerke Musterstadt", saved.getCustomerAddress().getName());
    }

    @Test
    @Order(3)
    void addressesAndCommentsGoToPreferencesAndMeasurement() throws Exception {
        Fx.click(Fx.node("toolBarButtonAddInfo"));
        Stage dialog = Fx.window("serviceAddressCompanyTextField");
        TextField company = Fx.node(dialog, "serviceAddressCompanyTextField");
        TextField customer = Fx.node(dialog, "customerAddressCustomerTextField");
        TextField zip = Fx.node(dialog, "customerAddressZipCodeTextField");
        // The customer fields are filled from the loaded measurement, so the wait ends only once
        // they hold its customer name.
        Fx.waitFor(() -> "Stadtwerke Musterstadt".equals(customer.getText()));
        Fx.run(() -> {
            ((CheckBox) dialog.getScene().lookup("#useServiceAddressCheckBox")).fire();
            company.setText("Leak Service Ltd");
            // A 51-character company name is refused, so the field keeps "Leak Service Ltd", and
            // the 11-digit zip ends up as its first five digits.
            company.setText("x".repeat(51));
            zip.setText("12345678901");
            customer.setText("Water Board");
            ((TextArea) dialog.getScene().lookup("#customerInfoTextArea")).setText("Second visit");
        });
        assertEquals("Leak Service Ltd", Fx.call(company::getText));
        assertEquals("12345", Fx.call(zip::getText));
        Fx.click(Fx.node(dialog, "confirmButton"));
        // The service address is stored in the user preferences under this node, with the keys
        // spd_company and spd_usage. The wait is needed because confirm is clicked without
        // waiting.
        Preferences address = Preferences.userRoot().node("de.zenlara.local400/service_provider_address");
        Fx.waitFor(() -> "Leak Service Ltd".equals(address.get("spd_company", "")) && address.getBoolean("spd_usage", false));

        // Reopening the dialog shows the customer name and comment kept in the measurement, not in
        // preferences.
        Fx.click(Fx.node("toolBarButtonAddInfo"));
        Stage again = Fx.window("customerAddressCustomerTextField");
        assertEquals("Water Board", Fx.<TextField>node(again, "customerAddressCustomerTextField").getText());
        assertEquals("Second visit", Fx.<TextArea>node(again, "customerInfoTextArea").getText());
        Fx.click(Fx.node(again, "clearCustomerAddressButton"));
        // Cancel in the confirmation keeps the address. The second attempt, confirmed with OK,
        // empties the customer fields.
        Fx.press(Fx.dialog("Do you really want to delete the address?"), ButtonType.CANCEL);
        Fx.waitFor(() -> "Water Board".equals(Fx.<TextField>node(again, "customerAddressCustomerTextField").getText()));
        Fx.click(Fx.node(again, "clearCustomerAddressButton"));
        Fx.press(Fx.dialog("Do you really want to delete the address?"), ButtonType.OK);
        Fx.waitFor(() -> Fx.<TextField>node(again, "customerAddressCustomerTextField").getText().isEmpty());
        Fx.click(Fx.node(again, "cancelButton"));
        Fx.waitFor(Fx::noDialog);
    }

    @Test
    @Order(4)
    void pipeSectionsAreAddedEditedAndDeleted() throws Exception {
        // The label is read before adding, because a new section must change the computed distance
        // on channel one.
        String distance = text("distanceChannelOneValueLabel");
        Fx.click(Fx.node("addPipeSectionButton"));
        Stage dialog = Fx.window("materialComboBox");
        ComboBox<?> material = Fx.node(dialog, "materialComboBox");
        ComboBox<?> diameter = Fx.node(dialog, "diameterComboBox");
        TextField length = Fx.node(dialog, "lengthTextField");
        TextField velocity = Fx.node(dialog, "acousticVelocityTextField");
        Button confirm = Fx.node(dialog, "confirmButton");
        // Choosing material 1 and diameter 9 fills in the acoustic velocity 1265. Confirm stays
        // disabled while the length is empty.
        Fx.run(() -> {
            material.getSelectionModel().select(1);
            diameter.getSelectionModel().select(9);
        });
        assertEquals("1265", Fx.call(velocity::getText));
        assertTrue(Fx.call(confirm::isDisabled));
        // Only the 20.5 survives: the last value, with three decimals, is refused, and the field
        // keeps 20.5.
        Fx.run(() -> {
            length.setText("12a");
            length.setText("12345");
            length.setText("20.5");
            length.setText("20.555");
        });
        assertEquals("20.5", Fx.call(length::getText));
        Fx.click(confirm);
        // The list grows from three to four sections, and the distance label must show a new
        // value.
        Fx.waitFor(() -> sections().getItems().size() == 4 && !distance.equals(text("distanceChannelOneValueLabel")));

        // The first edit button found belongs to a section of length 40.0 from the example file.
        // Changing it to 60 must show "60.0 m" in one of the length labels.
        Button edit = Fx.call(() -> (Button) sections().lookupAll("#pipeSectionEditButton").iterator().next());
        Fx.click(edit);
        Stage editor = Fx.window("lengthTextField");
        assertEquals("40.0", Fx.<TextField>node(editor, "lengthTextField").getText());
        Fx.run(() -> ((TextField) editor.getScene().lookup("#lengthTextField")).setText("60"));
        Fx.click(Fx.node(editor, "confirmButton"));
        Fx.waitFor(() -> Fx.noDialog() && sections().lookupAll("#lengthLabel").stream()
                .anyMatch(l -> "60.0 m".equals(((Label) l).getText())));

        // Deleting the first section found, after confirming with OK, brings the list back to
        // three sections.
        Button delete = Fx.call(() -> (Button) sections().lookupAll("#pipeSectionDeleteButton").iterator().next());
        Fx.click(delete);
        Fx.press(Fx.dialog("Do you really want to delete the pipe section?"), ButtonType.OK);
        Fx.waitFor(() -> sections().getItems().size() == 3);
    }

    @Test
    @Order(5)
    void atMostTwentyPipeSections() throws Exception {
        @SuppressWarnings("unchecked")
        ListView<Object> list = (ListView<Object>) sections();
        // The list is grown on the FX thread by repeating its first item until it holds 20,
        // without going through the add dialog.
        Fx.run(() -> {
            while (list.getItems().size() < 20) {
                list.getItems().add(list.getItems().get(0));
            }
        });
        // With 20 sections, adding shows the limit message instead of the section dialog.
        Fx.click(Fx.node("addPipeSectionButton"));
        Fx.press(Fx.dialog("At most 20 pipe sections are allowed."), ButtonType.OK);
        Fx.waitFor(Fx::noDialog);
    }

    @Test
    @Order(6)
    void imperialUnitsConvertAMetricFile() throws Exception {
        // Imperial units are stored first. The file is then reset to the unchanged example,
        // because test 2 rewrote it, and reopened so the new unit applies.
        Fx.run(() -> Application.saveLengthUnit(Application.LENGTH_UNIT_IMPERIAL));
        Files.copy(Paths.get("src/test/resources/example.l400"), measurementFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        open(measurementFile);
        waitForLoaded();
        // The 54.3 m from the file shows as 178.14 ft, and one section's diameter label reads 4".
        assertEquals("178.14 ft", text("distanceChannelOneValueLabel"));
        assertTrue(Fx.call(() -> sections().lookupAll("#diameterLabel").stream().anyMatch(l -> "4\"".equals(((Label) l).getText()))));
        // Switching back to metric keeps the unit setting from carrying into later tests in this
        // JVM.
        Fx.run(() -> Application.saveLengthUnit(Application.LENGTH_UNIT_METRIC));
    }

    @Test
    @Order(7)
    void wrongFileShowsTheError() throws Exception {
        // Well-formed XML that is not a measurement must still be rejected. After the error, the
        // screen shows no measurement: the distance label is empty.
        File notAMeasurement = Files.writeString(Files.createTempFile("notes", ".l400"), "<notes>hello</notes>").toFile();
        open(notAMeasurement);
        Fx.press(Fx.dialog("The selected file is not a valid measurement file."), ButtonType.OK);
        Fx.waitFor(Fx::noDialog);
        assertEquals("", text("distanceChannelOneValueLabel"));
    }

    @Test
    @Order(8)
    void withoutMeasurementActionsFlashOpenAndDownload() throws Exception {
        // Going home and back to the correlation screen opens it with no measurement loaded.
        Fx.click(Fx.node("toolBarHomeButton"));
        Fx.waitFor(() -> Fx.node("correlationButton") != null);
        Fx.click(Fx.node("correlationButton"));
        Fx.waitFor(() -> Fx.node("toolBarButtonOpen") != null);
        // Before each click, the wait for an empty style on the open button lets the previous
        // flash end. Otherwise the crimson check could pass on a leftover style.
        for (String id : new String[] { "toolBarButtonSave", "toolBarButtonSaveAs", "toolBarButtonPrint", "toolBarButtonPdf", "addPipeSectionButton" }) {
            Fx.waitFor(() -> Fx.node("toolBarButtonOpen").getStyle().isEmpty());
            Fx.click(Fx.node(id));
            Fx.waitFor(() -> Fx.node("toolBarButtonOpen").getStyle().contains("crimson")
                    && Fx.node("toolBarButtonDownload").getStyle().contains("crimson"));
        }
        Fx.click(Fx.node("toolBarButtonUpload"));
        Fx.press(Fx.dialog("This function is not available yet."), ButtonType.OK);

        // Without a measurement, the customer address cannot be edited, but the service provider
        // address still can.
        Fx.click(Fx.node("toolBarButtonAddInfo"));
        Stage dialog = Fx.window("customerAddressCustomerTextField");
        assertTrue(Fx.<TextField>node(dialog, "customerAddressCustomerTextField").isDisabled());
        assertFalse(Fx.<TextField>node(dialog, "serviceAddressCompanyTextField").isDisabled());
        Fx.click(Fx.node(dialog, "cancelButton"));
        Fx.waitFor(Fx::noDialog);
    }
}
