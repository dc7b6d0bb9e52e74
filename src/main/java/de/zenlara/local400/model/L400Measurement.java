/*
 * Holds one leak measurement: its filter and amplifier settings, the correlation and coherence
 * results, the two leak distances, and the list of pipe sections between the sensors. Instances
 * come only from createMeasurement, because the constructor is private. The customer address and
 * save path are set later through setters, and pipe sections are added through the live list from
 * getPipeSections. calculateLeakageDistances turns timeDelayValue and the sections into the two
 * distances. The two unit-change methods convert section lengths, unlocked acoustic velocities and
 * both distances together, and use unitSystem as a guard.
 */
package de.zenlara.local400.model;

import de.zenlara.local400.model.io.DeviceInfo;
import de.zenlara.local400.model.pipe.PipeMaterials;
import de.zenlara.local400.model.pipe.PipeSection;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * In this class are all variables that are used in creating a measurement.
 *
 */
public class L400Measurement {
    /*
     * Public constants
     */
    public static final int CHANNEL_DEVICE_MB_RED = 0x01;
    /**
     * Device codes for channelOneDevice and channelTwoDevice; createMeasurement stores whatever
     * code it is given without checking it against these.
     */
    public static final int CHANNEL_DEVICE_MB_BLUE = 0x02;
    public static final int CHANNEL_DEVICE_MB_YELLOW = 0x03;
    public static final int CHANNEL_DEVICE_BELL = 0x04;

    public static final int COHERENCE_LENGTH = 0x80;
    public static final int CORRELATION_LENGTH = 1500;

    /**
     * unitSystem is compared with these two values only; any other value makes both
     * changeToImperialSystem and changeToMetricSystem do nothing.
     */
    public static final int UNIT_SYSTEM_METRIC = 0;
    public static final int UNIT_SYSTEM_IMPERIAL = 1;

    /*
     * Instance variables
     */
    private CustomerAddress customerAddress;
    /**
     * Created eagerly, so the list starts empty rather than null; getPipeSections hands out this
     * same list, so edits made through it feed directly into the distance and unit calculations.
     */
    private ObservableList<PipeSection> pipeSections = FXCollections.observableArrayList();
    private DeviceInfo deviceInfo;
    private int channelOneDevice;
    private int channelTwoDevice;
    private long measurementDate;
    private int maxFrequencyFilter;
    private int lowPassFilter;
    private int highPassFilter;
    private int amplificationChannelOne;
    private int amplificationChannelTwo;
    /**
     * Signed delay halved in calculateLeakageDistances; its sign decides which side of the pipe's
     * time midpoint the leak lies on.
     */
    private float timeDelayValue;
    private int timeDelayPosition;
    /**
     * Both distances are in the current unit system; calculateLeakageDistances overwrites them and
     * the unit-change methods convert them.
     */
    private float distanceChannelOne;
    private float distanceChannelTwo;
    /**
     * Both arrays are stored as the references passed to createMeasurement and are returned the
     * same way by their getters.
     */
    private int[] correlationValues;
    private int[] coherenceValues;
    private int averageSteps;
    private int correlationSamplingTime;
    private int numberOfCorrelationSamples;
    private int deviceMemoryIndex;
    private int unitSystem;
    /**
     * Stays null until setFileSavingPath is called.
     */
    private File fileSavingPath = null;

    /**
     * Private, so createMeasurement is the only way to get an instance.
     */
    private L400Measurement() {
    }

    public void setCustomerAddress(CustomerAddress customerAddress) {
        this.customerAddress = customerAddress;
    }

    public CustomerAddress getCustomerAddress() {

        return this.customerAddress;
    }

    public ObservableList<PipeSection> getPipeSections() {

        return this.pipeSections;
    }

    public int getChannelOneDevice() {

        return channelOneDevice;
    }

    public int getChannelTwoDevice() {

        return channelTwoDevice;
    }

    public long getMeasurementDate() {

        return measurementDate;
    }

    public int getLowPassFilter() {

        return lowPassFilter;
    }

    public int getHighPassFilter() {

        return highPassFilter;
    }

    public int getAmplificationChannelOne() {

        return amplificationChannelOne;
    }

    public int getAmplificationChannelTwo() {

        return amplificationChannelTwo;
    }

    public float getTimeDelayValue() {

        return timeDelayValue;
    }

    public float getDistanceChannelOne() {

        return distanceChannelOne;
    }

    public float getDistanceChannelTwo() {

        return distanceChannelTwo;
    }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this
     * measurement.
     */
    public int[] getCorrelationValues() {

        return correlationValues;
    }

    public int[] getCoherenceValues() {
        return this.coherenceValues;
    }

    public int getTimeDelayPosition() {

        return timeDelayPosition;
    }

    public int getMaxFrequencyFilter() {

        return maxFrequencyFilter;
    }

    public int getAverageSteps() {

        return averageSteps;
    }

    public int getCorrelationSamplingTime() {

        return correlationSamplingTime;
    }

    public int getNumberOfCorrelationSamples() {

        return numberOfCorrelationSamples;
    }

    public int getDeviceMemoryIndex() {

        return deviceMemoryIndex;
    }

    public DeviceInfo getDeviceInfo() {

        return deviceInfo;
    }

    public int getUnitSystem() {

        return unitSystem;
    }

    public File getFileSavingPath() {
        return fileSavingPath;
    }

    public void setFileSavingPath(File fileSavingPath) {
        this.fileSavingPath = fileSavingPath;
    }

    /**
     * Changes unit system from metric to imperial.
     */
    public void changeToImperialSystem() {

        // The guard stops a second call from converting values that are already imperial.
        if (unitSystem == UNIT_SYSTEM_METRIC) {

            if (pipeSections != null && pipeSections.size() > 0) {

                for (PipeSection section : pipeSections) {
                    // get current pipe section values
                    int currentDiameter = section.getDiameterIndex();
                    // Only the length is converted; the diameter index is passed back unchanged.
                    float currentImperialLength = PipeMaterials.getImperialValueFromMetricValue(section.getLength());

                    // check if material is locked
                    String currentMaterialName;
                    int currentAcousticsVelocity;

                    // A locked section keeps its own acoustic velocity. An unlocked one gets a
                    // fresh velocity from the PipeMaterials table, looked up by the imperial unit,
                    // the material index found from its language key, and the diameter index.
                    if (section.isLockMaterialName()) {

                        currentMaterialName = section.getMaterialLanguageKey();
                        currentAcousticsVelocity = section.getAcousticVelocity();
                    } else {

                        currentMaterialName = section.getMaterialLanguageKey();
                        currentAcousticsVelocity = PipeMaterials.getAcousticVelocity(
                                UNIT_SYSTEM_IMPERIAL,
                                PipeMaterials.getMaterialIndexFromMaterialLanguageKey(currentMaterialName),
                                currentDiameter
                        );
                    }

                    // update pipe section values
                    section.updatePipeSection(
                            currentMaterialName,
                            currentImperialLength,
                            currentDiameter,
                            currentAcousticsVelocity,
                            section.isLockMaterialName()
                    );
                }

            }

            // also change leakage distances
            distanceChannelOne = PipeMaterials.getImperialValueFromMetricValue(distanceChannelOne);
            // Distances are converted even when there are no pipe sections, so they stay in the
            // same unit as the section lengths.
            distanceChannelTwo = PipeMaterials.getImperialValueFromMetricValue(distanceChannelTwo);

            // The flag is set only after every conversion, so the guard above sees the new unit on
            // the next call.
            unitSystem = UNIT_SYSTEM_IMPERIAL;
        }
    }

    /**
     * Changes unit system from imperial to metric.
     */
    public void changeToMetricSystem() {

        // Mirrors changeToImperialSystem; the guard stops a second call from converting values
        // that are already metric.
        if (unitSystem == UNIT_SYSTEM_IMPERIAL) {

            if (pipeSections != null && pipeSections.size() > 0) {

                for (PipeSection section : pipeSections) {
                    // get current pipe section values
                    int currentDiameter = section.getDiameterIndex();
                    float currentMetricLength = PipeMaterials.getMetricValueFromImperialValue(section.getLength());

                    // check if material is locked
                    String currentMaterialName;
                    int currentAcousticsVelocity;

                    // Locked sections keep their velocity; unlocked ones get the velocity from the
                    // metric table for their material and diameter index.
                    if (section.isLockMaterialName()) {

                        currentMaterialName = section.getMaterialLanguageKey();
                        currentAcousticsVelocity = section.getAcousticVelocity();
                    } else {

                        currentMaterialName = section.getMaterialLanguageKey();
                        currentAcousticsVelocity = PipeMaterials.getAcousticVelocity(
                                UNIT_SYSTEM_METRIC,
                                PipeMaterials.getMaterialIndexFromMaterialLanguageKey(currentMaterialName),
                                currentDiameter
                        );
                    }

                    // update pipe section
                    section.updatePipeSection(
                            currentMaterialName,
                            currentMetricLength,
                            currentDiameter,
                            currentAcousticsVelocity,
                            section.isLockMaterialName()
                    );
                }
            }

            // also change leakage distances
            distanceChannelOne = PipeMaterials.getMetricValueFromImperialValue(distanceChannelOne);
            distanceChannelTwo = PipeMaterials.getMetricValueFromImperialValue(distanceChannelTwo);

            // Set last, after every length and distance has been converted.
            unitSystem = UNIT_SYSTEM_METRIC;
        }
    }

    /**
     * Calculates both leakage distances with current time delay value.
     */
    public void calculateLeakageDistances() {
        // check that pipe sections exist
        if (pipeSections != null && pipeSections.size() > 0) {
            // total length of the pipe sections in millimeters
            int totalLength = 0;
            float totalTime = 0;
            float dist_channel_one_milimeter = 0;
            float time_halfUsedLength =0;
            float time_remainder=0;
            float time_delayFromCenter;

            // These arrays are parallel, one entry per pipe section in list order; a null section
            // leaves zeros at its index.
            int[] timeInEachSection;
            int[] acousticInEachSection;
            int[] lengthInEachSection;

            // time delay from the center of the pipe; a negative delay puts the leak nearer channel one
            time_delayFromCenter = timeDelayValue / 2.0f;

            // get total length and acoustic transit time
            timeInEachSection = new int[pipeSections.size()];
            acousticInEachSection = new int[pipeSections.size()];
            lengthInEachSection = new int[pipeSections.size()];

            for (int i = 0; i < pipeSections.size(); i++) {

                PipeSection currentSection = pipeSections.get(i);

                if (currentSection != null) {
                    //Acoustic velocity and length of i'th section

                    acousticInEachSection[i] = currentSection.getAcousticVelocity();
                    // The velocity is clamped to at least 1, so the division below cannot divide
                    // by zero or go negative.
                    if (acousticInEachSection[i] < 1) acousticInEachSection[i] = 1;
                    // Lengths are scaled by 1000 and truncated to int. Time is an integer
                    // division, so it truncates too: a length of 1500 at velocity 1000 gives time
                    // 1.
                    lengthInEachSection[i] = (int) (currentSection.getLength() * 1000.0f);

                    //Transfer Time of sound through the pipe for each section
                    timeInEachSection[i] = lengthInEachSection[i] / acousticInEachSection[i];

                    // sum up transfer time and pipe length
                    totalTime += timeInEachSection[i];
                    // The total is built with the same float multiply and int truncation, so it
                    // matches the sum of lengthInEachSection.
                    totalLength = (int) (totalLength + (currentSection.getLength() * 1000.0f));

                }
            }

            // The target time is half the total transit time shifted by the half delay, floored at
            // 0. Example: sections of 100000 at velocity 1000 and 200000 at velocity 2000 each
            // take 100, so totalTime is 200. With a delay of -40 the target is 100 - 20 = 80.
            time_halfUsedLength = Math.max(0, totalTime / 2 + time_delayFromCenter);

            // Whole sections are used up while their time fits into the remaining target time. If
            // the target is larger than the total time, every section is used, so channel one gets
            // the full length and channel two gets zero; a target below zero gives channel one zero.
            for (int i = 0; i < timeInEachSection.length; i++) {

                if (timeInEachSection[i] <= time_halfUsedLength) {

                    time_remainder = time_halfUsedLength - timeInEachSection[i];
                    dist_channel_one_milimeter +=lengthInEachSection[i];
                    time_halfUsedLength = time_remainder;

                    // An exact zero remainder means the leak sits on a section boundary, so no
                    // partial section is added.
                    if (time_halfUsedLength == 0) {

                        break;
                    }
                }
                else {
                    // The partial section contributes velocity times the remaining time, truncated
                    // to int. In the example, section one takes 100 > 80, so the distance is 1000
                    // * 80 = 80000.
                    dist_channel_one_milimeter = (int) (dist_channel_one_milimeter + (acousticInEachSection[i]) * (time_halfUsedLength));
                    break;
                }
            }


            // Channel two gets whatever length channel one did not use; in the example 300000 -
            // 80000 = 220000.
            int dist_channel_two_milimeter = (int) (totalLength - dist_channel_one_milimeter);

            //Converting to meter from milimeter
            distanceChannelOne = Math.round(dist_channel_one_milimeter / 10.0f) / 100.0f;
            // Dividing by 10, rounding, then dividing by 100 scales down by 1000 and keeps two
            // decimals: 80000 becomes 80.0, and 12345 becomes round(1234.5) = 1235, then 12.35.
            distanceChannelTwo = Math.round(dist_channel_two_milimeter / 10.0f);
            distanceChannelTwo = distanceChannelTwo / 100.0f;


        } else {
            // With an empty list there is no pipe to split, so both distances are reset to zero.
            distanceChannelOne = 0.0f;
            distanceChannelTwo = 0.0f;
        }
    }

    /**
     * Copies each argument straight into its field. The arrays and deviceInfo keep the caller's
     * references, the pipe section list starts empty, and the customer address and save path stay
     * null until their setters are called.
     */
    public static L400Measurement createMeasurement(
            long measurementDate,
            int maxFrequencyFilter,
            int lowPassFilter,
            int highPassFilter,
            int amplificationChannelOne,
            int amplificationChannelTwo,
            float timeDelayValue,
            int timeDelayPosition,
            float distanceChannelOne,
            float distanceChannelTwo,
            int[] correlationValues,
            int[] coherenceValues,
            int channelOneDevice,
            int channelTwoDevice,
            int averageSteps,
            int correlationSamplingTime,
            int numberOfCorrelationSamples,
            int deviceMemoryIndex,
            DeviceInfo deviceInfo,
            int unitSystem) {

        L400Measurement measurement = new L400Measurement();

        // set default values
        measurement.channelOneDevice = CHANNEL_DEVICE_MB_BLUE;
        // These defaults are assigned before the parameter values below; the final channel devices
        // are the ones passed in.
        measurement.channelTwoDevice =  CHANNEL_DEVICE_BELL;

        // set measurement data
        measurement.measurementDate = measurementDate;
        measurement.maxFrequencyFilter = maxFrequencyFilter;
        measurement.lowPassFilter = lowPassFilter;
        measurement.highPassFilter = highPassFilter;
        measurement.amplificationChannelOne = amplificationChannelOne;
        measurement.amplificationChannelTwo = amplificationChannelTwo;
        measurement.timeDelayValue = timeDelayValue;
        measurement.timeDelayPosition = timeDelayPosition;
        measurement.distanceChannelOne = distanceChannelOne;
        measurement.distanceChannelTwo = distanceChannelTwo;
        measurement.correlationValues = correlationValues;
        measurement.coherenceValues = coherenceValues;
        measurement.channelOneDevice= channelOneDevice;
        measurement.channelTwoDevice = channelTwoDevice;
        measurement.averageSteps = averageSteps;
        measurement.correlationSamplingTime = correlationSamplingTime;
        measurement.numberOfCorrelationSamples = numberOfCorrelationSamples;
        measurement.deviceMemoryIndex = deviceMemoryIndex;
        measurement.deviceInfo = deviceInfo;
        // Stored without checking; only the two UNIT_SYSTEM constants let the unit-change methods
        // act.
        measurement.unitSystem = unitSystem;

        return measurement;
    }
}
