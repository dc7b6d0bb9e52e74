/*
 * Holds the public nodes of the second print page. Each measurement parameter and leakage entry is
 * a label Text paired with a Value Text. A headline and a PipePane cover pipe sections, alongside
 * posVBox, matVBox, diameterVBox and lengthVBox. It has no methods; code building the page fills
 * these fields directly.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.view.pipe.PipePane;

import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class PrintPageTwoController {

    public Text headlineMeasurementParameter;

    public Text labelLowPassFilter;

    public Text labelLowPassFilterValue;

    public Text labelAmplificationOne;

    public Text labelAmplificationOneValue;

    public Text labelHighPassFilter;

    public Text labelHighPassFilterValue;

    public Text labelAmplificationTwo;

    public Text labelAmplificationTwoValue;

    public Text labelAverageSteps;

    public Text labelAverageStepsValue;

    public Text headlineLeakage;

    public Text labelLeakageFromOne;

    public Text labelLeakageFromOneValue;

    public Text labelLeakageFromTwo;

    public Text labelLeakageFromTwoValue;

    public Text headlinePipeSections;

    public PipePane pipeSectionsPane;

    public VBox posVBox;
    public VBox matVBox;
    public VBox diameterVBox;
    public VBox lengthVBox;

}
