package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.IFMEReader;
import COM.safe.fme.pluginbuilder.IFMEWriter;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMELogFile;
import standin.fme.CoordSysManager;
import standin.fme.Feature;
import standin.fme.MappingFile;
import standin.fme.Session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

/* Drives the plug-in as FME does, through its creators, the FME stand-in and the Ingres stand-in */
final class Harness
{
	static final String SPATIAL = "com.dornenor.ingres.ingres";
	static final String NON_SPATIAL = "com.dornenor.ingres.ingres_db";
	static final String VECTORWISE = "com.dornenor.ingres.vectorwise";

	private static final AtomicInteger databases_ = new AtomicInteger();

	/** Each message logged, as "<severity> <message>" */
	static final List<String> log = new ArrayList<String>();
	static final IFMELogFile LOG = (message, severity) -> log.add(severity + " " + message);
	static final CoordSysManager COORDS = new CoordSysManager();
	static final Session SESSION = new Session();

	/** A fresh database of the Ingres stand-in */
	static String database()
	{
		return "test" + databases_.incrementAndGet();
	}

	/** The mapping file of keyword INGRES: the lines given first, as they win over the defaults */
	static MappingFile mapping(String database, String lines)
	{
		return new MappingFile("INGRES", MappingFile.parse(lines + "\nINGRES_DATASET " + database
			+ "\nINGRES_SERVER localhost:II7\nINGRES_USER_NAME ingres\nINGRES_PASSWORD ingres\nINGRES_WRITER_MODE INSERT"
			+ "\nINGRES_SPATIAL_COLUMN_NAME geom\nINGRES_BATCH_INSERTS YES\nINGRES_TRANSACTION_INTERVAL 1000"
			+ "\nINGRES_START_TRANSACTION 0\nINGRES_GENERIC_GEOMETRY NO"));
	}

	static IFMEWriter writer(String typeName, String database, String lines) throws Exception
	{
		IFMEWriter writer = new ingres_db().createWriter(mapping(database, lines), LOG, COORDS, SESSION, typeName, "INGRES");
		writer.open(new ArrayList<String>(List.of(database)));
		return writer;
	}

	/** A reader opened on the database, with the IDs or other name/value pairs given */
	static IFMEReader reader(String typeName, String database, String lines, String... pairs) throws Exception
	{
		IFMEReader reader = new ingres_db().createReader(mapping(database, lines), LOG, COORDS, SESSION, typeName, "INGRES");
		ArrayList<String> input = new ArrayList<String>(List.of(database));
		input.addAll(Arrays.asList(pairs));
		reader.open(input);
		return reader;
	}

	/** Writes the features, then closes the writer */
	static void write(IFMEWriter writer, IFMEFeature... features) throws Exception
	{
		for (IFMEFeature feature : features)
			writer.write(feature);
		writer.close();
	}

	/** A feature with its attributes as name/value pairs, and a geometry in EPSG:4326 unless wkt is null */
	static Feature feature(String featureType, String wkt, String... attributes) throws Exception
	{
		Feature feature = new Feature();
		feature.setFeatureType(featureType);
		for (int i = 0; i + 1 < attributes.length; i += 2)
			feature.setStringAttribute(attributes[i], attributes[i + 1]);
		if (wkt != null)
		{
			feature.importGeometryFromOGCWKB(new WKBWriter().write(new WKTReader().read(wkt)));
			feature.setCoordSys("EPSG:4326");
		}
		return feature;
	}

	static String wkt(IFMEFeature feature) throws Exception
	{
		return feature.getGeometry() == null ? null : new WKTWriter().write(new WKBReader().read(feature.exportGeometryToOGCWKB()));
	}

	/** Every feature read until null, a new feature for each call */
	static List<IFMEFeature> readAll(IFMEReader reader, boolean schema) throws Exception
	{
		List<IFMEFeature> features = new ArrayList<IFMEFeature>();
		IFMEFeature feature;
		while ((feature = schema ? reader.readSchema(new Feature()) : reader.read(new Feature())) != null)
			features.add(feature);
		return features;
	}

	/** A constraint feature: the search type, its geometry or null, then attributes as name/value pairs */
	static Feature constraint(String searchType, String wkt, String... attributes) throws Exception
	{
		Feature feature = feature("", wkt, attributes);
		feature.setStringAttribute("fme_search_type", searchType);
		return feature;
	}

	/** Runs the statements on the database through a plain connection, for set-up */
	static void execute(String database, String... statements) throws Exception
	{
		try (Connection connection = connect(database); Statement statement = connection.createStatement())
		{
			for (String sql : statements)
				statement.execute(sql);
		}
	}

	/** A plain connection to the Ingres stand-in, for set-up and checks */
	static Connection connect(String database) throws Exception
	{
		Connection connection = DriverManager.getConnection("jdbc:ingres://localhost:II7/" + database, "ingres", "ingres");
		connection.setAutoCommit(true);
		return connection;
	}
}
