/*
 * Holds the public Text nodes and the two AreaChartMarker charts of the first print page: address
 * lines, headlines, customer comments, and correlation and coherence charts. It has no methods, so
 * whatever builds the page reads or writes these fields directly.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.view.chart.AreaChartMarker;

import javafx.scene.text.Text;

public class PrintPageOneController {


    public Text ServiceProviderAddressName;
    public Text ServiceProviderAddressStreet;
    public Text ServiceProviderAddressZipCity;

    public Text CustomerAddressName;
    public Text CustomerAddressStreet;
    public Text CustomerAddressZipCity;

    public Text headlineReport;
    public Text headlineComment;

    public Text customerComments;

    public AreaChartMarker correlationChart;
    public AreaChartMarker coherenceChart;

}
