package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.CustomerAddress;
import de.zenlara.local400.model.ServiceProviderAddress;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

import org.jetbrains.annotations.Nullable;

/**
 * Controller for the measurement info dialog. It also acts as the shared length limiter for its
 * text inputs.
 */
public class DialogMeasurementInfoController implements Initializable, ChangeListener<String> {

    /**
     * Selector values for clearAddress; the only ones it acts on.
     */
    private static final int CLEAR_SERVICE_ADDRESS = 0;
    private static final int CLEAR_CUSTOMER_ADDRESS = 1;

    private OnCustomerAddressChangeListener onCustomerAddressChangeListener;
    private ServiceProviderAddress serviceProviderAddress;

    public Label serviceAddressHeaderLabel;
    public CheckBox useServiceAddressCheckBox;

    public Label serviceAddressCompanyLabel;
    public TextField serviceAddressCompanyTextField;
    public Button clearServiceAddressButton;

    public Label serviceAddressStreetLabel;
    public TextField serviceAddressStreetTextField;

    public Label serviceAddressCityLabel;
    public TextField serviceAddressCityTextField;

    public Label serviceAddressZipCodeLabel;
    public TextField serviceAddressZipCodeTextField;

    public Label customerAddressHeaderLabel;

    public Label customerAddressCustomerLabel;
    public TextField customerAddressCustomerTextField;
    public Button clearCustomerAddressButton;

    public Label customerAddressStreetLabel;
    public TextField customerAddressStreetTextField;

    public Label customerAddressCityLabel;
    public TextField customerAddressCityTextField;

    public Label customerAddressZipCodeLabel;
    public TextField customerAddressZipCodeTextField;

    public Label customerInfoLabel;
    public TextArea customerInfoTextArea;

    public Button confirmButton;
    public Button cancelButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Set tooltips, focus and languages
        clearServiceAddressButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.delete.service.provide.address")));
        // Keeps the clear buttons out of the tab order, so keyboard navigation moves between
        // fields only.
        clearServiceAddressButton.setFocusTraversable(false);
        clearCustomerAddressButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.delete.client.address")));
        clearCustomerAddressButton.setFocusTraversable(false);
        confirmButton.setText(Application.getTranslation("button.ok"));
        cancelButton.setText(Application.getTranslation("button.cancel"));
        serviceAddressHeaderLabel.setText(Application.getTranslation("label.service.provider.address"));
        serviceAddressCompanyLabel.setText(Application.getTranslation("label.company"));
        serviceAddressStreetLabel.setText(Application.getTranslation("label.street"));
        serviceAddressCityLabel.setText(Application.getTranslation("label.city"));
        serviceAddressZipCodeLabel.setText(Application.getTranslation("label.zip.code"));
        useServiceAddressCheckBox.setText(Application.getTranslation("label.use.service.provider.address"));
        customerAddressHeaderLabel.setText(Application.getTranslation("label.customer.address"));
        customerAddressCustomerLabel.setText(Application.getTranslation("label.customer"));
        customerAddressStreetLabel.setText(Application.getTranslation("label.street"));
        customerAddressCityLabel.setText(Application.getTranslation("label.city"));
        customerAddressZipCodeLabel.setText(Application.getTranslation("label.zip.code"));
        customerInfoLabel.setText(Application.getTranslation("label.comment"));

        // Set change listener
        serviceAddressCompanyTextField.textProperty().addListener(this);
        serviceAddressStreetTextField.textProperty().addListener(this);
        serviceAddressCityTextField.textProperty().addListener(this);
        serviceAddressZipCodeTextField.textProperty().addListener(this);
        customerAddressCustomerTextField.textProperty().addListener(this);
        customerAddressStreetTextField.textProperty().addListener(this);
        customerAddressCityTextField.textProperty().addListener(this);
        customerAddressZipCodeTextField.textProperty().addListener(this);
        customerInfoTextArea.textProperty().addListener(this);

        // Load and show last service provider address
        Platform.runLater(this::loadServiceProviderAddress);
    }

    /**
     * One handler serves every button and the check box, dispatching on the event source. Confirm
     * always saves the service provider address. The listener is called only if one is set and the
     * customer address is not null, and the dialog closes in every case. Closing casts the source
     * to Node and its window to Stage.
     */
    public void handleSubmitButtonAction(ActionEvent event) {
        // If confirm button
        if (confirmButton != null && event.getSource().equals(confirmButton)) {
            // Save current service provider address
            saveServiceProviderAddress();
            // Call listener
            if (onCustomerAddressChangeListener != null) {
                // Reads the current field texts, so disabled customer fields are still read and
                // reported.
                CustomerAddress customerAddress = getCustomerAddress();
                // If customer address is not null
                if (customerAddress != null)
                    onCustomerAddressChangeListener.onCustomerAddressChangeEvent(customerAddress);
            }
            // Close dialog
            closeDialog(event);
        }

        // If cancel button
        if (cancelButton != null && event.getSource().equals(cancelButton)) {
            // Close dialog
            closeDialog(event);
        }

        // If use service address check box
        if (useServiceAddressCheckBox != null && event.getSource().equals(useServiceAddressCheckBox)) {
            // Only enables or disables the service fields; their values stay and are still saved
            // on confirm.
            useServiceAddress(useServiceAddressCheckBox.isSelected());
        }

        // If clear service address button
        if (clearServiceAddressButton != null && event.getSource().equals(clearServiceAddressButton)) {
            clearAddress(CLEAR_SERVICE_ADDRESS);
        }

        // If clear customer address button
        if (clearCustomerAddressButton != null && event.getSource().equals(clearCustomerAddressButton)) {
            clearAddress(CLEAR_CUSTOMER_ADDRESS);
        }
    }

    /** Sets the disable state for the customer address elements.
     *
     * @param disable The new disable state.
     */
    public void setDisableCustomerAddress(boolean disable) {
        // Only the enable state changes; the field values are kept and still read by
        // getCustomerAddress.
        customerAddressHeaderLabel.setDisable(disable);
        customerAddressCustomerLabel.setDisable(disable);
        customerAddressCustomerTextField.setDisable(disable);
        clearCustomerAddressButton.setDisable(disable);
        customerAddressStreetLabel.setDisable(disable);
        customerAddressStreetTextField.setDisable(disable);
        customerAddressCityLabel.setDisable(disable);
        customerAddressCityTextField.setDisable(disable);
        customerAddressZipCodeLabel.setDisable(disable);
        customerAddressZipCodeTextField.setDisable(disable);
        customerInfoLabel.setDisable(disable);
        customerInfoTextArea.setDisable(disable);
    }

    /** Sets the new customer address.
     *
     * @param customerAddress The new customer address.
     */
    public void setCustomerAddress(CustomerAddress customerAddress) {
        // Null parts become empty strings, so the customer fields always hold non-null text after
        // this call. A null address clears all five fields.
        if (customerAddress != null) {
            String name = customerAddress.getName();
            if (name == null)
                name = "";
            customerAddressCustomerTextField.setText(name);

            String street = customerAddress.getStreet();
            if (street == null)
                street = "";
            customerAddressStreetTextField.setText(street);

            String city = customerAddress.getCity();
            if (city == null)
                city = "";
            customerAddressCityTextField.setText(city);

            String zipCode = customerAddress.getZipCode();
            if (zipCode == null)
                zipCode = "";
            customerAddressZipCodeTextField.setText(zipCode);

            String comments = customerAddress.getComments();
            if (comments == null)
                comments = "";
            customerInfoTextArea.setText(comments);
        } else {
            customerAddressCustomerTextField.setText("");
            customerAddressStreetTextField.setText("");
            customerAddressCityTextField.setText("");
            customerAddressZipCodeTextField.setText("");
            customerInfoTextArea.setText("");
        }
    }

    /** Gets the new customer address.
     *
     * @return The new customer address.
     */
    @Nullable
    public CustomerAddress getCustomerAddress() {
        String name = customerAddressCustomerTextField.getText();
        String street = customerAddressStreetTextField.getText();
        String city = customerAddressCityTextField.getText();
        String zipCode = customerAddressZipCodeTextField.getText();
        String comments = customerInfoTextArea.getText();
        // If name, street, city and comments are not null
        if (name != null && street != null && city != null && comments != null) {
            // Null is returned only when the name, street, city or comments text is null.
            return new CustomerAddress(name, street, city, zipCode, comments);
        } else
            return null;
    }

    /** Sets the new listener for customer address changes.
     *
     * @param onCustomerAddressChangeListener The new listener for customer address changes.
     */
    public void setOnCustomerAddressChangeListener(OnCustomerAddressChangeListener onCustomerAddressChangeListener) {
        this.onCustomerAddressChangeListener = onCustomerAddressChangeListener;
    }

    /** Enables or disables the use of the service address.
     *
     * @param use {@code true} = Enable the usage of the service address.
     *            <p> {@code false} = Disable the usage of the service address.
     */
    private void useServiceAddress(boolean use) {
        // If use service address is not selected
        if (!use) {
            // Disable all
            clearServiceAddressButton.setDisable(true);
            // Labels are disabled together with their fields so the whole block appears inactive.
            serviceAddressCompanyLabel.setDisable(true);
            serviceAddressStreetLabel.setDisable(true);
            serviceAddressCityLabel.setDisable(true);
            serviceAddressZipCodeLabel.setDisable(true);
            serviceAddressCompanyTextField.setDisable(true);
            serviceAddressStreetTextField.setDisable(true);
            serviceAddressCityTextField.setDisable(true);
            serviceAddressZipCodeTextField.setDisable(true);
        } else {
            // Enable all
            clearServiceAddressButton.setDisable(false);
            serviceAddressCompanyLabel.setDisable(false);
            serviceAddressStreetLabel.setDisable(false);
            serviceAddressCityLabel.setDisable(false);
            serviceAddressZipCodeLabel.setDisable(false);
            serviceAddressCompanyTextField.setDisable(false);
            serviceAddressStreetTextField.setDisable(false);
            serviceAddressCityTextField.setDisable(false);
            serviceAddressZipCodeTextField.setDisable(false);
        }
    }

    /** Executes the clear service address or clear customer address action.
     *
     * @param clear What to clear? (0 = Service address,
     *                              1 = Customer address)
     */
    private void clearAddress(int clear) {
        // Fields are cleared only when the user answers OK; any other answer leaves them
        // unchanged.
        Optional<ButtonType> response = Application.showConfirmationDialog(Application.getTranslation("question.delete.address"));
        // If user clicked on ok button
        if (response.get() == ButtonType.OK) {
            // Codes other than the two constants clear nothing, even after the user confirms.
            switch (clear) {
                case CLEAR_SERVICE_ADDRESS:
                    clearServiceAddress();
                    break;
                case CLEAR_CUSTOMER_ADDRESS:
                    clearCustomerAddress();
                    break;
            }
        }
    }

    /** Clears the service address text fields. */
    private void clearServiceAddress() {
        serviceAddressCompanyTextField.setText("");
        serviceAddressStreetTextField.setText("");
        serviceAddressCityTextField.setText("");
        serviceAddressZipCodeTextField.setText("");
    }

    /** Clears the customer address text fields. */
    private void clearCustomerAddress() {
        customerAddressCustomerTextField.setText("");
        customerAddressStreetTextField.setText("");
        customerAddressCityTextField.setText("");
        customerAddressZipCodeTextField.setText("");
        customerInfoTextArea.setText("");
    }

    /** Closes the dialog.
     *
     * @param event The event of the close dialog action.
     */
    private void closeDialog(ActionEvent event) {
        ((Stage)((Node) event.getSource()).getScene().getWindow()).close();
    }

    /**
     * This one listener serves all nine text properties and tells them apart by the control that
     * owns the property. The limits are 250 characters for the comment, 10 for either zip code and
     * 50 for every other field. An over-long edit is undone by writing oldValue back, which fires
     * this method again with a value that passes. Because "." does not match line terminators, any
     * text containing a newline also fails the match and is reverted. The final branch casts the
     * owner to TextField, so only TextFields may be registered here besides the comment area and
     * the zip fields.
     */
    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // If the observable value is the text property of the customer info text area
        if (((StringProperty) observable).getBean().equals(customerInfoTextArea.textProperty().getBean())) {
            // If the input value is greater then 250 characters
            if (!(newValue.matches(".{0," + 250 + "}"))) {
                customerInfoTextArea.setText(oldValue);
            }
        }
        // If the observable value is the text property of the service address zip code text field
        else if (((StringProperty) observable).getBean().equals(serviceAddressZipCodeTextField.textProperty().getBean())) {
            // If the input value is greater then 10 characters
            if (!(newValue.matches(".{0," + 10 + "}"))) {
                serviceAddressZipCodeTextField.setText(oldValue);
            }
        }
        // If the observable value is the text property of the customer address zip code text field
        else if (((StringProperty) observable).getBean().equals(customerAddressZipCodeTextField.textProperty().getBean())) {
            // If the input value is greater then 10 characters
            if (!(newValue.matches(".{0," + 10 + "}"))) {
                customerAddressZipCodeTextField.setText(oldValue);
            }
        }
        // If the observable value is one of the other text fields
        else {
            // If the input value is greater then 50 characters
            if (!(newValue.matches(".{0," + 50 + "}"))) {
                ((TextField) (((StringProperty) observable).getBean())).setText(oldValue);
            }
        }
    }

    /** Loads and shows the service provider address. */
    private void loadServiceProviderAddress() {
        // The result is dereferenced directly, so it must not be null.
        serviceProviderAddress = Application.loadServiceProviderAddress();
        serviceAddressCompanyTextField.setText(serviceProviderAddress.getName());
        serviceAddressStreetTextField.setText(serviceProviderAddress.getStreet());
        serviceAddressCityTextField.setText(serviceProviderAddress.getCity());
        serviceAddressZipCodeTextField.setText(serviceProviderAddress.getZipCode());
        // setSelected does not fire the check box's action event, so the enable state must be
        // applied explicitly to keep it in step with the box.
        if (serviceProviderAddress.isUseServiceProviderAddress()) {
            useServiceAddressCheckBox.setSelected(true);
            useServiceAddress(true);
        } else {
            useServiceAddressCheckBox.setSelected(false);
            useServiceAddress(false);
        }
    }

    /** Saves the service provider address. */
    private void saveServiceProviderAddress() {
        // The address is loaded through runLater, so it is still null if confirm runs before that
        // load. In that case nothing is saved.
        if (serviceProviderAddress != null) {
            // The check box state is saved together with the texts, so the next load restores
            // both.
            serviceProviderAddress.setUseServiceProviderAddress(useServiceAddressCheckBox.isSelected());
            serviceProviderAddress.setName(serviceAddressCompanyTextField.getText());
            serviceProviderAddress.setStreet(serviceAddressStreetTextField.getText());
            serviceProviderAddress.setCity(serviceAddressCityTextField.getText());
            serviceProviderAddress.setZipCode(serviceAddressZipCodeTextField.getText());
            // Saving is deferred to a later pulse, after this handler has closed the dialog. It
            // saves the same object that was just updated.
            Platform.runLater(() -> Application.saveServiceProviderAddress(serviceProviderAddress));
        }
    }

    /** Interface for customer address changes. */
    public interface OnCustomerAddressChangeListener {
        /** Triggered on customer address changes.
         *
         * @param customerAddress The new customer address.
         */
        void onCustomerAddressChangeEvent(CustomerAddress customerAddress);
    }
}
