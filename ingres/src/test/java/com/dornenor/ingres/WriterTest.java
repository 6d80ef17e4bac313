/*
 * Tests the Ingres writer end to end. Each test makes a fresh database through the Harness helpers
 * and builds a writer from mapping text made of keyword lines and INGRES_DEF lines. It then checks
 * the outcome with plain SQL over a separate connection, or by reading the features back with a
 * reader. The two query helpers turn result rows into "|"-joined strings, so each expectation is a
 * single list comparison.
 */
package com.dornenor.ingres;

import static com.dornenor.ingres.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import COM.safe.fme.pluginbuilder.IFMEWriter;
import COM.safe.fmeobjects.IFMEFeature;
import standin.fme.Feature;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WriterTest
{
	/**
	 * Holds only double quotes and no single quote, so it can be pasted inside a quoted SQL
	 * literal in newCoordinateSystemIsAddedOnceToSpatialRefSys.
	 */
	private static final String WKT = "PROJCS[\"Writer grid\",GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]]]]";

	/** A fresh database with the tables and rows of the statements */
	private static String tables(String... statements) throws Exception
	{
		String database = database();
		// The statements run before any writer exists, so tests can start from tables and rows the
		// writer did not make.
		execute(database, statements);
		return database;
	}

	/** The rows of a query, the columns of each joined by "|"; uncommitted rows of other connections too if asked */
	private static List<String> query(String database, boolean uncommitted, String sql) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection connection = connect(database); Statement statement = connection.createStatement())
		{
			// The isolation level is set before the query runs, so rows another connection has
			// sent but not yet committed are visible; this lets a test tell rows sent from rows
			// committed.
			if (uncommitted)
				connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			ResultSet result = statement.executeQuery(sql);
			while (result.next())
			{
				String row = result.getString(1);
				// A one-column query yields the bare value, while "SELECT id, name" on row (1,
				// 'a') yields "1|a"; a NULL column becomes the text "null" through string
				// concatenation.
				for (int i = 2; i <= result.getMetaData().getColumnCount(); i++)
					row += "|" + result.getString(i);
				rows.add(row);
			}
		}
		return rows;
	}

	private static List<String> query(String database, String sql) throws Exception
	{
		return query(database, false, sql);
	}

	@Test
	void insertCreatesTableAndCommitsEachInterval() throws Exception
	{
		String database = database();
		// With an interval of 2 and three features, a commit follows the second write and the
		// third stays pending until close.
		IFMEWriter writer = writer(SPATIAL, database, "INGRES_TRANSACTION_INTERVAL 2\nINGRES_DEF roads id int4 name varchar(20) d date t time"
			+ " ts timestamp ingres_type ingres_point ingres_create_with_oids yes ingres_table_page_size 8192 ingres_data_compression yes");
		for (int i = 1; i <= 3; i++)
			writer.write(feature("roads", "POINT (" + i + " 2)", "id", "" + i, "name", "road " + i, "d", "20240229", "t", "235958.000",
				"ts", "20240229235958.123"));
		// This query reads committed rows only, so row 3 is not yet visible here.
		assertEquals(List.of("1", "2"), query(database, "SELECT id FROM roads ORDER BY id"));
		writer.close();

		// Shows how the definition maps to columns: int4 becomes INTEGER of length 4, date becomes
		// ANSIDATE, ingres_point adds a geom column, and ingres_create_with_oids adds an
		// always-identity oid column of length 8, placed last.
		assertEquals(List.of("id|INTEGER|4|N", "name|VARCHAR|20|N", "d|ANSIDATE|0|N", "t|TIME WITHOUT TIME ZONE|0|N",
			"ts|TIMESTAMP WITHOUT TIME ZONE|0|N", "geom|POINT|0|N", "oid|INTEGER|8|Y"), query(database,
			"SELECT column_name, column_datatype, column_length, column_always_ident FROM iicolumns WHERE table_name = 'roads' ORDER BY column_sequence"));
		// The features carry no coordinate system, yet the table is registered with srid 4326, and
		// reading back reports EPSG:4326.
		assertEquals(List.of("4326"), query(database, "SELECT srid FROM geometry_columns WHERE f_table_name = 'roads'"));

		List<IFMEFeature> features = readAll(reader(SPATIAL, database, "INGRES_DEF roads"), false);
		assertEquals(3, features.size());
		IFMEFeature last = features.get(2);
		// The date, time and timestamp strings come back exactly as written, including the
		// fractional seconds .123.
		for (String[] value : new String[][] { { "id", "3" }, { "name", "road 3" }, { "d", "20240229" }, { "t", "235958.000" },
			{ "ts", "20240229235958.123" } })
			assertEquals(value[1], last.getStringAttribute(value[0]), value[0]);
		assertEquals("POINT (3 2)", wkt(last));
		assertEquals("EPSG:4326", last.getCoordSys());
	}

	@Test
	void insertUnbatchedFromStartTransaction() throws Exception
	{
		String database = database();
		// With an interval of 2, features 1 and 2 fall in the transaction before start transaction
		// 1, so only 3 to 5 are expected.
		IFMEWriter writer = writer(NON_SPATIAL, database,
			"INGRES_BATCH_INSERTS NO\nINGRES_TRANSACTION_INTERVAL 2\nINGRES_START_TRANSACTION 1\nINGRES_DEF t id int4");
		for (int i = 1; i <= 5; i++)
			writer.write(feature("t", null, "id", "" + i));
		// Each row is sent as it is written, not kept for the next commit
		assertEquals(List.of("3", "4", "5"), query(database, true, "SELECT id FROM t ORDER BY id"));
		writer.close();
		// Closing commits the same rows that were already visible uncommitted.
		assertEquals(List.of("3", "4", "5"), query(database, "SELECT id FROM t ORDER BY id"));
	}

	@Test
	void updateByWhereByKeysAndByOperation() throws Exception
	{
		// p has an identity oid column like a table read back with OIDs; q has no key and stays in
		// the default INSERT mode.
		String database = tables("CREATE TABLE p (oid BIGINT GENERATED ALWAYS AS IDENTITY, id INTEGER, name VARCHAR(10), n INTEGER)",
			"INSERT INTO p (id, name, n) VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)", "CREATE TABLE q (id INTEGER)");
		// By key, only the values the feature has, and never the OID a feature read back carries; each update counts once to the interval
		IFMEWriter writer = writer(SPATIAL, database,
			"INGRES_WRITER_MODE UPDATE\nINGRES_TRANSACTION_INTERVAL 2\nINGRES_DEF p ingres_mode INHERIT_FROM_WRITER ingres_update_key_columns id");
		writer.write(feature("p", null, "id", "1", "name", "A", "oid", "99"));
		writer.write(feature("p", null, "name", "B", "fme_where", "id = 2"));
		// Before close, a separate connection reading committed rows still sees the original
		// names.
		assertEquals(List.of("a", "b", "c"), query(database, "SELECT name FROM p ORDER BY id"));
		writer.close();
		// fme_db_operation counts on a table not in INSERT mode only
		write(writer(SPATIAL, database, "INGRES_DEF p ingres_mode DELETE\nINGRES_DEF q"),
			feature("p", null, "n", "33", "fme_db_operation", "UPDATE", "fme_where", "id = 3"),
			feature("q", null, "id", "9", "fme_db_operation", "UPDATE"));
		// Row 1 is changed by its key and the oid 99 is ignored. Row 2 is changed by fme_where.
		// Row 3 is updated even though p is in DELETE mode, and q inserts 9 because it is in
		// INSERT mode.
		assertEquals(List.of("1|A|10", "2|B|20", "3|c|33"), query(database, "SELECT id, name, n FROM p ORDER BY id"));
		assertEquals(List.of("9"), query(database, "SELECT id FROM q"));
	}

	@Test
	void deleteByWhere() throws Exception
	{
		String database = tables("CREATE TABLE p (id INTEGER)", "INSERT INTO p VALUES (1), (2), (3)");
		// Only the row matching fme_where goes; rows 1 and 3 stay.
		write(writer(SPATIAL, database, "INGRES_DEF p ingres_mode DELETE"), feature("p", null, "fme_where", "id = 2"));
		assertEquals(List.of("1", "3"), query(database, "SELECT id FROM p ORDER BY id"));
	}

	@Test
	void dropAndTruncateBeforeWriting() throws Exception
	{
		String database = tables("CREATE TABLE a (id INTEGER)", "INSERT INTO a VALUES (1)", "CREATE TABLE b (id INTEGER)",
			"INSERT INTO b VALUES (1), (2)");
		// Once only, before the first feature: unbatched, the first rows are in the table when the second come
		write(writer(NON_SPATIAL, database, "INGRES_BATCH_INSERTS NO\nINGRES_DEF a id int4 ingres_drop_table yes\nINGRES_DEF b ingres_truncate_table yes"),
			feature("a", null, "id", "7"), feature("b", null, "id", "7"), feature("a", null, "id", "8"), feature("b", null, "id", "8"));
		// The old rows of a and b are gone, and row 8 follows row 7, so the drop and the truncate
		// ran before the first feature and not again.
		assertEquals(List.of("7", "8"), query(database, "SELECT id FROM a ORDER BY id"));
		assertEquals(List.of("7", "8"), query(database, "SELECT id FROM b ORDER BY id"));
	}

	@Test
	void templateFeatureTypeMakesTableLikeTemplate() throws Exception
	{
		String database = database();
		// tmpl is defined but never written; the feature type copied gets its columns from it
		// through fme_template_feature_type.
		write(writer(SPATIAL, database, "INGRES_DEF tmpl id int4 ingres_type ingres_point"),
			feature("copied", "POINT (1 2)", "id", "7", "fme_template_feature_type", "tmpl"));
		// No oid column appears, since the template definition does not ask for one.
		assertEquals(List.of("id|INTEGER", "geom|POINT"),
			query(database, "SELECT column_name, column_datatype FROM iicolumns WHERE table_name = 'copied' ORDER BY column_sequence"));
		assertEquals(List.of("7|POINT (1 2)"), query(database, "SELECT id, AsText(geom) FROM copied"));
	}

	@Test
	void abortLeavesNothingWritten() throws Exception
	{
		// Runs the same check in both batch modes.
		for (String batch : new String[] { "YES", "NO" })
		{
			String database = database();
			IFMEWriter writer = writer(NON_SPATIAL, database, "INGRES_BATCH_INSERTS " + batch + "\nINGRES_DEF t id int4");
			writer.write(feature("t", null, "id", "1"));
			writer.abort();
			// The query would fail if t did not exist, so the table outlives the abort while the
			// row does not.
			assertEquals(List.of(), query(database, "SELECT id FROM t"), batch);
		}
	}

	@Test
	void olderIngresOnlyForTheNonSpatialWriter() throws Exception
	{
		// The property is set only for this test and cleared in finally, so other tests in the
		// same JVM see the default.
		System.setProperty("ingres.standin.version", "9.4");
		try
		{
			String database = database();
			// OIDs are not made on Ingres before 10.1
			write(writer(NON_SPATIAL, database, "INGRES_DEF t id int4 ingres_create_with_oids yes"), feature("t", null, "id", "1"));
			// SELECT * returns only id, so ingres_create_with_oids is ignored here rather than
			// failing.
			assertEquals(List.of("1"), query(database, "SELECT * FROM t"));
			// The spatial writer refuses the older version when it is created, before any feature
			// is written.
			Exception e = assertThrows(Exception.class, () -> writer(SPATIAL, database, "INGRES_DEF t"));
			assertEquals("You must use Ingres 10.1 or newer for Ingres Spatial writer. Try Ingres Non-Spatial writer instead", e.getMessage());
		}
		finally
		{
			System.clearProperty("ingres.standin.version");
		}
	}

	@Test
	void vectorwiseWriterSkipsTheVersionCheck() throws Exception
	{
		// Vectorwise answers its own version numbers, such as 3.5
		System.setProperty("ingres.standin.version", "3.5");
		try
		{
			String database = database();
			// The creator is built directly instead of through writer(), and open must run with
			// the database as the input vector before any write.
			IFMEWriter writer = new vectorwise().createWriter(mapping(database, "INGRES_DEF t id int4 ingres_create_with_oids yes"), LOG, COORDS,
				SESSION, VECTORWISE, "INGRES");
			writer.open(new ArrayList<String>(List.of(database)));
			write(writer, feature("t", null, "id", "1"));
			// The oid column exists even at 3.5, so no version check blocked it.
			assertEquals(List.of("1|1"), query(database, "SELECT id, oid FROM t"));
		}
		finally
		{
			System.clearProperty("ingres.standin.version");
		}
	}

	@Test
	void geometryNotFittingMultiColumnIsDiscarded() throws Exception
	{
		String database = database();
		Feature line = feature("m", "LINESTRING (0 0, 1 1)", "ingres_type", "ingres_line");
		// The line feature comes second, after the multipoint row has been sent unbatched.
		write(writer(SPATIAL, database, "INGRES_BATCH_INSERTS NO\nINGRES_DEF m ingres_type ingres_multipoint"),
			feature("m", "MULTIPOINT ((1 2), (3 4))", "ingres_type", "ingres_multipoint"), line);
		assertEquals(List.of("MULTIPOINT ((1 2), (3 4))"), query(database, "SELECT AsText(geom) FROM m"));
		// The mismatched line is dropped with a log message rather than an exception, and the
		// multipoint row remains.
		assertTrue(log.contains("1 Ingres: Feature type does not match geometry column type, discarding feature of type ingres_line"));
	}

	@Test
	void newCoordinateSystemIsAddedOnceToSpatialRefSys() throws Exception
	{
		String database = database();
		// Both features share the one coordinate system defined from WKT.
		String coordSys = COORDS.defineCoordSysFromOGCDef(WKT, "");
		Feature a = feature("a", "POINT (1 2)");
		Feature b = feature("b", "POINT (3 4)");
		a.setCoordSys(coordSys);
		b.setCoordSys(coordSys);
		write(writer(SPATIAL, database, "INGRES_DEF a ingres_type ingres_point\nINGRES_DEF b ingres_type ingres_point"), a, b);
		List<String> srid = query(database, "SELECT srid FROM spatial_ref_sys WHERE srtext = '" + WKT + "'");
		// Exactly one row means the second table reused the entry added for the first.
		assertEquals(1, srid.size());
		// A value other than 4326 shows that a new spatial_ref_sys entry was made rather than the
		// default.
		assertNotEquals("4326", srid.get(0));
		assertEquals(List.of("a|" + srid.get(0), "b|" + srid.get(0)), query(database, "SELECT f_table_name, srid FROM geometry_columns ORDER BY 1"));
	}

	@Test
	void badWritesThrow() throws Exception
	{
		String database = tables("CREATE TABLE p (id INTEGER, name VARCHAR(10))", "INSERT INTO p VALUES (1, 'a')", "CREATE TABLE u (id INTEGER PRIMARY KEY)");
		IFMEWriter writer = writer(SPATIAL, database, "INGRES_DEF p ingres_mode UPDATE\nINGRES_DEF q id int4");
		// UPDATE mode with no fme_where and no key columns throws; a DELETE through
		// fme_db_operation fails with the same message.
		Exception update = assertThrows(Exception.class, () -> writer.write(feature("p", null, "name", "b")));
		Exception delete = assertThrows(Exception.class, () -> writer.write(feature("p", null, "fme_db_operation", "DELETE")));
		assertEquals("Ingres: WRITER update and delete mode requires fme_where", update.getMessage());
		assertEquals(update.getMessage(), delete.getMessage());
		// A non-numeric value for an int4 column throws while writing.
		assertThrows(NumberFormatException.class, () -> writer.write(feature("q", null, "id", "abc")));
		writer.close();
		// After close, p is unchanged and q exists but holds no rows.
		assertEquals(List.of("1|a"), query(database, "SELECT * FROM p"));
		assertEquals(List.of(), query(database, "SELECT * FROM q"));

		// A batched insert that the database refuses fails the commit
		IFMEWriter batched = writer(NON_SPATIAL, database, "INGRES_DEF u");
		// u has a primary key, so this second id 1 is a duplicate; batched, both writes succeed
		// and the refusal only surfaces when close commits.
		batched.write(feature("u", null, "id", "1"));
		batched.write(feature("u", null, "id", "1"));
		assertTrue(assertThrows(Exception.class, batched::close).getMessage().contains("One or more features were not saved"));
	}
}
