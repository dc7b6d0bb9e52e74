package de.zenlara.local400;

import de.zenlara.local400.view.Main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives the program in the test JVM as a user would: Main is started once per test class (each
 * class runs in its own JVM), nodes are found by their fx:id, and dialogs by their windows.
 */
public final class Fx {

    private static final long TIMEOUT_MS = 30000;

    private Fx() {
    }

    /**
     * Gives this JVM a preferences store of its own, so no test sees the user's settings.
     */
    public static void isolatePreferences() throws Exception {
        Path prefs = Files.createTempDirectory("local400-prefs");
        System.setProperty("java.util.prefs.userRoot", prefs.toString());
    }

    /**
     * Starts the program with the given command line and waits until its window shows.
     */
    public static void launch(String... args) throws Exception {
        isolatePreferences();
        Thread thread = new Thread(() -> Application.launch(Main.class, args));
        thread.setDaemon(true);
        thread.start();
        waitFor(() -> Main.getPrimaryStage() != null && Main.getPrimaryStage().isShowing()
                && Main.getPrimaryStage().getScene() != null);
    }

    /**
     * Runs on the FX thread and waits for the result.
     */
    public static <T> T call(Callable<T> callable) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return callable.call();
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Fires a button without waiting, for actions that open a modal dialog.
     */
    public static void click(Node button) {
        Platform.runLater(((Button) button)::fire);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(call(condition))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Condition not met in time");
    }

    public static Parent root() throws Exception {
        return call(() -> Main.getPrimaryStage().getScene().getRoot());
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(String id) throws Exception {
        return (T) call(() -> Main.getPrimaryStage().getScene().getRoot().lookup("#" + id));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Stage stage, String id) throws Exception {
        return (T) call(() -> stage.getScene().getRoot().lookup("#" + id));
    }

    /**
     * Waits for a showing window other than the main one that matches.
     */
    public static Stage window(Predicate<Stage> match) throws Exception {
        Stage[] found = new Stage[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof Stage && window != Main.getPrimaryStage() && window.isShowing()
                        && ((Stage) window).getScene() != null && match.test((Stage) window)) {
                    found[0] = (Stage) window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits for a window holding the node with this fx:id.
     */
    public static Stage window(String id) throws Exception {
        return window(stage -> stage.getScene().getRoot().lookup("#" + id) != null);
    }

    /**
     * Waits for an alert, choice or exception dialog whose text contains the given text.
     */
    public static DialogPane dialog(String text) throws Exception {
        return (DialogPane) window(stage -> stage.getScene().getRoot() instanceof DialogPane
                && (String.valueOf(((DialogPane) stage.getScene().getRoot()).getContentText()).contains(text)
                || String.valueOf(((DialogPane) stage.getScene().getRoot()).getHeaderText()).contains(text)))
                .getScene().getRoot();
    }

    public static void press(DialogPane dialog, ButtonType type) {
        click(dialog.lookupButton(type));
    }

    public static boolean noDialog() throws Exception {
        return call(() -> Window.getWindows().stream().noneMatch(w -> w instanceof Stage && w != Main.getPrimaryStage()
                && w.isShowing()));
    }

    /**
     * True when the node or one below it shows a label or text containing the given text.
     */
    public static boolean shows(Node node, String text) {
        if (node instanceof Labeled && String.valueOf(((Labeled) node).getText()).contains(text)
                || node instanceof Text && String.valueOf(((Text) node).getText()).contains(text)) {
            return true;
        }
        return node instanceof Parent && ((Parent) node).getChildrenUnmodifiable().stream().anyMatch(n -> shows(n, text));
    }

    /**
     * Waits for a notification popup showing the given text.
     */
    public static void notification(String text) throws Exception {
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof PopupWindow && w.isShowing()
                && w.getScene() != null && shows(w.getScene().getRoot(), text)));
    }
}
