/*
 * Runs the correlation screen. It loads an L400 measurement from a file or from the device and
 * shows its parameters, its correlation and coherence charts with markers, and its pipe sections;
 * it can also save, print or export that measurement as a PDF. Every toolbar button goes through
 * handleSubmitButtonAction, which picks its branch by comparing the event source. Loading, saving,
 * printing and PDF export each run a background Task behind a modal ProgressDialog, and any GUI
 * work they need is passed back to the FX thread with Platform.runLater. The measurement field is
 * the shared state: only updateGui sets or clears it, and actions that need it flash the Open and
 * Download buttons when it is null.
 */
package de.zenlara.local400.controller;

import de.zenlara.local400.model.Application;
import de.zenlara.local400.model.CustomerAddress;
import de.zenlara.local400.model.L400Measurement;
import de.zenlara.local400.model.L400MeasurementWrapperXML;
import de.zenlara.local400.model.PdfCreator;
import de.zenlara.local400.model.PrintPageCreator;
import de.zenlara.local400.model.ServiceProviderAddress;
import de.zenlara.local400.model.exceptions.L400FileVersionNotSupportedException;
import de.zenlara.local400.model.exceptions.NoL400MeasurementFileException;
import de.zenlara.local400.model.pipe.PipeMaterials;
import de.zenlara.local400.view.Main;
import de.zenlara.local400.view.chart.AreaChartMarker;
import de.zenlara.local400.view.chart.ChartMarker;
import de.zenlara.local400.view.pipe.PipePane;
import de.zenlara.local400.view.pipe.PipeSectionListViewCell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.print.PageLayout;
import javafx.print.PageRange;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.NumberAxis.DefaultFormatter;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.converter.NumberStringConverter;

import org.controlsfx.dialog.ProgressDialog;

public class CorrelationScreenController implements Initializable {
	
	/**
	 * Inline style applied by flashingButtons to draw attention to the Open and Download buttons.
	 * The crimson layer comes first so that it shows as the outer ring behind the dark fills.
	 */
	private final static String ATTENTION_BUTTON_STYLE = "-fx-background-color: crimson, -dark-highlight,"
			+ " linear-gradient(to bottom, -light-black 2%, -dark-black 98%);";
	
	/**
	 * Localized SHORT date-time format built in initialize. updateGui uses it for the date label,
	 * and the PDF and print tasks use it for their headline.
	 */
	private DateTimeFormatter dateTimeFormatter;
	/**
	 * Measurement currently shown on screen, or null when none is loaded. Only updateGui assigns
	 * it, and every button that works on the data checks it first.
	 */
	private L400Measurement measurement;
	
	/**
	 * Custom chart types that can draw ChartMarker lines. clearGui removes both their markers and
	 * their series.
	 */
	@FXML public AreaChartMarker<Number, Number> correlationChart;
	@FXML public AreaChartMarker<Number, Number> coherenceChart;

	@FXML public Button toolBarButtonOpen;
	@FXML public Button toolBarButtonSave;
	@FXML public Button toolBarButtonSaveAs;
	@FXML public Button toolBarButtonPrint;
	@FXML public Button toolBarButtonPdf;
	@FXML public Button toolBarButtonAddInfo;
	@FXML public Button toolBarButtonDownload;
	@FXML public Button toolBarButtonUpload;
	@FXML public Button toolBarButtonSettings;
	@FXML public Button toolBarHomeButton;
	@FXML public Button toolBarUpdateButton;

	/**
	 * Raw ListView of pipe sections. Once updateGui runs, its items are the measurement's own
	 * pipe-section list.
	 */
	@FXML public ListView pipeSectionsListView;
	@FXML public Button addPipeSectionButton;

	@FXML public Label dateLabel;
	@FXML public Label dateValeLabel;
	@FXML public Label lowPassFilerLabel;
	@FXML public Label lowPassFilterValueLabel;
	@FXML public Label highPassFilterLabel;
	@FXML public Label highPassFilterValueLabel;
	@FXML public Label amplificationLabel;
	@FXML public Label amplificationChannelOneLabel;
	@FXML public Label amplificationChannelOneValueLabel;
	@FXML public Label amplificationChannelTwoLabel;
	@FXML public Label amplificationChannelTwoValueLabel;
	@FXML public Label timeDelayLabel;
	@FXML public Label timeDelayValueLabel;
	@FXML public Label distanceLabel;
	@FXML public Label distanceChannelOneLabel;
	@FXML public Label distanceChannelOneValueLabel;
	@FXML public Label distanceChannelTwoLabel;
	@FXML public Label distanceChannelTwoValueLabel;
	@FXML public Label pipeSectionLabel;
	@FXML public Button toolBarExitButton;
	@FXML public ImageView channelOneImageView;
	@FXML public ImageView channelTwoImageView;
	@FXML public PipePane pipeSectionsPane;
	
	public void initialize(URL url, ResourceBundle rb) {	
		dateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT);

		// Tool tips
		toolBarHomeButton.setTooltip(new Tooltip(Application.getTranslation("label.home")));
		toolBarButtonSettings.setTooltip(new Tooltip(Application.getTranslation("label.settings")));
		toolBarUpdateButton.setTooltip(new Tooltip(Application.getTranslation("label.firmware.update")));
		toolBarButtonOpen.setTooltip(new Tooltip(Application.getTranslation("tooltip.open.file")));
		toolBarButtonSave.setTooltip(new Tooltip(Application.getTranslation("tooltip.save.file")));
		toolBarButtonSaveAs.setTooltip(new Tooltip(Application.getTranslation("tooltip.save.as.file")));
		toolBarButtonPrint.setTooltip(new Tooltip(Application.getTranslation("tooltip.print")));
		toolBarButtonPdf.setTooltip(new Tooltip(Application.getTranslation("tooltip.create.pdf")));
		toolBarButtonAddInfo.setTooltip(new Tooltip(Application.getTranslation("tooltip.add.address.data")));
		toolBarButtonDownload.setTooltip(
				new Tooltip(Application.getTranslation("tooltip.download.measurement.from.device")));
		toolBarButtonUpload.setTooltip(
				new Tooltip(Application.getTranslation("tooltip.upload.measurement.to.wc")));
		toolBarExitButton.setTooltip(new Tooltip(Application.getTranslation("tooltip.ext.application")));
		addPipeSectionButton.setTooltip(
				new Tooltip(Application.getTranslation("tooltip.add.pipe.section")));
		
		// Labels
		dateLabel.setText(Application.getTranslation("label.date"));
		lowPassFilerLabel.setText(Application.getTranslation("label.low.pass"));
		highPassFilterLabel.setText(Application.getTranslation("label.high.pass"));
		amplificationLabel.setText(Application.getTranslation("label.amplification"));
		amplificationChannelOneLabel.setText(Application.getTranslation("label.channel.one"));
		amplificationChannelTwoLabel.setText(Application.getTranslation("label.channel.two"));
		timeDelayLabel.setText(Application.getTranslation("label.time.delay"));
		distanceLabel.setText(Application.getTranslation("label.leakage.distance"));
		distanceChannelOneLabel.setText(Application.getTranslation("label.channel.one"));
		distanceChannelTwoLabel.setText(Application.getTranslation("label.channel.two"));
		pipeSectionLabel.setText(Application.getTranslation("label.pipe.section"));
		
		// Hide data
		channelOneImageView.setVisible(false);
		channelTwoImageView.setVisible(false);

		pipeSectionsListView.setEditable(false);
		// Each cell gets two callbacks: the first deletes a section after the user confirms, the
		// second opens the edit dialog for that section. Both end by recalculating leakage
		// distances, because the distances depend on the section list.
		pipeSectionsListView.setCellFactory(c -> 
				new PipeSectionListViewCell(
				(deleted) -> {
					// Delete pipe section
				if(Application.showConfirmationDialog(
						Application.getTranslation("question.delete.pipe.section")).get() 
					== ButtonType.OK) {
					// Selection is cleared before the item is removed. Removing from the items
					// also edits the measurement's list, since updateGui passed that same list to
					// setItems.
					pipeSectionsListView.getSelectionModel().clearSelection();
					pipeSectionsListView.getItems().remove(deleted);
					pipeSectionsListView.refresh();
					
					// Recalculate leakage distance
					Platform.runLater(() -> {
						// The recalculation is queued with runLater, so it runs after the current
						// cell event has finished. The null check covers deletes made before any
						// measurement is loaded.
						if(measurement != null) {
							measurement.calculateLeakageDistances();
							updateGuiLength(measurement);
						}
					});
				}
			}, 
				// Edit pipe section and write the changed values back to the selected item
				(selected) -> {
					// Opens the modal section editor for the clicked item. showAndWait blocks
					// until the dialog closes, and the listener writes any edit into the existing
					// section object.
					try {
						pipeSectionsListView.getSelectionModel().select(selected);
				      	FXMLLoader loader = new FXMLLoader(getClass().
				      			getResource(Application.getPathResourcesFxml("dialog_pipe_section_setting.fxml"))); 
				      	Parent page = loader.load();
				      	Scene scene = new Scene(page);
						Stage dialogStage = new Stage();
						dialogStage.initModality(Modality.APPLICATION_MODAL);
						dialogStage.setScene(scene);
						dialogStage.setResizable(false);
						dialogStage.initOwner(Application.getPrimaryStage());
						dialogStage.setTitle(Application.getTranslation("label.pipe.section"));
						DialogPipeSectionSettingController dialogController = loader.getController();
						// A null result leaves the section unchanged. Otherwise the edited values
						// are copied into the selected object, the list is refreshed and the
						// distances are recalculated.
						dialogController.setPipeSectionListener((editedSection) -> {
							if(editedSection != null) {
								selected.updatePipeSection(editedSection.getMaterialLanguageKey(), 
										editedSection.getLength(), 
										editedSection.getDiameterIndex(), 
										editedSection.getAcousticVelocity(), 
										editedSection.isLockMaterialName());

								// Update GUI element
								pipeSectionsListView.refresh();

								// Recalculate leakage distance
								Platform.runLater(() -> {
									if(measurement != null) {
										measurement.calculateLeakageDistances();
										updateGuiLength(measurement);
									}
								});
							}	
						});
						// The listener is registered before the section is passed in. The dialog
						// is filled from the selected section before it is shown.
						dialogController.setPipeSection(selected);
				      	dialogStage.showAndWait();
					}
					catch(Exception ex) {
						Application.showExceptionDialog(ex);
					}	
				}));

		// Horizontal grid lines are turned off on both charts. The axes get their tick formatters
		// later, in updateGui, because those formatters need values from the measurement.
		correlationChart.setTitle(Application.getTranslation("label.correlation"));
		correlationChart.horizontalGridLinesVisibleProperty().setValue(false);
		coherenceChart.horizontalGridLinesVisibleProperty().setValue(false);
		coherenceChart.setTitle(Application.getTranslation("label.coherence"));
	}
	
	/**
	 * Shared action handler for every toolbar button and for the add-section button. Each if block
	 * checks one button, so a single event runs only the branch whose button is the source. The
	 * null checks skip buttons that the loaded FXML did not inject.
	 */
	public void handleSubmitButtonAction(ActionEvent actionEvent) {
		// Navigation buttons swap the whole scene through Main.changeScene, which leaves this
		// controller's measurement behind.
		if(toolBarHomeButton != null && actionEvent.getSource().equals(toolBarHomeButton))
			changeScene("scene_start.fxml");
		if(toolBarButtonSettings != null && actionEvent.getSource().equals(toolBarButtonSettings))
			changeScene("scene_settings.fxml");
		if(toolBarUpdateButton != null && actionEvent.getSource().equals(toolBarUpdateButton)) {
			Application.showInformationDialog(Application.getTranslation("label.feature.not.available.yet"));
		}
		if(toolBarButtonOpen != null && actionEvent.getSource().equals(toolBarButtonOpen))
			openFile();
		// Save keeps the last file if the measurement has one, while Save As always asks for a
		// file. Both, like Print and PDF, flash the Open and Download buttons when nothing is
		// loaded.
		if(toolBarButtonSave != null && actionEvent.getSource().equals(toolBarButtonSave)) {
			if(measurement != null)
				saveFile(false);
			else
				flashingButtons();
		}
		if(toolBarButtonSaveAs != null && actionEvent.getSource().equals(toolBarButtonSaveAs)) {
			if(measurement != null)
				saveFile(true);
			else
				flashingButtons();
		}
		if(toolBarButtonPrint != null && actionEvent.getSource().equals(toolBarButtonPrint)) {	
			if(measurement != null)
				printMeasurement(measurement);
			else
				flashingButtons();
		}
		if(toolBarButtonPdf != null && actionEvent.getSource().equals(toolBarButtonPdf)) {
			if(measurement != null) {
				// The PDF export shares the stored "save" directory with plain save. It falls back
				// to the working directory when nothing is stored or the stored path is not a
				// directory.
				String pdfPath = Application.loadSaveFilePath();
				if(pdfPath == null) pdfPath = ".";
				FileChooser fileChooser =  new FileChooser();
				fileChooser.getExtensionFilters().addAll(
						new FileChooser.ExtensionFilter("PDF file", "*.pdf"));
				File initDir = new File(pdfPath);
				if(!initDir.isDirectory()) initDir = new File(".");
				fileChooser.setInitialDirectory(initDir);
				File fileToSave = fileChooser.showSaveDialog(Application.getPrimaryStage());
				// A null file means the chooser was cancelled. On success the chosen folder is
				// stored for next time, and the PDF is built in the background.
				if(fileToSave != null){
					try {
						String directory = fileToSave.getParent();
						if(!directory.isBlank())
							Application.saveSaveFilePath(directory);
						createPDF(fileToSave, measurement);
					} 
					catch (Exception e) {
						Application.showExceptionDialog(e);
					}		
				}
			}
			else
				flashingButtons();
		}
		if(toolBarButtonAddInfo != null && actionEvent.getSource().equals(toolBarButtonAddInfo)) {
	      	try {
	      		FXMLLoader loader = new FXMLLoader(getClass().
	      				getResource(Application.getPathResourcesFxml("dialog_measurement_info.fxml")));
				Scene scene = new Scene(loader.load());
				Stage dialogStage = new Stage();
				dialogStage.initModality(Modality.APPLICATION_MODAL);
				dialogStage.setScene(scene);
				dialogStage.setResizable(false);
				dialogStage.setTitle(Application.getTranslation("label.addresses.comments"));
				dialogStage.initOwner(Application.getPrimaryStage());
				DialogMeasurementInfoController dialogController = loader.getController();
				// With no measurement loaded, the dialog still opens but its customer-address part
				// is disabled. With one loaded, changes are written straight back into the
				// measurement through the listener.
				if(measurement == null){
					dialogController.setDisableCustomerAddress(true);
				}
				else{
					dialogController.setCustomerAddress(measurement.getCustomerAddress());
					dialogController.setOnCustomerAddressChangeListener((model) -> {
						measurement.setCustomerAddress(model);		
					});
				}
				dialogStage.showAndWait();
			}
	      	catch(Exception ex) {
				Application.showExceptionDialog(ex);
			}	
		}
		if(toolBarExitButton != null && actionEvent.getSource().equals(toolBarExitButton))
			Application.closeApplication();
		if(toolBarButtonDownload != null && actionEvent.getSource().equals(toolBarButtonDownload)) {
			// Reading from the device needs stored COM port settings. Without them only a warning
			// is shown.
			if(Application.loadComPortSettings() == null) {
				Application.showWarningDialog(Application.getTranslation("error.message.no.com.port"));
			}
			else {
		      	try {
		      		FXMLLoader loader = new FXMLLoader(getClass().
		      				getResource(Application.getPathResourcesFxml("dialog_read_device.fxml")));
					Scene scene = new Scene(loader.load());
					Stage dialogStage = new Stage();
					dialogStage.initModality(Modality.APPLICATION_MODAL);
					dialogStage.setScene(scene);
					dialogStage.setResizable(false);
					dialogStage.setTitle(Application.getTranslation("tooltip.download.measurement.from.device"));
					dialogStage.initOwner(Application.getPrimaryStage());
					DialogReadDeviceController dialogController = loader.getController();
					// The dialog may call this listener from another thread, so the GUI update is
					// queued on the FX thread. clearGui runs first because updateGui appends chart
					// series and markers instead of replacing them.
					dialogController.setOnMeasurementSelectionListener((selectedMeasurement) -> {
						Platform.runLater(() -> {
							try {
								clearGui();
								updateGui(selectedMeasurement);
							}
							catch(Exception ex)
							{
								Application.showExceptionDialog(ex);
							}
						});	
					});
					dialogStage.showAndWait();
				}
		      	catch(Exception ex) {
					Application.showExceptionDialog(ex);
				}
			}
		}
		if(toolBarButtonUpload != null && actionEvent.getSource().equals(toolBarButtonUpload)) {
			Application.showInformationDialog(Application.getTranslation("label.feature.not.available.yet"));
		}
		if(addPipeSectionButton != null && actionEvent.getSource().equals(addPipeSectionButton)) {
			if(measurement != null) {
				// At most 20 sections are allowed. With 20 already listed, the information dialog
				// is shown instead of the editor.
				if(pipeSectionsListView.getItems().size() < 20) {
					try {
						FXMLLoader loader = new FXMLLoader(getClass().
								getResource(Application.getPathResourcesFxml("dialog_pipe_section_setting.fxml")));
						Scene scene = new Scene(loader.load());
						Stage dialogStage = new Stage();
						dialogStage.initModality(Modality.APPLICATION_MODAL);
						dialogStage.setScene(scene);
						dialogStage.setResizable(false);
						dialogStage.setTitle(Application.getTranslation("label.pipe.section"));
						dialogStage.initOwner(Application.getPrimaryStage());
						DialogPipeSectionSettingController dialogController = loader.getController();
						// A new section is appended to the list, which is also the measurement's
						// list, and the distances are recalculated afterwards on the FX thread.
						dialogController.setPipeSectionListener((selectedSection) -> {
							pipeSectionsListView.getItems().add(selectedSection);

							// Recalculate leakage distance
							Platform.runLater(() -> {
								if(measurement != null) {
									measurement.calculateLeakageDistances();
									updateGuiLength(measurement);
								}
							});
						});
						dialogStage.showAndWait();
					}
					catch(Exception ex) {
						Application.showExceptionDialog(ex);
					}	
				}
				else
					Application.showInformationDialog(Application.getTranslation("info.message.max.size.pipe.sections"));
			}
			else
				flashingButtons();
		}
	}
	
	/**
	 * Resolves the FXML name through the application's resource path. Any loading failure is shown
	 * in the exception dialog instead of being thrown to the caller.
	 */
	private void changeScene(String path) {
		try {
			Main.changeScene(getClass().getResource(Application.getPathResourcesFxml(path)));
		}
		catch(Exception e) {
			Application.showExceptionDialog(e);
		}	
	}
	
	/**
	 * Asks for a measurement file, starting in the last folder opened or in the working directory.
	 * It stores the chosen folder, then hands the file to the background loader.
	 */
	private void openFile() {
		String openPath = Application.loadOpenFilePath();
		if(openPath == null) openPath = ".";
		FileChooser fileChooser =  new FileChooser();
		fileChooser.setTitle(Application.getTranslation("tooltip.open.file"));
		fileChooser.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter(Application.getTranslation("label.measurement.file.title"), Application.MEASUREMENT_FILE_SUFFIX));
		File initDir = new File(openPath);
		if(!initDir.isDirectory()) initDir = new File(".");
		fileChooser.setInitialDirectory(initDir);
		File chosenFile = fileChooser.showOpenDialog(Application.getPrimaryStage());
		if(chosenFile != null){			
			try {
				String directory = chosenFile.getParent();
				if(!directory.isBlank())
					Application.saveOpenFilePath(directory);
				startLoadingMeasurement(chosenFile);
			} catch (Exception e) {
				Application.showExceptionDialog(e);
			}	
		}		
	}
	
	/**
	 * Saves the current measurement, which must be non-null; the caller checks this. Save As reads
	 * and writes the "save as" directory setting, and plain save uses the "save" setting.
	 */
	private void saveFile(boolean saveAs) {
		String saveAsPath;
		if(saveAs)
			saveAsPath = Application.loadSaveAsFilePath();
		else
			saveAsPath = Application.loadSaveFilePath();
		if(saveAsPath == null) saveAsPath = ".";
		// Plain save falls back to a file dialog when the measurement has never been linked to a
		// file. For example, a measurement read from the device has no saving path, so its first
		// Save behaves like Save As.
		boolean showSaveAsDialog = saveAs;
		if(showSaveAsDialog == false && measurement.getFileSavingPath() == null)
			showSaveAsDialog = true;
		// fileToSave stays null if the user cancels the chooser, and in that case nothing is
		// written.
		File fileToSave = null;
		if(showSaveAsDialog) {
			FileChooser fileChooser =  new FileChooser();
			if(saveAs)
				fileChooser.setTitle(Application.getTranslation("tooltip.save.as.file"));
			else
				fileChooser.setTitle(Application.getTranslation("tooltip.save.file"));
			fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(Application.getTranslation("label.measurement.file.title"), Application.MEASUREMENT_FILE_SUFFIX));
			File initDir = new File(saveAsPath);
			if(!initDir.isDirectory()) initDir = new File(".");
			fileChooser.setInitialDirectory(initDir);
			fileToSave = fileChooser.showSaveDialog(Application.getPrimaryStage());
		}
		else
			fileToSave = measurement.getFileSavingPath();
		// The directory is remembered before the write starts, so it is stored even if the write
		// later fails.
		if(fileToSave != null){
			try {
				String directory = fileToSave.getParent();
				if(!directory.isBlank())
				{
					if(saveAs)
						Application.saveSaveAsFilePath(directory);
					else
						Application.saveSaveFilePath(directory);
				}
				startSavingMeasurement(fileToSave, measurement);
			} 
			catch (Exception e) {
				Application.showExceptionDialog(e);
			}				
		}
	}
	
	/**
	 * Fills every widget from the given measurement and makes it the current one. It appends chart
	 * series and markers without clearing the old ones, so callers run clearGui first. A null
	 * argument clears the field and the screen.
	 */
	private void updateGui(L400Measurement measurement) {
		if(measurement != null) {
			this.measurement = measurement;
			// The measurement date is epoch milliseconds, turned into a local date-time in the
			// system time zone.
			LocalDateTime date = LocalDateTime.ofInstant(
					Instant.ofEpochMilli(measurement.getMeasurementDate()),
					ZoneId.systemDefault());
			dateValeLabel.setText(dateTimeFormatter.format(date));
			lowPassFilterValueLabel.setText(measurement.getLowPassFilter() + " " + 
					Application.getTranslation("unit.hertz"));
			highPassFilterValueLabel.setText(measurement.getHighPassFilter() + " " + 
					Application.getTranslation("unit.hertz"));
			amplificationChannelOneValueLabel.setText(measurement.getAmplificationChannelOne() + " %");
			amplificationChannelTwoValueLabel.setText(measurement.getAmplificationChannelTwo() + " %");
			timeDelayValueLabel.setText(measurement.getTimeDelayValue() + " " + 
					Application.getTranslation("unit.milliseconds"));
			// Distances are labeled with whatever unit the application currently uses. This is
			// correct because loading converts the measurement to that unit.
			if(Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
				distanceChannelOneValueLabel.setText(measurement.getDistanceChannelOne() + " " +
						Application.getTranslation("unit.feet"));
				distanceChannelTwoValueLabel.setText(measurement.getDistanceChannelTwo() + " " + 
						Application.getTranslation("unit.feet"));
			}
			else {
				distanceChannelOneValueLabel.setText(measurement.getDistanceChannelOne() + " " +
						Application.getTranslation("unit.meter"));
				distanceChannelTwoValueLabel.setText(measurement.getDistanceChannelTwo() + " " + 
						Application.getTranslation("unit.meter"));
			}	
			// Each channel shows a picture for its device code. An unknown code hides that
			// channel's image.
			setChannelDeviceImageView(channelOneImageView, measurement.getChannelOneDevice());
			setChannelDeviceImageView(channelTwoImageView, measurement.getChannelTwoDevice());
			
			// Pipe sections 		
			pipeSectionsListView.setItems(measurement.getPipeSections());
			// From here on the list view edits the measurement's pipe sections directly, because
			// the list it was given is the measurement's own list.
			pipeSectionsListView.refresh();
			
			// Correlation chart
			NumberStringConverter numberStringConverter = new NumberStringConverter(Application.getLocale());
			NumberAxis chartAxisX = (NumberAxis) correlationChart.getXAxis();
			// The correlation X axis is a sample index. The formatter relabels it as a time delay
			// in milliseconds, measured from the center sample, which counts as zero.
			chartAxisX.setTickLabelFormatter(new DefaultFormatter(chartAxisX) {
				@Override
				public String toString(Number number) {
					// The center sample is taken as the zero delay. Indices to the right give
					// positive delays and indices to the left give negative ones.
					float zero = L400Measurement.CORRELATION_LENGTH / 2;
					float pos = number.floatValue();
					if(pos == zero) {
						return numberStringConverter.toString(0) + 
								" " + Application.getTranslation("unit.milliseconds");
					}
					else {
						// factor is milliseconds per sample: the sampling time divided by the
						// number of samples. For example, with factor 2, an index 10 samples right
						// of zero is labeled 20 ms and one 10 samples left is labeled -20 ms.
						float factor = (float) measurement.getCorrelationSamplingTime() / 
								measurement.getNumberOfCorrelationSamples();
	
						float timeDelay;
						// Rounding uses the distance from zero and then applies the sign, so
						// delays at equal distances left and right get labels of equal size.
						if(pos > zero)
							timeDelay = Math.round(factor * (pos - zero));
						else {
							timeDelay = Math.round(factor * (zero - pos)) * -1;
						}	
						return numberStringConverter.toString(timeDelay) +
								" " + Application.getTranslation("unit.milliseconds");
					}
				}
			});
	
			// One chart point per correlation value, with the array index as X. The formatter
			// above turns these indices into time delays.
			XYChart.Series correlationSeries = new XYChart.Series();
			for(int i = 0; i < measurement.getCorrelationValues().length; i++) {
				correlationSeries.getData().add(
						new XYChart.Data(i, measurement.getCorrelationValues()[i]));
			}
			// The coherence axis spans 0 to maxFrequency hertz. When the measurement has no
			// positive frequency filter, 128 is used.
			int maxFrequency;
			if(measurement.getMaxFrequencyFilter() > 0)
				maxFrequency = measurement.getMaxFrequencyFilter();
			else
				maxFrequency = 128;
			NumberAxis x = (NumberAxis) coherenceChart.getXAxis();
			// Turns a coherence sample index into hertz: index × maxFrequency / COHERENCE_LENGTH,
			// rounded. For example, the middle index is labeled 64 Hz when maxFrequency is 128.
			// Index 0 is left as 0.
			x.setTickLabelFormatter(new DefaultFormatter(x) {
				@Override
				public String toString(Number number) {
					float maxSamples = L400Measurement.COHERENCE_LENGTH;
					float showValue = number.intValue();
					if(showValue != 0) 
						showValue = Math.round(showValue * ((float) maxFrequency / maxSamples));
					return numberStringConverter.toString(showValue) 
							+ " " + Application.getTranslation("unit.hertz");
				}
			});

			XYChart.Series coherenceSeries = new XYChart.Series();
			for(int i = 0; i < measurement.getCoherenceValues().length; i++) {
				coherenceSeries.getData().add(new XYChart.Data(i, measurement.getCoherenceValues()[i]));
			}
	
			// Each series is added only after it is fully built. Because the series are appended,
			// a second call without clearGui would draw two curves.
			correlationChart.getData().add(correlationSeries);
			coherenceChart.getData().add(coherenceSeries);
			
			// Correlation chart marker
			if(measurement.getTimeDelayPosition() > -1 && measurement.getTimeDelayPosition() < L400Measurement.CORRELATION_LENGTH) {
				// A marker is added only when the time-delay position is a valid index, from 0 up
				// to CORRELATION_LENGTH − 1. Its label is the delay value.
				ChartMarker marker = new ChartMarker(ChartMarker.MARKER_VERTICAL, measurement.getTimeDelayPosition(),
						measurement.getTimeDelayValue() + " " + Application.getTranslation("unit.milliseconds"));
				correlationChart.addChartMarker(marker);
			}
			
			// Coherence chart marker
			if(measurement.getMaxFrequencyFilter() > 0 && measurement.getLowPassFilter() > 0 
																&& measurement.getLowPassFilter() < measurement.getMaxFrequencyFilter()) {
				// Turns the low-pass frequency into a coherence index with the inverse of the axis
				// formula: COHERENCE_LENGTH / maxFrequency × frequency. A low pass at half of
				// maxFrequency lands on the middle index.
				float calc = L400Measurement.COHERENCE_LENGTH / (float) maxFrequency * measurement.getLowPassFilter();
				ChartMarker marker = new ChartMarker(ChartMarker.MARKER_VERTICAL, Math.round(calc),
						measurement.getLowPassFilter() + " " + Application.getTranslation("unit.hertz"));
				coherenceChart.addChartMarker(marker);
			}
			// Same mapping for the high-pass marker. Unlike the low pass, a high-pass value of 0
			// is accepted and draws a marker at index 0.
			if(measurement.getMaxFrequencyFilter() > 0 && measurement.getHighPassFilter() > -1 
																&& measurement.getHighPassFilter() < measurement.getMaxFrequencyFilter()) {
				float calc = L400Measurement.COHERENCE_LENGTH / (float) maxFrequency * measurement.getHighPassFilter();
				ChartMarker marker = new ChartMarker(ChartMarker.MARKER_VERTICAL, Math.round(calc),
						measurement.getHighPassFilter() + " " + Application.getTranslation("unit.hertz"));
				coherenceChart.addChartMarker(marker);
			}

			// Pipe sections pane
			pipeSectionsPane.setPipeSections(measurement.getPipeSections(), 
					measurement.getDistanceChannelOne());
		}
		else {
			this.measurement = null;
			clearGui();
		}
	}
	
	/**
	 * Refreshes only the values that change when pipe sections change: the pane's total length and
	 * both distance labels, in the current length unit. A null measurement blanks them and sets
	 * the length to zero. The pane is repainted in both cases.
	 */
	private void updateGuiLength(L400Measurement measurement) {
		if(Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
			if(measurement != null) {
				pipeSectionsPane.updateTotalLength(measurement.getDistanceChannelOne());
				distanceChannelOneValueLabel.setText(measurement.getDistanceChannelOne() + " " +
						Application.getTranslation("unit.feet"));
				distanceChannelTwoValueLabel.setText(measurement.getDistanceChannelTwo() + " " + 
						Application.getTranslation("unit.feet"));
			}
			else {
				pipeSectionsPane.updateTotalLength(0.0);
				distanceChannelOneValueLabel.setText("");
				distanceChannelTwoValueLabel.setText("");
			}
		}
		else {
			if(measurement != null) {
				pipeSectionsPane.updateTotalLength(measurement.getDistanceChannelOne());
				distanceChannelOneValueLabel.setText(measurement.getDistanceChannelOne() + " " +
						Application.getTranslation("unit.meter"));
				distanceChannelTwoValueLabel.setText(measurement.getDistanceChannelTwo() + " " + 
						Application.getTranslation("unit.meter"));
			}
			else {
				pipeSectionsPane.updateTotalLength(0.0);
				distanceChannelOneValueLabel.setText("");
				distanceChannelTwoValueLabel.setText("");
			}
		}
		// The repaint runs in every branch, so the canvas always matches the total length just
		// set.
		pipeSectionsPane.repaintCanvas();
	}
	
	/**
	 * Maps a device code from the measurement to a bundled picture and shows it. Any other code,
	 * including ones added later without a case here, hides the view.
	 */
	private void setChannelDeviceImageView(ImageView imageView, int deviceCode) {
		switch(deviceCode) {
		case L400Measurement.CHANNEL_DEVICE_MB_RED:
			imageView.setImage(new Image(this.getClass().getResourceAsStream(
					Application.getPathResourcesDrawable("mb6_rot.png"))));
			imageView.setVisible(true);
			break;
		case L400Measurement.CHANNEL_DEVICE_MB_BLUE:
			imageView.setImage(new Image(this.getClass().getResourceAsStream(
					Application.getPathResourcesDrawable("mb6_blau.png"))));
			imageView.setVisible(true);
			break;
		case L400Measurement.CHANNEL_DEVICE_MB_YELLOW:
			imageView.setImage(new Image(this.getClass().getResourceAsStream(
					Application.getPathResourcesDrawable("mb6_gelb.png"))));
			imageView.setVisible(true);
			break;
		case L400Measurement.CHANNEL_DEVICE_BELL:
			imageView.setImage(new Image(this.getClass().getResourceAsStream(
					Application.getPathResourcesDrawable("glocke.png"))));
			imageView.setVisible(true);
			break;
		default:
			imageView.setVisible(false);
			break;
		}
	}
	
	/**
	 * Resets the screen to its empty state: blank value labels, hidden device images, no chart
	 * markers or series, and an empty pipe pane. It does not touch the measurement field.
	 */
	private void clearGui()	{
		dateValeLabel.setText("");
		lowPassFilterValueLabel.setText("");
		highPassFilterValueLabel.setText("");
		amplificationChannelOneValueLabel.setText("");
		amplificationChannelTwoValueLabel.setText("");
		timeDelayValueLabel.setText("");
		distanceChannelOneValueLabel.setText("");
		distanceChannelTwoValueLabel.setText("");
		channelOneImageView.setVisible(false);
		channelTwoImageView.setVisible(false);
		correlationChart.clearChartMarker();
		coherenceChart.clearChartMarker();
		correlationChart.getData().clear();
		coherenceChart.getData().clear();
		// Passing null and 0 empties the pipe pane. The list view keeps whatever items it had
		// until the next updateGui.
		pipeSectionsPane.setPipeSections(null, 0);
	}
	
	/**
	 * Loads a measurement file in the background behind a modal progress dialog. The task's fields
	 * carry results from call, which runs on a worker thread, to done, whose work is queued on the
	 * FX thread.
	 */
	public void startLoadingMeasurement(File measurementFile) {
		// These fields are set in call and read in done. exception decides whether done shows an
		// error or links the file to the measurement.
		final Task<Void> task = new Task<Void>() {
			Exception exception = null;
			L400Measurement l400Measurement = null;
			boolean filePathValidFlag = false;
			
			@Override 
			protected Void call() {
				// The screen is cleared on the FX thread before reading starts. Queuing the update
				// keeps widget changes off the worker thread.
				Platform.runLater(() -> {
					clearGui();
				});
				try {
					Thread.sleep(500);
					// The file is read line by line and the lines are joined without line breaks,
					// so the parser gets the whole file as one string.
					StringBuilder xmlString = new StringBuilder();
					try (BufferedReader reader  = new BufferedReader(new FileReader(measurementFile))) {
						String line;
						while ((line = reader.readLine()) != null) {
							xmlString.append(line);
						}
					}
					// Read XML file
					l400Measurement = L400MeasurementWrapperXML.getInstance().readFromXmlString(xmlString.toString());
					// Convert unit system
					if(Application.getLengthUnit() == Application.LENGTH_UNIT_METRIC && 
							l400Measurement.getUnitSystem() == L400Measurement.UNIT_SYSTEM_IMPERIAL)
						l400Measurement.changeToMetricSystem();
					else if(Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL && 
							l400Measurement.getUnitSystem() == L400Measurement.UNIT_SYSTEM_METRIC)
						l400Measurement.changeToImperialSystem();
					
					// Check for path correctness
					if(measurementFile.isFile() && measurementFile.exists())
						filePathValidFlag = true;
					
					// By this point the measurement has been converted to the application's length
					// unit. The labels in updateGui assume that unit.
					Platform.runLater(() -> {
						updateGui(l400Measurement);
					});		
					Thread.sleep(200);
				}
				catch(Exception ex) {
					// On any failure, including parse errors and the exceptions below, the screen
					// and the current measurement are cleared. The exception is kept so done can
					// report it.
					Platform.runLater(() -> {
						updateGui(null);
					});
					l400Measurement = null;
					exception = ex;
				}
				return null;
			}

			@Override 
			protected void done() {
				// done queues its work with runLater, so the error dialog or the linking of the
				// file happens on the FX thread after the load finishes.
				super.done();
				Platform.runLater(() -> {
					if(exception != null) {
						// The two known file errors get translated messages. Any other exception
						// gets the generic exception dialog.
						if(exception instanceof NoL400MeasurementFileException)
							Application.showErrorDialog(Application.getTranslation("error.message.wrong.file.version"));
						else if(exception instanceof L400FileVersionNotSupportedException)
							Application.showErrorDialog(Application.getTranslation("error.message.file.version.not.supported"));
						else 
							Application.showExceptionDialog(exception);
					}
					else {
						// The file is linked as the save target only after a successful load of an
						// existing regular file. Without this link, plain Save would ask for a
						// file again.
						if(filePathValidFlag && l400Measurement != null)
							l400Measurement.setFileSavingPath(measurementFile);
					}			
				});	
			}
		};
		
		// The Service only wraps the prebuilt task, so the ProgressDialog can follow its state. A
		// new task and service are built on every call, and each is started once.
		Service<Void> service = new Service<Void>() {
			@Override protected Task<Void> createTask() { 
				return task; 
			}
		};
		// The dialog shows for as long as the service runs. It is modal to the whole application,
		// which blocks other actions during the load.
		final ProgressDialog dlg = new ProgressDialog(service);
		dlg.setTitle(Application.getTranslation("alert.dialog.please.wait"));
		dlg.initOwner(Application.getPrimaryStage());
		dlg.setHeaderText(Application.getTranslation("label.load.measurement"));
		dlg.initModality(Modality.APPLICATION_MODAL);
		service.start();
	}

	/**
	 * Writes the measurement as XML to the given file in the background. A notification or an
	 * exception dialog is then shown on the FX thread.
	 */
	private void startSavingMeasurement(File f, L400Measurement measurement) {
		final Task<Void> task = new Task<Void>() {
			Exception exception = null;
			
			@Override 
			protected Void call() {
				try {
					Thread.sleep(500);
					// The whole XML string is written in a single println. The file is created or
					// overwritten as PrintWriter opens it.
					PrintWriter printWriter = new PrintWriter(f);
					printWriter.println(L400MeasurementWrapperXML.getInstance()
							.writeToXmlString(measurement, true, false));
					printWriter.close();
					Thread.sleep(200);
				}
				catch(Exception ex) {
					exception = ex;
				}
				return null;
			}

			@Override 
			protected void done() {
				// exception is set only when the write failed. Otherwise the save notification is
				// shown.
				super.done();
				Platform.runLater(() -> {
					if(exception != null) {
						Application.showExceptionDialog(exception);
					}
					else {
						Application.showNotification(Application.getTranslation("label.save.measurement"), 
								Application.getTranslation("label.notification.measurement.saved"));
					}
				});			
			}
		};
		
		Service<Void> service = new Service<Void>() {
			@Override protected Task<Void> createTask() { 
				return task; 
			}
		};
		final ProgressDialog dlg = new ProgressDialog(service);
		dlg.setTitle(Application.getTranslation("alert.dialog.please.wait"));
		dlg.initOwner(Application.getPrimaryStage());
		dlg.setHeaderText(Application.getTranslation("label.save.measurement"));
		dlg.initModality(Modality.APPLICATION_MODAL);
		service.start();
	}

	/**
	 * Builds a PDF report in the background. Everything PdfCreator reads is handed over through
	 * its static fields, so all of them must be set before PdfCreator.createPDF is called.
	 */
	private void createPDF(File f, L400Measurement measurement) {
		final Task<Void> task = new Task<Void>() {
			Exception exception = null;
			
			@Override 
			protected Void call() {
				try {
					LocalDateTime date = LocalDateTime.ofInstant(
							Instant.ofEpochMilli(measurement.getMeasurementDate()),
							ZoneId.systemDefault());
					ServiceProviderAddress serviceProviderAddress = Application.loadServiceProviderAddress();
					// The provider address is reset to null first. A report made with the setting
					// turned off then carries no address left over from an earlier export.
					PdfCreator.serviceProviderAddress = null;
					if(serviceProviderAddress != null && serviceProviderAddress.isUseServiceProviderAddress()) { 
						PdfCreator.serviceProviderAddress = serviceProviderAddress;
						PdfCreator.documentPropertiesReportAuthor = serviceProviderAddress.getName() + "," + serviceProviderAddress.getStreet() + 
								"," + serviceProviderAddress.getZipCode() + " " + serviceProviderAddress.getCity();
					}
					if(measurement.getCustomerAddress() != null) {
						CustomerAddress adr = measurement.getCustomerAddress();
						PdfCreator.documentPropertiesReportSubject = adr.getName() + "," + adr.getStreet() + 
								"," + adr.getZipCode() + " " + adr.getCity();
					}
					PdfCreator.headlineReport = Application.getTranslation("label.correlation.of") + " " + dateTimeFormatter.format(date);
					PdfCreator.headlineComment = Application.getTranslation("label.comment");
					PdfCreator.headlineMeasurementParameter = Application.getTranslation("label.measurement.parameters");
					PdfCreator.documentPropertiesReportTitle = PdfCreator.headlineReport;
					PdfCreator.coherenceChartTitle = Application.getTranslation("label.coherence");
					PdfCreator.correlationChartTitle = Application.getTranslation("label.correlation");
					PdfCreator.unitHertz = Application.getTranslation("unit.hertz");
					PdfCreator.unitMilliseconds = Application.getTranslation("unit.milliseconds");
					// The units and diameter strings follow the application's length unit. This
					// matches the unit the measurement was converted to on load.
					if(Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
						PdfCreator.unitLength = " " + Application.getTranslation("unit.feet");
						PdfCreator.unitDiameter = " " + Application.getTranslation("unit.inch");
						PdfCreator.pipeDiameterAsString = PipeMaterials.PIPE_DIAMETER_IMPERIAL_AS_STRING;
					}
					else {
						PdfCreator.unitLength = " " + Application.getTranslation("unit.meter");
						PdfCreator.unitDiameter = " " + Application.getTranslation("unit.millimeter");
						PdfCreator.pipeDiameterAsString = PipeMaterials.PIPE_DIAMETER_METRIC_AS_STRING;
					}
					PdfCreator.labelAmplificationOne = Application.getTranslation("label.amplification") + " " 
							+ Application.getTranslation("label.channel.one") + " ";
					PdfCreator.labelAmplificationTwo = Application.getTranslation("label.amplification") + " " 
							+ Application.getTranslation("label.channel.two") + " ";
					PdfCreator.labelLowPassFilter = Application.getTranslation("label.low.pass") + ": ";
					PdfCreator.labelHighPassFilter = Application.getTranslation("label.high.pass") + ": ";
					PdfCreator.labelAverageSteps = Application.getTranslation("label.averaging") + ": ";
					PdfCreator.headlineLeakage = Application.getTranslation("label.leakage");
					PdfCreator.labelLeakageFromOne = Application.getTranslation("label.leakage.distance") + " " 
							+ Application.getTranslation("label.channel.one") + " ";
					PdfCreator.labelLeakageFromTwo = Application.getTranslation("label.leakage.distance") + " " 
							+ Application.getTranslation("label.channel.two") + " ";
					PdfCreator.headlinePipeSections = Application.getTranslation("label.measuring.section");
					// The report is written only after every label and unit field above has been
					// set.
					PdfCreator.createPDF(f, measurement);
				}
				catch(Exception ex) {
					exception = ex;
				}
				return null;
			}

			@Override 
			protected void done() {
				super.done();
				Platform.runLater(() -> {
					if(exception != null) {
						Application.showExceptionDialog(exception);
					}
					else {
						Application.showNotification(Application.getTranslation("tooltip.create.pdf"), 
								Application.getTranslation("label.notification.pdf.saved"));
					}
				});			
			}
		};

		Service<Void> service = new Service<Void>() {
			@Override protected Task<Void> createTask() { 
				return task; 
			}
		};
		final ProgressDialog dlg = new ProgressDialog(service);
		dlg.setTitle(Application.getTranslation("alert.dialog.please.wait"));
		dlg.initOwner(Application.getPrimaryStage());
		dlg.setHeaderText(Application.getTranslation("tooltip.create.pdf"));
		dlg.initModality(Modality.APPLICATION_MODAL);
		service.start();
	}
	
	/**
	 * Prints the measurement as two pages. The pages are built in the background, then the print
	 * dialog and the printing run on the FX thread in done.
	 */
	private void printMeasurement(L400Measurement measurement) {
		final Task<Void> task = new Task<Void>() {
			Exception exception = null;
			Scene page1;
			Scene page2;
			
			// Scales the page to fill the printable area, with width and height scaled separately.
			// For example, an 800×1000 page on a 400×600 area gets a scale of 0.5 × 0.6, so the
			// aspect ratio can change.
			private Scale scalePageToPrintJob(PageLayout pageLayout, Scene page) {
			    final double w = page.getWidth();
			    final double h = page.getHeight();
			    final double scaleX = pageLayout.getPrintableWidth() / w;
			    final double scaleY = pageLayout.getPrintableHeight() / h;
			    return new Scale(scaleX, scaleY);
			}
			
			@Override 
			protected Void call() {
				try {
					LocalDateTime date = LocalDateTime.ofInstant(
							Instant.ofEpochMilli(measurement.getMeasurementDate()),
							ZoneId.systemDefault());
					ServiceProviderAddress serviceProviderAddress = Application.loadServiceProviderAddress();
					PrintPageCreator.serviceProviderAddress = null;
					if(serviceProviderAddress != null && serviceProviderAddress.isUseServiceProviderAddress()) { 
						PrintPageCreator.serviceProviderAddress = serviceProviderAddress;
						PrintPageCreator.documentPropertiesReportAuthor = serviceProviderAddress.getName() + "," + serviceProviderAddress.getStreet() + 
								"," + serviceProviderAddress.getZipCode() + " " + serviceProviderAddress.getCity();
					}
					if(measurement.getCustomerAddress() != null) {
						CustomerAddress adr = measurement.getCustomerAddress();
						PrintPageCreator.documentPropertiesReportSubject = adr.getName() + "," + adr.getStreet() + 
								"," + adr.getZipCode() + " " + adr.getCity();
					}
					PrintPageCreator.headlineReport = Application.getTranslation("label.correlation.of") + " " + dateTimeFormatter.format(date);
					PrintPageCreator.headlineComment = Application.getTranslation("label.comment");
					PrintPageCreator.headlineMeasurementParameter = Application.getTranslation("label.measurement.parameters");
					PrintPageCreator.documentPropertiesReportTitle = PrintPageCreator.headlineReport;
					PrintPageCreator.coherenceChartTitle = Application.getTranslation("label.coherence");
					PrintPageCreator.correlationChartTitle = Application.getTranslation("label.correlation");
					PrintPageCreator.unitHertz = Application.getTranslation("unit.hertz");
					PrintPageCreator.unitMilliseconds = Application.getTranslation("unit.milliseconds");
					if(Application.getLengthUnit() == Application.LENGTH_UNIT_IMPERIAL) {
						PrintPageCreator.unitLength = " " + Application.getTranslation("unit.feet");
						PrintPageCreator.unitDiameter = " " + Application.getTranslation("unit.inch");
						PrintPageCreator.pipeDiameterAsString = PipeMaterials.PIPE_DIAMETER_IMPERIAL_AS_STRING;
					}
					else {
						PrintPageCreator.unitLength = " " + Application.getTranslation("unit.meter");
						PrintPageCreator.unitDiameter = " " + Application.getTranslation("unit.millimeter");
						PrintPageCreator.pipeDiameterAsString = PipeMaterials.PIPE_DIAMETER_METRIC_AS_STRING;
					}
					PrintPageCreator.labelAmplificationOne = Application.getTranslation("label.amplification") + " " 
							+ Application.getTranslation("label.channel.one") + " ";
					PrintPageCreator.labelAmplificationTwo = Application.getTranslation("label.amplification") + " " 
							+ Application.getTranslation("label.channel.two") + " ";
					PrintPageCreator.labelLowPassFilter = Application.getTranslation("label.low.pass") + ": ";
					PrintPageCreator.labelHighPassFilter = Application.getTranslation("label.high.pass") + ": ";
					PrintPageCreator.labelAverageSteps = Application.getTranslation("label.averaging") + ": ";
					PrintPageCreator.headlineLeakage = Application.getTranslation("label.leakage");
					PrintPageCreator.labelLeakageFromOne = Application.getTranslation("label.leakage.distance") + " " 
							+ Application.getTranslation("label.channel.one") + " ";
					PrintPageCreator.labelLeakageFromTwo = Application.getTranslation("label.leakage.distance") + " " 
							+ Application.getTranslation("label.channel.two") + " ";
					PrintPageCreator.headlinePipeSections = Application.getTranslation("label.measuring.section");
					// Both pages are built from the static PrintPageCreator fields set above, so
					// those fields have to be set first.
					page1 = PrintPageCreator.createPageOne(measurement);
					page2 = PrintPageCreator.createPageTwo(measurement);
				}
				catch(Exception ex) {
					exception = ex;
				}
				return null;
			}

			@Override 
			protected void done() {
				super.done();
				Platform.runLater(() -> {
					if(exception != null) {
						Application.showExceptionDialog(exception);
					}
					else {
						// createPrinterJob returns null when no printer is available. In that case
						// nothing is printed and no message is shown.
						PrinterJob printerJob = PrinterJob.createPrinterJob();
						if(printerJob != null) {
							printerJob.getJobSettings().setJobName(PrintPageCreator.headlineReport);
							// The dialog opens with pages 1–2 preselected and one copy. The user's
							// choice is read back afterwards.
							printerJob.getJobSettings().setPageRanges(new PageRange[] { new PageRange(1, 2) } );
							printerJob.getJobSettings().setCopies(1);
							boolean printDialogResult = printerJob.showPrintDialog(Application.getPrimaryStage());       
							if (printDialogResult) {
								boolean printFlag = true;
								// Only the first range the user chose is used. If no range comes
								// back, no page is printed, but the job is still ended.
								PageRange[] ranges = printerJob.getJobSettings().getPageRanges();
								if(ranges != null && ranges.length > 0) {
									PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
									int start = ranges[0].getStartPage();
									int end = ranges[0].getEndPage();
									// Page 1 is printed when the range starts or ends on it. Range
									// 1–2 prints both pages, 1–1 prints page 1 only, and 2–2
									// prints page 2 only.
									if(start == 1 || end == 1) {
										// Scale the content to the printable area of the page
									    Scale scale = scalePageToPrintJob(pageLayout, page1);  
									    page1.getRoot().getTransforms().add(scale);
										printFlag &= printerJob.printPage(pageLayout, page1.getRoot());
									}
									// Page 2 is printed under the same rule as page 1. printFlag
									// stays true only if every printPage call succeeds, and endJob
									// runs only then.
									if(end == 2 || start == 2) {
									    Scale scale = scalePageToPrintJob(pageLayout, page2);
									    page2.getRoot().getTransforms().add(scale);
										printFlag &= printerJob.printPage(pageLayout, page2.getRoot());
									}
								}
								// Finish the job so the printed pages are sent to the printer
								if(printFlag)
									printerJob.endJob();
							}
						}
					}
				});			
			}
		};

		Service<Void> service = new Service<Void>() {
			@Override protected Task<Void> createTask() { 
				return task; 
			}
		};
		final ProgressDialog dlg = new ProgressDialog(service);
		dlg.setTitle(Application.getTranslation("alert.dialog.please.wait"));
		dlg.initOwner(Application.getPrimaryStage());
		dlg.setHeaderText(Application.getTranslation("tooltip.print"));
		dlg.initModality(Modality.APPLICATION_MODAL);
		service.start();
	}

	/**
	 * Flashes the Open and Download buttons to show where to get a measurement. It is called when
	 * an action needs a measurement and none is loaded.
	 */
	private void flashingButtons() {
		// lookup searches the Open button and its children for the first node that matches the
		// selector. Its current inline style is saved so it can be restored afterwards.
		Node node = toolBarButtonOpen.lookup(".tool-bar-button-bar .button");
		if(node != null && node.getStyle() != null) {
			String style = node.getStyle();
			// Within each cycle, the attention style is set at 0.5 s and the saved style is put
			// back at 0.8 s.
			Timeline flashing = new Timeline(
				new KeyFrame(Duration.seconds(0.5), new EventHandler<ActionEvent>() {
					@Override public void handle(ActionEvent event) {
						toolBarButtonOpen.lookup(".tool-bar-button-bar .button").setStyle(ATTENTION_BUTTON_STYLE);
						toolBarButtonDownload.lookup(".tool-bar-button-bar .button").setStyle(ATTENTION_BUTTON_STYLE);
					}
				}),
				new KeyFrame(Duration.seconds(0.8), new EventHandler<ActionEvent>() {
					@Override public void handle(ActionEvent event) {
						toolBarButtonOpen.lookup(".tool-bar-button-bar .button").setStyle(style);
						toolBarButtonDownload.lookup(".tool-bar-button-bar .button").setStyle(style);
					}
				})
			);
			// Four cycles make four flashes over about 3.2 seconds. The buttons end with their
			// original style.
			flashing.setCycleCount(4);
			flashing.play();	
		}
	}
}
