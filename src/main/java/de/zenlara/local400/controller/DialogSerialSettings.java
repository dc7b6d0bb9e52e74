/*
 * Backs a modal dialog where the user picks a serial port and its line parameters, which are
 * loaded and saved through Application. On initialize the captions are translated, then on the FX
 * thread the port box and parameter boxes are filled and the stored settings, or the defaults, are
 * selected. Confirm maps each selected index back into the ComPortParameter arrays and saves the
 * result. The search button probes each FTDI-driver port on a background Task behind a progress
 * dialog and selects the first port where the device answers. The confirm button stays disabled
 * until a port is selected, and a failed search disables it again.
 */
package de.zenlara.local400.controller;

import Serialio.PortDriverInfo;
import Serialio.SerialPortLocal;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.io.ComPortInfo;
import de.zenlara.local400.model.io.ComPortParameter;
import de.zenlara.local400.model.io.ComPortSettings;
import de.zenlara.local400.model.io.Local400Connection;
import de.zenlara.local400.model.io.SerialIOConnection;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.dialog.ProgressDialog;
import org.jetbrains.annotations.Nullable;

/**
 * Controller for the dialog's FXML; the public fields are injected by fx:id, and
 * handleSubmitButtonAction is the single action handler for every button and the expert mode check
 * box.
 */
public class DialogSerialSettings implements Initializable
{


    // -----------------------------------------------------------------------------------------------------------------
    // | FX components
    // -----------------------------------------------------------------------------------------------------------------
    public Label lbComPort;
    public Label lbBaud;
    public Label lbDataBits;
    public Label lbStopBits;
    public Label lbParity;
    public Label lbFlowControl;
    public Button searchDeviceButton;
    public Button confirmButton;
    public Button cancelButton;
    /**
     * Panel shown and hidden by the expert mode check box; while hidden it is unmanaged, so it
     * takes no layout space.
     */
    public VBox vBoxExpertSettings;
    public CheckBox cbExpertMode;
    public Button factorySettingsButton;
    /**
     * Apart from the port box, each box is filled in the order of its ComPortParameter array, so a
     * selected index is also an index into that array. The parity box shows PARITY_STRINGS, but
     * saving reads PARITY_INTS at the same index, so both arrays must stay in the same order.
     */
    public ComboBox comPortsComboBox;
    public ComboBox baudRateComboBox;
    public ComboBox dataBitsComboBox;
    public ComboBox stopBitsComboBox;
    public ComboBox parityComboBox;
    public ComboBox flowControlComboBox;


    /**
     * closes the current dialog
     *
     * @param actionEvent the caller event
     */
    private void closeDialog(ActionEvent actionEvent)
    {
        ((Stage) ((Node) actionEvent.getSource()).getScene().getWindow()).close();
    }

    /**
     * saves the current comport settings
     *
     * @param actionEvent the caller event
     */
    private void saveComportSettings(ActionEvent actionEvent)
    {
        // Any failure in here ends in the exception dialog and leaves the dialog open, including
        // no selected port or an unselected box whose index -1 is used on an array.
        try
        {
            ComPortSettings settings = null;
            ComPortInfo comPortInfo = (ComPortInfo)comPortsComboBox.getSelectionModel().getSelectedItem();
            // These are positions, not values: for example, index 2 in the baud box becomes
            // BAUD_RATE[2] below.
            int baudRate = baudRateComboBox.getSelectionModel().getSelectedIndex();
            int dataBits = dataBitsComboBox.getSelectionModel().getSelectedIndex();
            int stopBits = stopBitsComboBox.getSelectionModel().getSelectedIndex();
            int parity = parityComboBox.getSelectionModel().getSelectedIndex();
            int flowControl = flowControlComboBox.getSelectionModel().getSelectedIndex();
            // the last two arguments are the flow control in and out values
            switch (flowControl)
            {
                // Indices 0, 1 and 2 follow the order of FLOW_CONTROL_STRINGS that filled the box;
                // any other index, such as -1 when nothing is selected, leaves settings null.
                case 0:
                {
                    settings = new ComPortSettings(
                            comPortInfo.getName(),
                            ComPortParameter.BAUD_RATE[baudRate],
                            ComPortParameter.DATA_BITS[dataBits],
                            ComPortParameter.STOP_BITS[stopBits],
                            ComPortParameter.PARITY_INTS[parity],
                            ComPortParameter.FLOW_CONTROL_NONE,
                            ComPortParameter.FLOW_CONTROL_NONE
                    );
                    break;
                }
                case 1:
                {
                    settings = new ComPortSettings(
                            comPortInfo.getName(),
                            ComPortParameter.BAUD_RATE[baudRate],
                            ComPortParameter.DATA_BITS[dataBits],
                            ComPortParameter.STOP_BITS[stopBits],
                            ComPortParameter.PARITY_INTS[parity],
                            ComPortParameter.FLOW_CONTROL_RTS_CTS_IN,
                            ComPortParameter.FLOW_CONTROL_RTS_CTS_OUT
                    );

                    break;
                }
                case 2:
                {
                    settings = new ComPortSettings(
                            comPortInfo.getName(),
                            ComPortParameter.BAUD_RATE[baudRate],
                            ComPortParameter.DATA_BITS[dataBits],
                            ComPortParameter.STOP_BITS[stopBits],
                            ComPortParameter.PARITY_INTS[parity],
                            ComPortParameter.FLOW_CONTROL_XON_XOFF_IN,
                            ComPortParameter.FLOW_CONTROL_XON_XOFF_OUT
                    );
                    break;
                }
            }
            // check if settings was created
            if (settings != null)
            {
                // Saving comes first, so the notification and the closing happen only if saving
                // returns without throwing.
                Application.saveComPortSettings(settings);
                // The %S1 placeholder in the translated text is replaced by the saved port name.
                Application.showNotification(
                        Application.getTranslation("label.communication"),
                        Application.getTranslation("label.notification.comport").replace("%S1", settings.getName())
                );
                closeDialog(actionEvent);
            } else
            {
                // Reached only when no flow control case matched; the exception goes to the catch
                // below and is shown like any other error.
                throw new Exception(Application.getTranslation("error.message.settings.not.saved"));
            }
        } catch(Exception e)
        {
            Application.showExceptionDialog(e);
        }

    }

    /**
     * initializes all components on  creation
     * @param location
     * @param resources
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        lbComPort.setText(Application.getTranslation("label.comport"));
        lbBaud.setText(Application.getTranslation("label.baud"));
        lbDataBits.setText(Application.getTranslation("label.data.bits"));
        lbStopBits.setText(Application.getTranslation("label.stop.bits"));
        lbParity.setText(Application.getTranslation("label.parity"));
        lbFlowControl.setText(Application.getTranslation("label.flow.control"));
        confirmButton.setText(Application.getTranslation("button.ok"));
        cancelButton.setText(Application.getTranslation("button.cancel"));
        cbExpertMode.setText(Application.getTranslation("label.expert.mode"));

        // tooltips
        searchDeviceButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.search.device")));
        factorySettingsButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.factory.settings")));

        // set initial button state
        confirmButton.setDisable(true);

        // listen on select comport
        comPortsComboBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener()
        {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue)
            {
                // Only a ComPortInfo enables confirm; a cleared selection arrives as null and is
                // ignored, so the button keeps its current state.
                if (newValue instanceof ComPortInfo)
                {
                    // The port name is the notification title, and the manufacturer and driver
                    // description are shown on two lines.
                    Application.showNotification(
                            ((ComPortInfo) newValue).getName(),
                            ((ComPortInfo) newValue).getManufacturer() + "\n" + ((ComPortInfo) newValue).getDriverInfo()
                    );
                    confirmButton.setDisable(false);
                }
            }
        });
        // Queued on the FX thread, so it runs after initialize returns; the boxes must be filled
        // first because setComPortSettings only selects items already in them.
        Platform.runLater(() ->
        {
            // get possible com ports
            fillComboBoxes();

            // get current settings from disk
            setComPortSettings(Application.loadComPortSettings());
        });
    }

    /**
     * handles all button clicks
     * @param actionEvent the caller event
     */
    public void handleSubmitButtonAction(ActionEvent actionEvent)
    {
        // Each check compares the event source with one control, so several branches never match
        // the same event; the null checks skip any control left null.
        if (confirmButton != null && actionEvent.getSource().equals(confirmButton))
        {
            saveComportSettings(actionEvent);
        }
        if (cancelButton != null && actionEvent.getSource().equals(cancelButton))
        {
            closeDialog(actionEvent);
        }
        if (searchDeviceButton != null && actionEvent.getSource().equals(searchDeviceButton))
        {
            // get possible Com Ports
            ArrayList<ComPortInfo> possibleComPorts = getPossibleComPorts();
            // Null means no port with an FTDI driver was found or the port query threw; no search
            // is started then.
            if (possibleComPorts == null)
            {
                Application.showInformationDialog(Application.getTranslation("info.message.connect.device"));
            } else
            {
                // The refill and reset are queued on the FX thread, while the search starts at
                // once on its own worker. The search only probes ports; its result selects a port
                // later, also through runLater.
                Platform.runLater(() ->
                {
                    // reload the combo boxes
                    fillComboBoxes();
                    // reset to factory settings
                    setFactorySettings();
                });
                // search only on possible ports
                startDeviceSearching(possibleComPorts);
            }
        }
        if (factorySettingsButton != null && actionEvent.getSource().equals(factorySettingsButton))
        {
            // Also queued through runLater, so the defaults are selected after the current event
            // has been handled.
            Platform.runLater(() ->
            {
                setFactorySettings();
            });
        }
        if (cbExpertMode != null && actionEvent.getSource().equals(cbExpertMode))
        {
            // The window comes from the check box's scene; its height changes by a fixed 200 px
            // together with the panel.
            Stage stage = (Stage)((Node) actionEvent.getSource()).getScene().getWindow();
            int height = 200;
            // Expanding: the panel is made managed and the window grown before the 1.5 s scale and
            // fade-in start.
            if (cbExpertMode.isSelected())
            {
                // disable until animation is finished
                cbExpertMode.setDisable(true);
                vBoxExpertSettings.setManaged(true);
                stage.setHeight(stage.getHeight() + height);
                ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(1.5), vBoxExpertSettings);
                scaleTransition.setFromX(0f);
                scaleTransition.setFromY(0f);
                scaleTransition.setToX(1f);
                scaleTransition.setToY(1f);
                // Only the scale transition re-enables the check box; both transitions last 1.5 s,
                // so they end together.
                scaleTransition.setOnFinished(finishedEvent -> cbExpertMode.setDisable(false));
                scaleTransition.play();
                FadeTransition fadeTransition = new FadeTransition(Duration.seconds(1.5), vBoxExpertSettings);
                fadeTransition.setFromValue(0.0);
                fadeTransition.setToValue(1.0);
                fadeTransition.play();
            } else
            {
                // Collapsing runs in reverse: the panel shrinks and fades first, and only when the
                // scale ends is it unmanaged and the 200 px removed; the check box stays disabled
                // until then, so a second toggle cannot start mid-animation.
                cbExpertMode.setDisable(true);
                ScaleTransition scaleTransition = new ScaleTransition(Duration.seconds(1.5), vBoxExpertSettings);
                scaleTransition.setFromX(1f);
                scaleTransition.setFromY(1f);
                scaleTransition.setToX(0f);
                scaleTransition.setToY(0f);
                scaleTransition.setOnFinished(finishedEvent ->
                {
                    vBoxExpertSettings.setManaged(false);
                    stage.setHeight(stage.getHeight() - height);
                    cbExpertMode.setDisable(false);
                });
                scaleTransition.play();
                FadeTransition fadeTransition = new FadeTransition(Duration.seconds(1.5), vBoxExpertSettings);
                fadeTransition.setFromValue(1.0);
                fadeTransition.setToValue(0.0);
                fadeTransition.play();
            }
        }
    }


    /**
     * init all comboabxes
     */
    private void fillComboBoxes()
    {
        // Built fresh on each call and replaces the port box items, so a repeated call shows the
        // ports present at that moment.
        ObservableList<ComPortInfo> comPorts = FXCollections.observableArrayList();
        try
        {
            // Get all available serial ports
            String[] comports = SerialPortLocal.getPortList();
            // A null or empty port list clears the box, disables confirm and asks the user to
            // connect a device.
            if (comports != null && comports.length > 0)
            {
                // A port is kept only if some driver entry has the same name, ignoring case; the
                // item takes that entry's name, manufacturer and description. For example, ports
                // COM3 and COM7 with a driver entry only for COM3 give a single item.
                PortDriverInfo[] result = SerialPortLocal.getDriverInfoList();
                // filter only existing com ports
                for (int comPortIndex = 0; comPortIndex < comports.length; comPortIndex++)
                {
                    for (int serialPortIndex = 0; serialPortIndex < result.length; serialPortIndex++)
                    {
                        if (comports[comPortIndex].equalsIgnoreCase(result[serialPortIndex].getPortName()))
                        {
                            // add to combo box
                            comPorts.add(new ComPortInfo(
                                result[serialPortIndex].getPortName(),
                                result[serialPortIndex].getDriverMfgr(),
                                result[serialPortIndex].getDriverDesc()
                            ));
                            // Stops at the first matching driver entry, so each port-list entry
                            // adds at most one item, in getPortList order.
                            break;
                        }
                    }
                }
                comPortsComboBox.getItems().clear();
                comPortsComboBox.getItems().addAll(comPorts);
            } else
            {
                confirmButton.setDisable(true);
                comPortsComboBox.getItems().clear();
                // no serial port available
                Application.showInformationDialog(Application.getTranslation("info.message.connect.device"));
            }
        } catch(Exception e)
        {
            // An error while reading ports is shown, but the parameter boxes below are still
            // filled.
            Application.showExceptionDialog(e);
        }

        // setAll replaces the items, so each parameter box lists its ComPortParameter array in
        // array order, which index-based saving relies on.
        ObservableList<Integer> baudRates = FXCollections.observableArrayList();
        for (int r : ComPortParameter.BAUD_RATE)
        {
            baudRates.add(r);
        }
        baudRateComboBox.getItems().setAll(baudRates);

        ObservableList<Integer> dataBits = FXCollections.observableArrayList();
        for (int r : ComPortParameter.DATA_BITS)
        {
            dataBits.add(r);
        }
        dataBitsComboBox.getItems().setAll(dataBits);

        ObservableList<Integer> stopBits = FXCollections.observableArrayList();
        for (int r : ComPortParameter.STOP_BITS)
        {
            stopBits.add(r);
        }
        stopBitsComboBox.getItems().setAll(stopBits);

        ObservableList<String> parities = FXCollections.observableArrayList();
        for (String r : ComPortParameter.PARITY_STRINGS)
        {
            parities.add(r);
        }
        parityComboBox.getItems().setAll(parities);

        // The labels at positions 0, 1 and 2 map, on saving, to none, RTS/CTS and XON/XOFF
        // respectively.
        ObservableList<String> flowControls = FXCollections.observableArrayList();
        for (String r : ComPortParameter.FLOW_CONTROL_STRINGS)
        {
            flowControls.add(r);
        }
        flowControlComboBox.getItems().setAll(flowControls);
    }


    /**
     * initializes the factory settings
     */
    private void setFactorySettings()
    {
        // Selects by position, so each DEFAULT index must lie within its array; the port selection
        // is left as it is.
        baudRateComboBox.getSelectionModel().select(ComPortParameter.DEFAULT_BAUD_RATE_INDEX);
        dataBitsComboBox.getSelectionModel().select(ComPortParameter.DEFAULT_DATA_BITS_INDEX);
        stopBitsComboBox.getSelectionModel().select(ComPortParameter.DEFAULT_STOP_BITS_INDEX);
        parityComboBox.getSelectionModel().select(ComPortParameter.DEFAULT_PARITY_INDEX);
        flowControlComboBox.getSelectionModel().select(ComPortParameter.DEFAULT_FLOW_CONTROL_INDEX);
    }

    /**
     * selects the given comport settings, or the factory settings if none are given
     *
     * @param settings the settings that should be displayed
     */
    private void setComPortSettings(ComPortSettings settings)
    {
        // Null means nothing is stored and falls back to the defaults below. Each lookup selects
        // only an item equal to the saved value; a value missing from a box leaves that box's
        // selection unchanged.
        if (settings != null)
        {
            // select the correct elements
            comPortsComboBox.getItems().stream().
                    filter(o -> ((ComPortInfo)o).getName().equals(settings.getName()))
                    .findAny()
                    .ifPresent(comPortsComboBox.getSelectionModel()::select);
            // select the correct elements
            baudRateComboBox.getItems().stream().
                    filter(o -> (int)o == settings.getBaudRate())
                    .findAny()
                    .ifPresent(baudRateComboBox.getSelectionModel()::select);
            // select the correct elements
            dataBitsComboBox.getItems().stream().
                    filter(o -> (int)o == settings.getDataBits())
                    .findAny()
                    .ifPresent(dataBitsComboBox.getSelectionModel()::select);
            // select the correct elements
            stopBitsComboBox.getItems().stream().
                    filter(o -> (int)o == settings.getStopBits())
                    .findAny()
                    .ifPresent(stopBitsComboBox.getSelectionModel()::select);
            // The saved parity value is looked up in PARITY_INTS, and the matching value r itself
            // is then used as the index into PARITY_STRINGS to find the label to select.
            for (int r : ComPortParameter.PARITY_INTS)
            {
                if(r == settings.getParity())
                {
                    // select the correct elements
                    parityComboBox.getItems().stream().
                            filter(o -> o.equals(ComPortParameter.PARITY_STRINGS[r]))
                            .findAny()
                            .ifPresent(parityComboBox.getSelectionModel()::select);
                    break;
                }
            }
            // Only the incoming flow control value is read; it picks label 0, 1 or 2, the same
            // order the saving switch uses, and a value matching no case leaves the box unchanged.
            switch (settings.getFlowControlIn())
            {
                case ComPortParameter.FLOW_CONTROL_NONE:
                {
                    // select the correct elements
                    flowControlComboBox.getItems().stream().
                            filter(o -> o.equals(ComPortParameter.FLOW_CONTROL_STRINGS[0]))
                            .findAny()
                            .ifPresent(flowControlComboBox.getSelectionModel()::select);
                    break;
                }
                case ComPortParameter.FLOW_CONTROL_RTS_CTS_IN:
                {
                    // select the correct elements
                    flowControlComboBox.getItems().stream().
                            filter(o -> o.equals(ComPortParameter.FLOW_CONTROL_STRINGS[1]))
                            .findAny()
                            .ifPresent(flowControlComboBox.getSelectionModel()::select);
                    break;
                }
                case ComPortParameter.FLOW_CONTROL_XON_XOFF_IN:
                {
                    // select the correct elements
                    flowControlComboBox.getItems().stream().
                            filter(o -> o.equals(ComPortParameter.FLOW_CONTROL_STRINGS[2]))
                            .findAny()
                            .ifPresent(flowControlComboBox.getSelectionModel()::select);
                    break;
                }
            }

        } else
        {
            setFactorySettings();
        }
    }

    /**
     * Search for the device in the given comports list
     * @param possibleComports the list of possible comports
     */
    private void startDeviceSearching(final ArrayList<ComPortInfo> possibleComports)
    {
        // Runs on the Service's worker thread and touches UI controls only through
        // Platform.runLater; it probes the ports in list order and stops at the first one where
        // the device answers.
        final Task task = new Task<Void>()
        {
            // Set by call when the search throws or finds nothing, and read by done to show the
            // not-found message.
            private Exception exception = null;

            @Override
            protected void updateTitle(String title)
            {
                super.updateTitle(title);
            }

            // Always returns null; the outcome is passed back through the exception field and
            // through the runLater that selects the found port.
            @Override
            protected Void call()
            {
                // get the serial connection
                SerialIOConnection con = SerialIOConnection.getInstance();

                // step count
                int step = 1;

                try
                {
                    // Holds the current port's probe settings; after the loop it is non-null only
                    // when the loop broke on a found device, since every failed probe resets it to
                    // null.
                    ComPortSettings comPortSettings = null;
                    // Progress counts two steps per port, so with 3 ports the total is 6.
                    for (ComPortInfo comportInfo : possibleComports)
                    {
                        // step
                        updateProgress(step, possibleComports.size() * 2);
                        // Create test com port
                        comPortSettings = new ComPortSettings(
                                comportInfo.getName(),
                                115200,
                                8,
                                1,
                                0,
                                0,
                                0
                        );

                        try
                        {
                            // The probe always uses fixed line parameters, not the values chosen
                            // in the combo boxes.
                            con.setSerialConfig(comPortSettings.getSerialParameter());
                            // open connection
                            con.openConnection();
                            // get time
                            long start = System.currentTimeMillis();
                            boolean expired = false;
                            // This polls without sleeping until the connection reports it is
                            // connected or 3000 ms have passed. The loop blocks only the worker
                            // thread.
                            do
                            {
                                // check if connection was established
                                if (con.getState() == SerialIOConnection.STATE_CONNECTED)
                                {
                                    expired = true;
                                }
                                // check for timeout
                                if (!expired)
                                {
                                    if (System.currentTimeMillis() - start > 3000L)
                                    {
                                        expired = true;
                                    }
                                }
                            } while (!expired);
                            // A connection alone is not enough: the port counts as found only when
                            // Local400Connection reports system info, and a 3000 ms timeout also
                            // ends up at this check. Breaking here still runs the finally block,
                            // so the port is closed and the 500 ms pause is taken before the loop
                            // ends.
                            if (Local400Connection.getInstance().getSystemInfo() != null)
                            {
                                // device found
                                break;
                            } else
                            {
                                // reset
                                comPortSettings = null;
                            }
                        } catch(Exception e)
                        {
                            // reset
                            comPortSettings = null;
                        } finally
                        {
                            // step
                            updateProgress(step++, possibleComports.size() * 2);
                            // close connection
                            con.closeConnection();
                            // wait a half second
                            Thread.sleep(500);
                        }
                        // step
                        step++;
                    }
                    // Selecting the found port and enabling confirm are queued on the FX thread
                    // because this code runs on the worker.
                    if (comPortSettings != null)
                    {
                        // Copied into a local because comPortSettings is reassigned in the loop,
                        // and a lambda may only capture effectively final locals.
                        String comportName = comPortSettings.getName();
                        Platform.runLater(() ->
                        {
                            confirmButton.setDisable(false);
                            comPortsComboBox.getItems().stream()
                                    .filter(o -> ((ComPortInfo)o).getName().equals(comportName))
                                    .findAny()
                                    .ifPresent(comPortsComboBox.getSelectionModel()::select);
                        });
                    } else
                    {
                        // device not found
                        throw new Exception("No compatible device found.");
                    }

                } catch(Exception e)
                {
                    // Every failure, including finding no device, is kept for done instead of
                    // being rethrown, so call still returns normally.
                    this.exception = e;
                } finally
                {
                    // Closes the shared connection once more after the last probe or an error.
                    if (con != null)
                    {
                        con.closeConnection();
                    }
                }
                return null;
            }

            @Override
            protected void done()
            {
                super.done();
                // The not-found dialog and the disabling of confirm are queued on the FX thread
                // and depend on the exception field that call set.
                Platform.runLater(() ->
                {
                    if (exception != null)
                    {
                        confirmButton.setDisable(true);
                        // device not fount
                        Application.showInformationDialog(Application.getTranslation("info.message.connect.device"));
                    }
                });
            }
        };

        // create a service from task
        final Service service = new Service<Void>()
        {
            // The service hands out the task built above, so the progress dialog follows that
            // task's progress.
            @Override
            protected Task<Void> createTask()
            {
                return task;
            }
        };


        // create a progress dialog from service
        final ProgressDialog dialog = new ProgressDialog(service);
        dialog.setTitle(Application.getTranslation("alert.dialog.please.wait"));
        dialog.initOwner(Application.getPrimaryStage());
        dialog.setHeaderText(Application.getTranslation("label.search.device"));
        // Application-modal over the primary stage, so the other windows cannot be used while the
        // search runs.
        dialog.initModality(Modality.APPLICATION_MODAL);
        // When the progress dialog closes, a notification names whichever port is selected at that
        // moment, if any.
        dialog.setOnCloseRequest(closeRequest ->
        {
            ComPortInfo info = (ComPortInfo)comPortsComboBox.getSelectionModel().getSelectedItem();
            if (info != null)
            {
                String msg = Application.getTranslation("label.notification.device.fount").replace("%S1", info.getName());
                Application.showNotification(Application.getTranslation("label.notification.device.fount.header"), msg);
            }
        });

        // start the service
        service.start();
    }

    /**
     * get all possible device ports from usb
     *
     * @return the List of serial port
     */
    @Nullable
    private ArrayList<ComPortInfo> getPossibleComPorts()
    {
        // Keeps ports found in both lists whose driver manufacturer contains ftdi in any letter
        // case, so FTDI and ftdi both match. It returns null rather than an empty list when none
        // match or the query throws, and the caller checks for that null.
        try
        {
            ArrayList<ComPortInfo> comPorts = new ArrayList<>();

            // Get all available serial ports
            String[] comports = SerialPortLocal.getPortList();
            PortDriverInfo[] result = SerialPortLocal.getDriverInfoList();

            // filter only existing com ports
            for (int comPortIndex = 0; comPortIndex < comports.length; comPortIndex++)
            {
                for (int serialPortIndex = 0; serialPortIndex < result.length; serialPortIndex++)
                {
                    if (comports[comPortIndex].equalsIgnoreCase(result[serialPortIndex].getPortName()))
                    {
                        // filter only ftdi devices
                        if (result[serialPortIndex].getDriverMfgr().toLowerCase().contains("ftdi"))
                        {
                            // add to list
                            comPorts.add(new ComPortInfo(
                                    result[serialPortIndex].getPortName(),
                                    result[serialPortIndex].getDriverMfgr(),
                                    result[serialPortIndex].getDriverDesc()
                            ));
                        }
                    }
                }
            }
            if (comPorts.size() > 0)
            {
                return comPorts;
            } else
            {
                return null;
            }
        } catch(Exception e)
        {
            return null;
        }
    }



    private void dummy(Stage stage)
    {
        Timer t = new Timer();

        t.scheduleAtFixedRate(new TimerTask()
        {
            int ticks = 0;
            @Override
            public void run()
            {
                if (ticks < 70)
                {
                    stage.setHeight(stage.getHeight() + 3);
                } else
                {
                    cancel();
                }
                ticks++;
            }
        }, 0, 10);
    }
}
