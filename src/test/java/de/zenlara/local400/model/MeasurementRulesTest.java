/*
 * Tests measurement rules without the UI: the XML reader and writer, the leak distance calculation
 * and the change between metric and imperial units. example() supplies the sample file that the
 * XML tests start from. measurement() builds a bare measurement that has only a time delay and
 * pipe sections. That way the distance and unit tests set just the values their results depend on.
 */
package de.zenlara.local400.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.zenlara.local400.model.exceptions.NoL400MeasurementFileException;
import de.zenlara.local400.model.pipe.PipeMaterials;
import de.zenlara.local400.model.pipe.PipeSection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MeasurementRulesTest {

    /**
     * One shared reader and writer instance is used by every XML test.
     */
    private static final L400MeasurementWrapperXML XML = L400MeasurementWrapperXML.getInstance();

    private static String example() throws Exception {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return new String(Files.readAllBytes(Paths.get("src/test/resources/example.l400")), StandardCharsets.UTF_8);
    }

    private static L400Measurement measurement(float timeDelay, PipeSection... sections) {
        // Only the time delay varies; every other argument is fixed, with empty value arrays and
        // the metric unit system.
        L400Measurement m = L400Measurement.createMeasurement(0, 0, 0, 0, 0, 0, timeDelay, 0, 0, 0,
                new int[0], new int[0], 1, 2, 0, 0, 0, 0, null, L400Measurement.UNIT_SYSTEM_METRIC);
        // The sections go into the list returned by getPipeSections, and the calculation later
        // reads them from there.
        m.getPipeSections().addAll(sections);
        return m;
    }

    @Test
    void xmlRoundTripKeepsEveryValue() throws Exception {
        L400Measurement read = XML.readFromXmlString(example());
        // The measurement is written and parsed again; both sides are then written in the same
        // other writer mode, so any value lost on the round trip shows up as a text difference.
        L400Measurement again = XML.readFromXmlString(XML.writeToXmlString(read, false, true));
        assertEquals(XML.writeToXmlString(read, true, false), XML.writeToXmlString(again, true, false));
        assertArrayEquals(read.getCorrelationValues(), again.getCorrelationValues());
        // The sample holds 1500 correlation values and 128 coherence values, and both counts must
        // survive the round trip.
        assertEquals(1500, again.getCorrelationValues().length);
        assertEquals(128, again.getCoherenceValues().length);
        assertEquals("Leak search in front of house number 12.", again.getCustomerAddress().getComments());
        assertEquals(115, again.getDeviceInfo().getSwVersionMainCPU());
        assertEquals(35.5f, again.getPipeSections().get(2).getLength());

        // Empty value arrays are left out by the writer and read back as empty.
        L400Measurement empty = XML.readFromXmlString(XML.writeToXmlString(measurement(0f), false, true));
        assertEquals(0, empty.getCorrelationValues().length + empty.getCoherenceValues().length);
    }

    @Test
    void xmlRejectsOtherProgramsVersionsAndLengths() throws Exception {
        String xml = example();
        // A foreign program name, an unknown file version and a document without the expected
        // content each count as not being a measurement file.
        assertThrows(NoL400MeasurementFileException.class, () -> XML.readFromXmlString(xml.replace("Program=\"Lokal400\"", "Program=\"Other\"")));
        assertThrows(NoL400MeasurementFileException.class, () -> XML.readFromXmlString(xml.replace("File version 1.2", "File version 2.0")));
        assertThrows(NoL400MeasurementFileException.class, () -> XML.readFromXmlString("<Measurement/>"));
        // A Length attribute that does not match the values present gives a different exception
        // type from a foreign file.
        assertThrows(IllegalArgumentException.class, () -> XML.readFromXmlString(xml.replace("Length=\"128\"", "Length=\"127\"")));
        // The older file version 1.0 is still read, with all three sections.
        assertEquals(3, XML.readFromXmlString(xml.replace("File version 1.2", "File version 1.0")).getPipeSections().size());
    }

    @Test
    void leakDistancesFollowTheWorkedExample() {
        // 100000 mm at 1000 and 200000 mm at 2000 take 100 each; a delay of 40 puts the leak
        // 140000 mm from channel one.
        L400Measurement m = measurement(40f, new PipeSection("a", 100f, 0, 1000, true), new PipeSection("b", 200f, 0, 2000, true));
        m.calculateLeakageDistances();
        assertEquals(140f, m.getDistanceChannelOne());
        // Channel two gets the rest of the pipe: 300 - 140 = 160.
        assertEquals(160f, m.getDistanceChannelTwo());

        // The target falls exactly on the section boundary.
        m = measurement(0f, new PipeSection("a", 100f, 0, 1000, true), new PipeSection("b", 100f, 0, 1000, true));
        m.calculateLeakageDistances();
        // With no delay the leak sits where both channels need equal time; each section takes 100,
        // so that point is the 100 m boundary.
        assertEquals(100f, m.getDistanceChannelOne());

        // A negative delay puts the leak nearer channel one: 100 - 20 = 80 gives 80000 mm.
        m = measurement(-40f, new PipeSection("a", 100f, 0, 1000, true), new PipeSection("b", 200f, 0, 2000, true));
        m.calculateLeakageDistances();
        assertEquals(80f, m.getDistanceChannelOne());
        // Channel two again gets the rest: 300 - 80 = 220.
        assertEquals(220f, m.getDistanceChannelTwo());

        // A delay beyond the whole pipe gives the full length to one channel.
        m = measurement(1000f, new PipeSection("a", 100f, 0, 1000, true));
        m.calculateLeakageDistances();
        // The travel time over the whole pipe is 100, which the delay of 1000 far exceeds, so the
        // distance is clamped to the 100 m length.
        assertEquals(100f, m.getDistanceChannelOne());
        assertEquals(0f, m.getDistanceChannelTwo());
        m = measurement(-1000f, new PipeSection("a", 100f, 0, 1000, true));
        m.calculateLeakageDistances();
        assertEquals(0f, m.getDistanceChannelOne());
        assertEquals(100f, m.getDistanceChannelTwo());

        // With no sections both distances stay 0 and no exception is thrown.
        m = measurement(40f);
        m.calculateLeakageDistances();
        assertEquals(0f, m.getDistanceChannelOne());
    }

    @Test
    void unitConversionsTruncateAndLookUpVelocities() {
        // 1.5 m times about 3.28 ft per metre is 4.921, cut to 4.92; back, 4.92 / 3.28 gives
        // 1.4996, cut to 1.49. Values are truncated, not rounded, so a round trip can lose 0.01.
        assertEquals(4.92f, PipeMaterials.getImperialValueFromMetricValue(1.5f));
        assertEquals(1.49f, PipeMaterials.getMetricValueFromImperialValue(4.92f));

        PipeSection steel = new PipeSection(PipeMaterials.MATERIAL_NAME_LANG_KEYS[1], 10f, 9, 1265, false);
        PipeSection custom = new PipeSection("Stoneware", 10f, 9, 3000, true);
        L400Measurement m = measurement(0f, steel, custom);
        m.changeToImperialSystem();
        // A second call while already imperial must change nothing: the length stays 32.8 ft (10 m
        // times 3.28 cut to 32.8), not 107.6.
        m.changeToImperialSystem();
        assertEquals(L400Measurement.UNIT_SYSTEM_IMPERIAL, m.getUnitSystem());
        assertEquals(32.8f, steel.getLength());
        // The steel section takes its velocity from the material table in imperial form, while the
        // section created with true keeps its own 3000.
        assertEquals(4150, steel.getAcousticVelocity());
        assertEquals(3000, custom.getAcousticVelocity());
        m.changeToMetricSystem();
        // 32.8 ft back to metres is 9.997, cut to 9.99. The steel velocity returns to its metric
        // table value.
        assertEquals(9.99f, steel.getLength());
        assertEquals(1265, steel.getAcousticVelocity());
    }
}
