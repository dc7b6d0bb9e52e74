/*
 * Drives the settings screen of the running application through the Fx helper. It covers the
 * program info window, the units choice, the toolbar navigation and the language choice. Setup
 * launches the program once and opens the settings screen. The tests share that one window, so
 * they run in their declared order, and each one leaves the settings screen showing for the next.
 * The units and language tests write to the user preferences node that preferences() reads, so
 * their choices persist after the run.
 */
package de.zenlara.local400.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlara.local400.Fx;
import de.zenlara.local400.model.Application;

import java.util.List;
import java.util.prefs.Preferences;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {

    /**
     * Runs once for the whole class, so every test starts from the same open settings screen and
     * not from a fresh launch.
     */
    @BeforeAll
    static void start() throws Exception {
        Fx.launch();
        Fx.click(Fx.node("settingsButton"));
        // Waiting for the settings pane makes sure the screen switch has finished before any test
        // looks up buttons on it.
        Fx.waitFor(() -> Fx.node("settingsTilerPane") != null);
    }

    private static Preferences preferences() {
        // Reads the preferences node directly, so a test can check what was stored without going
        // through the user interface.
        return Preferences.userRoot().node("de.zenlara.local400");
    }

    @Test
    @Order(1)
    void programInfoShowsVersionAndCompany() throws Exception {
        Fx.click(Fx.node("programInfoButton"));
        // The info window is a separate stage, so it is located by a node it contains, and all
        // later lookups must search that stage instead of the main window.
        Stage info = Fx.window("lbProgramVersionValue");
        assertEquals("1.0.0.6", Fx.<Label>node(info, "lbProgramVersionValue").getText());
        assertTrue(Fx.<Label>node(info, "lbCompanyValue").getText().startsWith("Zenlara GmbH"));
        assertEquals("+49 123 456789", Fx.<Label>node(info, "lbPhoneValue").getText());
        assertEquals("www.example.com", Fx.<Hyperlink>node(info, "hlWebValue").getText());
        Fx.click(Fx.node(info, "confirmButton"));
        // Waiting until no dialog is left keeps the next test's first click from landing on a
        // window that is still closing.
        Fx.waitFor(Fx::noDialog);
    }

    @Test
    @Order(2)
    void unitsAreChosenAndKept() throws Exception {
        Fx.click(Fx.node("unitsButton"));
        DialogPane choice = Fx.dialog("Please choose the units.");
        // The combo box inside the dialog has no id, so it is found by its style class, and it is
        // read on the FX thread through Fx.call.
        ComboBox<String> units = Fx.call(() -> (ComboBox<String>) choice.lookup(".combo-box"));
        // Metric is expected as the value shown before anything is changed in this run.
        assertEquals("Metric (m, mm)", Fx.call(() -> units.getValue()));
        Fx.run(() -> units.setValue("Imperial (ft, inch)"));
        Fx.press(choice, ButtonType.OK);
        Fx.notification("The units have been changed to Imperial (ft, inch).");
        // The stored value is polled because it may be written after the notification appears; the
        // getter below must then agree with it.
        Fx.waitFor(() -> preferences().getInt("length_unit", -1) == Application.LENGTH_UNIT_IMPERIAL);
        assertEquals(Application.LENGTH_UNIT_IMPERIAL, Application.getLengthUnit());
    }

    @Test
    @Order(3)
    void toolbarLeadsHomeAndToCorrelation() throws Exception {
        Fx.click(Fx.node("toolBarUpdateButton"));
        Fx.press(Fx.dialog("This function is not available yet."), ButtonType.OK);
        Fx.click(Fx.node("toolBarExitButton"));
        // Cancel must leave the program running, or the rest of this class would have no window.
        Fx.press(Fx.dialog("Do you really want to close the program?"), ButtonType.CANCEL);
        Fx.waitFor(Fx::noDialog);
        Fx.click(Fx.node("toolBarCorrelationButton"));
        Fx.waitFor(() -> Fx.node("correlationChart") != null);
        Fx.click(Fx.node("toolBarButtonSettings"));
        Fx.waitFor(() -> Fx.node("settingsTilerPane") != null);
        Fx.click(Fx.node("toolBarHomeButton"));
        Fx.waitFor(() -> Fx.node("startScreenRootPane") != null);
        // Returning to settings leaves languageButton reachable for the fourth test.
        Fx.click(Fx.node("settingsButton"));
        Fx.waitFor(() -> Fx.node("settingsTilerPane") != null);
    }

    @Test
    @Order(4)
    void languageChangeReloadsTranslatedAndIsKept() throws Exception {
        Fx.click(Fx.node("languageButton"));
        DialogPane choice = Fx.dialog("Please choose a language.");
        ComboBox<String> languages = Fx.call(() -> (ComboBox<String>) choice.lookup(".combo-box"));
        // The items are copied on the FX thread, so the comparison sees a fixed list and not the
        // live one.
        assertEquals(List.of("Deutsch", "English", "Français", "Italiano", "Русский"), Fx.call(() -> List.copyOf(languages.getItems())));
        assertEquals("English", Fx.call(() -> languages.getValue()));
        Fx.run(() -> languages.setValue("Deutsch"));
        Fx.press(choice, ButtonType.OK);
        // The translated button label shows that the screen was reloaded in the new language,
        // which must happen before the German notification can be matched.
        Fx.waitFor(() -> "Programminfo".equals(Fx.<Label>node("lbProgramInfoButton").getText()));
        Fx.notification("Die Sprache wurde auf Deutsch umgestellt.");
        // Index 0 is the first entry in the list above; the next line maps that index to its
        // language file.
        Fx.waitFor(() -> preferences().getInt("language", -1) == 0);
        assertEquals("de.xml", Application.getLanguageFiles().get(preferences().getInt("language", -1)));
    }
}
