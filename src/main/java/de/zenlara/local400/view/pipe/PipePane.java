package de.zenlara.local400.view.pipe;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.pipe.PipeSection;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Custom pane to paint/visualize pipe like objects.
 *
 */
public class PipePane extends Pane {

    public static final Font FONT_SIZE_16 = Font.font("Arial", 16); // Large font.
    public static final Font FONT_SIZE_12 = Font.font("Arial", 12); // Normal font.
    public static final Font FONT_SIZE_10 = Font.font("Arial", 10); // Small font.
    public static final Font FONT_SIZE_8 = Font.font("Arial", 8); // Extra small font.

    private static final double LINE_WIDTH = 1.0; // Line width for the pipe section dimension paths.
    private static final int FLANGE_CORNER_SIZE = 6;  // Round corners x/y values for pipe section flanges.

    private ObservableList<PipeSection> pipeSections; // Pipe section to paint.
    private Canvas canvas; // Canvas to paint on.
    private LinearGradient pipeFlangeShader; // Flange shader.
    private LinearGradient pipeShader; // Pipe section shader.
    private Color dimensionColor; // Color for the dimensions.
    private float totalLength; // Total length of all pipe sections.
    private String lengthUnit; // Info about the used length unit.
    private double leakage; // Leakage in (m|feet).

    /**
     * Both constructors set the unit suffix. The leading space lets it be appended straight
     * to a number, for example "12.5" + suffix.
     */
    public PipePane() {
        super();

        // The imperial length unit is feet, everything else meter.
        if (Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
            lengthUnit = " " + Application.getTranslation("unit.feet");

        } else {
            lengthUnit = " " + Application.getTranslation("unit.meter");
        }

        initCanvas();
    }

    public PipePane(Node... nodes) {
        super(nodes);
        lengthUnit = " " + Application.getTranslation(Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL ? "unit.feet" : "unit.meter");

        initCanvas();
    }

    /**
     * Set an observable list of pipe section objects.
     *
     * @param pipeSections Observable list with pipe sections.
     * @param leakage Absolute leakage position. Offset from the start point.
     */
    public void setPipeSections(final ObservableList<PipeSection> pipeSections, final double leakage) {
        this.pipeSections = pipeSections;

        if (this.pipeSections != null) {
            // A list change carries no leakage, so the listener reuses the last stored one. Work
            // is posted with runLater, so recalculating and painting always happen on the JavaFX
            // application thread, whatever thread changed the list.
            this.pipeSections.addListener(new ListChangeListener<PipeSection>() {

                @Override
                public void onChanged(Change<? extends PipeSection> change) {
                    Platform.runLater(() -> {
                        updateTotalLength(PipePane.this.leakage);
                        repaintCanvas();
                    });
                }
            });
        }

        // The first calculation is deferred the same way. If the list is null, updateTotalLength
        // resets the leakage to 0 instead of storing this value.
        Platform.runLater(() -> {
            updateTotalLength(leakage);
            repaintCanvas();
        });
    }

    /**
     * Draw the pipe section.
     *
     * @param context Graphics context for the canvas.
     */
    private void drawShapes(final GraphicsContext context) {
        final double paneHeight = getHeight();
        final double paneWidth = getWidth();

        // Before the first layout the pane has no size; nothing is cleared or drawn until both
        // sides are positive.
        if (paneHeight > 0 && paneWidth > 0) {
            // Clear pane from prior draw calls.
            context.clearRect(0, 0, paneWidth, paneHeight);

            // Layout measurements.
            double flangeWidth = 10.0;
            final double flangeLineY = 10.0; // Top position of the flanges.
            // Example: paneHeight 200 gives flangeHeight 100, pipeHeight 25 and pipeLineY 10 + 25
            // = 35.
            double flangeHeight = paneHeight / 2.0;
            double pipeHeight = paneHeight / 8.0;
            // pipeLineY uses the initial flange width of 10, because it is computed before small
            // mode narrows the flanges.
            double pipeLineY = flangeWidth + flangeHeight / 4.0;
            int dimensionArrowSize = 5;

            // Default font size.
            context.setFont(FONT_SIZE_12);

            // Smaller view mode.
            if (paneHeight <= 60) {
                flangeWidth = 5.0;
                dimensionArrowSize = 2;

                // Smaller font size.
                context.setFont(FONT_SIZE_10);
            }

            // Paint the left pipe section.
            context.setFill(pipeShader);
            context.fillRect(0, pipeLineY, flangeWidth, pipeLineY + pipeHeight);

            // Paint the right pipe section.
            context.fillRect(paneWidth - flangeWidth, pipeLineY, flangeWidth, pipeLineY + pipeHeight);

            // Paint the left flange.
            context.setFill(pipeFlangeShader);
            context.fillRoundRect(flangeWidth, flangeLineY, flangeWidth, flangeLineY + flangeHeight,
                    FLANGE_CORNER_SIZE, FLANGE_CORNER_SIZE);

            // Paint the right flange.
            context.fillRoundRect(paneWidth - flangeWidth - flangeWidth, flangeLineY, flangeWidth,
                    flangeLineY + flangeHeight, FLANGE_CORNER_SIZE, FLANGE_CORNER_SIZE);

            // Draw the total length dimension on the bottom if there is at least one pipe section.
            if (totalLength > 0) {
                context.setStroke(Color.RED);
                context.setLineWidth(LINE_WIDTH);
                context.setLineCap(StrokeLineCap.ROUND);

                // Start left pipe section border.
                context.setStroke(dimensionColor);
                // Each border sits one line width inside the outer flange's inner edge and runs
                // from the flange bottom (2 * flangeLineY + flangeHeight) to the pane bottom.
                // Example: width 10 and height 200 give x = 19 and y from 120 to 200.
                context.strokeLine(flangeWidth + flangeWidth - LINE_WIDTH, flangeLineY + flangeLineY + flangeHeight, flangeWidth + flangeWidth - LINE_WIDTH, paneHeight); // left pipe border.
                context.strokeLine(paneWidth - flangeWidth - flangeWidth + LINE_WIDTH, flangeLineY + flangeLineY + flangeHeight, paneWidth - flangeWidth - flangeWidth + LINE_WIDTH, paneHeight); // right pipe border.

                // Draw bottom dimensions when pipe section dimension has enough height.
                if (paneHeight >= 100) {
                    // Left pipe dimension arrow line.
                    double bottomLineY = paneHeight - dimensionArrowSize;
                    context.strokeLine(flangeWidth + flangeWidth - LINE_WIDTH, bottomLineY, paneWidth - flangeWidth - flangeWidth + LINE_WIDTH, bottomLineY); // bottom line.

                    paintArrowHead(context, flangeWidth + flangeWidth - LINE_WIDTH, bottomLineY, flangeWidth + flangeWidth + dimensionArrowSize * 2, bottomLineY, dimensionArrowSize); // left arrow.

                    paintArrowHead(context, paneWidth - flangeWidth - flangeWidth + LINE_WIDTH, bottomLineY, paneWidth - flangeWidth - flangeWidth - dimensionArrowSize * 2, bottomLineY, dimensionArrowSize); // right arrow head.

                    // Draw centered length text.
                    context.setFill(Color.BLACK);
                    // totalLength is a float, so it prints in Float.toString form, for example
                    // "12.5".
                    final Text totalLengthTextMeter = new Text(totalLength + lengthUnit);
                    totalLengthTextMeter.setFont(context.getFont());
                    totalLengthTextMeter.setFill(Color.BLACK);
                    double textWidth = totalLengthTextMeter.getLayoutBounds().getWidth();
                    context.fillText(totalLengthTextMeter.getText(), paneWidth / 2 - textWidth / 2, bottomLineY - 1);
                }
            }

            // The outer flange width is passed as the start offset, so sections begin right after
            // the left outer flange, at twice the flange width.
            paintPipeSection(context, flangeLineY, flangeHeight, flangeWidth, pipeLineY, pipeHeight, flangeWidth, dimensionArrowSize, paneWidth, paneHeight);
        }
    }

    /**
     * Paint an arrow head with the given x and y positions.
     *
     * @param context Canvas dwaring context.
     * @param positionX1 X point/position to place head point. The arrow lines
     * go from 1 towards the 2 position.
     * @param positionY1 Y point/position to place head point.
     * @param positionX2 Second X point/position the arrow lines point to.
     * @param positionY2 Second Y point/position the arrow lines point to.
     * @param dimensionArrowSize Size of the arrow head (the arrow lines are of
     * equal length).
     */
    private void paintArrowHead(GraphicsContext context, double positionX1, double positionY1, double positionX2,
            double positionY2, double dimensionArrowSize) {
        // Both wings end one step back from point 2, s·√3/2 along the line and s/2 to either side.
        // Example: s = 5 from x 0 to x 10 gives wing ends at (5.67, y ± 2.5), both about 6.2 long.
        double dy = positionY2 - positionY1;
        double dx = positionX2 - positionX1;

        double angle = Math.atan2(dy, dx) - Math.PI / 2;

        double x2 = positionX2 + dimensionArrowSize * (-0.5 * Math.cos(angle) + Math.sqrt(3) / 2 * Math.sin(angle));
        double y2 = positionY2 + dimensionArrowSize * (-0.5 * Math.sin(angle) - Math.sqrt(3) / 2 * Math.cos(angle));
        double x3 = positionX2 + dimensionArrowSize * (0.5 * Math.cos(angle) + Math.sqrt(3) / 2 * Math.sin(angle));
        double y3 = positionY2 + dimensionArrowSize * (0.5 * Math.sin(angle) - Math.sqrt(3) / 2 * Math.cos(angle));

        context.strokeLine(positionX1, positionY1, x2, y2);
        context.strokeLine(positionX1, positionY1, x3, y3);
    }

    /**
     * Paint the pane of the Pipe section.
     *
     * @param context Canvas graphics context.
     * @param flangeLineY Y position of the flanges.
     * @param flangeHeight Height of the flange to paint.
     * @param flangeWidth Width of the pipe flanges.
     * @param pipeLineY Y position where the pipe line is the thinnest.
     * @param pipeHeight Height of the thinned pipe life.
     * @param dimensionArrowSize Size of the arrow head for the dimension lines.
     */
    private void paintPipeSection(GraphicsContext context, double flangeLineY, double flangeHeight, double flangeWidth,
            double pipeLineY, double pipeHeight, double initialOffset, int dimensionArrowSize, double paneWidth, double paneHeight) {
        // Ignore there was are no pipe sections.
        if (pipeSections != null && pipeSections.size() > 0) {
            // Ignore when the total length is zero.
            if (totalLength > 0) {
                // Pixels per length unit. The width left after two outer pipe stubs, two start
                // offsets and two flanges per section is spread over totalLength. Example: width
                // 500, flange 10, offset 10, 3 sections and length 20 give (500 - 20 - 20 - 60) /
                // 20 = 20.
                double widthPerPipeSections = (paneWidth - flangeWidth - flangeWidth - (initialOffset + initialOffset) - pipeSections.size() * flangeWidth * 2) / totalLength;
                double pipeSectionLengthToPrevPipeSection = 0.0;
                int xPositionLeakageCount = 0;
                double xPositionToDraw = initialOffset + flangeWidth;
                boolean firstRun = true;

                // Draw leakage position.
                if (leakage > 0) {
                    int i = 0;
                    // Iterate over all pipe sections to find the correct offset.
                    for (PipeSection pipeSection : pipeSections) {
                        pipeSectionLengthToPrevPipeSection += pipeSection.getLength();

                        // Leakage position is at the right side of the previous pipe section.
                        if (leakage > pipeSectionLengthToPrevPipeSection) {
                            // Fist pipe section has a single flange. All others two flanges.
                            if (i == 0) {
                                xPositionLeakageCount += 4;

                            } else {
                                xPositionLeakageCount += 2;
                            }
                        // Leakage is exactly at the same position...
                        } else if (leakage == pipeSectionLengthToPrevPipeSection) {
                            // ... then offset all following pipe sections.
                            if (i == 0) {
                                xPositionLeakageCount += 4;
                                break;
                                
                            } else {
                                xPositionLeakageCount += 2;
                                break;
                            }
                            
                        } else if (leakage < pipeSectionLengthToPrevPipeSection) {
                            // Inside a section: the outer pipe, outer flange and left flange come
                            // before the first one, only its own left flange before any later one.
                            xPositionLeakageCount += (i == 0) ? 3 : 1;
                            break;
                        }
                        
                        i++;
                    }

                    // X and y position of the leakage.
                    final double xPositionLeakage = widthPerPipeSections * leakage + flangeWidth * xPositionLeakageCount;
                    // The leakage dimension runs along the top margin, above the flanges, which
                    // start at flangeLineY.
                    final double yPositionLeakage = dimensionArrowSize;

                    // Offset from the first pipe section to the leakage position
                    context.setStroke(Color.GREEN);
                    // A vertical mark at the start of the first section, down to the flange top.
                    context.strokeLine(initialOffset + flangeWidth - LINE_WIDTH, 0, initialOffset + flangeWidth - LINE_WIDTH, flangeLineY);
                    context.strokeLine(initialOffset + flangeWidth - LINE_WIDTH, yPositionLeakage, xPositionLeakage, yPositionLeakage);
                    paintArrowHead(context, initialOffset + flangeWidth - LINE_WIDTH, yPositionLeakage, initialOffset + flangeWidth - LINE_WIDTH + dimensionArrowSize * 2, yPositionLeakage, dimensionArrowSize);
                    paintArrowHead(context, xPositionLeakage, yPositionLeakage, xPositionLeakage - dimensionArrowSize * 2, yPositionLeakage, dimensionArrowSize);
                    // A vertical mark at the leakage position, down to the pipe top.
                    context.strokeLine(xPositionLeakage, 0, xPositionLeakage, pipeLineY);
                }

                // Paint pipe section dimension lines.
                context.setStroke(dimensionColor);

                // Draw the pipe section pane.
                for (PipeSection pipeSection : pipeSections) {
                    // Each section advances x by a flange, its scaled length and another flange.
                    // Its dimension spans all three.
                    double pipeSectionDimensionLineMinX = xPositionToDraw;

                    // Draw left flange.
                    context.setFill(pipeFlangeShader);
                    context.fillRoundRect(xPositionToDraw, flangeLineY, flangeWidth, flangeLineY + flangeHeight, FLANGE_CORNER_SIZE, FLANGE_CORNER_SIZE);

                    // No border line before the first pipe section, only between sections.
                    if (firstRun) {
                        firstRun = false;

                    } else {
                        // Draw middle pipe section border line.
                        context.strokeLine(xPositionToDraw, flangeLineY + flangeHeight + flangeLineY, xPositionToDraw, flangeLineY + flangeHeight + flangeLineY + 2 * dimensionArrowSize + 2);
                    }

                    xPositionToDraw += flangeWidth;

                    // Draw the (thinned) pipe section.
                    context.setFill(pipeShader);
                    double paintPipeSectionWidth = widthPerPipeSections * pipeSection.getLength();
                    context.fillRect(xPositionToDraw, pipeLineY, paintPipeSectionWidth, pipeLineY + pipeHeight);

                    xPositionToDraw += paintPipeSectionWidth;

                    // Draw right flange.
                    context.setFill(pipeFlangeShader);
                    context.fillRoundRect(xPositionToDraw, flangeLineY, flangeWidth, flangeLineY + flangeHeight, FLANGE_CORNER_SIZE, FLANGE_CORNER_SIZE);

                    xPositionToDraw += flangeWidth;

                    // Lower Y position for the dimension arrow lines.
                    final double dimensionLineY = flangeLineY + flangeHeight + flangeLineY + 2 * dimensionArrowSize;

                    // Draw the dimension line for the pipe section.
                    context.strokeLine(pipeSectionDimensionLineMinX, dimensionLineY, xPositionToDraw, dimensionLineY);
                    paintArrowHead(context, pipeSectionDimensionLineMinX, dimensionLineY, pipeSectionDimensionLineMinX + dimensionArrowSize * 2, dimensionLineY, dimensionArrowSize);
                    paintArrowHead(context, xPositionToDraw, dimensionLineY, xPositionToDraw - dimensionArrowSize * 2, dimensionLineY, dimensionArrowSize);

                    // Draw centered pipe section length text.
                    context.setFill(Color.BLACK);
                    final Text pipeSectionLengthText = new Text(pipeSection.getLength() + lengthUnit);
                    pipeSectionLengthText.setFont(context.getFont());
                    pipeSectionLengthText.setFill(Color.BLACK);
                    double textWidth = pipeSectionLengthText.getLayoutBounds().getWidth();
                    // Centres the label over this section's dimension span, using text width
                    // measured with the current font.
                    context.fillText(pipeSectionLengthText.getText(), pipeSectionDimensionLineMinX + (xPositionToDraw - pipeSectionDimensionLineMinX) / 2 - textWidth / 2, dimensionLineY - 1);
                }
            }
        }
    }

    /**
     * Calculate the total length of all pipe sections.
     *
     * @param absoluteLeakage Leakage in (m|feet)
     */
    public void updateTotalLength(double absoluteLeakage) {
        // Sums into a float, starting from zero each time. Leakage is stored only while a list is
        // set; otherwise it and the total length are 0, so no marker or total is drawn.
        if (pipeSections != null) {
            this.leakage = absoluteLeakage;
            totalLength = 0.0F;

            for (PipeSection pipeSection : pipeSections) {
                totalLength += pipeSection.getLength();
            }

        } else {
            leakage = 0.0;
            totalLength = 0.0F;
        }
    }

    /**
     * Initialize the canvas to paint the pipe sections on.
     */
    protected void initCanvas() {
        dimensionColor = Color.web("0xD12B0E");

        // Create the pipe section flange gradient with the given colors.
        Stop[] pipeFlangeStops = new Stop[]{new Stop(0.1, Color.web("0x606060")), new Stop(0.5, Color.web("0xA0A0A0")), new Stop(0.9, Color.web("0x606060"))};
        Stop[] pipeStops = new Stop[]{new Stop(0.1, Color.web("0x1e5799")), new Stop(0.5, Color.web("0x5ea0d6")), new Stop(0.9, Color.web("0x1e5799"))};

        // A proportional vertical gradient (0,0 to 0,1) stretches over the height of each filled
        // shape.
        pipeFlangeShader = new LinearGradient(0.0, 0.0, 0.0, 1.0, true, CycleMethod.NO_CYCLE, pipeFlangeStops);
        pipeShader = new LinearGradient(0.0, 0.0, 0.0, 1.0, true, CycleMethod.NO_CYCLE, pipeStops);

        // A Canvas is not resizable, so a Pane would not size it during layout. The bindings below
        // make it follow the pane.
        canvas = new Canvas();

        // Redraw changes on canvas when size / width change.
        canvas.heightProperty().addListener(observable -> drawShapes(canvas.getGraphicsContext2D()));
        canvas.widthProperty().addListener(observable -> drawShapes(canvas.getGraphicsContext2D()));

        // Bind canvas bounds to pane bounds.
        canvas.widthProperty().bind(widthProperty());
        canvas.heightProperty().bind(heightProperty());

        // Add canvas to the pane.
        getChildren().add(canvas);
    }

    /**
     * Repaint the canvas.
     */
    public void repaintCanvas() {
        if (canvas != null) {
            drawShapes(canvas.getGraphicsContext2D());
        }
    }

}
