/*
 * AreaChart that draws labelled horizontal or vertical marker lines on top of the plotted series.
 * addChartMarker builds a group of a line, a rectangle and a text, stores it as the node of the
 * marker's XYChart.Data, and adds it to both the plot children and markersList. markersList has an
 * extractor on each marker's X and Y value properties, so adding, removing or clearing markers, or
 * moving one, re-runs layoutPlotChildren. layoutPlotChildren lays out the series first and then
 * places every marker in display coordinates.
 */
package de.zenlara.local400.view.chart;

import javafx.beans.InvalidationListener;
import javafx.beans.NamedArg;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;
import javafx.scene.chart.ValueAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Erweitert das JavaFX Area Chart mit der Funktionalität Marker in das Chart einzuzeichnen.
 *
 * Marker könne mithilfe der Klasse ChartMarker in das Diagramm eingezeichnet werden
 * @see AreaChartMarker#addChartMarker(ChartMarker)
 */
public class AreaChartMarker<X, Y> extends AreaChart<X, Y> {
    /**
     * Markers currently drawn; duplicates are detected through ChartMarker.equals.
     */
    private ObservableList<ChartMarker> markersList;
    /**
     * One gradient and one shadow are created once and shared by every marker's shapes.
     */
    private LinearGradient markerGradient;
    private DropShadow dropShadow;


    /* **********************************************************
     * Konstruktoren
     * ********************************************************** */
    public AreaChartMarker(@NamedArg("xAxis") Axis<X> xAxis, @NamedArg("yAxis") Axis<Y> yAxis) {
        super(xAxis, yAxis);
        // Both constructors call this after super, because every marker method dereferences
        // markersList.
        this.initObservableList();
    }

    public AreaChartMarker(@NamedArg("xAxis") Axis<X> xAxis, @NamedArg("yAxis") Axis<Y> yAxis, @NamedArg("data") ObservableList<XYChart.Series<X, Y>> data) {
        super(xAxis, yAxis, data);
        this.initObservableList();
    }

    /**
     * Initialisiert die Observable Liste für die Vertikal und Horizontal Marker
     */
    private void initObservableList() {
        // The extractor makes the list report a change when a marker's X or Y value changes, not
        // only on add or remove.
        this.markersList = FXCollections.observableArrayList((ChartMarker item) -> new Observable[]{
                item.getMarkerPosition().YValueProperty(),
                item.getMarkerPosition().XValueProperty()
        });

        // Any invalidation, including a moved marker, triggers a fresh layout so the drawn marker
        // follows its position.
        this.markersList.addListener((InvalidationListener)(o) -> layoutPlotChildren());

        // Erzeuge den Schatteneffekt
        this.dropShadow = new DropShadow();
        this.dropShadow.setRadius(2);
        this.dropShadow.setOffsetX(2);
        this.dropShadow.setOffsetY(2);
        this.dropShadow.setColor(Color.color(0.4, 0.5, 0.5));

        //Define the stops
        Stop[] stops = new Stop[]{
                new Stop(0.1, Color.web("0x4A4B4E")),
                new Stop(0.9, Color.web("0x272828"))
        };

        // Proportional vertical gradient running from the top to the bottom of each rectangle,
        // from dark grey at 10% to near-black at 90%.
        this.markerGradient = new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE, stops);
    }


    /**
     * Fügt einen neuen Marker in das Diagramm ein
     */
    public void addChartMarker(@NotNull ChartMarker chartMarker) {
        // A marker already present is ignored, so a second call adds no second node group.
        if (this.markersList.contains(chartMarker))
            return;

        // Zeichne den Marker als Linie mit einem farbigen Feld und Text
        Group group = new Group();

        Line line = new Line();
        line.setStroke(Color.BLACK);
        line.setEffect(this.dropShadow);

        Rectangle rectangle = new Rectangle();
        rectangle.setFill(this.markerGradient);
        rectangle.setEffect(this.dropShadow);

        Text text = new Text(chartMarker.getLabelText());
        text.setFill(Color.WHITE);
        text.setFontSmoothingType(FontSmoothingType.LCD);

        // Child order is line, rectangle, text; layoutPlotChildren fetches them by index 0, 1 and
        // 2, so the order must not change.
        group.getChildren().add(line);
        group.getChildren().add(rectangle);
        group.getChildren().add(text);

        // Kept as the data node so removal can find the group again.
        chartMarker.getMarkerPosition().setNode(group);
        this.getPlotChildren().add(group);

        // Added last because adding triggers layoutPlotChildren, which needs the node group to be
        // set already.
        this.markersList.add(chartMarker);
    }

    /**
     * Entfernt einen Marker aus dem Diagramm
     */
    public void removeChartMarker(@NotNull ChartMarker marker) {
        // The node is detached from both the plot and the data before list removal; a marker that
        // was never added only causes a list removal that finds nothing.
        if( marker.getMarkerPosition() != null && marker.getMarkerPosition().getNode() != null ) {
            this.getPlotChildren().remove(marker.getMarkerPosition().getNode());

            marker.getMarkerPosition().setNode(null);
        }

        this.markersList.remove(marker);
    }

    /**
     * Löscht alle Marker
     */
    public void clearChartMarker() {
        // Nodes are removed inside the loop, while the list itself is cleared once afterwards, so
        // it is not modified during iteration.
        for (ChartMarker marker : this.markersList) {
            if( marker.getMarkerPosition() != null && marker.getMarkerPosition().getNode() != null ) {
                this.getPlotChildren().remove(marker.getMarkerPosition().getNode());

                marker.getMarkerPosition().setNode(null);
            }
        }

        this.markersList.clear();
    }

    /**
     * Positioniert die bestehenden Marker im Diagramm neu (bzw. positioniert diese)
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void layoutPlotChildren() {
        super.layoutPlotChildren();

        for (ChartMarker chartMarker : this.markersList) {
            // The label font is the X axis tick font enlarged by 4, e.g. 12 becomes 16.
            double fontSize = this.getXAxis().getTickLabelFont().getSize();
            X xValue = (X) chartMarker.getMarkerPosition().getXValue();
            Y yValue = (Y) chartMarker.getMarkerPosition().getYValue();

            switch (chartMarker.getOrientation()) {

                case ChartMarker.MARKER_HORIZONTAL: {
                    final Group nodeGroup = (Group) chartMarker.getMarkerPosition().getNode();
                    final Line line = (Line) nodeGroup.getChildren().get(0);
                    final Rectangle rectangle = (Rectangle) nodeGroup.getChildren().get(1);
                    final Text text = (Text) nodeGroup.getChildren().get(2);

                    // The casts require ValueAxis-based axes; the horizontal line spans from the
                    // axis lower bound to its upper bound.
                    double lowerBoundX = ((ValueAxis) this.getXAxis()).getLowerBound();
                    final X startValueX = this.getXAxis().toRealValue(lowerBoundX);
                    double upperBoundX = ((ValueAxis) this.getXAxis()).getUpperBound();
                    final X endValueX = this.getXAxis().toRealValue(upperBoundX);

                    line.setStartX(this.getXAxis().getDisplayPosition(startValueX));
                    line.setEndX(this.getXAxis().getDisplayPosition(endValueX));
                    line.setStartY(this.getYAxis().getDisplayPosition(yValue));
                    line.setEndY(line.getStartY());

                    text.setFont(Font.font(null, (fontSize + 4.0)));

                    double textHeight = text.getLayoutBounds().getHeight();
                    double textWidth = text.getLayoutBounds().getWidth();
                    double offset = 5.0;

                    text.setX(this.getXAxis().getDisplayPosition(startValueX) + offset);
                    // The baseline lands at y + h/4: with a text height of 20 and the marker at
                    // 100, the baseline is 105 inside a rectangle from 90 to 110.
                    text.setY(this.getYAxis().getDisplayPosition(yValue) + (textHeight / 2.0) - (textHeight / 4.0));

                    rectangle.setX(this.getXAxis().getDisplayPosition(startValueX));
                    rectangle.setY(this.getYAxis().getDisplayPosition(yValue) - (textHeight / 2.0));
                    // The width adds 5 pixels of padding on each side, e.g. 40 pixels of text
                    // gives a 50-pixel box starting at the left edge of the plot.
                    rectangle.setWidth(textWidth + (offset * 2.0));
                    rectangle.setHeight(textHeight);
                    // Corner arcs equal the font size, giving rounded ends.
                    rectangle.setArcWidth(text.getFont().getSize());
                    rectangle.setArcHeight(text.getFont().getSize());

                    break;
                }

                case ChartMarker.MARKER_VERTICAL: {
                    final Group nodeGroup = (Group) chartMarker.getMarkerPosition().getNode();
                    final Line line = (Line) nodeGroup.getChildren().get(0);
                    final Rectangle rectangle = (Rectangle) nodeGroup.getChildren().get(1);
                    final Text text = (Text) nodeGroup.getChildren().get(2);

                    double lowerBoundY = ((ValueAxis) this.getYAxis()).getLowerBound();
                    final Y startValueY = this.getYAxis().toRealValue(lowerBoundY);
                    double upperBoundY = ((ValueAxis) this.getYAxis()).getUpperBound();
                    final Y endValueY = this.getYAxis().toRealValue(upperBoundY);

                    text.setFont(Font.font(null, (fontSize + 4.0)));

                    double textHeight = text.getLayoutBounds().getHeight();
                    double textWidth = text.getLayoutBounds().getWidth();
                    double offset = 5.0;

                    // The label is centred on the marker's X position.
                    text.setX(this.getXAxis().getDisplayPosition(xValue) - (textWidth / 2.0));
                    // The Y axis upper bound maps to the top of the plot, so the label box hangs
                    // from the top edge; with height 20 the baseline sits 15 below it.
                    text.setY(this.getYAxis().getDisplayPosition(endValueY) + textHeight - (textHeight / 4.0));

                    line.setStartY(this.getYAxis().getDisplayPosition(startValueY));
                    line.setEndY(this.getYAxis().getDisplayPosition(endValueY));
                    line.setStartX(this.getXAxis().getDisplayPosition(xValue));
                    line.setEndX(line.getStartX());

                    // The box is centred on the line: for 40 pixels of text it is 50 wide and
                    // starts 25 pixels left of the marker.
                    rectangle.setX(this.getXAxis().getDisplayPosition(xValue) - ((textWidth + (offset * 2.0)) / 2.0));
                    rectangle.setY(this.getYAxis().getDisplayPosition(endValueY));
                    rectangle.setWidth(textWidth + (offset * 2.0));
                    rectangle.setHeight(textHeight);
                    rectangle.setArcWidth(text.getFont().getSize());
                    rectangle.setArcHeight(text.getFont().getSize());

                    break;
                }
            }
        }
    }

}
