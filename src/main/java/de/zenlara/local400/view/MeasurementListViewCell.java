/*
 * ListCell that renders L400Measurement items through an FXML layout. The controller and the
 * loader are created on the first non-empty update and reused when the ListView recycles the cell
 * for other items. If loading fails, both are reset so that a later update tries again.
 */
package de.zenlara.local400.view;

import de.zenlara.local400.controller.MeasurementViewCellController;
import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.L400Measurement;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListCell;

/**
 * Eine Custom List ViewCell für L400-Messdaten
 */
public class MeasurementListViewCell extends ListCell<L400Measurement> {

    /**
     * Non-null only after a successful FXML load; its anchor pane becomes the cell's graphic.
     */
    private MeasurementViewCellController measurementViewCellController;
    private FXMLLoader fxmlLoader;

    @Override
    protected void updateItem(L400Measurement measurement, boolean empty) {
        super.updateItem(measurement, empty);

        // Empty cells must drop their graphic, otherwise a recycled cell keeps showing an earlier
        // measurement.
        if( empty ) {
            this.setText(null);
            this.setGraphic(null);
        }
        else {
            this.setText(null);

            if( this.measurementViewCellController == null ) {
                this.measurementViewCellController = new MeasurementViewCellController();

                if( this.fxmlLoader == null ) {
                    this.fxmlLoader = new FXMLLoader(getClass().getResource(Application.getPathResourcesFxml("measurement_list_view_cell.fxml")));
                    this.fxmlLoader.setController(this.measurementViewCellController);

                    // On failure both fields go back to null, so this update shows no graphic and
                    // the next non-empty update retries the load.
                    try { this.fxmlLoader.load(); }
                    catch (Exception e) {
                        this.measurementViewCellController = null;
                        this.fxmlLoader = null;
                    }
                }
            }

            if( this.measurementViewCellController != null ) {
                this.measurementViewCellController.updateMeasurement( measurement );
                this.setGraphic(this.measurementViewCellController.getAnchorPane());
            }
            else {
                this.setGraphic(null);
            }
        }
    }
}
