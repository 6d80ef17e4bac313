/*
 * Exercises the reader end to end through Harness: fresh databases are filled by plain SQL, read
 * with the spatial, non-spatial and vectorwise readers, and checked through the features they
 * return. The tests cover the schema and feature reads, each search type set through
 * setConstraints, the join cache, the version gate, value formats by type, generic geometry
 * columns, the geometry visitor's text and extractWKB. Some tests change process-wide state, a
 * system property or the default Locale, and restore it in finally so that the other tests are not
 * affected.
 */
package com.dornenor.ingres;

import static com.dornenor.ingres.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import COM.safe.fme.pluginbuilder.IFMEReader;
import COM.safe.fmeobjects.IFMEFeature;
import standin.fme.Feature;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

class ReaderTest
{
	/**
	 * This coordinate-system text is stored under SRID 9001 for parcels, and reads are expected to
	 * give it back unchanged.
	 */
	private static final String WKT = "PROJCS[\"Local grid\",GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]]]]";

	/** A database with points (EPSG:4326), parcels (a WKT coordinate system, an OID column) and notes (no geometry) */
	private static String tables() throws Exception
	{
		// Each call makes a new database, so no test sees rows written by another.
		String database = database();
		execute(database, "CREATE TABLE points (id INTEGER, name VARCHAR(20), geom POINT SRID 4326)",
			"INSERT INTO points VALUES (1, 'a', 'SRID=4326;POINT (1 2)'), (2, 'b', 'SRID=4326;POINT (3 4)'), (3, 'c', 'SRID=4326;POINT (5 6)')",
			"INSERT INTO spatial_ref_sys (srid, srtext) VALUES (9001, '" + WKT + "')",
			"CREATE TABLE parcels (pid BIGINT GENERATED ALWAYS AS IDENTITY, geom POLYGON SRID 9001)",
			"INSERT INTO parcels (geom) VALUES ('SRID=9001;POLYGON ((0 0, 0 1, 1 1, 0 0))')",
			"CREATE TABLE notes (id INTEGER, txt VARCHAR(10))",
			"INSERT INTO notes VALUES (7, 'seven')");
		return database;
	}

	private static List<String> values(List<IFMEFeature> features, String attribute) throws Exception
	{
		List<String> values = new ArrayList<String>();
		for (IFMEFeature feature : features)
			values.add(feature.getStringAttribute(attribute));
		return values;
	}

	private static List<String> attributes(IFMEFeature feature, String... names) throws Exception
	{
		List<String> values = new ArrayList<String>();
		for (String name : names)
			values.add(feature.getStringAttribute(name));
		return values;
	}

	@Test
	void spatialReadGivesSchemaThenFeatures() throws Exception
	{
		String database = tables();
		List<IFMEFeature> schema = readAll(reader(SPATIAL, database, "INGRES_DEF points\nINGRES_DEF notes"), true);
		assertEquals(List.of("points", "notes"), schema.stream().map(IFMEFeature::getFeatureType).collect(Collectors.toList()));
		// The first geometry entry is ingres_null, followed by the column's own geometry type;
		// notes has no geometry column and so has only ingres_null.
		assertEquals(List.of("int4", "varchar(20)", "ingres_null", "ingres_point"), attributes(schema.get(0), "id", "name", "fme_geometry{0}", "fme_geometry{1}"));
		assertEquals("ingres_null", schema.get(1).getStringAttribute("fme_geometry{0}"));
		assertNull(schema.get(1).getStringAttribute("fme_geometry{1}"));

		List<IFMEFeature> features = readAll(reader(SPATIAL, database, "INGRES_DEF points"), false);
		assertEquals(List.of("1", "2", "3"), values(features, "id"));
		assertEquals(List.of("a", "b", "c"), values(features, "name"));
		IFMEFeature second = features.get(1);
		assertEquals("POINT (3 4)", wkt(second));
		assertEquals("EPSG:4326", second.getCoordSys());
		assertEquals("ingres_point", second.getStringAttribute("ingres_type"));
		assertFalse(second.attributeExists("_ogc_do_not_simplify_single_item_collections_"));
		// A non-EPSG SRID comes back as a coordinate system whose OGC definition is the stored
		// WKT.
		assertEquals(WKT, COORDS.getCoordSysAsOGCDef(readAll(reader(SPATIAL, database, "INGRES_DEF parcels"), false).get(0).getCoordSys()));

		// The "+ID" pair restricts the read to notes, even though the DEF line names points.
		List<IFMEFeature> named = readAll(reader(SPATIAL, database, "INGRES_DEF points", "+ID", "notes"), false);
		assertEquals(1, named.size());
		assertEquals("notes", named.get(0).getFeatureType());
		assertEquals("seven", named.get(0).getStringAttribute("txt"));
		assertNull(named.get(0).getGeometry());
		// An additional dataset name in the input must not change the result.
		assertEquals(1, readAll(reader(SPATIAL, database, "INGRES_DEF points", database, "+ID", "notes"), false).size());
	}

	@Test
	void retrieveAllTableNames() throws Exception
	{
		String database = tables();
		// The spatial reader lists only tables that have a geometry column, and those schema
		// features carry no attributes.
		List<IFMEFeature> spatial = readAll(reader(SPATIAL, database, "", "RETRIEVE_ALL_TABLE_NAMES", "YES"), true);
		assertEquals(Set.of("points", "parcels"), spatial.stream().map(IFMEFeature::getFeatureType).collect(Collectors.toSet()));
		ArrayList<String> names = new ArrayList<String>();
		spatial.get(0).getAllAttributeNames(names);
		assertEquals(List.of(), names);

		// The non-spatial reader lists every table, notes included.
		List<IFMEFeature> all = readAll(reader(NON_SPATIAL, database, "", "RETRIEVE_ALL_TABLE_NAMES", "YES"), true);
		assertEquals(Set.of("points", "parcels", "notes"), all.stream().map(IFMEFeature::getFeatureType).collect(Collectors.toSet()));
	}

	@Test
	void olderIngresOnlyForTheNonSpatialReader() throws Exception
	{
		String database = tables();
		System.setProperty("ingres.standin.version", "9.4");
		try
		{
			assertEquals(3, readAll(reader(NON_SPATIAL, database, "INGRES_DEF points"), false).size());
			// The reader's type name is upper-cased here to show that the version check does not
			// depend on the case of the name.
			Exception refused = assertThrows(Exception.class, () -> reader(SPATIAL.toUpperCase(), database, "INGRES_DEF points"));
			assertTrue(refused.getMessage().startsWith("You must use Ingres 10.1 or newer for Ingres Spatial reader"));
			System.setProperty("ingres.standin.version", "10.0");
			// 10.0 is still refused, so the limit lies above 10.0.
			assertThrows(Exception.class, () -> reader(SPATIAL, database, "INGRES_DEF points"));
		}
		finally
		{
			System.clearProperty("ingres.standin.version");
		}
	}

	@Test
	void allFeaturesWithWhere() throws Exception
	{
		IFMEReader reader = reader(SPATIAL, tables(), "");
		reader.setConstraints(constraint("fme_all_features", null, "fme_feature_type{0}", "points", "fme_where", "id > 1"));
		// The where clause removes id 1.
		assertEquals(List.of("2", "3"), values(readAll(reader, false), "id"));
	}

	@Test
	void envelopeIntersects() throws Exception
	{
		IFMEReader reader = reader(SPATIAL, tables(), "");
		// Also where numbers are written with a decimal comma
		Locale locale = Locale.getDefault();
		// Under a German default Locale, decimals format with a comma, so this checks that the
		// envelope numbers reach the SQL in a locale-independent form.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			// The where clause is taken whole, and a table without geometry is read with it alone
			reader.setConstraints(constraint("fme_envelope_intersects", "LINESTRING (0.5 1, 3.5 6)", "fme_feature_type{0}", "points", "fme_feature_type{1}", "notes",
				"fme_where", "id = 2 OR id = 3 OR id = 7"));
			// The envelope spans x 0.5 to 3.5 and y 1 to 6, which excludes id 3 at (5 6) even
			// though it passes the where clause; notes has no geometry and is filtered by the
			// where clause alone, so id 7 passes.
			assertEquals(List.of("2", "7"), values(readAll(reader, false), "id"));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	void metadata() throws Exception
	{
		String database = tables();
		execute(database, "CREATE TABLE spot (geom MULTIPOINT SRID 4326)",
			"INSERT INTO spot VALUES ('SRID=4326;MULTIPOINT ((5 6))')");
		IFMEReader reader = reader(SPATIAL, database, "");
		reader.setConstraints(constraint("fme_metadata", null, "fme_feature_type{0}", "points", "fme_feature_type{1}", "parcels", "fme_feature_type{2}", "notes",
			"fme_feature_type{3}", "spot"));
		List<IFMEFeature> features = readAll(reader, false);
		assertEquals(4, features.size());
		// A multipoint holding a single point reports as fme_point, and its extents collapse to
		// that point.
		assertEquals(List.of("5.0", "6.0", "5.0", "6.0", "fme_point"), attributes(features.get(3), "fme_min_x", "fme_min_y", "fme_max_x", "fme_max_y", "fme_geometry{0}"));

		IFMEFeature points = features.get(0);
		// The extents cover all three points, from (1 2) to (5 6).
		assertEquals(List.of("1.0", "2.0", "5.0", "6.0"), attributes(points, "fme_min_x", "fme_min_y", "fme_max_x", "fme_max_y"));
		assertEquals("3", points.getStringAttribute("fme_num_entries"));
		assertEquals("2", points.getStringAttribute("fme_dimension"));
		assertEquals("fme_point", points.getStringAttribute("fme_geometry{0}"));
		assertEquals("EPSG:4326", points.getStringAttribute("fme_coordinate_system"));
		assertEquals("yes", points.getStringAttribute("fme_contains_spatial_column"));
		assertFalse(points.attributeExists("fme_feature_identifier"));

		IFMEFeature parcels = features.get(1);
		assertEquals(WKT, COORDS.getCoordSysAsOGCDef(parcels.getStringAttribute("fme_coordinate_system")));
		// The identity column pid is reported as the feature identifier, and a polygon column
		// reports as fme_area.
		assertEquals("pid", parcels.getStringAttribute("fme_feature_identifier"));
		assertEquals("fme_area", parcels.getStringAttribute("fme_geometry{0}"));

		IFMEFeature notes = features.get(2);
		assertEquals("no", notes.getStringAttribute("fme_contains_spatial_column"));
		assertEquals("fme_no_geom", notes.getStringAttribute("fme_geometry{0}"));
		// A table with no geometry has no extents.
		assertFalse(notes.attributeExists("fme_min_x"));
	}

	@Test
	void executeSql() throws Exception
	{
		IFMEReader reader = reader(SPATIAL, tables(), "");
		String sql = "SELECT id, geom FROM points WHERE id >= 2";
		reader.setConstraints(constraint("fme_execute_sql", null, "fme_sql_statement", sql));
		List<IFMEFeature> features = readAll(reader, false);
		assertEquals(List.of("2", "3"), values(features, "id"));
		assertEquals("POINT (3 4)", wkt(features.get(0)));
		assertEquals("ingres_point", features.get(0).getStringAttribute("ingres_type"));
		// The feature type of an SQL result is the statement text itself.
		assertEquals(sql, features.get(0).getFeatureType());
	}

	@Test
	void dbJoinCachesByKey() throws Exception
	{
		String database = tables();
		// A join reads its own table only, not the tables the reader was opened on
		IFMEReader reader = reader(SPATIAL, database, "INGRES_DEF points\nINGRES_DEF notes");
		Feature join = constraint("fme_db_join", null, "fme_feature_type{0}", "points", "fme_key_columns{0}", "id", "fme_key_values{0}", "2",
			"fme_select_columns{0}", "name");
		reader.setConstraints(join);
		List<IFMEFeature> rows = readAll(reader, false);
		assertEquals(List.of("b"), values(rows, "name"));
		// Only the selected column is returned, not the key column.
		assertFalse(rows.get(0).attributeExists("id"));
		// Features read under a later constraint are not cached for the join
		reader.setConstraints(constraint("fme_all_features", null, "fme_feature_type{0}", "points"));
		assertEquals(3, readAll(reader, false).size());

		execute(database, "DELETE FROM points", "CREATE TABLE twin (id INTEGER, name VARCHAR(20))");
		reader.setConstraints(join);
		// The rows have been deleted, so "b" can only come from the cache built by the first join;
		// the later fme_all_features read must not have filled it.
		assertEquals(List.of("b"), values(readAll(reader, false), "name"));
		reader.setConstraints(join);
		assertEquals(List.of("b"), values(readAll(reader, false), "name"));
		reader.setConstraints(constraint("fme_db_join", null, "fme_feature_type{0}", "points", "fme_key_columns{0}", "id", "fme_key_values{0}", "3",
			"fme_select_columns{0}", "name"));
		// Key 3 was never read through a join, so after the delete it finds nothing.
		assertEquals(List.of(), readAll(reader, false));
		// The same key value on another table, key column or selected column is another join
		for (String[] other : new String[][] { { "twin", "id", "name" }, { "points", "name", "name" }, { "points", "id", "id" } })
		{
			reader.setConstraints(constraint("fme_db_join", null, "fme_feature_type{0}", other[0], "fme_key_columns{0}", other[1], "fme_key_values{0}", "2",
				"fme_select_columns{0}", other[2]));
			// Each variant changes one of table, key column or selected column and finds nothing,
			// which shows that all three are part of the cache key together with the key value.
			assertEquals(List.of(), readAll(reader, false), other[0]);
		}
	}

	@Test
	void properties() throws Exception
	{
		IFMEReader reader = reader(SPATIAL, database(), "");
		ArrayList<String> values = new ArrayList<String>();
		// Values come in pairs of a property name and its value.
		assertTrue(reader.getProperties("fme_search_type", values));
		assertEquals(List.of("fme_search_type", "fme_all_features", "fme_search_type", "fme_envelope_intersects", "fme_search_type", "fme_metadata",
			"fme_search_type", "fme_execute_sql", "fme_search_type", "fme_db_join"), values);
		assertTrue(reader.getProperties("fme_db_join", values));
		assertEquals(List.of("fme_db_join", "fme_feature_type", "fme_db_join", "fme_select_columns", "fme_db_join", "fme_key_columns",
			"fme_db_join", "fme_key_values"), values);
		assertTrue(reader.getProperties("*", values));
		// 56 values make 28 pairs; the first 10 values are the five search types, and the sublist
		// checks the 19 pairs after them.
		assertEquals(56, values.size());
		assertEquals(List.of("fme_all_features", "fme_feature_type", "fme_all_features", "fme_where", "fme_all_features", "fme_type",
			"fme_envelope_intersects", "fme_feature_type", "fme_envelope_intersects", "fme_where", "fme_envelope_intersects", "fme_type",
			"fme_metadata", "fme_geometry", "fme_metadata", "fme_contains_spatial_column", "fme_metadata", "fme_dimension",
			"fme_metadata", "fme_min_x", "fme_metadata", "fme_max_x", "fme_metadata", "fme_min_y", "fme_metadata", "fme_max_y",
			"fme_metadata", "fme_feature_identifier", "fme_metadata", "fme_feature_type", "fme_metadata", "fme_num_entries",
			"fme_metadata", "fme_extents", "fme_metadata", "fme_coordinate_system", "fme_execute_sql", "fme_sql_statement"), values.subList(10, 48));
		// An unsupported search type yields false.
		assertFalse(reader.getProperties("fme_nearest", values));
	}

	@Test
	void vectorwiseReaderSkipsTheVersionCheck() throws Exception
	{
		String database = tables();
		// The same 9.4 version that the spatial reader refuses is accepted here.
		System.setProperty("ingres.standin.version", "9.4");
		try
		{
			IFMEReader reader = new vectorwise().createReader(mapping(database, "INGRES_DEF notes"), LOG, COORDS, SESSION, VECTORWISE, "INGRES");
			reader.open(new ArrayList<String>(List.of(database)));
			assertEquals(List.of("7"), values(readAll(reader, false), "id"));
		}
		finally
		{
			System.clearProperty("ingres.standin.version");
		}
	}

	@Test
	void visitorWritesIngresText() throws Exception
	{
		ingresGeometryVisitor visitor = new ingresGeometryVisitor(SESSION.getGeometryTools(), SESSION);
		String[][] cases =
		{
			{ "POINT Z (1.5 2 3)", "ingres_point 1.5 2.0 3.0 END" },
			{ "LINESTRING (0 0, 1 2)", "ingres_line 2 0.0 0.0 1.0 2.0 END" },
			{ "POLYGON ((0 0, 0 4, 4 0, 0 0), (1 1, 1 2, 2 1, 1 1))", "ingres_donut ingres_polygon ingres_line 2 0.0 0.0 0.0 4.0 4.0 0.0 0.0 0.0 END END "
				+ "ingres_polygon ingres_line 2 1.0 1.0 1.0 2.0 2.0 1.0 1.0 1.0 END END END" },
			{ "MULTIPOINT ((1 2), (3 4))", "ingres_multipoint ingres_point 1.0 2.0 END ingres_point 3.0 4.0 END END" },
			{ "GEOMETRYCOLLECTION (POINT (1 2), LINESTRING (0 0, 1 2))", "ingres_aggregate ingres_point 1.0 2.0 END ingres_line 2 0.0 0.0 1.0 2.0 END END" }
		};
		for (String[] c : cases)
		{
			Feature feature = new Feature();
			// A writer of dimension 3 keeps Z, so the point is expected to print three
			// coordinates.
			feature.importGeometryFromOGCWKB(new WKBWriter(3).write(new WKTReader().read(c[0])));
			feature.getGeometry().acceptGeometryVisitor(visitor);
			// Polygons with holes come out as ingres_donut, listing the outer ring and then each
			// hole as its own polygon, and collections come out as ingres_aggregate.
			assertEquals(c[1], visitor.getGeomString());
		}
	}

	@Test
	void abortCloses() throws Exception
	{
		IFMEReader reader = reader(SPATIAL, tables(), "INGRES_DEF points");
		assertNotNull(reader.read(new Feature()));
		reader.abort();
		// After abort a plain read fails, but setting new constraints lets the reader read all
		// three rows again.
		assertThrows(Exception.class, () -> reader.read(new Feature()));
		reader.setConstraints(constraint("fme_all_features", null, "fme_feature_type{0}", "points"));
		assertEquals(3, readAll(reader, false).size());
	}

	@Test
	void readSchemaTypesAreTheWriterTypes() throws Exception
	{
		String database = database();
		String types = "a int1 b int2 c int4 d int8 e float4 f float8 g char(3) h varchar(10) i number(10,2) j longvarchar k longbyte l byte(4) "
			+ "m varbyte(8) n timestamp o time p date q bool";
		// A single feature is enough to create the table, whose columns come from the DEF line.
		write(writer(NON_SPATIAL, database, "INGRES_DEF alltypes " + types), feature("alltypes", null, "a", "1"));
		IFMEFeature schema = readAll(reader(NON_SPATIAL, database, "INGRES_DEF alltypes"), true).get(0);
		String[] pairs = types.split(" ");
		// The pairs alternate name and type, so index i is the attribute and i + 1 its expected
		// type; "number(10,2)" has no space, so the split keeps it whole.
		for (int i = 0; i < pairs.length; i += 2)
			assertEquals(pairs[i + 1], schema.getStringAttribute(pairs[i]), pairs[i]);

		// Types the Ingres stand-in keeps under another name, and DEF settings that are no type
		assertEquals("NCHAR(5)", ingresColumnDefinition.FMEToIngresType("NChar(5)"));
		assertEquals("LONG NVARCHAR", ingresColumnDefinition.FMEToIngresType("longnvarchar"));
		assertEquals("MONEY", ingresColumnDefinition.FMEToIngresType("money"));
		// "yes" is not a type name, and "ingres_point" fails the type pattern, so both yield null.
		assertNull(ingresColumnDefinition.FMEToIngresType("yes"));
		assertNull(ingresColumnDefinition.FMEToIngresType("ingres_point"));
	}

	@Test
	void readValuesByType() throws Exception
	{
		String database = database();
		execute(database, "CREATE TABLE typed (d ANSIDATE, t TIME, ts TIMESTAMP, b BOOLEAN, n DECIMAL(5,2), y BYTE VARYING(4), l LONG VARCHAR, i INTEGER, c VARCHAR(4))",
			"INSERT INTO typed VALUES (DATE '2024-01-31', TIME '10:20:30', TIMESTAMP '2024-01-31 10:20:30.5', TRUE, 12.5, X'0A0B', 'long', NULL, NULL)");
		IFMEFeature feature = readAll(reader(NON_SPATIAL, database, "INGRES_DEF typed"), false).get(0);
		// Dates read as yyyyMMdd, times and timestamps with three fractional digits, booleans as
		// "true", and bytes as lower-case hex.
		assertEquals(List.of("20240131", "102030.000", "20240131102030.500", "true", "12.5", "0a0b", "long"), attributes(feature, "d", "t", "ts", "b", "n", "y", "l"));
		assertTrue(feature.attributeExists("i"));
		// A SQL NULL still produces the attribute, with a null value.
		assertNull(feature.getStringAttribute("i"));
		assertTrue(feature.attributeExists("c"));
		execute(database, "CREATE TABLE zoned (tz TIME WITH TIME ZONE)",
			"INSERT INTO zoned VALUES (TIME WITH TIME ZONE '10:20:30+00')");
		// A zoned time keeps its offset as a sign and two digits after the fraction.
		assertTrue(readAll(reader(NON_SPATIAL, database, "INGRES_DEF zoned"), false).get(0).getStringAttribute("tz").matches("\\d{6}\\.\\d{3}[+-]\\d{2}"));
		IFMEReader sql = reader(NON_SPATIAL, database, "");
		sql.setConstraints(constraint("fme_execute_sql", null, "fme_sql_statement", "SELECT d FROM typed"));
		// Results of executed SQL use the same date form as table reads.
		assertEquals("20240131", sql.read(new Feature()).getStringAttribute("d"));
	}

	@Test
	void genericGeometryColumnTakesEachRowsType() throws Exception
	{
		String database = database();
		execute(database, "CREATE TABLE shapes (id INTEGER, geom GEOMETRY)",
			"INSERT INTO shapes VALUES (1, 'POINT (1 2)'), (2, 'LINESTRING (0 0, 1 1)'), (3, 'MULTIPOINT ((1 2), (3 4))'), (4, NULL), (5, 'POLYGON ((0 0, 0 1, 1 1, 0 0))')");
		IFMEFeature schema = readAll(reader(SPATIAL, database, "INGRES_DEF shapes"), true).get(0);
		execute(database, "CREATE TABLE two (a POINT, b LINESTRING)");
		// With two geometry columns the schema reports the first, a.
		assertEquals("ingres_point", readAll(reader(SPATIAL, database, "INGRES_DEF two"), true).get(0).getStringAttribute("fme_geometry{1}"));
		// A generic GEOMETRY column lists ingres_null followed by every geometry type.
		assertEquals(List.of("ingres_null", "ingres_point", "ingres_line", "ingres_polygon", "ingres_multipoint", "ingres_multiline", "ingres_multipolygon",
			"ingres_geometrycollection"), attributes(schema, "fme_geometry{0}", "fme_geometry{1}", "fme_geometry{2}", "fme_geometry{3}", "fme_geometry{4}",
			"fme_geometry{5}", "fme_geometry{6}", "fme_geometry{7}"));
		List<IFMEFeature> features = readAll(reader(SPATIAL, database, "INGRES_DEF shapes"), false);
		// A multipoint row is read as ingres_geometrycollection, and the NULL row as
		// ingres_geometry with no geometry.
		assertEquals(List.of("ingres_point", "ingres_line", "ingres_geometrycollection", "ingres_geometry", "ingres_polygon"), values(features, "ingres_type"));
		assertNull(features.get(3).getGeometry());
		IFMEReader meta = reader(SPATIAL, database, "");
		meta.setConstraints(constraint("fme_metadata", null, "fme_feature_type{0}", "shapes", "fme_geometry", "yes"));
		// With fme_geometry set to yes, metadata reports each kind of geometry found in the rows.
		assertEquals(List.of("fme_point", "fme_line", "fme_area", "fme_collection"), attributes(meta.read(new Feature()), "fme_geometry{0}", "fme_geometry{1}",
			"fme_geometry{2}", "fme_geometry{3}"));
	}

	@Test
	void extractWkbTakesTheSridOut() throws Exception
	{
		byte[] wkb = new WKBWriter().write(new WKTReader().read("POINT (1 2)"));
		byte[] ewkb;
		try (Connection connection = connect(database()); Statement statement = connection.createStatement();
			ResultSet result = statement.executeQuery("SELECT CAST('SRID=4326;POINT (1 2)' AS GEOMETRY)"))
		{
			result.next();
			ewkb = result.getBytes(1);
		}
		// The SRID takes exactly 4 extra bytes.
		assertEquals(wkb.length + 4, ewkb.length);
		assertArrayEquals(wkb, ingresCommon.extractWKB(ewkb, LOG));
		// Plain WKB passes through unchanged.
		assertArrayEquals(wkb, ingresCommon.extractWKB(wkb, LOG));
		// Cases that give null: fewer than 5 bytes, an order byte other than 0 or 1, and a flagged
		// big-endian type in 8 bytes, which leaves no room for the SRID.
		assertNull(ingresCommon.extractWKB(new byte[] { 0, 0, 0 }, LOG));
		assertNull(ingresCommon.extractWKB(new byte[] { 7, 0, 0, 0, 1, 0, 0, 0, 0 }, LOG));
		assertNull(ingresCommon.extractWKB(new byte[] { 0, 0x20, 0, 0, 1, 0, 0, 0 }, LOG));
		Geometry point = new WKTReader().read("POINT (1 2)");
		point.setSRID(4326);
		assertArrayEquals(new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(point),
			ingresCommon.extractWKB(new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN, true).write(point), LOG));
	}

	@Test
	void badConstraintsAreRefusedOrLogged() throws Exception
	{
		IFMEReader reader = reader(SPATIAL, tables(), "");
		reader.setConstraints(constraint("fme_metadata", null, "fme_feature_type{0}", "points", "fme_colour", "red"));
		// An unknown constraint attribute is rejected when reading, not when the constraint is
		// set.
		Exception refused = assertThrows(Exception.class, () -> reader.read(new Feature()));
		assertTrue(refused.getMessage().contains("invalid attribute name 'fme_colour'"));

		log.clear();
		reader.setConstraints(constraint("fme_nearest", null));
		// An unsupported search type is logged at severity 2 rather than thrown.
		assertTrue(log.contains("2 Ingres: setConstraints() error: the attribute 'fme_search_type' was set to the invalid/unsupported value 'fme_nearest'"));
	}
}
