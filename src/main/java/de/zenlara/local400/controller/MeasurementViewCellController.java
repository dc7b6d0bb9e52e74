/*
 * Controller for the view of one measurement in a list cell. initialize sets the translated
 * captions, each ending in a colon, and updateMeasurement writes one L400Measurement's values into
 * the value labels. The number converter and date formatter are static, created by the first
 * constructed instance and then shared by all instances, while the unit suffixes are read per
 * instance.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.L400Measurement;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.util.converter.NumberStringConverter;

public class MeasurementViewCellController implements Initializable
{
    @FXML
    public AnchorPane anchorPane;
    @FXML
    public Label dateLabel;
    @FXML
    public Label dateValueLabel;
    @FXML
    public Label lowPassFilerLabel;
    @FXML
    public Label lowPassFilterValueLabel;
    @FXML
    public Label highPassFilterLabel;
    @FXML
    public Label highPassFilterValueLabel;
    @FXML
    public Label leakageFromLabel;
    @FXML
    public Label leakageFromValueLabel;
    @FXML
    public Label pipeSectionCountLabel;
    @FXML
    public Label pipeSectionCountValueLabel;
    @FXML
    public Label deviceMemoryIndexLabel;
    @FXML
    public Label deviceMemoryIndexValueLabel;

    // strings
    private static final String COLON = ":";
    /**
     * Each unit suffix starts with a space, so a value of 50 is shown as 50, a space and the
     * translated unit.
     */
    private String unitMeter = " " + Application.getTranslation("unit.meter");
    private String unitFeet = " " + Application.getTranslation("unit.feet");
    private String unitHertz = " " + Application.getTranslation("unit.hertz");

    // converters
    private static NumberStringConverter numberStringConverter;
    private static DateTimeFormatter dateTimeFormatter;


    public MeasurementViewCellController()
    {
        // Created once, with Application's locale at first construction; the static field keeps
        // that locale for all later cells.
        if (numberStringConverter == null)
        {
            numberStringConverter = new NumberStringConverter(Application.getLocale());
        }
        if (dateTimeFormatter == null)
        {
            // Uses the SHORT localized style with the default format locale, not
            // Application.getLocale.
            dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);
        }
    }

    /**
     * initializes all components
     *
     * @param location  the location
     * @param resources the resource bundle
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // init translations
        dateLabel.setText(Application.getTranslation("label.date") + COLON);
        lowPassFilerLabel.setText(Application.getTranslation("label.low.pass") + COLON);
        highPassFilterLabel.setText(Application.getTranslation("label.high.pass") + COLON);
        leakageFromLabel.setText(Application.getTranslation("label.leakage.distance") + COLON);
        pipeSectionCountLabel.setText(Application.getTranslation("label.pipe.section") + COLON);
        deviceMemoryIndexLabel.setText(Application.getTranslation("label.memory.slot") + COLON);
    }

    /**
     * gets the anchor pane
     *
     * @return the anchor pane
     */
    public Node getAnchorPane()
    {
        return anchorPane;
    }

    /**
     * update measurement
     *
     * @param measurement the measurement to bind
     */
    public void updateMeasurement(L400Measurement measurement)
    {
        // The stored date is in epoch milliseconds and is shown in the system time zone.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(measurement.getMeasurementDate()), ZoneId.systemDefault());
        dateValueLabel.setText(dateTimeFormatter.format(localDateTime));
        lowPassFilterValueLabel.setText(measurement.getLowPassFilter() + unitHertz);
        highPassFilterValueLabel.setText(measurement.getHighPassFilter() + unitHertz);
        // Only the imperial unit system shows feet, and every other value is shown in meters; only
        // channel one's distance is shown, formatted by the locale converter, so 1234.5 in a
        // German locale becomes 1.234,5.
        if (measurement.getUnitSystem() == L400Measurement.UNIT_SYSTEM_IMPERIAL)
        {
            leakageFromValueLabel.setText(numberStringConverter.toString(measurement.getDistanceChannelOne()) + unitFeet);
        } else
        {
            leakageFromValueLabel.setText(numberStringConverter.toString(measurement.getDistanceChannelOne()) + unitMeter);
        }
        // Shows how many pipe sections the measurement holds, not their contents.
        pipeSectionCountValueLabel.setText(String.valueOf(measurement.getPipeSections().size()));
        deviceMemoryIndexValueLabel.setText(String.valueOf(measurement.getDeviceMemoryIndex()));
    }
}
