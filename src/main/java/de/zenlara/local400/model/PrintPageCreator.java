package de.zenlara.local400.model;

import de.zenlara.local400.controller.PrintPageOneController;
import de.zenlara.local400.controller.PrintPageTwoController;
import de.zenlara.local400.model.pipe.PipeSection;
import de.zenlara.local400.view.chart.ChartMarker;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.converter.NumberStringConverter;

/**
 * This abstract class creates the report print pages.
 * To create the correct model for the controller, the fxml has to be loaded and the controller class atop updated.
 */
public abstract class PrintPageCreator {
	
	/**
	 * Shows the parent once in an invisible stage so that it is laid out, then returns its scene.
	 * @param fxmlParent the root node of the loaded fxml
	 * @return scene print page
	 * @throws Exception if waiting for the stage is interrupted
	 */
	@SuppressWarnings("deprecation")
	private static Scene layOutParent(Parent fxmlParent) throws Exception {
		// Must not run on the JavaFX application thread: await below would block the runLater task
		// it waits for, so the call would never return.
		final CountDownLatch latch = new CountDownLatch(1);
		final Scene printScene = new Scene(fxmlParent);
		
		Platform.runLater(() -> {
			Stage stage = new Stage();
			stage.resizableProperty().set(true);
			stage.setScene(printScene);
			// Opacity 0 keeps the stage invisible while it is shown only to lay out the page.
			stage.setOpacity(0);
			
			// Fires once the stage is shown, which forces CSS and layout of the scene. Closing
			// fires the listener again, and that second countDown has no effect because the count
			// is already zero.
			stage.showingProperty().addListener((obs, notShowing, nowShowing) -> {
				stage.close();
				latch.countDown();
			});
			
			stage.show();
		});
		latch.await();
		
		return printScene;
	}
	
	/**
	 * Service provider address
	 */
	public static ServiceProviderAddress serviceProviderAddress;
	
	/**
	 * Extended document properties entries
	 */
	public static String documentPropertiesReportTitle = "";
	public static String documentPropertiesReportSubject = "";
	public static String documentPropertiesReportAuthor = "";
	
	/**
	 * Translation: Units
	 */
	public static String unitMilliseconds = "";
	public static String unitHertz = "";
	public static String unitLength = "";
	public static String unitDiameter = "";
	
	/**
	 * Translation: Charts
	 */
	public static String correlationChartTitle = "";
	public static String coherenceChartTitle = "";
	
	/**
	 * Translation: Page 1
	 */
	public static String headlineReport = "";
	public static String headlineComment = "";
	
	/**
	 * Translation: Page 2
	 */
	public static String headlineMeasurementParameter = "";
	public static String labelLowPassFilter = "";
	public static String labelHighPassFilter = "";
	public static String labelAverageSteps = "";
	public static String labelAmplificationOne = "";
	public static String labelAmplificationTwo = "";
	public static String headlineLeakage = "";
	public static String labelLeakageFromOne = "";
	public static String labelLeakageFromTwo = "";
	public static String headlinePipeSections = "";
	/**
	 * If this is null, the diameter column stays empty. Otherwise every section's diameter index
	 * must be a valid index into this array.
	 */
	public static String[] pipeDiameterAsString = null;
	
	/**
	 * Create page one.
	 * @param measurement Measurement to create the page of
	 * @return Scene of page one
	 * @throws Exception if loading the fxml or waiting for the stage fails
	 */
	public static Scene createPageOne(L400Measurement measurement) throws Exception {
		/**
		 * Convert number to locale specific string format
		 */
		NumberStringConverter localeSpecificConverter = new NumberStringConverter(Application.getLocale());
		
		/**
		 * Prepare fxml loader and load fxml
		 */
		FXMLLoader loader = new FXMLLoader(Application.getInstance().getClass().getResource(Application.getPathResourcesFxml("print_report_page_one.fxml")));
		Parent fxmlParent = loader.load();
		PrintPageOneController controller = loader.getController();
		
		/**
		 * Service provider address
		 */
		String name, street, city, zipCode;
		name = street = city = zipCode = "";
		// Without an address all fields stay empty, and the zip/city line becomes a single space.
		if (serviceProviderAddress != null) {
			name = serviceProviderAddress.getName();
			street = serviceProviderAddress.getStreet();
			city = serviceProviderAddress.getCity();
			zipCode = serviceProviderAddress.getZipCode();
		}
		controller.ServiceProviderAddressName.setText(name);
		controller.ServiceProviderAddressStreet.setText(street);
		// The zip code comes before the city on the same line.
		controller.ServiceProviderAddressZipCity.setText(zipCode + " " + city);
		
		/**
		 * Customer address
		 */
		CustomerAddress customerAddress = measurement.getCustomerAddress();
		name = street = city = zipCode = "";
		String comments = "";
		// A missing customer address also leaves the comment field empty.
		if (customerAddress != null) {
			name = customerAddress.getName();
			street = customerAddress.getStreet();
			city = customerAddress.getCity();
			zipCode = customerAddress.getZipCode();
			comments = customerAddress.getComments();
		}
		controller.CustomerAddressName.setText(name);
		controller.CustomerAddressStreet.setText(street);
		controller.CustomerAddressZipCity.setText(zipCode + " " + city);
		
		/**
		 * Page 1
		 */
		controller.headlineComment.setText(headlineComment);
		controller.customerComments.setText(comments);
		
		/**
		 * Chart 1: Correlation
		 */
		controller.headlineReport.setText(headlineReport);
		controller.correlationChart.setStyle("-fx-background-color: transparent;");
		controller.correlationChart.lookup(".chart-plot-background").setStyle("-fx-background-color: transparent");
		
		/**
		 * Chart: Axis units
		 */
		NumberAxis correlationXAxis = (NumberAxis) controller.correlationChart.getXAxis();
		correlationXAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(correlationXAxis) {
			
			@Override
			public String toString(Number object) {
				// Location 750 is labelled 0 ms. Locations to the right give positive delays and
				// those to the left give negative ones.
				float TAU = L400Measurement.CORRELATION_LENGTH / 2;
				float axisRaw = object.floatValue();
				float axisValueForLocation = 0;
				if (axisRaw == TAU) {
					return localeSpecificConverter.toString(axisValueForLocation) + " " + unitMilliseconds;
				}
				
				/**
				 * Sampling time in milliseconds
				 */
				float samplingTime = measurement.getCorrelationSamplingTime();
				float samples = measurement.getNumberOfCorrelationSamples();
				// Milliseconds per sample location. Example: 1500 ms over 1500 samples gives 1, so
				// location 1000 is labelled 250 ms and location 500 is labelled -250 ms.
				float msPerLocation = samplingTime / samples;
				if (axisRaw > TAU) {
					axisRaw -= TAU;
					axisValueForLocation = Math.round(msPerLocation * axisRaw);
				} else {
					axisRaw = TAU - axisRaw;
					// Math.round yields a whole number of milliseconds before the sign is flipped.
					axisValueForLocation = Math.round(msPerLocation * axisRaw) * -1.0F;
				}
				return localeSpecificConverter.toString(axisValueForLocation) + " " + unitMilliseconds;
			}
			
		});
		
		/**
		 * Series: Correlation
		 */
		XYChart.Series correlationSeries = new XYChart.Series();
		// The x value is the array index, which is the location the axis formatter converts to
		// milliseconds.
		for (int i = 0; i < measurement.getCorrelationValues().length; i++)
			correlationSeries.getData().add(new XYChart.Data(i, measurement.getCorrelationValues()[i]));
		controller.correlationChart.getData().add(correlationSeries);
		
		/**
		 * chart: Correlation time delay marker
		 */
		if (measurement.getTimeDelayPosition() > 0) {
			ChartMarker marker = new ChartMarker(ChartMarker.MARKER_VERTICAL, measurement.getTimeDelayPosition(), measurement.getTimeDelayValue() + " " + unitMilliseconds);
			controller.correlationChart.addChartMarker(marker);
		}
		
		/**
		 * Chart 2: Coherence
		 */
		int maxHz;
		// A max frequency filter of 0 or less falls back to 128, so labels then equal locations.
		// maxHz is captured by the formatter below and must stay assigned exactly once.
		if (measurement.getMaxFrequencyFilter() > 0)
			maxHz = measurement.getMaxFrequencyFilter();
		else
			maxHz = 128;
		
		controller.coherenceChart.setStyle("-fx-background-color: transparent;");
		controller.coherenceChart.lookup(".chart-plot-background").setStyle("-fx-background-color: transparent");
		
		/**
		 * chart: Units
		 */
		NumberAxis coherenceXAxis = (NumberAxis) controller.coherenceChart.getXAxis();
		
		coherenceXAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(coherenceXAxis) {
			
			@Override
			public String toString(Number object) {
				// The 128 axis locations span 0 to maxHz. Example: with maxHz 64, location 32 is
				// labelled round(64 / 128 * 32) = 16 Hz.
				float locationCount = L400Measurement.COHERENCE_LENGTH;
				float axisValueForLocation = object.intValue();
				
				// Scale the axis location to the frequency range
				if (axisValueForLocation != 0)
					axisValueForLocation = Math.round(maxHz / locationCount * axisValueForLocation);
				
				return localeSpecificConverter.toString(axisValueForLocation) + " " + unitHertz;
			}
			
		});
		
		/**
		 * Series: Coherence
		 */
		XYChart.Series coherenceSeries = new XYChart.Series();
		// The x value is the array index, which is the location the axis formatter converts to
		// hertz.
		for (int i = 0; i < measurement.getCoherenceValues().length; i++)
			coherenceSeries.getData().add(new XYChart.Data(i, measurement.getCoherenceValues()[i]));
		controller.coherenceChart.getData().add(coherenceSeries);
		
		// Markers are drawn only when the low-pass value is positive and below the max frequency
		// filter. The high-pass marker is drawn under the same condition, without a check of its
		// own.
		if (!(maxHz <= 0) && !(measurement.getLowPassFilter() <= 0) && measurement.getLowPassFilter() < measurement.getMaxFrequencyFilter()) {
			// This is the inverse of the axis label scaling. Example: maxHz 64 and a low-pass of
			// 16 Hz put the marker at location 32.
			float lowHz = (float) L400Measurement.COHERENCE_LENGTH / maxHz * measurement.getLowPassFilter();
			ChartMarker lowMarker = new ChartMarker(ChartMarker.MARKER_VERTICAL, Math.round(lowHz), measurement.getLowPassFilter() + " " + unitHertz);
			controller.coherenceChart.addChartMarker(lowMarker);
			
			float highHz = (float) L400Measurement.COHERENCE_LENGTH / maxHz * measurement.getHighPassFilter();
			ChartMarker highMarker = new ChartMarker(ChartMarker.MARKER_VERTICAL, Math.round(highHz), measurement.getHighPassFilter() + " " + unitHertz);
			controller.coherenceChart.addChartMarker(highMarker);
		}
		
		/**
		 * Return
		 */
		return layOutParent(fxmlParent);
	}
	
	/**
	 * Create page two.
	 * @param measurement Measurement for the page
	 * @return Page two
	 * @throws Exception if loading the fxml or waiting for the stage fails
	 */
	public static Scene createPageTwo(L400Measurement measurement) throws Exception {
		/**
		 * Convert number to locale specific string format
		 */
		NumberStringConverter localeSpecificConverter = new NumberStringConverter(Application.getLocale());
		
		/**
		 * Prepare fxml loader and load fxml
		 */
		FXMLLoader loader = new FXMLLoader(Application.getInstance().getClass().getResource(Application.getPathResourcesFxml("print_report_page_two.fxml")));
		Parent fxmlParent = loader.load();
		PrintPageTwoController controller = loader.getController();
		
		/**
		 * Headline: Measurement parameter
		 */
		controller.headlineMeasurementParameter.setText(headlineMeasurementParameter);
		
		/**
		 * Measurement parameter: Lowpass filter
		 */
		controller.labelLowPassFilter.setText(labelLowPassFilter);
		// The unit is appended with no separating space, unlike the chart labels.
		controller.labelLowPassFilterValue.setText(measurement.getLowPassFilter() + unitHertz);
		
		/**
		 * Measurement parameter: Highpass filter
		 */
		controller.labelHighPassFilter.setText(labelHighPassFilter);
		controller.labelHighPassFilterValue.setText(measurement.getHighPassFilter() + unitHertz);
		
		/**
		 * Measurement parameter: Average steps
		 */
		controller.labelAverageSteps.setText(labelAverageSteps);
		controller.labelAverageStepsValue.setText(String.valueOf(measurement.getAverageSteps()));
		
		/**
		 * Measurement parameter: Amplification channel one
		 */
		controller.labelAmplificationOne.setText(labelAmplificationOne);
		controller.labelAmplificationOneValue.setText(measurement.getAmplificationChannelOne() + " %");
		
		/**
		 * Measurement parameter: Amplification channel two
		 */
		controller.labelAmplificationTwo.setText(labelAmplificationTwo);
		controller.labelAmplificationTwoValue.setText(measurement.getAmplificationChannelTwo() + " %");
		
		/**
		 * Measurement parameter: Leakage
		 */
		controller.headlineLeakage.setText(headlineLeakage);
		
		/**
		 * Measurement parameter: Leakage from channel one
		 */
		controller.labelLeakageFromOne.setText(labelLeakageFromOne);
		controller.labelLeakageFromOneValue.setText(measurement.getDistanceChannelOne() + unitLength);
		
		/**
		 * Measurement parameter: Leakage from channel two
		 */
		controller.labelLeakageFromTwo.setText(labelLeakageFromTwo);
		controller.labelLeakageFromTwoValue.setText(measurement.getDistanceChannelTwo() + unitLength);
		
		/**
		 * Measurement parameter: Pipe sections
		 */
		// Title
		controller.headlinePipeSections.setText(headlinePipeSections);
		
		// Pipe graphic
		controller.pipeSectionsPane.setPipeSections(measurement.getPipeSections(), measurement.getDistanceChannelOne());
		controller.pipeSectionsPane.repaintCanvas();
		
		// Pipe section rows
		ObservableList<PipeSection> listOfPipeSections = measurement.getPipeSections();
		if (listOfPipeSections != null && listOfPipeSections.size() > 0) {
			// VBoxes to add entries to
			VBox posVBox = controller.posVBox;
			VBox matVBox = controller.matVBox;
			VBox diameterVBox = controller.diameterVBox;
			VBox lengthVBox = controller.lengthVBox;
			
			int i = 1;
			// Each section adds exactly one child to each of the four boxes, in list order, so the
			// columns stay row-aligned. Numbering starts at 1.
			for (PipeSection pipeSection : listOfPipeSections) {
				Text textPos = new Text(i + ".");
				
				/**
				 * Resolve material
				 */
				Text matText = null;
				// A locked material name is shown as stored. Any other name is treated as a key
				// and translated.
				if (pipeSection.isLockMaterialName())
					matText = new Text(pipeSection.getMaterialLanguageKey());
				else
					matText = new Text(Application.getTranslation(pipeSection.getMaterialLanguageKey()));
				
				/**
				 * Resolve diameter
				 */
				String pipeDiameterStr = "";
				if (pipeDiameterAsString != null)
					pipeDiameterStr = pipeDiameterAsString[pipeSection.getDiameterIndex()];
				Text diameterText = new Text(pipeDiameterStr);
				
				/**
				 * Resolve length
				 */
				Text lengthText = new Text(localeSpecificConverter.toString(pipeSection.getLength()) + " " + unitLength);
				
				/**
				 * Add to VBoxes
				 */
				posVBox.getChildren().add(textPos);
				matVBox.getChildren().add(matText);
				diameterVBox.getChildren().add(diameterText);
				lengthVBox.getChildren().add(lengthText);
				
				i++;
			} // EOF for pipeSection
		} // EOF if pipeSections
		
		/**
		 * Return
		 */
		return layOutParent(fxmlParent);
	}
	
}
