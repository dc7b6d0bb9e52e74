package de.zenlara.local400.view.pipe;

import de.zenlara.local400.controller.PipeSectionListViewCellController;
import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.pipe.PipeSection;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ListCell;

/**
 * Own list cell to display a pipe section with its controller. There are
 * buttons to edit and to delete the pipe section.
 *
 */
public class PipeSectionListViewCell extends ListCell<PipeSection> {

    private FXMLLoader fxmlLoader; // FXML loader for the custom cell template.
    private PipeSectionListViewCellController pipeSectionListViewCellController; // Controller for the custom pipe section cell.
    private DeletePipeSectionListener deletePipeSectionListener; // Listener for the delete button of a pipe section.
    private EditPipeSectionListener editPipeSectionListener; // Listener for the edit button of a pipe section.

    /**
     * Either listener may be null; that button then gets no action.
     */
    public PipeSectionListViewCell(DeletePipeSectionListener deletePipeSectionListener,
            EditPipeSectionListener editPipeSectionListener) {
        super();

        this.deletePipeSectionListener = deletePipeSectionListener;
        this.editPipeSectionListener = editPipeSectionListener;
    }

    @Override
    protected void updateItem(PipeSection pipeSection, boolean empty) {
        // ListCell needs the superclass update first to keep its item and empty state in step.
        super.updateItem(pipeSection, empty);

        // Clear the cell when it holds no item.
        if (empty) {
            setText(null);
            setGraphic(null);

        } else {
            // Content is shown through the graphic only.
            setText(null);

            // Initialize the cell display only once (when it is displayed in the list the first time).
            if (pipeSectionListViewCellController == null) {
                pipeSectionListViewCellController = new PipeSectionListViewCellController();

                if (fxmlLoader == null) {
                    // Load the list view cell using FXML file from classpath resources.
                    fxmlLoader = new FXMLLoader(getClass().getResource(Application.getPathResourcesFxml("pipe_section_list_view_cell.fxml")));
                    fxmlLoader.setController(pipeSectionListViewCellController);

                    try {
                        fxmlLoader.load();

                        // If a delete listener has been set as well to the constructor - add it to the newly created pipe section cell.
                        if (deletePipeSectionListener != null) {
                            // The button reads the controller's current section when clicked, so a
                            // reused cell acts on the item it shows now.
                            pipeSectionListViewCellController.pipeSectionDeleteButton.setOnAction(
                                    (ActionEvent event) -> {
                                        deletePipeSectionListener.deletePipeSection(pipeSectionListViewCellController.getPipeSection());
                                    });
                        }

                        // If a edit listener has been set as well to the constructor - add it to the newly created pipe section cell.
                        if (editPipeSectionListener != null) {
                            pipeSectionListViewCellController.pipeSectionEditButton.setOnAction(
                                    (ActionEvent event) -> {
                                        editPipeSectionListener.editPipeSection(pipeSectionListViewCellController.getPipeSection());
                                    });
                        }

                    } catch (Exception e) {
                        pipeSectionListViewCellController = null;
                        fxmlLoader = null;
                    }
                }
            }

            if (pipeSectionListViewCellController != null) {
                pipeSectionListViewCellController.updatePipeSection(pipeSection);

                setGraphic(pipeSectionListViewCellController.getAnchorPane());

            } else {
                // Loading the cell template failed, so there is nothing to show.
                setGraphic(null);
            }
        }
    }

    public interface DeletePipeSectionListener {

        void deletePipeSection(PipeSection pipeSection);
    }

    public interface EditPipeSectionListener {

        void editPipeSection(PipeSection pipeSection);
    }

}
