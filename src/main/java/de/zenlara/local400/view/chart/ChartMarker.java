package de.zenlara.local400.view.chart;

import java.util.Objects;

import javafx.scene.chart.XYChart;

import org.jetbrains.annotations.NotNull;

/**
 * Für das Zeichnen der Marker in dem AreaChartMarker
 *
 * @see AreaChartMarker
 */
public class ChartMarker {
    /**
     * Values match the switch cases in AreaChartMarker.layoutPlotChildren.
     */
    public static final int MARKER_VERTICAL = 0;
    public static final int MARKER_HORIZONTAL = 1;

    private int orientation;
    /**
     * The data point carries both the axis value and the drawn node; AreaChartMarker watches its X
     * and Y values for changes.
     */
    private XYChart.Data<Number, Number> markerPosition;
    private String labelText;

    /**
     * @param orientation  Signalisiert ob es sich um einen horizontalen oder vertikalen Marker handelt
     * @param position     Korrespondiert mit dem gewählten Wert für den X- oder Y-Achse (entspricht der Marker-Trigger-Position)
     * @param labelText    Wird als Text im Marker dargestellt
     */
    public ChartMarker(int orientation, int position, @NotNull final String labelText) {
        this.orientation = orientation;

        // Horizontal markers store the position as Y with X fixed at 0. Every other orientation
        // stores it as X with Y at 0.
        if( orientation == ChartMarker.MARKER_HORIZONTAL ) {
            this.markerPosition = new XYChart.Data<>(0, position);
        }
        else {
            this.markerPosition = new XYChart.Data<>(position, 0);
        }

        this.labelText = labelText;
    }


    public int getOrientation() {
        return orientation;
    }

    public XYChart.Data<Number, Number> getMarkerPosition() {
        return markerPosition;
    }

    public String getLabelText() {
        return labelText;
    }

    /**
     * Equal Check <br/><br/>
     * Vergleicht zwei Objekte.
     *
     * Das markerPosition Objekt wird verwendet um das equals Verhalten
     * zu prüfen
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChartMarker that = (ChartMarker) o;
        // Equality depends only on the data point; the label text and orientation field are not
        // compared.
        return markerPosition.equals(that.markerPosition);
    }

    /**
     * Generiert den Hash-Code für das Obj.
     *
     * Verwendet das markerPosition Attribut.
     */
    @Override
    public int hashCode() {
        return Objects.hash(markerPosition);
    }
}
