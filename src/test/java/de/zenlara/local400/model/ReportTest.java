/*
 * Checks the two report outputs built from the sample measurement: the PDF from PdfCreator and the
 * JavaFX print pages from PrintPageCreator. Both creators read their labels, units, headline and
 * service provider address from static fields. Each test therefore sets those fields before it
 * builds anything, and any value it leaves stays in place for later code. The sample is parsed
 * once, after the toolkit launch, and both tests share it.
 */
package de.zenlara.local400.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlara.local400.Fx;
import de.zenlara.local400.controller.PrintPageOneController;
import de.zenlara.local400.model.pipe.PipeMaterials;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportTest {

    /**
     * Parsed once in setup; the tests only read from it.
     */
    private static L400Measurement measurement;

    @BeforeAll
    static void start() throws Exception {
        Fx.launch();
        measurement = L400MeasurementWrapperXML.getInstance().readFromXmlString(
                new String(Files.readAllBytes(Paths.get("src/test/resources/example.l400")), StandardCharsets.UTF_8));
    }

    @Test
    void pdfReportHasTwoPagesWithAddressesHeadlineAndDistances() throws Exception {
        // The labels end in a space and the unit begins with one, so a distance appears in the
        // text as label, value and unit in a row, such as 54.3 m.
        PdfCreator.serviceProviderAddress = new ServiceProviderAddress("Leak Service Ltd", "Mill Lane 4", "Springfield", "98765", true);
        PdfCreator.headlineReport = "Correlation of 12/11/25";
        PdfCreator.labelLeakageFromOne = "Leak distance Channel 1 ";
        PdfCreator.labelLeakageFromTwo = "Leak distance Channel 2 ";
        PdfCreator.unitLength = " m";
        PdfCreator.pipeDiameterAsString = PipeMaterials.PIPE_DIAMETER_METRIC_AS_STRING;
        File pdf = File.createTempFile("report", ".pdf");
        PdfCreator.createPDF(pdf, measurement);

        // The loaded document is closed by the try block even when an assertion fails.
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(2, document.getNumberOfPages());
            // The stripper returns the text of every page, so the search covers both pages at
            // once.
            String text = new PDFTextStripper().getText(document);
            // Customer lines come from the sample, with the zip code before the city; the
            // distances, diameter and section length are the sample's values with the set unit.
            for (String expected : new String[] { "Correlation of 12/11/25", "Leak Service Ltd", "98765 Springfield",
                    "Stadtwerke Musterstadt", "Hauptstraße 12", "12345 Musterstadt", "Leak search in front of house number 12.",
                    "Leak distance Channel 1 54.3 m", "Leak distance Channel 2 46.2 m", "DN150", "35.5 m" }) {
                assertTrue(text.contains(expected), expected + " missing in:\n" + text);
            }
        }
    }

    @Test
    void printPagesAreFilledFromTheMeasurement() throws Exception {
        // Null builds the print pages without a service provider address.
        PrintPageCreator.serviceProviderAddress = null;
        PrintPageCreator.headlineReport = "Correlation of 12/11/25";
        PrintPageCreator.unitLength = " m";
        PrintPageCreator.unitHertz = " Hz";
        PrintPageCreator.pipeDiameterAsString = PipeMaterials.PIPE_DIAMETER_METRIC_AS_STRING;
        Scene one = PrintPageCreator.createPageOne(measurement);
        Scene two = PrintPageCreator.createPageTwo(measurement);

        // Nodes are found by CSS id within each scene and read on the FX thread.
        assertEquals("Stadtwerke Musterstadt", Fx.call(() -> ((Text) one.lookup("#CustomerAddressName")).getText()));
        assertEquals("12345 Musterstadt", Fx.call(() -> ((Text) one.lookup("#CustomerAddressZipCity")).getText()));
        assertEquals("Correlation of 12/11/25", Fx.call(() -> ((Text) one.lookup("#headlineReport")).getText()));
        // The first chart series has one point for each of the 1500 correlation values.
        assertEquals(1500, Fx.call(() -> ((de.zenlara.local400.view.chart.AreaChartMarker<?, ?>) one.lookup("#correlationChart")).getData().get(0).getData().size()));
        assertEquals("54.3 m", Fx.call(() -> ((Text) two.lookup("#labelLeakageFromOneValue")).getText()));
        // unitHertz is appended to the low pass filter value.
        assertEquals("800 Hz", Fx.call(() -> ((Text) two.lookup("#labelLowPassFilterValue")).getText()));
        // One row for each of the three pipe sections.
        assertEquals(3, Fx.call(() -> ((VBox) two.lookup("#matVBox")).getChildren().size()));
        assertEquals("DN150", Fx.call(() -> ((Text) ((VBox) two.lookup("#diameterVBox")).getChildren().get(2)).getText()));
    }
}
