/*
 * Reads the stored measurements from the device over the serial port and lists them for selection.
 * initialize wires up the list and schedules a first read; the read button can start another read
 * while no connection is open. readDevice runs a background Task that opens the port, waits for
 * the connection, fetches the device info and the measurement list, and downloads each
 * measurement. parseMeasurement decodes each download from fixed byte offsets into an
 * L400Measurement converted to the application's length unit. Results, status text and error
 * dialogs reach the UI through Platform.runLater, and selecting or double-clicking an entry
 * reports it to the registered listener.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.L400Measurement;
import de.zenlara.local400.model.io.DeviceInfo;
import de.zenlara.local400.model.io.Local400Connection;
import de.zenlara.local400.model.io.SerialIOConnection;
import de.zenlara.local400.model.pipe.PipeMaterials;
import de.zenlara.local400.model.pipe.PipeSection;
import de.zenlara.local400.view.MeasurementListViewCell;

import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class DialogReadDeviceController implements Initializable {

    public interface OnMeasurementSelectionListener {
        public void selectedMeasurement(final L400Measurement selectedMeasurement);
    }

    /**
     * Backs the list view; entries are added only on the FX thread, through runLater in
     * parseMeasurement, and the read button clears the list before a new read.
     */
    private ObservableList<L400Measurement> measurementObservableList = FXCollections.observableArrayList();
    private OnMeasurementSelectionListener onMeasurementSelectionListener;
    /**
     * Written by the read task and passed to every parsed measurement; its main CPU firmware
     * version selects the download request.
     */
    private DeviceInfo deviceInfo;

    public Button readDeviceButton;

    public Button cancelButton;

    public ProgressBar progressBar;

    public ListView measurementListView;

    public Label statusTextLabel;

    private void closeDialog(final ActionEvent event) {
        final Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
        stage.close();
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        cancelButton.setText(Application.getTranslation("button.close"));

        readDeviceButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.download.measurement.from.device")));

        // Clears any leftover binding, since readDevice binds the bar to each new task's progress.
        progressBar.progressProperty().unbind();

        // Forwards every selection change as it comes, so the listener may receive null; the
        // dialog stays open.
        measurementListView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<L400Measurement>() {
            @Override
            public void changed(ObservableValue<? extends L400Measurement> observable, L400Measurement oldValue, L400Measurement newValue) {
                if (onMeasurementSelectionListener != null) {
                    onMeasurementSelectionListener.selectedMeasurement(newValue);
                }
            }
        });

        measurementListView.setEditable(false);
        measurementListView.setItems(measurementObservableList);

        measurementListView.setCellFactory(list -> {
            return new MeasurementListViewCell();
        });

        // A primary double click on a selected entry reports it again and closes the dialog;
        // without a listener or a selection, double clicks do nothing.
        measurementListView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton().equals(MouseButton.PRIMARY)) {
                    if (event.getClickCount() == 2) {
                        if (onMeasurementSelectionListener != null) {
                            final L400Measurement selectedMeasurement = (L400Measurement) measurementListView.getSelectionModel().getSelectedItem();
                            if (selectedMeasurement != null) {
                                onMeasurementSelectionListener.selectedMeasurement(selectedMeasurement);
                                final Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
                                stage.close();
                            }
                        }
                    }
                }
            }
        });

        readDeviceButton.setDisable(false);

        // Deferred with runLater so the first read starts after initialize has returned and the
        // dialog's controls are set up.
        Platform.runLater(() -> {
            updateStatusText("");
            readDevice();
        });
    }

    public void handleSubmitButtonAction(final ActionEvent event) {
        if ((cancelButton != null) && (event.getSource().equals(cancelButton))) {
            closeDialog(event);
        }

        if ((readDeviceButton != null) && (event.getSource().equals(readDeviceButton))) {
            // A new read starts only while there is no connection. Clicks in any other state are
            // ignored.
            if (SerialIOConnection.getInstance().getState() == SerialIOConnection.STATE_NONE) {
                updateStatusText("");
                measurementObservableList.clear();
                readDevice();
            }
        }
    }

    public void setOnMeasurementSelectionListener(final OnMeasurementSelectionListener onMeasurementSelectionListener) {
        this.onMeasurementSelectionListener = onMeasurementSelectionListener;
    }

    /**
     * Disables the read button until done re-enables it, so this dialog starts no second task
     * while one runs. The task runs on a daemon thread, which does not keep the JVM alive by
     * itself.
     */
    private void readDevice() {
        readDeviceButton.setDisable(true);

        final Task task = new Task<Void>() {

            @Override
            protected void updateTitle(String title) {
                super.updateTitle(title);
            }

            @Override
            protected Void call() {
                // Seconds to wait for the connection; the loop compares elapsed milliseconds with
                // this value times 1000, so 7 gives 7000 ms.
                final int maxRetryCount = 7;
                SerialIOConnection serialIOConnection = null;
                try {
                    updateStatusText(Application.getTranslation("read.device.message.open.connection"));
                    serialIOConnection = SerialIOConnection.getInstance();
                    serialIOConnection.setSerialConfig(Application.loadComPortSettings().getSerialParameter());
                    serialIOConnection.openConnection();

                    final long startTime = System.currentTimeMillis();
                    boolean connectionConfirmed = false;
                    updateStatusText(Application.getTranslation("read.device.message.wait.for.response"));
                    // wait until the connection is confirmed or the timeout has elapsed
                    do {
                        if (serialIOConnection.getState() == SerialIOConnection.STATE_CONNECTED) {
                            connectionConfirmed = true;
                        }

                        // A timeout also ends the loop, so reading goes ahead even if the state
                        // never became STATE_CONNECTED; the loop polls without sleeping.
                        if (!connectionConfirmed) {
                            final long currentTime = System.currentTimeMillis();
                            if (currentTime - startTime > maxRetryCount * 1000) {
                                connectionConfirmed = true;
                            }
                        }

                    } while (!connectionConfirmed);

                    updateStatusText(Application.getTranslation("read.device.message.receive.data"));
                    deviceInfo = Local400Connection.getInstance().getSystemInfo();
                    final ArrayList<Local400Connection.MeasurementListItem> measurementsAvailable = Local400Connection.getInstance().getMeasurementList();

                    int measurementCount = 0;
                    updateStatusText(Application.getTranslation("read.device.message.read.meassurement"));

                    for (final Local400Connection.MeasurementListItem measurementListItem : measurementsAvailable) {
                        final byte[] data;
                        // Firmware from FIRMWARE_VERSION_MAIN_CPU_115 onward is fetched with the
                        // V2 request and older firmware with the other request; both results go
                        // through the same parser.
                        if (deviceInfo.getSwVersionMainCPU() >= Local400Connection.FIRMWARE_VERSION_MAIN_CPU_115) {
                            data = Local400Connection.getInstance().getMeasurement_V2(measurementListItem.getIndex());
                        } else {
                            data = Local400Connection.getInstance().getMeasurement(measurementListItem.getIndex());
                        }
                        parseMeasurement(data, measurementListItem.getTime(), measurementListItem.getIndex(), deviceInfo);
                        // The progress is reported against the list size and reaches the progress
                        // bar through the binding made in readDevice.
                        this.updateProgress(measurementCount, measurementsAvailable.size());
                        measurementCount++;
                    }

                    // measurementCount now equals the number of measurements read and replaces the
                    // "%S1" placeholder.
                    final String notification = Application.getTranslation("label.notification.read.measurements").replace("%S1", String.valueOf(measurementCount));
                    Application.showNotification(Application.getTranslation("tooltip.download.measurement.from.device"), notification);

                } catch (final Exception e) {
                    // Any failure while opening, waiting or reading ends the whole download;
                    // measurements already parsed have been posted and stay in the list.
                    updateStatusText(Application.getTranslation("read.device.message.error"));
                    showExceptionDialog(e);

                } finally {
                    // Runs on success and on failure, so the port is closed before the task ends;
                    // the null check covers a failure in getInstance itself.
                    updateStatusText(Application.getTranslation("read.device.message.close.connection"));
                    if (serialIOConnection != null) {
                        serialIOConnection.closeConnection();
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                super.done();
                updateStatusText("");
                Platform.runLater(() -> {
                    readDeviceButton.setDisable(false);
                    progressBar.progressProperty().unbind();
                    progressBar.progressProperty().set(0);
                });
            }
        };

        progressBar.progressProperty().bind(task.progressProperty());

        final Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Decodes one raw download. The payload starts two bytes into src and is LENGTH_MEASUREMENT
     * bytes long, and every offset below is relative to that copy. Pipe sections are 64-byte
     * records that follow a count byte at offset 5, which is capped at 20; the fixed measurement
     * fields begin at offset 1294.
     */
    private void parseMeasurement(final byte[] src, final long time, final int index, final DeviceInfo deviceInfo) {
        final byte[] dataArray = new byte[Local400Connection.LENGTH_MEASUREMENT];
        System.arraycopy(src, 2, dataArray, 0, dataArray.length);

        int dataPosition = 5;              // number of stored pipe sections at position 5


        int numberOfStoredPipeSections = 0xFF & dataArray[dataPosition++];
        if (numberOfStoredPipeSections < 0) {
            numberOfStoredPipeSections = 0;
        } else if (numberOfStoredPipeSections > 20) {
            numberOfStoredPipeSections = 20;
        }

        final PipeSection[] pipeSections = new PipeSection[numberOfStoredPipeSections];
        int sectionIndex = 0;

        // Records start right after the count byte, at offset 6, and are spaced 64 bytes apart.
        for (int dp = dataPosition; dp < numberOfStoredPipeSections * 64; dp += 64) {
            boolean nullDetected;
            int nullCount;
            boolean lockMaterialName;
            final byte[] payload = new byte[64];
            String materialName;

            System.arraycopy(dataArray, dp, payload, 0, payload.length);

            // A first byte of 10 or more marks a free-text material name, which also locks the
            // name in the section; smaller values are device material numbers mapped to a language
            // key.
            if ((payload[0] & 0xFF) >= 10) {
                // is String
                final byte[] placeHolder = new byte[64 - 12];
                System.arraycopy(payload, 1, placeHolder, 0, placeHolder.length);

                // Bytes 1 to 52 are decoded as UTF-16LE. Once four zero bytes in a row are seen,
                // every later byte is zeroed, so data after the name does not turn into
                // characters; trim then strips the resulting zero characters.
                nullDetected = false;
                nullCount = 0;
                for (int i = 0; i < placeHolder.length; i++) {
                    if (!nullDetected) {
                        if (placeHolder[i] == 0) {
                            nullCount++;

                            if (nullCount > 3) {
                                nullDetected = true;
                            }
                        } else {
                            nullCount = 0;
                        }
                    } else {
                        placeHolder[i] = 0;
                    }

                }
                materialName = new String(placeHolder, StandardCharsets.UTF_16LE).trim();
                lockMaterialName = true;
            } else {
                // is index
                materialName = PipeMaterials.getMaterialKeyFromDeviceNumber(payload[0] & 0xff);
                lockMaterialName = false;
            }

            // Record layout: the diameter number is at byte 53, the velocity is a little-endian
            // 16-bit value in bytes 54 and 55, and the length is a little-endian 32-bit value in
            // bytes 60 to 63.
            final int deviceDiameterNumber = 0xFF & payload[53];
            final int acousticVelocity = (0xFF & payload[55]) << 8 | 0xFF & payload[54];
            final int lengthInt = (0xFF & payload[63]) << 24 | (0xFF & payload[62]) << 16 | (0xFF & payload[61]) << 8 | (0xFF & payload[60]);
            // The raw length is divided down to two decimals: 12345 integer-divided by 10 gives
            // 1234, and dividing by 100 gives 12.34.
            final float length = ((float) ((int) Math.ceil(lengthInt / 10))) / 100;
            final int diameterIndexKey = PipeMaterials.getDiameterIndexKeyFromDeviceNumber(deviceDiameterNumber);

            // Records with no known material, an unmapped diameter or a non-positive length are
            // skipped; their array slots stay null and are filtered out when the sections are
            // added.
            if ((materialName != null) && (diameterIndexKey > -1) && (length > 0)) {
                pipeSections[sectionIndex] = new PipeSection(materialName, length, diameterIndexKey, acousticVelocity, lockMaterialName);
                sectionIndex++;
            }
        }

        // multi-byte values are stored little endian
        dataPosition = 1294;
        // Read from offsets 1294 to 1297, with channel two following at 1298 to 1301; both are
        // scaled like the section length, so 250000 becomes 250.0.
        final int distanceChannelOneInt = (0xFF & dataArray[dataPosition++]) | (0xFF & dataArray[dataPosition++]) << 8 | (0xFF & dataArray[dataPosition++]) << 16 | (0xFF & dataArray[dataPosition++]) << 24;
        final float distanceChannelOne = ((float) ((int) Math.ceil(distanceChannelOneInt / 10))) / 100;
        final int distanceChannelTwoInt = (0xFF & dataArray[dataPosition++]) | (0xFF & dataArray[dataPosition++]) << 8 | (0xFF & dataArray[dataPosition++]) << 16 | (0xFF & dataArray[dataPosition++]) << 24;
        final float distanceChannelTwo = ((float) ((int) Math.ceil(distanceChannelTwoInt / 10))) / 100;

        final int unitSystemFlag;
        // Any value other than imperial is treated as metric.
        if ((0xFF & dataArray[dataPosition++]) == L400Measurement.UNIT_SYSTEM_IMPERIAL) {
            unitSystemFlag = L400Measurement.UNIT_SYSTEM_IMPERIAL;
        } else {
            unitSystemFlag = L400Measurement.UNIT_SYSTEM_METRIC;
        }

        dataPosition++;         // skipping unused byte

        final int channelOneDevice = 0xFF & dataArray[dataPosition++];
        final int channelTwoDevice = 0xFF & dataArray[dataPosition++];

        dataPosition += 3;      // skipping unused bytes

        // The three filter values are 16-bit little-endian words at offsets 1309, 1311 and 1313,
        // read as maximum frequency, high pass and low pass.
        final int maxFrequencyFilter = (0xFF & dataArray[dataPosition++]) | (0xFF & dataArray[dataPosition++]) << 8;
        final int highPassFilter = (0xFF & dataArray[dataPosition++]) | (0xFF & dataArray[dataPosition++]) << 8;
        final int lowPassFilter = (0xFF & dataArray[dataPosition++]) | (0xFF & dataArray[dataPosition++]) << 8;

        dataPosition += 8;      // skipping unused bytes

        final int amplificationChannelOne = 0xFF & dataArray[dataPosition++];
        final int amplificationChannelTwo = 0xFF & dataArray[dataPosition++];

        final int correlationSamplingTime = (0xFF & dataArray[dataPosition++]) | (0xFF & dataArray[dataPosition++]) << 8;
        final int numberOfCorrelationSamples = (0xFF & dataArray[dataPosition++]) | (0xFF & dataArray[dataPosition++]) << 8;

        dataPosition += 2;      // skipping unused bytes

        // The correlation samples start at offset 1331, one unsigned byte each, and are followed
        // by two 128-byte tables and the coherence samples, so every later offset depends on
        // CORRELATION_LENGTH and COHERENCE_LENGTH.
        final int[] correlationValues = new int[L400Measurement.CORRELATION_LENGTH];
        for (int i = 0; i < correlationValues.length; i++) {
            correlationValues[i] = (0xFF & dataArray[dataPosition++]);
        }

        final int[] grenz1 = new int[128];
        for (int i = 0; i < grenz1.length; i++) {
            grenz1[i] = (0xFF & dataArray[dataPosition++]);
        }

        final int[] grenz2 = new int[128];
        for (int i = 0; i < grenz2.length; i++) {
            grenz2[i] = (0xFF & dataArray[dataPosition++]);
        }

        final int[] coherenceValues = new int[L400Measurement.COHERENCE_LENGTH];
        for (int i = 0; i < coherenceValues.length; i++) {
            coherenceValues[i] = (0xFF & dataArray[dataPosition++]);
        }

        final int averageSteps = 0xFF & dataArray[dataPosition++];
        final int timeDelayPosition = (0xFF & dataArray[dataPosition++]) | (0xFF & dataArray[dataPosition++]) << 8;
        final byte[] bytes = new byte[4];
        System.arraycopy(dataArray, dataPosition, bytes, 0, bytes.length);
        // The time delay is a 4-byte little-endian IEEE 754 float; the position is not advanced
        // because nothing is read after it.
        final float timeDelayValue = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        // Arguments are not in read order: lowPassFilter comes before highPassFilter.
        final L400Measurement measurement = L400Measurement.createMeasurement(
                time, maxFrequencyFilter, lowPassFilter, highPassFilter, amplificationChannelOne, amplificationChannelTwo,
                timeDelayValue, timeDelayPosition, distanceChannelOne, distanceChannelTwo, correlationValues, coherenceValues,
                channelOneDevice, channelTwoDevice, averageSteps, correlationSamplingTime, numberOfCorrelationSamples,
                index, deviceInfo, unitSystemFlag
        );

        if ((pipeSections.length > 0)) {
            for (final PipeSection pipeSection : pipeSections) {
                if (pipeSection != null) {
                    measurement.getPipeSections().add(pipeSection);
                }
            }
        }

        // The measurement is converted only when the device's recorded unit system differs from
        // the application's length unit, so a metric recording in a metric application is kept as
        // read.
        if ((Application.getLengthUnit() == Application.LENGTH_UNIT_METRIC) && (unitSystemFlag == L400Measurement.UNIT_SYSTEM_IMPERIAL)) {
            measurement.changeToMetricSystem();

        } else if ((Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) && (unitSystemFlag == L400Measurement.UNIT_SYSTEM_METRIC)) {
            measurement.changeToImperialSystem();
        }

        // This method runs on the task thread, so the list change is posted to the FX thread.
        Platform.runLater(() -> {
            measurementObservableList.add(measurement);
        });

    }

    /**
     * Posts the text through runLater so the task thread can call this; the label shows the texts
     * in posting order.
     */
    private void updateStatusText(final String statusText) {
        Platform.runLater(() -> statusTextLabel.setText(statusText));
    }

    /**
     * Shows the translated port-open error whatever the exception was; the exception itself is not
     * displayed.
     */
    private void showExceptionDialog(final Exception e) {
        Platform.runLater(() -> Application.showErrorDialog(Application.getTranslation("error.message.open.com.port.fail")));
    }

}
