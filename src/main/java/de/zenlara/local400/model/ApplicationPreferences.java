package de.zenlara.local400.model;

import de.zenlara.local400.model.io.ComPortSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides operations on preferences node.
 */
public class ApplicationPreferences {
    private static final int PREFERENCES_VERSION = 1;

    // Nodes
    private static final String NODE_NAME_SERVICE_PROVIDER_ADDRESS = "service_provider_address";
    private static final String NODE_NAME_COM_PORT = "com_port";

    // General preferences keys
    private static final String PREFERENCES_KEY_PREFERENCES_VERSION = "preferences_version";
    private static final String PREFERENCES_KEY_OPEN_PATH = "open_path";
    private static final String PREFERENCES_KEY_SAVE_PATH = "save_path";
    private static final String PREFERENCES_KEY_SAVE_AS_PATH = "save_as_path";
    private static final String PREFERENCES_KEY_LANGUAGE = "language";
    private static final String PREFERENCES_KEY_LENGTH_UNIT = "length_unit";

    // Service provider address keys
    private static final String PREFERENCES_KEY_SPD_USAGE = "spd_usage";
    private static final String PREFERENCES_KEY_SPD_COMPANY = "spd_company";
    private static final String PREFERENCES_KEY_SPD_STREET = "spd_street";
    private static final String PREFERENCES_KEY_SPD_CITY = "spd_city ";
    private static final String PREFERENCES_KEY_SPD_ZIP_CODE = "spd_zip_code";

    // Com port keys
    private static final String PREFERENCES_KEY_COM_PORT_NAME = "com_port_name";
    private static final String PREFERENCES_KEY_COM_PORT_BAUD_RATE = "baud_rate";
    private static final String PREFERENCES_KEY_COM_PORT_DATA_BITS = "dat_bits";
    private static final String PREFERENCES_KEY_COM_PORT_STOP_BITS = "stop_bits";
    private static final String PREFERENCES_KEY_COM_PORT_PARITY = "parity";
    private static final String PREFERENCES_KEY_COM_PORT_FLOW_CONTROL_IN = "flow_control_in";
    private static final String PREFERENCES_KEY_COM_PORT_FLOW_CONTROL_OUT = "flow_control_out";

    private Preferences preferences;

    private static ApplicationPreferences instance;

    static ApplicationPreferences getInstance() {
        if (instance == null)
            return instance = new ApplicationPreferences();
        else
            return instance;
    }

    private ApplicationPreferences() {
        preferences = Preferences.userRoot().node("de.zenlara.local400");
        preferences.putInt(PREFERENCES_KEY_PREFERENCES_VERSION, PREFERENCES_VERSION);

        preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS);
        preferences.node(NODE_NAME_COM_PORT);
    }

    private void flush() {
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            // Do nothing.
        }
    }

    /**
     * The method load the length unit integer from the preferences
     *
     * @return length unit integer
     */
    int loadLengthUnit() {
        return preferences.getInt(PREFERENCES_KEY_LENGTH_UNIT, Application.LENGTH_UNIT_METRIC);
    }

    /**
     * The method saves the given length unit integer the preferences.
     *
     * @param lengthUnit that should be saved to the preferences.
     */
    void saveLengthUnit(int lengthUnit) {
        Platform.runLater(() -> {
            preferences.putInt(PREFERENCES_KEY_LENGTH_UNIT, lengthUnit);
            flush();
        });
    }

    /**
     * The method loads the language index integer from the preferences
     *
     * @return index integer of the language
     */
    int loadLanguageIndex() {
        return preferences.getInt(PREFERENCES_KEY_LANGUAGE, Application.DEFAULT_LANGUAGE_INDEX);
    }

    /**
     * The method saves the given language index integer the preferences.
     *
     * @param languageIndex integer index that should be saved to the preferences.
     */
    void saveLanguageIndex(int languageIndex) {
        Platform.runLater(() -> {
            preferences.putInt(PREFERENCES_KEY_LANGUAGE, languageIndex);
            flush();
        });
    }

    /**
     * The method load the service provider address from the preferences.
     *
     * @return The saved service provider address.
     */
    ServiceProviderAddress loadServiceProviderAddress() {
        boolean serviceProviderAddressUsage = preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).
                getBoolean(PREFERENCES_KEY_SPD_USAGE, false);
        String serviceProviderName = preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).get(PREFERENCES_KEY_SPD_COMPANY,
                Application.EMPTY_TEXT);
        String serviceProviderStreet = preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).get(PREFERENCES_KEY_SPD_STREET,
                Application.EMPTY_TEXT);
        String serviceProviderCity = preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).get(PREFERENCES_KEY_SPD_CITY,
                Application.EMPTY_TEXT);
        String serviceProviderZipCode = preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).get(PREFERENCES_KEY_SPD_ZIP_CODE,
                Application.EMPTY_TEXT);

        return new ServiceProviderAddress(serviceProviderName, serviceProviderStreet,
                serviceProviderCity, serviceProviderZipCode, serviceProviderAddressUsage);
    }

    /**
     * The method saves the given service provider address in the preferences.
     *
     * @param serviceProviderAddress that should be saved to the preferences.
     */
    void saveServiceProviderAddress(@NotNull ServiceProviderAddress serviceProviderAddress) {
        Platform.runLater(() -> {
            preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).putBoolean(PREFERENCES_KEY_SPD_USAGE,
                    serviceProviderAddress.isUseServiceProviderAddress());
            preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).put(PREFERENCES_KEY_SPD_COMPANY,
                    serviceProviderAddress.getName());
            preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).put(PREFERENCES_KEY_SPD_STREET,
                    serviceProviderAddress.getStreet());
            preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).put(PREFERENCES_KEY_SPD_CITY,
                    serviceProviderAddress.getCity());
            preferences.node(NODE_NAME_SERVICE_PROVIDER_ADDRESS).put(PREFERENCES_KEY_SPD_ZIP_CODE,
                    serviceProviderAddress.getZipCode());
            flush();
        });
    }

    /**
     * This method loads the com port settings from the preferences.
     *
     * @return The saved com port settings or null.
     */
    @Nullable
    ComPortSettings loadComPortSettings() {
        final String comPortName = preferences.node(NODE_NAME_COM_PORT).get(PREFERENCES_KEY_COM_PORT_NAME, Application.EMPTY_TEXT);
        final int baudRate = preferences.node(NODE_NAME_COM_PORT).getInt(PREFERENCES_KEY_COM_PORT_BAUD_RATE, -1);
        final int dataBits = preferences.node(NODE_NAME_COM_PORT).getInt(PREFERENCES_KEY_COM_PORT_DATA_BITS, -1);
        final int stopBits = preferences.node(NODE_NAME_COM_PORT).getInt(PREFERENCES_KEY_COM_PORT_STOP_BITS, -1);
        final int parity = preferences.node(NODE_NAME_COM_PORT).getInt(PREFERENCES_KEY_COM_PORT_PARITY, -1);
        final int flowControlIn = preferences.node(NODE_NAME_COM_PORT).getInt(PREFERENCES_KEY_COM_PORT_FLOW_CONTROL_IN, -1);
        final int flowControlOut = preferences.node(NODE_NAME_COM_PORT).getInt(PREFERENCES_KEY_COM_PORT_FLOW_CONTROL_OUT, -1);

        return (comPortName.isEmpty() || baudRate == -1 || dataBits == -1 || stopBits == -1 ||
                parity == -1 || flowControlIn == -1 || flowControlOut == -1) ? null : new ComPortSettings(comPortName, baudRate,
                dataBits, stopBits, parity, flowControlIn, flowControlOut);
    }

    /**
     * This method saves the given com port settings.
     *
     * @param comPortSettings ComPortSewttings that should be saved to the preferences.
     */
    void saveComPortSettings(@NotNull ComPortSettings comPortSettings) {
        Platform.runLater(() -> {
            preferences.node(NODE_NAME_COM_PORT).put(PREFERENCES_KEY_COM_PORT_NAME, comPortSettings.getName());
            preferences.node(NODE_NAME_COM_PORT).putInt(PREFERENCES_KEY_COM_PORT_BAUD_RATE, comPortSettings.getBaudRate());
            preferences.node(NODE_NAME_COM_PORT).putInt(PREFERENCES_KEY_COM_PORT_DATA_BITS, comPortSettings.getDataBits());
            preferences.node(NODE_NAME_COM_PORT).putInt(PREFERENCES_KEY_COM_PORT_STOP_BITS, comPortSettings.getStopBits());
            preferences.node(NODE_NAME_COM_PORT).putInt(PREFERENCES_KEY_COM_PORT_PARITY, comPortSettings.getParity());
            preferences.node(NODE_NAME_COM_PORT).putInt(PREFERENCES_KEY_COM_PORT_FLOW_CONTROL_IN, comPortSettings.getFlowControlIn());
            preferences.node(NODE_NAME_COM_PORT).putInt(PREFERENCES_KEY_COM_PORT_FLOW_CONTROL_OUT, comPortSettings.getFlowControlOut());
            flush();
        });
    }

    private void saveFilePath(@NotNull String filePath, String key) {
        if (!filePath.isBlank()) {
            Platform.runLater(() -> {
                preferences.put(key, filePath);
                flush();
            });
        }
    }

    @Nullable
    private String loadFilePath(String key) {
        String filePath = preferences.get(key, Application.EMPTY_TEXT);
        return (filePath.isBlank()) ? null : filePath;
    }

    /**
     * The method saves the given file path in the preferences.
     *
     * @param filePath that should be saved to the preferences.
     */
    void saveOpenFilePath(@NotNull String filePath) {
        saveFilePath(filePath, PREFERENCES_KEY_OPEN_PATH);
    }

    /**
     * The method load the open file path from the preferences.
     *
     * @return The saved open file path.
     */
    @Nullable
    String loadOpenFilePath() {
        return loadFilePath(PREFERENCES_KEY_OPEN_PATH);
    }

    /**
     * The method saves the given file path in the preferences.
     *
     * @param filePath that should be saved to the preferences.
     */
    void saveSaveFilePath(@NotNull String filePath) {
        saveFilePath(filePath, PREFERENCES_KEY_SAVE_PATH);
    }

    /**
     * The method load the save file path from the preferences.
     *
     * @return The saved save file path.
     */
    @Nullable
    String loadSaveFilePath() {
        return loadFilePath(PREFERENCES_KEY_SAVE_PATH);
    }

    /**
     * The method saves the given file path in the preferences.
     *
     * @param filePath that should be saved to the preferences.
     */
    void saveSaveAsFilePath(@NotNull String filePath) {
        saveFilePath(filePath, PREFERENCES_KEY_SAVE_AS_PATH);
    }

    /**
     * The method load the save as file path from the preferences.
     *
     * @return The saved save as file path.
     */
    @Nullable
    String loadSaveAsFilePath() {
        return loadFilePath(PREFERENCES_KEY_SAVE_AS_PATH);
    }

    /**
     * The method deletes all saved preferences.
     *
     * @throws BackingStoreException hopefully won't be thrown ;-)
     */
    void deletePreferences() throws BackingStoreException {
        preferences.clear(); // Clear preferences.
        preferences.removeNode(); // Remove the node.
        instance = null; // The next getInstance() creates the node again.
    }

    /**
     * This method exports all preferences to the given OutputStream.
     *
     * @param outputStream OutputStream of a file
     * @throws IOException           things happen or not.
     * @throws BackingStoreException things happen or not.
     */
    void exportPreferences(@NotNull OutputStream outputStream) throws IOException, BackingStoreException {
        preferences.flush();
        preferences.exportSubtree(outputStream);
    }

    /**
     * A method to import stored preferences from a stream.
     *
     * @param inputStream of a preferences file.
     * @throws IOException                     things happen or not.
     * @throws InvalidPreferencesFormatException things happen or not.
     */
    void importPreferences(@NotNull InputStream inputStream) throws IOException,
            InvalidPreferencesFormatException {
        Preferences.importPreferences(inputStream);
    }
}
