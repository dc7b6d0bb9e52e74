package de.zenlara.local400.controller;

import de.zenlara.local400.view.Main;

import javafx.scene.control.Button;
import javafx.scene.image.ImageView;

import org.jetbrains.annotations.Nullable;

/**
 * The ResizableController interface is responsible for resized
 * Scenes to update the UI controllers
 */
public interface ResizableController
{

    /**
     * The doResize method resizes the UI components.
     *
     * @param sceneWidth current application width
     * @param sceneHeight current application height
     */
    void doResize(double sceneWidth, double sceneHeight);

    /**
     * The getImageView method returns the {@link javafx.scene.image.ImageView}
     * in the graphic field from the given button.
     *
     * @param button is the controller j-fx button for the image view
     * @return the image view field or null if the button is null
     */
    @Nullable
    default ImageView getImageView(Button button) {
        // A null graphic yields null, and a graphic that is not an ImageView throws
        // ClassCastException.
        return button != null ? (ImageView) button.getGraphic() : null;
    }

    /**
     * The setActiveController method sets this controller
     * to the active Resizable {@link de.zenlara.local400.view.Main}
     * field for using the {@link de.zenlara.local400.controller.ResizableController#doResize(double, double)}
     * method.
     *
     * @param activeController is this {@link ResizableController}
     *
     */
    default void setActiveController(ResizableController activeController) {
        // The argument is what gets registered, so implementers pass this explicitly.
        Main.setResizableController(activeController);
    }

}
