// Stands in for FME, which can't be had here: runs one translation, a writer then a reader named in a mapping file.
package standin.fme;

import COM.safe.fme.pluginbuilder.IFMEReader;
import COM.safe.fme.pluginbuilder.IFMEReaderCreator;
import COM.safe.fme.pluginbuilder.IFMEWriter;
import COM.safe.fme.pluginbuilder.IFMEWriterCreator;
import COM.safe.fmeobjects.IFMEFeature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

/**
 * Arguments: the mapping file and the feature file (paths relative to the working directory).
 * The mapping file names the plug-ins in lines "WRITER <creator class> <type name> <keyword>" and
 * "READER <creator class> <type name> <keyword>"; its other lines are the plug-ins' keywords and DEF lines.
 * The feature file holds one feature a line: "<feature type> <name>=<value> ... | <WKT> | <coordinate system>",
 * the last two parts optional, double quotes around a value with spaces, '#' starting a comment.
 * The features read back are printed in the same form, after "schema" or "feature".
 */
public class Host
{
	public static void main(String[] args) throws Exception
	{
		String mappingPath = args.length > 0 ? args[0] : "stubs/example/mapping.fme";
		String featurePath = args.length > 1 ? args[1] : "stubs/example/features.txt";
		List<List<String>> lines = MappingFile.parse(Files.readString(Path.of(mappingPath)));
		List<String> writerLine = plugin(lines, "WRITER");
		List<String> readerLine = plugin(lines, "READER");

		LogFile logFile = new LogFile();
		CoordSysManager coordSysManager = new CoordSysManager();
		Session session = new Session();

		MappingFile writerMapping = new MappingFile(writerLine.get(3), lines);
		IFMEWriterCreator writerCreator = (IFMEWriterCreator) Class.forName(writerLine.get(1)).getDeclaredConstructor().newInstance();
		IFMEWriter writer = writerCreator.createWriter(writerMapping, logFile, coordSysManager, session, writerLine.get(2), writerLine.get(3));
		writer.open(new ArrayList<String>(List.of(writerMapping.fetchKeywordValue("_DATASET"))));
		int written = 0;
		for (String line : Files.readAllLines(Path.of(featurePath)))
		{
			IFMEFeature feature = parseFeature(line);
			if (feature != null)
			{
				writer.write(feature);
				written++;
			}
		}
		writer.close();
		System.out.println("wrote " + written + " features through " + writerLine.get(2) + " (" + writerLine.get(3) + ")");

		MappingFile readerMapping = new MappingFile(readerLine.get(3), lines);
		IFMEReaderCreator readerCreator = (IFMEReaderCreator) Class.forName(readerLine.get(1)).getDeclaredConstructor().newInstance();
		IFMEReader reader = readerCreator.createReader(readerMapping, logFile, coordSysManager, session, readerLine.get(2), readerLine.get(3));
		ArrayList<String> dataset = new ArrayList<String>(List.of(readerMapping.fetchKeywordValue("_DATASET")));
		System.out.println("reading through " + readerLine.get(2) + " (" + readerLine.get(3) + ")");
		reader.open(dataset);
		IFMEFeature feature;
		while ((feature = reader.readSchema(new Feature())) != null)
			System.out.println("schema " + describe(feature));
		// readSchema uses up the reader's list of feature types, so the reader is opened again for the features.
		reader.close();
		reader.open(dataset);
		int read = 0;
		while ((feature = reader.read(new Feature())) != null)
		{
			System.out.println("feature " + describe(feature));
			read++;
		}
		reader.close();
		System.out.println("read " + read + " features");
	}

	private static List<String> plugin(List<List<String>> lines, String kind)
	{
		for (List<String> line : lines)
			if (line.get(0).equals(kind) && line.size() == 4)
				return line;
		throw new IllegalArgumentException("The mapping file has no line " + kind + " <creator class> <type name> <keyword>");
	}

	/** A feature from a line of the feature file, null for a blank or comment line. */
	private static IFMEFeature parseFeature(String line) throws Exception
	{
		String[] parts = line.split("\\|");
		List<List<String>> tokens = MappingFile.parse(parts[0]);
		if (tokens.isEmpty())
			return null;
		Feature feature = new Feature();
		feature.setFeatureType(tokens.get(0).get(0));
		for (String pair : tokens.get(0).subList(1, tokens.get(0).size()))
		{
			int equals = pair.indexOf('=');
			feature.setStringAttribute(pair.substring(0, equals), pair.substring(equals + 1));
		}
		if (parts.length > 1 && !parts[1].isBlank())
			feature.importGeometryFromOGCWKB(new WKBWriter(3).write(new WKTReader().read(parts[1].trim())));
		if (parts.length > 2)
			feature.setCoordSys(parts[2].trim());
		return feature;
	}

	/** The feature in the feature file's form: type, attributes, then geometry as WKT and coordinate system when there are. */
	private static String describe(IFMEFeature feature) throws Exception
	{
		StringBuilder text = new StringBuilder(feature.getFeatureType());
		ArrayList<String> names = new ArrayList<String>();
		feature.getAllAttributeNames(names);
		for (String name : names)
		{
			String value = feature.getStringAttribute(name);
			text.append(' ').append(name).append('=').append(value == null ? "<null>" : value.contains(" ") ? '"' + value + '"' : value);
		}
		byte[] wkb = feature.exportGeometryToOGCWKB();
		String coordSys = feature.getCoordSys();
		if (wkb != null || !coordSys.isEmpty())
			text.append(" | ").append(wkb == null ? "" : new WKTWriter(3).write(new WKBReader().read(wkb)));
		if (!coordSys.isEmpty())
			text.append(" | ").append(coordSys);
		return text.toString();
	}
}
