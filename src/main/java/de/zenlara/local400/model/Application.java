package de.zenlara.local400.model;

import de.zenlara.local400.model.io.ComPortSettings;
import de.zenlara.local400.view.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.ExceptionDialog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Application main class.
 */
public class Application {
    public static final String PROGRAM_VERSION = "1.0.0.6";
    public static final int LENGTH_UNIT_METRIC = 0;
    public static final int LENGTH_UNIT_IMPERIAL = 1;
    public static final int DEFAULT_LANGUAGE_INDEX = 1;
    public static final String EMPTY_TEXT = "";
    public static final String MEASUREMENT_FILE_SUFFIX = "*.l400";
    private static final String PATH_RESOURCES_CSS = "/de/zenlara/local400/resources/css/";
    private static final String PATH_RESOURCES_FXML = "/de/zenlara/local400/resources/fxml/";
    private static final String PATH_RESOURCES_DRAWABLE = "/de/zenlara/local400/resources/drawable/";
    private static final String PATH_RESOURCES_STRINGS = "/de/zenlara/local400/resources/strings/";

    private final Locale defaultLocale = Locale.ENGLISH;
    private Locale locale;
    private Properties properties, defaultProperties;
    private javafx.application.Application application;
    private int lengthUnit;

    private static Application instance;

    private Application() throws IOException {
        locale = getLocaleOption();
        properties = loadProperties(locale);
        defaultProperties = loadProperties(defaultLocale);
    }

    /**
     * If the {@code Application} was already used during runtime the already loaded instance is returned.
     * Else a new instance is loaded and returned.
     *
     * @return returns the static {@code Application} instance
     * @throws IOException usually shouldn't be thrown
     */
    public static Application getInstance() throws IOException {
        if (instance == null)
            instance = new Application();
        return instance;
    }

    /**
     * This method loads the locale option of the system or runtime or {@code Locale.ENGLISH} if it is not set.
     *
     * @return returns the current or the default locale
     */
    private static Locale getLocaleOption() {
        String country = System.getProperty("user.country");
        String language = System.getProperty("user.language");

        return (language == null || (country == null)) ? Locale.ENGLISH : new Locale(language, country);
    }

    /**
     * The method loads the properties of the string resources to provide the variable for the resource string.
     *
     * @param locale Locale current locale variable
     * @return returns the properties of the string resources
     * @throws IOException usually shouldn't be thrown
     */
    private static Properties loadProperties(Locale locale) throws IOException {
        Properties properties = new Properties();
        InputStream inputStream = Application.class.getResourceAsStream(getPathResourcesStrings(locale.getLanguage() + ".xml"));
        // A system language without a strings file falls back to English.
        if (inputStream == null)
            inputStream = Application.class.getResourceAsStream(getPathResourcesStrings(Locale.ENGLISH.getLanguage() + ".xml"));
        properties.loadFromXML(inputStream);
        inputStream.close();

        return properties;
    }

    /**
     * The method sets the current locale to the given strings properties and saves the variable.
     *
     * @param fileName name of the strings file for the locale
     * @param languageIndex index of the language which should be used
     * @throws IOException usually shouldn't be thrown
     */
    public static void setLocale(String fileName, int languageIndex) throws IOException {
        InputStream inputStream = Application.class.getResourceAsStream(getPathResourcesStrings(fileName));
        // A fresh set, so keys missing in the new language fall back to English, not to the last language.
        instance.properties = new Properties();
        instance.properties.loadFromXML(inputStream);
        inputStream.close();
        instance.locale = new Locale(fileName.replace(".xml", ""));

        ApplicationPreferences.getInstance().saveLanguageIndex(languageIndex);
    }

    /**
     * The method loads the intern safed index of the language and load the strings file name with method
     * {@code getLanguageFiles}.
     * The loaded file name and the index is given to the method {@code setLocale}.
     *
     * @throws IOException        usually shouldn't be thrown
     * @throws URISyntaxException usually shouldn't be thrown
     */
    public static void loadLocale() throws IOException, URISyntaxException {
        int languageIndex = ApplicationPreferences.getInstance().loadLanguageIndex();
        setLocale(getLanguageFiles().get(languageIndex), languageIndex);
    }

    public static Locale getLocale() {
        return instance.locale;
    }

    /**
     * The method return the default locale.
     *
     * @return The default Locale (english).
     */
    public static Locale getDefaultLocale() {
        return instance.defaultLocale;
    }

    /**
     * The method return the current string properties for the localization.
     *
     * @return The current string properties.
     */
    public static Properties getProperties() {
        return instance.properties;
    }

    /**
     * The method returns the default string properties (english).
     *
     * @return The Properties object from the default locale.
     */
    public static Properties getDefaultProperties() {
        return instance.defaultProperties;
    }

    public static Stage getPrimaryStage() {
        return Main.getPrimaryStage();
    }

    public static void showNotification(@NotNull String title, @NotNull String message) {
        Platform.runLater(() -> Notifications.create().title(title).text(message).showInformation());
    }

    /**
     * This method gives the resource path for files in the resources fxml folder.
     *
     * @param fileName name of fxml file with suffix ".fxml".
     * @return The resource path to the fxml file.
     */
    public static String getPathResourcesFxml(@NotNull String fileName) {
        return PATH_RESOURCES_FXML + fileName;
    }

    /**
     * This method gives the resource path for image files in the resources drawable folder.
     *
     * @param fileName name of image file with suffix.
     * @return The resource path to the image file.
     */
    public static String getPathResourcesDrawable(@NotNull String fileName) {
        return PATH_RESOURCES_DRAWABLE + fileName;
    }

    /**
     * This method gives the resource path for xml files in the resources strings folder.
     *
     * @param fileName name of strings file with suffix ".xml".
     * @return The resource path to the xml file.
     */
    public static String getPathResourcesStrings(@NotNull String fileName) {
        return PATH_RESOURCES_STRINGS + fileName;
    }

    /**
     * This method gives the resource path for css files in the resources css folder.
     *
     * @param fileName name of css file with suffix ".css".
     * @return The resource path to the css file.
     */
    public static String getPathResourcesCSS(@NotNull String fileName) {
        return PATH_RESOURCES_CSS + fileName;
    }

    /**
     * This method shows an exception dialog.
     *
     * @param exception The exception that will be displayed.
     */
    public static void showExceptionDialog(Exception exception) {
        URL buttonConfig;
        try {
            buttonConfig = Application.getInstance().getClass().getResource(Application.getPathResourcesCSS("dialog_button_collored.css"));
        } catch (Exception e) {
            buttonConfig = null;
        }
        ExceptionDialog dialog = new ExceptionDialog(exception);
        String resText = getTranslation("exception.dialog.header.text");
        dialog.getDialogPane().setHeaderText(resText);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(Main.getPrimaryStage());
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).setText(getTranslation("button.ok"));
        if (buttonConfig != null)
            dialog.getDialogPane().getScene().getStylesheets().add(buttonConfig.toExternalForm());
        dialog.showAndWait();
    }

    /**
     * This methods shows an alert dialog with the chosen alert type, title and message content.
     *
     * @param type    of the alert dialog
     * @param title   of the alert dialog
     * @param message of the alert dialog
     */
    private static void showAlertDialog(@NotNull Alert.AlertType type, String title, String message) {
        URL buttonConfig;
        try {
            buttonConfig = Application.getInstance().getClass().getResource(Application.getPathResourcesCSS("dialog_button_collored.css"));
        } catch (Exception e) {
            buttonConfig = null;
        }
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initOwner(Main.getPrimaryStage());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(getTranslation("button.ok"));
        if (buttonConfig != null)
            alert.getDialogPane().getScene().getStylesheets().add(buttonConfig.toExternalForm());
        alert.showAndWait();
    }

    public static Optional<ButtonType> showConfirmationDialog(@NotNull String message) {
        URL buttonConfig;
        try {
            buttonConfig = Application.getInstance().getClass().getResource(Application.getPathResourcesCSS("dialog_button_collored.css"));
        } catch (Exception e) {
            buttonConfig = null;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(getTranslation("alert.dialog.attention"));
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initOwner(Main.getPrimaryStage());
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(getTranslation("button.ok"));
        ((Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL)).setText(getTranslation("button.cancel"));
        if (buttonConfig != null)
            alert.getDialogPane().getScene().getStylesheets().add(buttonConfig.toExternalForm());
        return alert.showAndWait();
    }

    /**
     * This method shows an information dialog.
     *
     * @param message The information that will be displayed.
     */
    public static void showInformationDialog(@NotNull String message) {
        showAlertDialog(Alert.AlertType.INFORMATION, getTranslation("alert.dialog.info"), message);
    }

    /**
     * This method shows an warning dialog.
     *
     * @param message The warning that will be displayed.
     */
    public static void showWarningDialog(@NotNull String message) {
        showAlertDialog(Alert.AlertType.WARNING, getTranslation("alert.dialog.warning"), message);
    }

    /**
     * This method shows an error dialog.
     *
     * @param message The error that will be displayed.
     */
    public static void showErrorDialog(@NotNull String message) {
        showAlertDialog(Alert.AlertType.ERROR, getTranslation("alert.dialog.error"), message);
    }

    /**
     * This method returns the translation of the given string resource key.
     *
     * @param key of the string resource.
     * @return The translation for the given key.
     */
    public static String getTranslation(@NotNull String key) {
        try {
            if (instance.properties.getProperty(key) != null)
                return instance.properties.getProperty(key);
            else if (instance.defaultProperties.getProperty(key) != null)
                return instance.defaultProperties.getProperty(key);
            else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * This method returns the translation of the given string resource key.
     *
     * @param key of the string resource.
     * @return The translation as string array for the given key.
     */
    @Nullable
    public static String[] getTranslationArray(@NotNull String key) {
        try {
            if (instance.properties.getProperty(key) != null)
                return instance.properties.getProperty(key).split(",");
            else if (instance.defaultProperties.getProperty(key) != null)
                return instance.defaultProperties.getProperty(key).split(",");
            else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static javafx.application.Application getApplication() {
        return instance.application;
    }

    public void setApplication(javafx.application.Application application) {
        this.application = application;
    }

    public static int getLengthUnit() {
        return instance.lengthUnit;
    }

    public static void saveLengthUnit(int lengthUnit) {
        instance.lengthUnit = lengthUnit;
        ApplicationPreferences.getInstance().saveLengthUnit(instance.lengthUnit);
    }

    public static void loadLengthUnit() {
        instance.lengthUnit = ApplicationPreferences.getInstance().loadLengthUnit();
    }

    /**
     * The method load the service provider address from the preferences.
     *
     * @return The saved service provider address.
     */
    public static ServiceProviderAddress loadServiceProviderAddress() {
        return ApplicationPreferences.getInstance().loadServiceProviderAddress();
    }

    /**
     * The method saves the given service provider address in the preferences.
     *
     * @param serviceProviderAddress that should be saved to the preferences.
     */
    public static void saveServiceProviderAddress(@NotNull ServiceProviderAddress serviceProviderAddress) {
        ApplicationPreferences.getInstance().saveServiceProviderAddress(serviceProviderAddress);
    }

    /**
     * This method loads the com port settings from the preferences.
     *
     * @return The saved com port settings or null.
     */
    @Nullable
    public static ComPortSettings loadComPortSettings() {
        return ApplicationPreferences.getInstance().loadComPortSettings();
    }

    /**
     * This method saves the given com port settings.
     *
     * @param comPortSettings ComPortSewttings that should be saved to the preferences.
     */
    public static void saveComPortSettings(@NotNull ComPortSettings comPortSettings) {
        ApplicationPreferences.getInstance().saveComPortSettings(comPortSettings);
    }

    /**
     * The method load the open file path from the preferences.
     *
     * @return The saved open file path.
     */
    @Nullable
    public static String loadOpenFilePath() {
        return ApplicationPreferences.getInstance().loadOpenFilePath();
    }

    /**
     * The method saves the given file path in the preferences.
     *
     * @param filePath that should be saved to the preferences.
     */
    public static void saveOpenFilePath(@NotNull String filePath) {
        ApplicationPreferences.getInstance().saveOpenFilePath(filePath);
    }

    /**
     * The method load the save file path from the preferences.
     *
     * @return The saved save file path.
     */
    @Nullable
    public static String loadSaveFilePath() {
        return ApplicationPreferences.getInstance().loadSaveFilePath();
    }

    /**
     * The method saves the given file path in the preferences.
     *
     * @param filePath that should be saved to the preferences.
     */
    public static void saveSaveFilePath(@NotNull String filePath) {
        ApplicationPreferences.getInstance().saveSaveFilePath(filePath);
    }

    /**
     * The method load the save as file path from the preferences.
     *
     * @return The saved save as file path.
     */
    @Nullable
    public static String loadSaveAsFilePath() {
        return ApplicationPreferences.getInstance().loadSaveAsFilePath();
    }

    /**
     * The method saves the given file path in the preferences.
     *
     * @param filePath that should be saved to the preferences.
     */
    public static void saveSaveAsFilePath(@NotNull String filePath) {
        ApplicationPreferences.getInstance().saveSaveAsFilePath(filePath);
    }

    /**
     * The method deletes all saved preferences.
     *
     * @throws BackingStoreException hopefully won't be thrown ;-)
     */
    public static void deletePreferences() throws BackingStoreException {
        ApplicationPreferences.getInstance().deletePreferences();
    }

    /**
     * This method exports all preferences to the given OutputStream.
     *
     * @param outputStream OutputStream of a file
     * @throws IOException           things happen or not.
     * @throws BackingStoreException things happen or not.
     */
    public static void exportPreferences(@NotNull OutputStream outputStream) throws IOException, BackingStoreException {
        ApplicationPreferences.getInstance().exportPreferences(outputStream);
    }

    /**
     * A method to import stored preferences from a stream.
     *
     * @param inputStream of a preferences file.
     * @throws IOException                     things happen or not.
     * @throws InvalidPreferencesFormatException things happen or not.
     */
    public static void importPreferences(@NotNull InputStream inputStream) throws IOException,
            InvalidPreferencesFormatException {
        ApplicationPreferences.getInstance().importPreferences(inputStream);
    }

    /**
     * This methods returns a list of xml file names which represent the application languages.
     *
     * @return List of xml language file names.
     * @throws URISyntaxException   if the resource path is no valid URI.
     * @throws IOException          if the resource folder cannot be read.
     * @throws NullPointerException if the resource folder does not exist.
     */
    public static ArrayList<String> getLanguageFiles() throws URISyntaxException, IOException {
        final String jrtScheme = "jrt";
        FileSystem fileSystem = null;

        try {
            URL url;
            if (Application.class.getResource(getPathResourcesStrings("de.xml")).toURI().getScheme().equals(jrtScheme)) {
                ArrayList<String> languageFiles = new ArrayList<>();
                languageFiles.add("de.xml");
                languageFiles.add("en.xml");
                languageFiles.add("it.xml");
                languageFiles.add("fr.xml");
                languageFiles.add("ru.xml");
                return languageFiles;
            } else {
                url = Application.class.getResource(getPathResourcesStrings(""));
            }
            Path path;
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                path = fileSystem.getPath(getPathResourcesStrings(""));
            } else {
                path = Paths.get(uri);
            }
            final Stream<Path> walk = Files.walk(path, 1);
            ArrayList<String> languageFiles = new ArrayList<>();
            for (@NotNull Iterator<Path> it = walk.iterator(); it.hasNext(); ) {
                final Path p = it.next();
                String fileName = p.getName(p.getNameCount() - 1).toString();
                if (fileName.contains(".xml"))
                    languageFiles.add(fileName);
            }
            walk.close();
            Collections.sort(languageFiles);
            return languageFiles;
        } catch (Exception e) {
            throw e;
        } finally {
            if (fileSystem != null && fileSystem.isOpen())
                fileSystem.close();
        }
    }

    /**
     * This method closes the application as Platform exit.
     */
    public static void closeApplication() {
        Optional<ButtonType> result = Application.showConfirmationDialog(getTranslation("question.close.application"));
        if (result.get() == ButtonType.OK)
            Platform.exit();
    }
}
