/*
 * Converts an L400Measurement to an XML string and back, using the JDK DOM builder and
 * transformer. writeToXmlString has writeToXml build a DOM tree whose root carries the program
 * name and file version 1.2, then serializes it to text. readFromXmlString parses a string and
 * checks the root's Program and Version attributes. It reads most values by taking the first
 * element with the matching tag anywhere in the document, rebuilds the measurement through
 * L400Measurement.createMeasurement, then walks the pipe-section children in order. Both
 * directions share the tag-name constants, and access goes through a lazily created singleton
 * whose public methods are synchronized.
 */
package de.zenlara.local400.model;

import de.zenlara.local400.model.exceptions.L400FileVersionNotSupportedException;
import de.zenlara.local400.model.exceptions.NoL400MeasurementFileException;
import de.zenlara.local400.model.io.DeviceInfo;
import de.zenlara.local400.model.pipe.PipeSection;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.StringTokenizer;

import javafx.collections.ObservableList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Singleton class that is used to convert L400Measurement from and to XML String.
 *
 */
@SuppressWarnings("restriction")
public class L400MeasurementWrapperXML {

	/**
	 * Root tag; readFromXmlString rejects any document containing no element of this name.
	 */
	public static final String L400_MEASUREMENT_START_TAG = "L400Measurement";
	/**
	 * Required value of the root's Program attribute; any other value makes reading fail with
	 * NoL400MeasurementFileException.
	 */
	public static final String L400_MEASUREMENT_PROGRAM_NAME = "Lokal400";
	/**
	 * Older version still accepted on reading; for files carrying it, the reader never reads
	 * LockMaterialName and leaves it false on every pipe section.
	 */
	public static final String L400_MEASUREMENT_FILE_VERSION_1 = "File version 1.0";
	/**
	 * Version stamped on every file this class writes, even for a measurement first read from a
	 * 1.0 file; only for this version does the reader read LockMaterialName.
	 */
	public static final String L400_MEASUREMENT_FILE_VERSION_1_2 = "File version 1.2";
	public static final String ATTRIBUTE_PROGRAM_NAME = "Program";
	public static final String ATTRIBUTE_FILE_VERSION = "Version";
	
	/**
	 * Elements that will be added to the document.
	 */
	private static final String DEVICE_INFO = "DeviceInfo";
	/**
	 * Device-info child tags; the reader finds each by tag name across the whole document, so each
	 * must stay distinct from every other element name written.
	 */
	private static final String DEVICE_INFO_HARDWARE_VERSION = "HardwareVersion";
	private static final String DEVICE_INFO_SOFTWARE_VERSION_MAIN_CPU = "SoftwareVersionMainCPU";
	private static final String DEVICE_INFO_SOFTWARE_VERSION_SECOND_CPU = "SoftwareVersionSecondCPU";
	private static final String DEVICE_INFO_SOFTWARE_VERSION_THIRD_CPU = "SoftwareVersionThirdCPU";
	private static final String DEVICE_INFO_SOFTWARE_VERSION_FOURTH_CPU = "SoftwareVersionFourthCPU";
	/**
	 * Used both as the device serial-number element and as an attribute on each CPU
	 * software-version element; element lookup by tag name ignores attributes, so the reader still
	 * finds only the device value.
	 */
	private static final String DEVICE_INFO_SERIAL_NUMBER = "SerialNumber";
	private static final String CHANNEL_ONE_DEVICE = "ChannelOneDevice";
	private static final String CHANNEL_TWO_DEVICE = "ChannelTwoDevice";
	private static final String MEASUREMENT_DATE = "MeasurementDate";
	private static final String MAX_FREQUENCY_FILTER = "MaxFrequencyFilter";
	private static final String LOW_PASS_FILTER = "LowPassFilter";
	private static final String HIGH_PASS_FILTER = "HighPassFilter";
	private static final String AMPLIFICATION_CHANNEL_ONE = "AmplificationChannelOne";
	private static final String AMPLIFICATION_CHANNEL_TWO = "AmplificationChannelTwo";
	private static final String TIME_DELAY_VALUE = "TimeDelayValue";
	private static final String TIME_DELAY_POSITION = "TimeDelayPosition";
	private static final String DISTANCE_CHANNEL_ONE = "DistanceChannelOne";
	private static final String DISTANCE_CHANNEL_TWO = "DistanceChannelTwo";
	private static final String AVERAGE_STEPS = "AverageSteps";
	private static final String CORRELATION_SAMPLING_TIME = "CorrelationSamplingTime";
	private static final String NUMBER_OF_CORRELATION_SAMPLES = "NumberOfCorrelationSamples";
	/**
	 * Both value arrays are stored as the text of Arrays.toString plus a Length attribute giving
	 * the element count.
	 */
	private static final String CORRELATION_VALUES = "CorrelationValues";
	private static final String COHERENCE_VALUES = "CoherenceValues";
	/**
	 * Attribute name checked on reading against the number of comma-separated values found in the
	 * element text.
	 */
	private static final String LENGTH = "Length";
	private static final String PIPE_SECTIONS = "PipeSections";
	private static final String PIPE_SECTIONS_ATTRIBUTE_LOCK_MATERIAL_NAME = "LockMaterialName";
	private static final String PIPE_SECTIONS_ATTRIBUTE_ITEMS = "PipeSectionsItems";
	private static final String PIPE_SECTION = "PipeSection";
	private static final String PIPE_SECTION_MATERIAL = "MaterialLanguageKey";
	private static final String PIPE_SECTION_DIAMETER = "DiameterIndex";
	/**
	 * Same text as LENGTH, but used here as an element name inside PipeSection while LENGTH is an
	 * attribute name, and the pipe-section reader matches child nodes by name, so the two do not
	 * collide.
	 */
	private static final String PIPE_SECTION_LENGTH = "Length";
	private static final String PIPE_SECTION_ACOUSTIC_VELOCITY = "AcousticVelocity";
	private static final String CUSTOMER_ADDRESS = "CustomerAddress";
	private static final String CUSTOMER_ADDRESS_NAME = "Name";
	private static final String CUSTOMER_ADDRESS_STREET = "Street";
	private static final String CUSTOMER_ADDRESS_CITY = "City";
	private static final String CUSTOMER_ADDRESS_ZIP_CODE = "ZipCode";
	private static final String CUSTOMER_ADDRESS_COMMENTS = "Comments";
	/**
	 * The tag text differs from the constant name; files hold this value under the tag
	 * DeviceIndex.
	 */
	private static final String DEVICE_MEMORY_INDEX = "DeviceIndex";
	private static final String UNIT_SYSTEM = "UnitSystem";

	/**
	 * Created on the first getInstance call; the class keeps no other field, so all calls share
	 * this one object.
	 */
	private static L400MeasurementWrapperXML instance;

	/**
	 * Synchronized so that two threads making the first call at once cannot create two instances.
	 */
	public static synchronized L400MeasurementWrapperXML getInstance() {
		if (instance == null) {
			instance = new L400MeasurementWrapperXML();
		}
		return instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private L400MeasurementWrapperXML() {}

	/**
	 * Returns the measurement as XML text; humanReadable switches indentation on or off, and
	 * includeXmlDecl decides whether the leading XML declaration is written.
	 */
	public synchronized String writeToXmlString(L400Measurement measurement, boolean humanReadable,
			boolean includeXmlDecl) throws ParserConfigurationException, TransformerException {
		
		// Fails with NullPointerException before any DOM work when there is nothing to write.
		if (measurement == null) {
			throw new NullPointerException();
		}
		
		// Create XML document
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// writeToXml appends the root element, so it needs a fresh document: a DOM document may
		// hold only one root element.
		writeToXml(document, measurement);

		// Transform document to String
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The declared encoding appears in the XML declaration when includeXmlDecl is true; the
		// result is still a Java String, so a caller saving it has to encode it as UTF-8 for that
		// declaration to match the bytes.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		if (humanReadable) {
			// Indenting adds whitespace text nodes between elements; the pipe-section reader skips
			// those because it matches child nodes by name.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} else {
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
		}
		if (!includeXmlDecl) {
			// With "yes" the output starts directly at the root element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		} else {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		}
		StringWriter writer = new StringWriter();
		// Serializes into an in-memory StringWriter; any serialization failure reaches the caller
		// as TransformerException.
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		
		return writer.toString();
	}

	/**
	 * Creates tagName with one text child holding value, appends it under parent, and returns the
	 * new element so callers can add attributes to it.
	 */
	private Element addChildElement(Document document, Element parent, String tagName, String value) {
		Element element = document.createElement(tagName);
		element.appendChild(document.createTextNode(value));
		parent.appendChild(element);
		return element;
	}

	/**
	 * setAttributeNode replaces any attribute of the same name already on the element; returns the
	 * new attribute node.
	 */
	private Attr addAttribute(Document document, Element element, String name, String value) {
		Attr attr = document.createAttribute(name);
		attr.setValue(value);
		element.setAttributeNode(attr);
		return attr;
	}

	/**
	 * Builds the tree in this order: root with attributes, then optional DeviceInfo and
	 * CustomerAddress, then the scalar fields, then the optional arrays and pipe sections. The
	 * reader looks values up by name, so only the order of the PipeSection elements matters on
	 * reading.
	 */
	private synchronized void writeToXml(@NotNull Document document, @NotNull L400Measurement measurement) {
		Attr attr;

		// Add root element: L400Measurement with program name and version attribute
		Element rootElement = document.createElement(L400_MEASUREMENT_START_TAG);
		// These two root attributes are the first thing readFromXmlString checks.
		attr = document.createAttribute(ATTRIBUTE_PROGRAM_NAME);
		attr.setValue(L400_MEASUREMENT_PROGRAM_NAME);
		rootElement.setAttributeNode(attr);
		attr = document.createAttribute(ATTRIBUTE_FILE_VERSION);
		attr.setValue(L400_MEASUREMENT_FILE_VERSION_1_2);
		rootElement.setAttributeNode(attr);
		document.appendChild(rootElement);

		// Add device info elements
		DeviceInfo deviceInfo = measurement.getDeviceInfo();
		// DeviceInfo and CustomerAddress are written only when present, and the reader builds them
		// only when it finds the element, so null comes back as null.
		if (deviceInfo != null) {
			Element deviceInfoElement = document.createElement(DEVICE_INFO);

			addChildElement(document, deviceInfoElement, DEVICE_INFO_HARDWARE_VERSION,
					String.valueOf(deviceInfo.getHardwareVersionDevice()));

			addChildElement(document, deviceInfoElement, DEVICE_INFO_SERIAL_NUMBER,
					String.valueOf(deviceInfo.getSerialNumberDevice()));

			// Each CPU element holds its software version as text and that CPU's serial as a
			// SerialNumber attribute, which the reader fetches with getAttributeValue.
			Element deviceInfoSwMainCPUElement = addChildElement(document, deviceInfoElement,
					DEVICE_INFO_SOFTWARE_VERSION_MAIN_CPU, String.valueOf(deviceInfo.getSwVersionMainCPU()));
			addAttribute(document, deviceInfoSwMainCPUElement, DEVICE_INFO_SERIAL_NUMBER,
					deviceInfo.getSerialMainCPU());

			Element deviceInfoSwSecondCPUElement = addChildElement(document, deviceInfoElement,
					DEVICE_INFO_SOFTWARE_VERSION_SECOND_CPU, String.valueOf(deviceInfo.getSwVersionSecondCPU()));
			addAttribute(document, deviceInfoSwSecondCPUElement, DEVICE_INFO_SERIAL_NUMBER,
					deviceInfo.getSerialSecondCPU());

			Element deviceInfoSwThirdCPUElement = addChildElement(document, deviceInfoElement,
					DEVICE_INFO_SOFTWARE_VERSION_THIRD_CPU, String.valueOf(deviceInfo.getSwVersionThirdCPU()));
			addAttribute(document, deviceInfoSwThirdCPUElement, DEVICE_INFO_SERIAL_NUMBER,
					deviceInfo.getSerialThirdCPU());

			Element deviceInfoSwFourthCPUElement = addChildElement(document, deviceInfoElement,
					DEVICE_INFO_SOFTWARE_VERSION_FOURTH_CPU, String.valueOf(deviceInfo.getSwVersionFourthCPU()));
			addAttribute(document, deviceInfoSwFourthCPUElement, DEVICE_INFO_SERIAL_NUMBER,
					deviceInfo.getSerialFourthCPU());

			// add element to root element
			rootElement.appendChild(deviceInfoElement);
		}
		
		// Add customer address elements
		CustomerAddress customerAddress = measurement.getCustomerAddress();
		if (customerAddress != null) {
			Element customerAddressElement = document.createElement(CUSTOMER_ADDRESS);

			// Address strings are written as they are; an empty string becomes an element without
			// a text child, which getElementValue reads back as an empty string.
			addChildElement(document, customerAddressElement, CUSTOMER_ADDRESS_NAME, customerAddress.getName());

			addChildElement(document, customerAddressElement, CUSTOMER_ADDRESS_STREET, customerAddress.getStreet());

			addChildElement(document, customerAddressElement, CUSTOMER_ADDRESS_CITY, customerAddress.getCity());

			addChildElement(document, customerAddressElement, CUSTOMER_ADDRESS_ZIP_CODE, customerAddress.getZipCode());

			addChildElement(document, customerAddressElement, CUSTOMER_ADDRESS_COMMENTS, customerAddress.getComments());

			// add element to root element
			rootElement.appendChild(customerAddressElement);
		}

		// Add table data elements to root element
		addChildElement(document, rootElement, CHANNEL_ONE_DEVICE, String.valueOf(measurement.getChannelOneDevice()));

		addChildElement(document, rootElement, CHANNEL_TWO_DEVICE, String.valueOf(measurement.getChannelTwoDevice()));

		// The reader parses this text with Long.parseLong, so it has to be a plain integer.
		addChildElement(document, rootElement, MEASUREMENT_DATE, String.valueOf(measurement.getMeasurementDate()));

		addChildElement(document, rootElement, MAX_FREQUENCY_FILTER,  String.valueOf(measurement.getMaxFrequencyFilter()));

		addChildElement(document, rootElement, LOW_PASS_FILTER, String.valueOf(measurement.getLowPassFilter()));

		addChildElement(document, rootElement, HIGH_PASS_FILTER, String.valueOf(measurement.getHighPassFilter()));

		addChildElement(document, rootElement, AMPLIFICATION_CHANNEL_ONE,
				String.valueOf(measurement.getAmplificationChannelOne()));

		addChildElement(document, rootElement, AMPLIFICATION_CHANNEL_TWO,
				String.valueOf(measurement.getAmplificationChannelTwo()));

		// This value and the two channel distances are read back with Float.parseFloat.
		addChildElement(document, rootElement, TIME_DELAY_VALUE, String.valueOf(measurement.getTimeDelayValue()));

		addChildElement(document, rootElement, TIME_DELAY_POSITION, String.valueOf(measurement.getTimeDelayPosition()));

		addChildElement(document, rootElement, DISTANCE_CHANNEL_ONE, String.valueOf(measurement.getDistanceChannelOne()));

		addChildElement(document, rootElement, DISTANCE_CHANNEL_TWO, String.valueOf(measurement.getDistanceChannelTwo()));
		
		addChildElement(document, rootElement, AVERAGE_STEPS, String.valueOf(measurement.getAverageSteps()));
		
		addChildElement(document, rootElement, CORRELATION_SAMPLING_TIME, String.valueOf(measurement.getCorrelationSamplingTime()));
		
		addChildElement(document, rootElement, NUMBER_OF_CORRELATION_SAMPLES, String.valueOf(measurement.getNumberOfCorrelationSamples()));

		addChildElement(document, rootElement, DEVICE_MEMORY_INDEX, String.valueOf(measurement.getDeviceMemoryIndex()));

		addChildElement(document, rootElement, UNIT_SYSTEM, String.valueOf(measurement.getUnitSystem()));

		// Add correlation values
		int[] correlationValues = measurement.getCorrelationValues();
        // Null or empty arrays are left out entirely; the reader turns a missing element into new
        // int[0], so both read back as an empty array.
        if (correlationValues != null && correlationValues.length > 0) {
            // For {3, -1, 7} the text is "[3, -1, 7]" with Length "3"; the reader strips the
            // brackets, splits at commas, trims each token and checks that the count is 3.
            Element corrValuesElement = addChildElement(document, rootElement, CORRELATION_VALUES, Arrays.toString(correlationValues));
            addAttribute(document, corrValuesElement, LENGTH, String.valueOf(correlationValues.length));
        }

		// Add coherence values
		int[] coherenceValues = measurement.getCoherenceValues();
        if (coherenceValues != null && coherenceValues.length > 0) {
            Element corrValuesElement = addChildElement(document, rootElement, COHERENCE_VALUES, Arrays.toString(coherenceValues));
            addAttribute(document, corrValuesElement, LENGTH, String.valueOf(coherenceValues.length));
        }


		// Add pipe sections
		ObservableList<PipeSection> pipeSections = measurement.getPipeSections();
		// Written only for a non-empty list. The PipeSectionsItems count is never read back; the
		// reader counts PipeSection children instead.
		if (pipeSections != null && pipeSections.size() > 0) {
			Element pipeSectionsElement = document.createElement(PIPE_SECTIONS);
			addAttribute(document, pipeSectionsElement,
					PIPE_SECTIONS_ATTRIBUTE_ITEMS, String.valueOf(pipeSections.size()));
			rootElement.appendChild(pipeSectionsElement);
			
			// One PipeSection element per list entry in list order; the reader appends them in
			// document order, so the order survives a round trip.
			for (PipeSection pipeSection : pipeSections) {
				Element pipeSectionElement = document.createElement(PIPE_SECTION);
				
				// Written as the String.valueOf text of the boolean and parsed back with
				// Boolean.parseBoolean, but only for version 1.2 files.
				addAttribute(document, pipeSectionElement,
						PIPE_SECTIONS_ATTRIBUTE_LOCK_MATERIAL_NAME, String.valueOf(pipeSection.isLockMaterialName()));
				pipeSectionsElement.appendChild(pipeSectionElement);

				addChildElement(document, pipeSectionElement, PIPE_SECTION_MATERIAL, 
						pipeSection.getMaterialLanguageKey());

				addChildElement(document, pipeSectionElement, PIPE_SECTION_DIAMETER, 
						String.valueOf(pipeSection.getDiameterIndex()));

				addChildElement(document, pipeSectionElement, PIPE_SECTION_LENGTH, 
						String.valueOf(pipeSection.getLength()));
				
				addChildElement(document, pipeSectionElement, PIPE_SECTION_ACOUSTIC_VELOCITY, 
						String.valueOf(pipeSection.getAcousticVelocity()));
			}
		}
	}

	/**
	 * Parses xmlString and rebuilds the measurement. It checks the root tag first, then Program
	 * and Version, then reads the device info and customer address, then the scalars and arrays,
	 * and finally the pipe sections.
	 */
	public synchronized L400Measurement readFromXmlString(String xmlString) throws ParserConfigurationException, IOException, SAXException,
			NoL400MeasurementFileException {
		// Masurement object to return after construction
		L400Measurement measurement;

		String fileVersion = "";
		
		// Device info object
		DeviceInfo deviceInfo = null;
		
		// Customer address object
		CustomerAddress customerAddress = null;
		
		// Read contents from XML file (no DOCTYPE, so no external entities are resolved)
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// If the parser does not support this feature, setFeature throws
		// ParserConfigurationException, which is passed to the caller.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setEncoding("UTF-8");
		is.setCharacterStream(new StringReader(xmlString));
		// Malformed XML or a DOCTYPE makes parse throw SAXException, which goes to the caller as
		// it is and is not mapped to NoL400MeasurementFileException.
		Document document = builder.parse(is);

		// Check if start tag has been found and file is valid
		NodeList nodeList = document.getElementsByTagName(L400_MEASUREMENT_START_TAG);
		// getElementsByTagName searches the whole tree, so this only checks that the tag exists
		// somewhere; the attribute checks below read the first match.
		if (nodeList == null || nodeList.getLength() <= 0) {
			throw new NoL400MeasurementFileException();
		}

		// Check if version and program name are correct
		try {
			// A missing root attribute fails the equals check rather than throwing.
			String programName = getAttributeValue(document, L400_MEASUREMENT_START_TAG, ATTRIBUTE_PROGRAM_NAME);
			if (!programName.equals(L400_MEASUREMENT_PROGRAM_NAME)) {
				throw new NoL400MeasurementFileException();
			}
			
			fileVersion = getAttributeValue(document, L400_MEASUREMENT_START_TAG, ATTRIBUTE_FILE_VERSION);
			if (!fileVersion.equals(L400_MEASUREMENT_FILE_VERSION_1) 
					&& !fileVersion.equals(L400_MEASUREMENT_FILE_VERSION_1_2)) {
				// The catch below catches this too, so an unsupported version reaches the caller
				// as NoL400MeasurementFileException, the same as a wrong program name.
				throw new L400FileVersionNotSupportedException();
			}
		} catch (Exception ex) {
			throw new NoL400MeasurementFileException();
		}

		// Read information about device
		nodeList = document.getElementsByTagName(DEVICE_INFO);

		// Device fields are read only when a DeviceInfo element exists. A missing child tag makes
		// getElementValue throw NullPointerException, and empty text makes the integer parse throw
		// NumberFormatException.
		if (nodeList != null && nodeList.getLength() > 0) {
			// In document order, the first SerialNumber element is the one directly inside
			// DeviceInfo, because the CPU serials are attributes.
			int deviceSerialNr = getElementValueAsInteger(document, DEVICE_INFO_SERIAL_NUMBER); 
			int deviceHardwareVer = getElementValueAsInteger(document, DEVICE_INFO_HARDWARE_VERSION);
			int deviceMainCPUSoftwareVer = getElementValueAsInteger(document, DEVICE_INFO_SOFTWARE_VERSION_MAIN_CPU);
			String deviceMainCPUSerialNr = getAttributeValue(document, DEVICE_INFO_SOFTWARE_VERSION_MAIN_CPU, DEVICE_INFO_SERIAL_NUMBER); 
			int deviceSecondCPUSoftwareVer = getElementValueAsInteger(document, DEVICE_INFO_SOFTWARE_VERSION_SECOND_CPU);
			String deviceSecondCPUSerialNr = getAttributeValue(document, DEVICE_INFO_SOFTWARE_VERSION_SECOND_CPU, DEVICE_INFO_SERIAL_NUMBER); 
			int deviceThirdCPUSoftwareVer = getElementValueAsInteger(document, DEVICE_INFO_SOFTWARE_VERSION_THIRD_CPU);
			String deviceThirdCPUSerialNr = getAttributeValue(document, DEVICE_INFO_SOFTWARE_VERSION_THIRD_CPU, DEVICE_INFO_SERIAL_NUMBER); 
			int deviceFourthCPUSoftwareVer = getElementValueAsInteger(document, DEVICE_INFO_SOFTWARE_VERSION_FOURTH_CPU);
			String deviceFourthCPUSerialNr = getAttributeValue(document, DEVICE_INFO_SOFTWARE_VERSION_FOURTH_CPU, DEVICE_INFO_SERIAL_NUMBER); 
			
			// The constructor order differs from the read order: device serial, hardware version,
			// the four software versions, then the four CPU serials.
			deviceInfo = new DeviceInfo(deviceSerialNr, deviceHardwareVer,
					deviceMainCPUSoftwareVer, deviceSecondCPUSoftwareVer, deviceThirdCPUSoftwareVer, deviceFourthCPUSoftwareVer,
					deviceMainCPUSerialNr, deviceSecondCPUSerialNr, deviceThirdCPUSerialNr, deviceFourthCPUSerialNr);
		}

		// Read customer address
		nodeList = document.getElementsByTagName(CUSTOMER_ADDRESS);

		// When the element is absent, customerAddress stays null and is passed on as null.
		if (nodeList != null && nodeList.getLength() > 0) {
			String customerName = getElementValue(document, CUSTOMER_ADDRESS_NAME); 
			String customerStreet = getElementValue(document, CUSTOMER_ADDRESS_STREET);
			String customerCity = getElementValue(document, CUSTOMER_ADDRESS_CITY);
			String customerZipCode = getElementValue(document, CUSTOMER_ADDRESS_ZIP_CODE); 
			String customerComments = getElementValue(document, CUSTOMER_ADDRESS_COMMENTS);
			
			customerAddress = new CustomerAddress(customerName, customerStreet,
					customerCity, customerZipCode, customerComments);
		}

		// Read common information from table
		int channelOneDevice = getElementValueAsInteger(document, CHANNEL_ONE_DEVICE);
		// Every scalar here is required: a missing tag throws NullPointerException and empty or
		// non-numeric text throws NumberFormatException, and neither is caught in this method.
		int channelTwoDevice = getElementValueAsInteger(document, CHANNEL_TWO_DEVICE);
		long measurementDate = getElementValueAsLong(document, MEASUREMENT_DATE);
		int maxFrequencyFilter = getElementValueAsInteger(document, MAX_FREQUENCY_FILTER);
		int lowPassFilter = getElementValueAsInteger(document, LOW_PASS_FILTER);
		int highPassFilter = getElementValueAsInteger(document, HIGH_PASS_FILTER);
		int amplificationChannelOne = getElementValueAsInteger(document, AMPLIFICATION_CHANNEL_ONE);
		int amplificationChannelTwo = getElementValueAsInteger(document, AMPLIFICATION_CHANNEL_TWO);
		float timeDelayValue = getElementValueAsFloat(document, TIME_DELAY_VALUE);
		int timeDelayPosition = getElementValueAsInteger(document, TIME_DELAY_POSITION);
		float distanceChannelOne = getElementValueAsFloat(document, DISTANCE_CHANNEL_ONE);
		float distanceChannelTwo = getElementValueAsFloat(document, DISTANCE_CHANNEL_TWO);
		int averageSteps = getElementValueAsInteger(document, AVERAGE_STEPS);
		int samplingTime = getElementValueAsInteger(document, CORRELATION_SAMPLING_TIME);
		int numberOfCorrSamples = getElementValueAsInteger(document, NUMBER_OF_CORRELATION_SAMPLES);
		int deviceMemoryIndex = getElementValueAsInteger(document, DEVICE_MEMORY_INDEX);
		int unitSystem = getElementValueAsInteger(document, UNIT_SYSTEM);
		
		// Construct measurement object
		measurement = L400Measurement.createMeasurement(measurementDate, maxFrequencyFilter, lowPassFilter,
				highPassFilter, amplificationChannelOne, amplificationChannelTwo, timeDelayValue, timeDelayPosition,
				distanceChannelOne, distanceChannelTwo, 
				// The writer leaves out empty value arrays, so a missing element reads as empty.
				document.getElementsByTagName(CORRELATION_VALUES).getLength() == 0 ? new int[0] :
				getElementValueAsIntegerArray(document, CORRELATION_VALUES,
						getAttributeValueAsInteger(document, CORRELATION_VALUES, LENGTH)),
				document.getElementsByTagName(COHERENCE_VALUES).getLength() == 0 ? new int[0] :
				getElementValueAsIntegerArray(document, COHERENCE_VALUES,
						getAttributeValueAsInteger(document, COHERENCE_VALUES, LENGTH)),
				channelOneDevice, channelTwoDevice, averageSteps, samplingTime, numberOfCorrSamples, deviceMemoryIndex, 
				deviceInfo, unitSystem);
		// Set after construction because createMeasurement takes no address; the value may be
		// null.
		measurement.setCustomerAddress(customerAddress);
		
		// Parsed pipe sections are added to the list returned here.
		ObservableList<PipeSection> pipeSections = measurement.getPipeSections();
		
		nodeList = document.getElementsByTagName(PIPE_SECTIONS);

		if (nodeList != null && nodeList.getLength() > 0) {
			// Get list of pipe sections
			Element pipeSectionElement = (Element)nodeList.item(0);
			NodeList pipeSectionData = pipeSectionElement.getChildNodes();
        	
        	for (int i = 0; i < pipeSectionData.getLength(); i++) {
                Node node = pipeSectionData.item(i);
                if (node.getNodeName().equals(PIPE_SECTION)) {
                	// Get pipe section parameter for one section
                	NodeList pipeSectionParameter = node.getChildNodes();
                	
                	// Create variables
                	String pipeSectionMaterial = "";
                	// These start values mark a field as not yet seen; a section missing any of
                	// the four fields, or with empty material text, is dropped without failing the
                	// read.
                	float pipeSectionLength = -100000000.0f;
                	int pipeSectionDiameter = -99999999;
                	int pipeSectionAcousticVelocity = -99999999;
                	boolean lockMaterialName = false;
                	
                	// Get attribute: LockMaterialName (only present in file version 1.2)
                	if (fileVersion.equalsIgnoreCase(L400_MEASUREMENT_FILE_VERSION_1_2)) {
                    	// getNamedItem returns null when the attribute is absent, so a version 1.2
                    	// PipeSection without LockMaterialName ends in NullPointerException.
                    	lockMaterialName = getAttributeValueAsBoolean(node,
                    			PIPE_SECTIONS_ATTRIBUTE_LOCK_MATERIAL_NAME);
                	}
                	
                	
                	for (int j = 0; j < pipeSectionParameter.getLength(); j++) {
            			Node pipeSectionNode = pipeSectionParameter.item(j);
                    	
                    	if (pipeSectionNode.getNodeName().equals(PIPE_SECTION_MATERIAL)) {
                        	pipeSectionMaterial = pipeSectionNode.getTextContent();
                        	
                    	} else if (pipeSectionNode.getNodeName().equals(PIPE_SECTION_DIAMETER)) {
                        	// Non-numeric text in any pipe-section number throws
                        	// NumberFormatException out of this method.
                        	pipeSectionDiameter = Integer.parseInt(pipeSectionNode.getTextContent());
                   			
                		} else if (pipeSectionNode.getNodeName().equals(PIPE_SECTION_LENGTH)) {
                			pipeSectionLength = Float.parseFloat(pipeSectionNode.getTextContent()); 
			
                		} else if (pipeSectionNode.getNodeName().equals(PIPE_SECTION_ACOUSTIC_VELOCITY)) {
                			pipeSectionAcousticVelocity = Integer.parseInt(pipeSectionNode.getTextContent());
                		}
            		}
                	
                	// Add pipe section to measurement object
                	if (!pipeSectionMaterial.isEmpty() && pipeSectionLength != -100000000.0f 
                			&& pipeSectionDiameter != -99999999 
                			&& pipeSectionAcousticVelocity != -99999999) {
                		// The constructor takes length before diameter, which is the reverse of
                		// the element order in the XML.
                		pipeSections.add(new PipeSection(pipeSectionMaterial, pipeSectionLength,
                				pipeSectionDiameter, pipeSectionAcousticVelocity, lockMaterialName));
                	}
                }
            }
		}

		return measurement;
	}

	/**
	 * Returns the value of the first child of the first element named tagName anywhere in the
	 * document; if no such element exists, item(0) is null and the call throws
	 * NullPointerException.
	 */
	private String getElementValue(Document document, String tagName) {
		// An element with empty text has no child node
		Node textNode = document.getElementsByTagName(tagName).item(0).getFirstChild();
		return textNode != null ? textNode.getNodeValue() : "";
	}

	/**
	 * For "[10, 20]" with arrayLength 2 the result is {10, 20}; a negative length, or a length
	 * that differs from the token count, throws IllegalArgumentException naming the tag.
	 */
	private int[] getElementValueAsIntegerArray(Document document, String tagName, int arrayLength) {
		String strValues = getElementValue(document, tagName);
		strValues = strValues.replace("[", "").replace("]", "");

		// Split String at ',' and get numbers
		StringTokenizer token = new StringTokenizer(strValues, ",");
		// countTokens is taken before any token is consumed, so it is the full count; checking it
		// first means the loop fills exactly arrayLength slots. Consecutive commas yield no empty
		// token.
		if (arrayLength < 0 || arrayLength != token.countTokens()) {
			throw new IllegalArgumentException("Length of " + tagName + " does not match number of values");
		}

		// Create new array to store correlation or coherence values in
		int[] outValues = new int[arrayLength];
		int i = 0;

		while (token.hasMoreTokens()) {
			// trim removes the space that Arrays.toString puts after each comma, which
			// Integer.parseInt would reject.
			outValues[i] = Integer.parseInt(token.nextToken().trim());
			i++;
		}

		return outValues;
	}

	/**
	 * This and the next two helpers throw NumberFormatException for empty or non-numeric text.
	 */
	private int getElementValueAsInteger(Document document, String tagName) {
		return Integer.parseInt(getElementValue(document, tagName));
	}
	
	private long getElementValueAsLong(Document document, String tagName) {
		return Long.parseLong(getElementValue(document, tagName));
	}

	private float getElementValueAsFloat(Document document, String tagName) {
		return Float.parseFloat(getElementValue(document, tagName));
	}
	
	/**
	 * Casts the first element named tagName; if no element has that name, the getAttribute call
	 * throws NullPointerException. Per the DOM API, a missing attribute yields an empty string.
	 */
	private String getAttributeValue(Document document, String tagName, String attributeName) {
		return ((Element) document.getElementsByTagName(tagName).item(0)).getAttribute(attributeName);
	}

	/**
	 * A missing or non-numeric attribute makes Integer.parseInt throw NumberFormatException.
	 */
	private int getAttributeValueAsInteger(Document document, String tagName, String attributeName) {
		return Integer.parseInt(getAttributeValue(document, tagName, attributeName));
	}

	/**
	 * parseBoolean gives true only for "true" in any letter case; any other text gives false.
	 */
	private boolean getAttributeValueAsBoolean(Node node, String attributeName) {
		return Boolean.parseBoolean(node.getAttributes().getNamedItem(attributeName).getNodeValue());
	}
}
