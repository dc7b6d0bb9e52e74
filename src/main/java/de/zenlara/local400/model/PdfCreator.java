/*
 * Builds a two-page A4 PDF report of one leak measurement with PDFjet, placing text blocks and
 * JavaFX chart snapshots from the top down. Labels, units, document properties, the provider
 * address and the diameter table come from public static fields, so callers set them before
 * createPDF; any label left unset prints as an empty string. createPDF keeps a running y cursor
 * that each section reads and then advances. Charts and the pipe graph are JavaFX nodes, which
 * snapshotParentToPDF renders on the JavaFX application thread while the calling thread waits; the
 * result is encoded as PNG and drawn at the cursor. Because of that wait, createPDF must run on a
 * thread other than the JavaFX application thread.
 */
package de.zenlara.local400.model;

import com.pdfjet.A4;
import com.pdfjet.Align;
import com.pdfjet.CoreFont;
import com.pdfjet.Dimension;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Paragraph;
import com.pdfjet.TextColumn;
import com.pdfjet.TextLine;

import de.zenlara.local400.model.pipe.PipeSection;
import de.zenlara.local400.view.chart.AreaChartMarker;
import de.zenlara.local400.view.chart.ChartMarker;
import de.zenlara.local400.view.pipe.PipePane;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.SnapshotResult;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.util.Callback;
import javafx.util.converter.NumberStringConverter;

import javax.imageio.ImageIO;

/**
 * Abstract, with only static members, so it is used without instances; all shared state lives in
 * the public static fields below and is read by every createPDF call.
 */
public abstract class PdfCreator {

	/**
	 * Fixed pixel width of every chart node; createPDF divides the text column width by it to get
	 * the horizontal scale of the chart image on the page.
	 */
	public static final float CHART_WIDTH = 1000f;
	/**
	 * Fixed pixel height of every chart node; createPDF scales it by 0.5714286, so a 350-pixel
	 * snapshot takes 200 PDF points of page height.
	 */
	public static final float CHART_HEIGHT = 350f;

	/**
	 * Optional provider address for the report header; when it is null, createPDF prints empty
	 * provider lines instead of failing.
	 */
	public static ServiceProviderAddress serviceProviderAddress;
	/**
	 * The string fields from here on hold display texts that are set from outside; createPDF
	 * concatenates several of them directly with values, without inserting a separator.
	 */
	public static String documentPropertiesReportTitle= "";
	public static String documentPropertiesReportSubject = "";
	public static String documentPropertiesReportAuthor = "";
	public static String unitMilliseconds = "";
	public static String unitHertz = "";
	public static String unitLength = "";
	public static String unitDiameter = "";
	public static String correlationChartTitle = "";
	public static String coherenceChartTitle = "";
	public static String headlineReport = "";
	public static String headlineComment = "";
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
	 * Lookup table indexed by PipeSection.getDiameterIndex(); while it is null, the diameter
	 * column of the pipe table stays blank.
	 */
	public static String[] pipeDiameterAsString = null;

	/**
	 * Creates a configured number axes for a chart with a predefined size
	 * @param lowerBound Lower bound of the axis
	 * @param upperBound Upper bound of the axis
	 * @param tickUnit How many units between each tick
	 */
	private static NumberAxis createXNumberAxis(int lowerBound, int upperBound, int tickUnit) {
		NumberAxis numberAxis = new NumberAxis();
		numberAxis.setAnimated(false);
		// Auto-ranging is off so the axis always spans exactly the given index range. The tick
		// formatters in createPDF treat each tick value as a sample index and convert it to
		// milliseconds or hertz.
		numberAxis.autoRangingProperty().set(false);
		numberAxis.lowerBoundProperty().set(lowerBound);
		numberAxis.upperBoundProperty().set(upperBound);
		numberAxis.tickUnitProperty().set(tickUnit);
		numberAxis.minorTickVisibleProperty().set(false);
		return numberAxis;
	}
	
	/**
	 * Creates a configured number axes for a chart
	 * @param tickLabelsVisible Are ticks visible
	 * @param tickMarkVisible Are tick marks visible
	 * @param tickMinorVisible Are minor ticks marks visible
	 */
	private static NumberAxis createYNumberAxis(boolean tickLabelsVisible, boolean tickMarkVisible, boolean tickMinorVisible) {
		// Range is left to auto-ranging. createPDF hides labels and marks, so only the shape of
		// the curve reaches the PDF.
		NumberAxis numberAxis = new NumberAxis();
		numberAxis.setAnimated(false);
		numberAxis.setTickLabelsVisible(tickLabelsVisible);
		numberAxis.setTickMarkVisible(tickMarkVisible);
		numberAxis.setMinorTickVisible(tickMinorVisible);
		return numberAxis;
	}
	
	/**
	 * Creates a configured area/line chart
	 * @param chartTitle The chart's title
	 * @param chartStyleClass The style identifier for the CSS style sheet
	 * @param xAxis x-axis
	 * @param yAxis y-axis
	 */
	private static AreaChartMarker<Number, Number> createAreaChart(String chartTitle, String chartStyleClass, NumberAxis xAxis, NumberAxis yAxis) {
		// AreaChartMarker is the chart type that accepts the ChartMarker objects added in
		// createPDF.
		AreaChartMarker<Number, Number> chart = new AreaChartMarker<Number, Number>(xAxis, yAxis);
		chart.setAnimated(false);
		chart.legendVisibleProperty().set(false);
		// No data point symbols, so a long series renders as a plain filled curve.
		chart.createSymbolsProperty().set(false);
		chart.setTitle(chartTitle);
		chart.getStyleClass().add(chartStyleClass);
		chart.setStyle("-fx-background-color: transparent;");
		// Makes the plot area transparent as well as the chart itself, so the PNG snapshot shows
		// only the curve, axes and title over the page background.
		chart.lookup(".chart-plot-background").setStyle("-fx-background-color: transparent");
		chart.horizontalGridLinesVisibleProperty().setValue(false);		
		// Min and max are set to the same values to pin the node size, which keeps snapshot pixel
		// sizes in line with the scale factors passed to snapshotParentToPDF.
		chart.setMinWidth(PdfCreator.CHART_WIDTH);
		chart.setMaxWidth(PdfCreator.CHART_WIDTH);
		chart.setMinHeight(PdfCreator.CHART_HEIGHT);
		chart.setMaxHeight(PdfCreator.CHART_HEIGHT);
		return chart;
	}

	/**
	 * Creates a full view snapshot of a parent element(chart, diagram, scene,...) and
	 * positions/scale this image on a pdf page.
	 * @param chartContainer The parent of the element you want to make a snapshot
	 * @param pdf The PDF document
	 * @param page The page of the PDF document
	 * @param imagePositionX The x position of the image on the pdf page
	 * @param imagePositionY The y position of the image on the pdf page
	 * @param imageScaleX The x scala factor of the image on the pdf page
	 * @param imageScaleY The y scala factor of the image on the pdf page
	 * @return Returns the absolute height of the snapshot image in pdf points 
	 */
	@SuppressWarnings("unchecked")
	private static int snapshotParentToPDF(Parent chartContainer, PDF pdf, Page page, double imagePositionX, double imagePositionY, float imageScaleX, float imageScaleY) throws Exception {
		// Count of one, released once by the snapshot callback; the calling thread blocks on it
		// until the image exists.
		CountDownLatch countDownLatch = new CountDownLatch(1);
		// Carries the image from the JavaFX thread to the waiting thread. It is set before
		// countDown, and the latch makes that write visible after await returns.
		SimpleObjectProperty<BufferedImage> imageProperty = new SimpleObjectProperty<BufferedImage>();
		
		/**
		 * Node.snapshot() only works in the JavaFX thread.
		 */
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// If the stylesheet cannot be found or the lookup throws, the scene is built
				// without it and the chart style classes get no extra styling.
				URL css = null;
				try {
					css = Application.getInstance().getClass().getResource(Application.getPathResourcesCSS("scene_correlation.css"));
				} catch (Exception expCSS) {
					css = null;
				}

				// Wrapping the node as the root of a new Scene gives it CSS and layout before the
				// snapshot. Each node passed in is therefore freshly built by createPDF and not
				// already part of another scene.
				Scene scene = new Scene(chartContainer);
				if (css != null) {
					scene.getStylesheets().add(css.toExternalForm());
				}

				SnapshotParameters snapshotParameters = new SnapshotParameters();
				
				// Asynchronous snapshot form; the callback runs later on the JavaFX thread. The
				// null image argument makes JavaFX allocate a new image sized to the node.
				chartContainer.snapshot(new Callback<SnapshotResult, Void>() {
					@Override
					public Void call(SnapshotResult snapshotResult) {
						
						// Javafx chart transfering
						BufferedImage localImg = SwingFXUtils.fromFXImage(snapshotResult.getImage(), null);

						// The image must be stored before the latch is released, otherwise the
						// waiting thread could read an empty property.
						imageProperty.set(localImg);
						countDownLatch.countDown();

						return null;
					}
				}, snapshotParameters, null);

			}
		});

		// Wait for javafx chart rendering finished
		countDownLatch.await();

		// Back to normal java thread, use chart image as expected
		BufferedImage image = imageProperty.get();

		// Render chart as PNG image
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PDFjet builds images from a byte stream, so the AWT image is encoded to PNG in memory
		// and read back below.
		ImageIO.write(image, "png", baos);
		final byte[] imageArray = baos.toByteArray();
		// 1 = PNG image type
		Image snapshotImage = new Image(pdf, new ByteArrayInputStream(imageArray), 1);
		// PDFjet measures positions from the top-left corner of the page, so imagePositionY is the
		// same top-down cursor createPDF uses for text.
		snapshotImage.setPosition(imagePositionX, imagePositionY);
		// Scale factors multiply the pixel size. For a 1000×350 snapshot with 0.535 and 0.5714286,
		// the image is about 535×200 points.
		snapshotImage.scaleBy(imageScaleX, imageScaleY);
		snapshotImage.drawOn(page);
		
		// The scaled height is rounded to whole points; callers add it to their y cursor to place
		// the next block below the image.
		return Math.round(snapshotImage.getHeight());
	}


	/**
	 * Creates a report of a leak measurement.
	 * 
	 * @param pdfFile       PDF-Datei
	 * @param measurement   An object containing all information of a leak
	 *                      measurement
	 */
	public static void createPDF(File pdfFile, L400Measurement measurement) throws Exception {
		
		// Locale-aware formatter shared by the axis tick labels and the pipe length column, so
		// numbers follow the application locale.
		NumberStringConverter nsc = new NumberStringConverter(Application.getLocale());

		// A bunch of constant values
		float pageMarginLeft = 30f;
		// With A4 portrait at 595 points wide, margins of 30 on each side leave a 535-point column
		// width.
		float pageMarginRight = 30f;
		float pageMarginTop = 30f;
		float pageMarginBottom = 30f;
		float sizeFontSmall = 14f;
		// Paragraph text and the second-level headline use the same size; they differ only by bold
		// versus regular Helvetica.
		float sizeFontParagraph = 14f;
		float sizeFontHeadline = 18f;
		// Top-down y cursor. Each section is drawn at this value and then advances it by its
		// measured height plus a fixed gap.
		double lastPositionY = pageMarginTop;
		float spaceBetweenParagraphs = 4f;

		// Start new PDF file
		PDF pdf = new PDF(new BufferedOutputStream(new FileOutputStream(pdfFile.getAbsolutePath())));
		// PDF file properties
		pdf.setSubject(documentPropertiesReportSubject);
		pdf.setTitle(documentPropertiesReportTitle);
		pdf.setAuthor(documentPropertiesReportAuthor);
		// Create first page
		Page page = new Page(pdf, A4.PORTRAIT);
		// Global column properties : width and position
		Dimension colDimension = new Dimension(page.getWidth() - pageMarginLeft - pageMarginRight, page.getHeight() - pageMarginTop - pageMarginBottom);
		// Fonts
		Font fontHeadline = new Font(pdf, CoreFont.HELVETICA_BOLD);
		fontHeadline.setSize(sizeFontHeadline);
		// Bold headline at the small size, used for the comment, parameter, leakage and pipe
		// section headings.
		Font fontHeadline2 = new Font(pdf, CoreFont.HELVETICA_BOLD);
		fontHeadline2.setSize(sizeFontSmall);		
		Font fontParagraph = new Font(pdf, CoreFont.HELVETICA);
		fontParagraph.setSize(sizeFontParagraph);

		////////////////////
		// 1. ADDRESS
		////////////////////
		
		String providerName = "";
		String providerStreet = "";
		String providerCity = "";
		String providerZipCode = "";
		// Without a provider address all four strings stay empty, and the zip/city line prints as
		// a single space.
		if (serviceProviderAddress!=null) {
		
			providerName = serviceProviderAddress.getName();
			providerStreet = serviceProviderAddress.getStreet();
			providerCity = serviceProviderAddress.getCity();
			providerZipCode = serviceProviderAddress.getZipCode();
		}
		
		// A TextColumn stacks its paragraphs vertically, with spaceBetweenParagraphs between them,
		// starting at its position.
		TextColumn textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());
		
		Paragraph paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontParagraph, providerName));
		
		Paragraph paragraph2 = new Paragraph();
		paragraph2.setAlignment(Align.LEFT);
		paragraph2.add(new TextLine(fontParagraph, providerStreet));
		
		Paragraph paragraph3 = new Paragraph();
		paragraph3.setAlignment(Align.LEFT);
		// Zip code and city share one line, separated by one space.
		paragraph3.add(new TextLine(fontParagraph, providerZipCode+" "+providerCity));
		
		textColumn.addParagraph(paragraph);
		textColumn.addParagraph(paragraph2);
		textColumn.addParagraph(paragraph3);

		textColumn.drawOn(page);
		// getSize after drawing gives the column's rendered height; 90 points of extra space
		// separate the provider block from the customer block.
		lastPositionY = lastPositionY + textColumn.getSize().getHeight() + 90f;
		
		////////////////////
		// 2. CUSTOMER
		////////////////////
		
		CustomerAddress customerAddress = measurement.getCustomerAddress();
		
		String customerAddressName="";
		String customerAddressStreet="";
		String customerAddressCity="";
		String customerAddressZipCode="";
		String customerAddressComments="";
		
		// A missing customer address leaves every field empty, including the comment; this turns
		// the comment headline below into an empty line.
		if (customerAddress!=null) {
			customerAddressName = customerAddress.getName();
			customerAddressStreet = customerAddress.getStreet();
			customerAddressCity = customerAddress.getCity();
			customerAddressZipCode = customerAddress.getZipCode();
			customerAddressComments = customerAddress.getComments();
		}

		
		textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());
		
		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontParagraph, customerAddressName));
		
		paragraph2 = new Paragraph();
		paragraph2.setAlignment(Align.LEFT);
		paragraph2.add(new TextLine(fontParagraph, customerAddressStreet));
		
		paragraph3 = new Paragraph();
		paragraph3.setAlignment(Align.LEFT);
		paragraph3.add(new TextLine(fontParagraph, customerAddressZipCode+" "+customerAddressCity));

		textColumn.addParagraph(paragraph);
		textColumn.addParagraph(paragraph2);
		textColumn.addParagraph(paragraph3);
		
		textColumn.drawOn(page);
		// A 50-point gap separates the customer address from the report headline.
		lastPositionY = lastPositionY + textColumn.getSize().getHeight() + 50f;
		
		////////////////////
		// 3. HEADLINE REPORT
		////////////////////
		
        textColumn = new TextColumn();	
        textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());
				
		paragraph = new Paragraph();
		// The report headline is the only centered block in the report.
		paragraph.setAlignment(Align.CENTER);		
        paragraph.add(new TextLine(fontHeadline, headlineReport));	
        
        textColumn.addParagraph(paragraph);
        
        textColumn.drawOn(page);
        lastPositionY = lastPositionY + textColumn.getSize().getHeight() + 10f;
		
		////////////////////
		// 4. HEADLINE "COMMENT"
		////////////////////
		
        textColumn = new TextColumn();	
        textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());
				
		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);		
		// A blank comment swaps the headline text for an empty line. The empty line is still drawn
		// and still adds its height to the cursor.
		if (customerAddressComments.isBlank()) {	
	        paragraph.add(new TextLine(fontHeadline2, ""));
		} else {
	        paragraph.add(new TextLine(fontHeadline2, headlineComment));
		}

        
        textColumn.addParagraph(paragraph);
        
        textColumn.drawOn(page);
        // No extra gap is added, so the comment text follows directly below its headline.
        lastPositionY = lastPositionY + textColumn.getSize().getHeight();
		
		////////////////////
		// 5. COMMENT customerAddress.getComments()
		////////////////////

		paragraph = new Paragraph();
		// Justified alignment spreads a long multi-line comment across the full column width.
		paragraph.setAlignment(Align.JUSTIFY);
		paragraph.add(new TextLine(fontParagraph, customerAddressComments));
		
	    // The comment paragraph joins the column that already holds the headline. The next drawOn
	    // therefore renders both from the column's original position, and the height added
	    // afterwards covers both paragraphs.
	    textColumn.addParagraph(paragraph);

	    textColumn.drawOn(page);
	    lastPositionY = lastPositionY + textColumn.getSize().getHeight();
	    
	    ///////////////////
	    // 6. CHART CORRELATION
	    ///////////////////
	    
		NumberAxis xAxisCorrelationChart = createXNumberAxis(0,L400Measurement.CORRELATION_LENGTH,250);
		// X values are sample indices from 0 to CORRELATION_LENGTH, and this formatter turns them
		// into signed milliseconds around the centre. For example, with a sampling time of 1000
		// and 2000 samples, one index step is 0.5 ms: an index 250 above the middle shows 125 ms,
		// and 250 below shows -125 ms.
		xAxisCorrelationChart.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxisCorrelationChart) {
			@Override
			public String toString(Number value) {
				// The middle of the x axis is the time 0
				float OFFSET = L400Measurement.CORRELATION_LENGTH / 2f;
				float stepsOnXAxisAfterOffset = value.floatValue(); // Not real value, shifted with offset, see above	
				
				// The exact centre is handled first. This prints a plain 0, where the negative
				// branch would otherwise multiply a rounded zero by -1.
				if (stepsOnXAxisAfterOffset == OFFSET) {
					return nsc.toString(0) + " " + PdfCreator.unitMilliseconds;
				}
				
				// The cast to float comes before the division, so a sampling time smaller than the
				// sample count still gives a fractional step instead of integer zero.
				float msBetweenSamples = (float) measurement.getCorrelationSamplingTime() / measurement.getNumberOfCorrelationSamples();
				float positiveTimeInMsOnXAxis = 0;
				
				if (stepsOnXAxisAfterOffset > OFFSET) {
					positiveTimeInMsOnXAxis = Math.round(msBetweenSamples * (stepsOnXAxisAfterOffset - OFFSET));
				} else {
					// Distance from the centre is rounded as a positive number and then negated,
					// so values on both sides round symmetrically.
					positiveTimeInMsOnXAxis = Math.round(msBetweenSamples * (OFFSET - stepsOnXAxisAfterOffset)) * - 1f;
				}
				
				return nsc.toString(positiveTimeInMsOnXAxis) + " " + PdfCreator.unitMilliseconds;
			}
		});
		NumberAxis yAxisCorrelationChart = createYNumberAxis(false, false, false);
		AreaChartMarker<Number, Number> correlationChart = createAreaChart(PdfCreator.correlationChartTitle, "correlationChart", xAxisCorrelationChart, yAxisCorrelationChart);
		
		 // add each data set to the graph
		XYChart.Series<Number, Number> correlationSeries = new XYChart.Series<Number, Number>();
		// Each value's array index becomes its x coordinate, which is why the axis bounds are
		// given in samples rather than milliseconds.
		int[] correlationValues = measurement.getCorrelationValues();
		int correlationValuesLength = correlationValues.length;
		for(int i=0; i<correlationValuesLength; i++) {	
			correlationSeries.getData().add(new XYChart.Data<Number, Number>(i, correlationValues[i]));	
		}
		correlationChart.getData().add(correlationSeries);
		
		// Add chart marker
		int timeDelayPosition = measurement.getTimeDelayPosition();
		// A time delay position of zero or less adds no marker. Otherwise a vertical line is drawn
		// at that sample index and labelled with the delay in milliseconds.
		if (timeDelayPosition>0) {
			correlationChart.addChartMarker(new ChartMarker(ChartMarker.MARKER_VERTICAL,timeDelayPosition, measurement.getTimeDelayValue()+" "+PdfCreator.unitMilliseconds));
		}

        // The snapshot is taken only after the series and marker are attached. The width scale
        // fits the chart to the column, and 20 points of gap follow the returned image height.
        lastPositionY = lastPositionY + 20f + snapshotParentToPDF(correlationChart, pdf, page, pageMarginLeft, lastPositionY, colDimension.getWidth()/CHART_WIDTH, 0.5714286f);
		     
        ///////////////////
        // 7. CHART COHERENCE (SPECTRUM)
        ///////////////////
    	
		int coherenceMaxFrequency;
		// A filter value of zero or less falls back to 128, so the frequency labels always have a
		// positive maximum.
		if (measurement.getMaxFrequencyFilter()>0) {
			coherenceMaxFrequency = measurement.getMaxFrequencyFilter();
		} else {
			coherenceMaxFrequency = 128;
		}
		
		// Tick marks fall every 32 sample indices across the coherence range.
		NumberAxis xAxisCoherenceChart = createXNumberAxis(0,L400Measurement.COHERENCE_LENGTH,32);
		xAxisCoherenceChart.setTickLabelFormatter(new NumberAxis.DefaultFormatter(xAxisCoherenceChart) {
			@Override
			public String toString(Number value) {
				// The 0 label is left unscaled
				float freqX = value.intValue();
				if (freqX!=0) {
					// Index to hertz is coherenceMaxFrequency / COHERENCE_LENGTH per step. With
					// 128 Hz and a length of 256, tick 32 reads 16 Hz and tick 64 reads 32 Hz.
					freqX = Math.round(((float) coherenceMaxFrequency / L400Measurement.COHERENCE_LENGTH) * freqX );
				}
				return nsc.toString(freqX) + " " + PdfCreator.unitHertz;	
			}
		});
		NumberAxis yAxisCoherenceChart = createYNumberAxis(false, false, false);
		AreaChartMarker<Number, Number> coherenceChart = createAreaChart(coherenceChartTitle, "coherenceChart", xAxisCoherenceChart, yAxisCoherenceChart);
		
		 // add each data set to the graph
		XYChart.Series<Number, Number> coherenceSeries = new XYChart.Series<Number, Number>();
		// As with the correlation chart, array indices serve as x values on the bin-scaled axis.
		int[] coherenceValues = measurement.getCoherenceValues();
		int coherenceValuesLength = coherenceValues.length;
		for(int i=0; i<coherenceValuesLength; i++) {	
			coherenceSeries.getData().add(new XYChart.Data<Number, Number>(i, coherenceValues[i]));	
		}
		coherenceChart.getData().add(coherenceSeries);
			
		// Add chart marker, lowPassFilter and highPassFilter
		if (coherenceMaxFrequency>0 && measurement.getLowPassFilter()>0 && measurement.getLowPassFilter()<measurement.getMaxFrequencyFilter()) {
			// Hertz to index is the inverse of the label formula. A 40 Hz low-pass with 128 Hz
			// maximum and a length of 256 lands at index 80.
			float hertzMarkerLowPassFilter = (L400Measurement.COHERENCE_LENGTH / (float) coherenceMaxFrequency) * measurement.getLowPassFilter();
			coherenceChart.addChartMarker(new ChartMarker(ChartMarker.MARKER_VERTICAL,Math.round(hertzMarkerLowPassFilter), measurement.getLowPassFilter()+" "+PdfCreator.unitHertz));
			
			float hertzMarkerHighPassFilter = (L400Measurement.COHERENCE_LENGTH / (float) coherenceMaxFrequency) * measurement.getHighPassFilter();
			coherenceChart.addChartMarker(new ChartMarker(ChartMarker.MARKER_VERTICAL,Math.round(hertzMarkerHighPassFilter), measurement.getHighPassFilter()+" "+PdfCreator.unitHertz));
		}
		
		// Last block on page one; its returned height is not needed because the cursor is reset
		// for the new page.
		snapshotParentToPDF(coherenceChart, pdf, page, pageMarginLeft, lastPositionY, colDimension.getWidth()/CHART_WIDTH, 0.5714286f);
		
		////////////////////
		////////////////////
		////////////////////
		// PAGE 2
		////////////////////
		////////////////////
		////////////////////
		
		lastPositionY = pageMarginTop + 0;    
		// A new PDFjet page bound to the same PDF; every later drawOn targets it, and the cursor
		// was reset to the top margin just above.
		page = new Page(pdf, A4.PORTRAIT);
		
		
		////////////////////
		// 8. HEADLINE "MEASUREMENT PARAMETER"
		////////////////////

		textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());

		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontHeadline2, headlineMeasurementParameter));
		
		textColumn.addParagraph(paragraph);

		textColumn.drawOn(page);
		// A 5-point gap separates each second-level headline from the content it introduces.
		lastPositionY = lastPositionY + textColumn.getSize().getHeight() + 5f;
		
		////////////////////
		// 9. MEASUREMENT PARAMETER
		////////////////////

		textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		// The left parameter column takes half the width, leaving room for the amplification
		// column beside it.
		textColumn.setWidth(colDimension.getWidth()/2f);
		// Both parameter columns start at the same height
		double parameterPositionY = lastPositionY;
		
		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		// Label, value and unit are joined without spaces, so any separator has to be part of the
		// label or unit strings.
		paragraph.add(new TextLine(fontParagraph, labelLowPassFilter+measurement.getLowPassFilter()+unitHertz));
		textColumn.addParagraph(paragraph);

		// Each drawOn renders the whole column from its top, so the repeated calls overdraw
		// earlier lines; after the third call, all three paragraphs are drawn.
		textColumn.drawOn(page);
		
		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontParagraph, labelHighPassFilter + measurement.getHighPassFilter() + unitHertz));
		textColumn.addParagraph(paragraph);
		
		textColumn.drawOn(page);
		
		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontParagraph, labelAverageSteps+measurement.getAverageSteps()));
		textColumn.addParagraph(paragraph);
		
		textColumn.drawOn(page);
		// The cursor advances by the left column's three-line height. That also covers the
		// two-line right column, which started at the same y.
		lastPositionY = lastPositionY + textColumn.getSize().getHeight() + 20f;

		textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		// The right column starts at half the content width, measured from the page edge and not
		// from the left margin.
		textColumn.setPosition(colDimension.getWidth()/2f, parameterPositionY);
		textColumn.setWidth(colDimension.getWidth()/2f);
		
		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		// Amplification values are printed with a fixed percent sign rather than a configurable
		// unit field.
		paragraph.add(new TextLine(fontParagraph, labelAmplificationOne + measurement.getAmplificationChannelOne() + " %"));	
		textColumn.addParagraph(paragraph);
	
		textColumn.drawOn(page);

		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontParagraph, labelAmplificationTwo + measurement.getAmplificationChannelTwo() + " %"));
		textColumn.addParagraph(paragraph);

		textColumn.drawOn(page);

		////////////////////
		// 10. HEADLINE "LEAKAGE"
		////////////////////

		textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		// The leakage headline is placed below the taller left parameter column, using the cursor
		// advanced above.
		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());

		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontHeadline2, headlineLeakage));
		
		textColumn.addParagraph(paragraph);

		textColumn.drawOn(page);
		lastPositionY = lastPositionY + textColumn.getSize().getHeight() + 5f;

		////////////////////
		// 11. LEAKAGE
		////////////////////

		textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());

		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		// Distance from channel one, followed directly by the length unit string.
		paragraph.add(new TextLine(fontParagraph, labelLeakageFromOne + measurement.getDistanceChannelOne() + unitLength));
		textColumn.addParagraph(paragraph);

		textColumn.drawOn(page);
		// No gap is added, so the two distance lines sit one after the other, each in its own
		// column.
		lastPositionY = lastPositionY + textColumn.getSize().getHeight();

		textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());

		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontParagraph, labelLeakageFromTwo + measurement.getDistanceChannelTwo() + unitLength));
		textColumn.addParagraph(paragraph);

		textColumn.drawOn(page);
		lastPositionY = lastPositionY + textColumn.getSize().getHeight() + 20f;

		////////////////////
		// 12. HEADLINE "PIPE SECTIONS"
		////////////////////

		textColumn = new TextColumn();	
		textColumn.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		textColumn.setPosition(pageMarginLeft, lastPositionY);
		textColumn.setWidth(colDimension.getWidth());

		paragraph = new Paragraph();
		paragraph.setAlignment(Align.LEFT);
		paragraph.add(new TextLine(fontHeadline2, headlinePipeSections));
		
		textColumn.addParagraph(paragraph);

		textColumn.drawOn(page);
		lastPositionY = lastPositionY + textColumn.getSize().getHeight() + 5f;

		////////////////////
		// 13. PIPE SECTION GRAPH
		////////////////////
		
		PipePane pipePane = new PipePane();
		// A white background, unlike the transparent charts, so the pipe drawing has a solid
		// backdrop in the PDF.
		pipePane.setStyle("-fx-background-color: #FFFFFF;");
		// A fixed 1500×250 node. With 535/1500 ≈ 0.357 horizontal and 0.32 vertical scale, the
		// image is about 535×80 points.
		pipePane.setMinWidth(1500);
		pipePane.setMaxWidth(1500);
		pipePane.setMinHeight(250);
		pipePane.setMaxHeight(250);
		
		// The pane receives the section list together with the channel-one distance before it is
		// painted.
		pipePane.setPipeSections(measurement.getPipeSections(), measurement.getDistanceChannelOne());
		// Painting happens before the snapshot, so the canvas already holds the drawing when the
		// JavaFX thread captures it.
		pipePane.repaintCanvas();
		
		// The cursor advances by the image height plus 10 points, which puts the section table
		// below the graph.
		lastPositionY = lastPositionY + snapshotParentToPDF(pipePane, pdf, page, pageMarginLeft, lastPositionY, colDimension.getWidth()/1500f, 0.32f) + 10f;
	
		////////////////////
		// 14. PIPE SECTIONS LIST
		////////////////////
		
		ObservableList<PipeSection> pipeSectionList = measurement.getPipeSections();
		
		// Only if there are pipe sections
		if (pipeSectionList != null && pipeSectionList.size() > 0) {	
			
			// Relative persentage column sizes
			float columnSizeIndex = 20f;
			// The single gap between the index column and the material column.
			float columnSpace = 5f;
			// The width left after index and gap is split into thirds and weighted 1.4, 0.8 and
			// 0.8, which sum to 3. For 535 points: 510/3 = 170, giving 238, 136 and 136, so the
			// columns end exactly at the right margin.
			float columnSizeMaterialName = ((colDimension.getWidth() - (columnSizeIndex + columnSpace)) / 3) * 1.4f;
			float columnSizeDiameter = ((colDimension.getWidth() - (columnSizeIndex + columnSpace)) / 3) * 0.8f;
			float columnSizeLength = ((colDimension.getWidth() - (columnSizeIndex + columnSpace)) / 3) * 0.8f;
					
		    TextColumn textColumnIndex = new TextColumn();	
		    textColumnIndex.setSpaceBetweenParagraphs(spaceBetweenParagraphs);
		    
		    TextColumn textColumnMaterialName = new TextColumn();	
		    textColumnMaterialName.setSpaceBetweenParagraphs(spaceBetweenParagraphs);
		    
		    TextColumn textColumnDiameter = new TextColumn();	
		    textColumnDiameter.setSpaceBetweenParagraphs(spaceBetweenParagraphs);
		    
		    TextColumn textColumnLength = new TextColumn();	
		    textColumnLength.setSpaceBetweenParagraphs(spaceBetweenParagraphs);

		    // All four columns start at the same y. Each gains one paragraph per section, so the
		    // rows stay aligned as long as every cell fits on one line.
		    textColumnIndex.setPosition(pageMarginLeft, lastPositionY);
		    textColumnIndex.setWidth(columnSizeIndex);
		    
		    textColumnMaterialName.setPosition(pageMarginLeft + columnSpace + columnSizeIndex, lastPositionY);
		    textColumnMaterialName.setWidth(columnSizeMaterialName);
		    
		    textColumnDiameter.setPosition(pageMarginLeft + columnSpace + columnSizeIndex + columnSizeMaterialName, lastPositionY);
		    textColumnDiameter.setWidth(columnSizeDiameter);
		    
		    // X offsets accumulate column widths, with the gap counted once; the length column's
		    // right edge is at 30 + 535 = 565.
		    textColumnLength.setPosition(pageMarginLeft + columnSpace + columnSizeIndex + columnSizeMaterialName + columnSizeDiameter, lastPositionY);
		    textColumnLength.setWidth(columnSizeLength);
			
			// Row numbers are 1-based and printed with a trailing period.
			int counterPipeSection = 1;
			for(PipeSection pipeSection : pipeSectionList)
			{
				////////////////////
				// 14.1 PIPE SECTION NUMBER LIST
				////////////////////
				
				paragraph = new Paragraph();
				// Right-aligned, so one- and two-digit numbers line up on their periods.
				paragraph.setAlignment(Align.RIGHT);
				paragraph.add(new TextLine(fontParagraph, counterPipeSection + "."));
				textColumnIndex.addParagraph(paragraph);

				// As in the parameter block, every iteration redraws the whole column from its
				// top; the last iteration leaves the complete list.
				textColumnIndex.drawOn(page);

				////////////////////
				// 14.2 PIPE SECTION MATERIAL LIST 

				String materialName = "";
				
				// The lock flag decides whether the stored key is printed as entered or first
				// passed through the application's translation lookup.
				if (pipeSection.isLockMaterialName()) {
					// User has named his own pipe material, don't translate string from properties
					materialName = pipeSection.getMaterialLanguageKey();
				} else {
					// User defines pipe material from embedded list, translate material name from string property
					materialName = Application.getTranslation(pipeSection.getMaterialLanguageKey()); 
				}

				paragraph = new Paragraph();
				paragraph.setAlignment(Align.LEFT);
				paragraph.add(new TextLine(fontParagraph, materialName));
				textColumnMaterialName.addParagraph(paragraph);

				textColumnMaterialName.drawOn(page);

				////////////////////
				// 14.3 PIPE SECTION DIAMETER LIST
			
				paragraph = new Paragraph();
				paragraph.setAlignment(Align.LEFT);
				String pd = "";
				// The diameter index must lie within pipeDiameterAsString whenever the table is
				// set.
				if (pipeDiameterAsString !=null) {
					pd = pipeDiameterAsString[pipeSection.getDiameterIndex()];
				}
				paragraph.add(new TextLine(fontParagraph, pd));
				textColumnDiameter.addParagraph(paragraph);

				textColumnDiameter.drawOn(page);
				
				////////////////////
				// 14.4 PIPE SECTION LENGTH LIST
				
				paragraph = new Paragraph();
				paragraph.setAlignment(Align.RIGHT);
				// Lengths go through the locale formatter and are right-aligned so their units
				// line up.
				paragraph.add(new TextLine(fontParagraph, nsc.toString(pipeSection.getLength()) + " " + unitLength));
				textColumnLength.addParagraph(paragraph);

				textColumnLength.drawOn(page);		
				
				lastPositionY = lastPositionY + textColumnIndex.getSize().getHeight();
				// Counter advances once per section, in list order.
				counterPipeSection++;
			}
		}

		// Close and output file
		pdf.close();
	}
}
