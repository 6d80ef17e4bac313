/*
 * Holds static helpers for the Ingres plug-in: reading connection keywords, opening a connection,
 * mapping geometry type names, and turning a table or a select query into an
 * ingresTableDefinition. introspect sends table names to the iicolumns catalog, and for geometry
 * columns it also reads geometry_columns and spatial_ref_sys; select queries are described from
 * prepared-statement metadata instead. extractWKB removes an embedded SRID from WKB read out of a
 * geometry column. SQL failures in introspect and openIngresConnection are logged at severity 2
 * rather than thrown.
 */
package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fmeobjects.IFMELogFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/* Helpers shared by the Ingres reader and writer */
public final class ingresCommon
{
	// Ingres geometry types and their FME names, as readSchema declares them
	static final String[][] GEOMETRY_TYPES =
	{
		{ "POINT", "ingres_point" }, { "LINESTRING", "ingres_line" }, { "POLYGON", "ingres_polygon" },
		{ "MULTIPOINT", "ingres_multipoint" }, { "MULTILINESTRING", "ingres_multiline" },
		{ "MULTIPOLYGON", "ingres_multipolygon" }, { "GEOMETRYCOLLECTION", "ingres_geometrycollection" },
		{ "GEOMETRY", "ingres_geometry" }
	};

	private ingresCommon()
	{
	}

	/** getConnectionInfo
	 * Server, user name and password, in this order
	 */
	public static String[] getConnectionInfo(IFMEMappingFile mappingFile, IFMELogFile logFile) throws Exception
	{
		// The order has to match openIngresConnection, which takes the server from index 0, the
		// user from 1 and the password from 2.
		return new String[]
		{
			getKeywordValue(mappingFile, logFile, "_SERVER"),
			getKeywordValue(mappingFile, logFile, "_USER_NAME"),
			getKeywordValue(mappingFile, logFile, "_PASSWORD")
		};
	}

	/** openIngresConnection
	 * A connection without auto-commit, or null when it fails
	 */
	public static Connection openIngresConnection(String[] info, String dataset, IFMELogFile logFile)
	{
		try
		{
			Connection connection = DriverManager.getConnection("jdbc:ingres://" + info[0] + "/" + dataset, info[1], info[2]);
			// Auto-commit is turned off, so nothing written on this connection is kept until the
			// caller commits.
			connection.setAutoCommit(false);
			return connection;
		}
		catch (SQLException e)
		{
			// Callers receive null here and have to check for it before using the connection.
			logFile.logMessageString("Ingres: failed to connect to '" + dataset + "'. Provider error: " + e.getMessage(), 2);
			return null;
		}
	}

	public static String getKeywordValue(IFMEMappingFile mappingFile, IFMELogFile logFile, String suffix) throws Exception
	{
		String value = mappingFile.fetchKeywordValue(suffix);

		// An unset keyword is logged at severity 1 and read as an empty string, so later code
		// never sees null for it.
		if (value == null)
		{
			logFile.logMessageString("Ingres: keyword '" + suffix + "' is not set", 1);
			return "";
		}
		return value;
	}

	/** mapGeometry
	 * The FME geometry name of an Ingres geometry type, null if the type is not one
	 */
	public static String mapGeometry(String columnType)
	{
		// The match is exact and case-sensitive; introspectTable upper-cases catalog types so that
		// they match this table.
		for (String[] type : GEOMETRY_TYPES)
			if (type[0].equals(columnType))
				return type[1];
		return null;
	}

	/** introspect
	 * The definition of a table from the catalogs, or of a select query from its metadata
	 */
	public static ingresTableDefinition introspect(String tableName, IFMELogFile logFile, Connection connection, boolean nonSpatial)
	{
		// (?is) makes the match case-insensitive and lets '.' cross line breaks, so a multi-line
		// "Select ... from" counts as a query; \b keeps a table named "selection" from counting.
		boolean selectQuery = tableName.trim().matches("(?is)select\\b.*");
		ingresTableDefinition table = new ingresTableDefinition(tableName, selectQuery);

		try
		{
			if (selectQuery)
				introspectQuery(table, connection);
			else
				introspectTable(table, connection, nonSpatial);
		}
		catch (SQLException e)
		{
			// On failure the definition is still returned, holding whatever columns were added
			// before the error.
			logFile.logMessageString("Ingres: failed to read the definition of '" + tableName + "'. Provider error: " + e.getMessage(), 2);
		}
		return table;
	}

	private static void introspectQuery(ingresTableDefinition table, Connection connection) throws SQLException
	{
		PreparedStatement statement = connection.prepareStatement(table.getTableName());

		try
		{
			// The metadata comes from the prepared statement alone, so the query is never executed
			// here.
			ResultSetMetaData metaData = statement.getMetaData();

			for (int i = 1; i <= metaData.getColumnCount(); i++)
			{
				String type = null;
				int length = 0;

				switch (metaData.getColumnType(i))
				{
					case Types.TINYINT: type = "INTEGER"; length = 1; break;
					case Types.SMALLINT: type = "INTEGER"; length = 2; break;
					case Types.INTEGER: type = "INTEGER"; length = 4; break;
					case Types.BIGINT: type = "INTEGER"; length = 8; break;
					case Types.REAL: type = "FLOAT"; length = 4; break;
					case Types.FLOAT:
					case Types.DOUBLE: type = "FLOAT"; length = 8; break;
					case Types.CHAR: type = "CHAR"; break;
					case Types.VARCHAR: type = "VARCHAR"; break;
					case Types.NCHAR: type = "NCHAR"; break;
					case Types.NVARCHAR: type = "NVARCHAR"; break;
					case Types.CLOB: type = "LONG VARCHAR"; break;
					case Types.DECIMAL:
					case Types.NUMERIC: type = "DECIMAL"; break;
					case Types.BOOLEAN: type = "BOOLEAN"; break;
					case Types.DATE: type = "ANSIDATE"; break;
					case Types.TIME: type = "TIME WITHOUT TIME ZONE"; break;
					case Types.TIME_WITH_TIMEZONE: type = "TIME WITH TIME ZONE"; break;
					case Types.TIMESTAMP: type = "TIMESTAMP WITHOUT TIME ZONE"; break;
					case Types.TIMESTAMP_WITH_TIMEZONE: type = "TIMESTAMP WITH TIME ZONE"; break;
					case Types.BINARY: type = "BYTE"; break;
					case Types.VARBINARY: type = "BYTE VARYING"; break;
					case Types.BLOB: type = "LONG BYTE"; break;
					default:
						// Geometry columns are known by their type name: H2, for one, says GEOMETRY(POINT, 4326)
						type = metaData.getColumnTypeName(i).split("[ (]")[0].toUpperCase();
				}

				// Only character, byte and decimal types take their length from the precision; the
				// fixed-width numeric types already got a byte count in the switch.
				if (length == 0 && (type.contains("CHAR") || type.startsWith("BYTE") || type.equals("DECIMAL")))
					length = metaData.getPrecision(i);

				// Query columns use the column label, so a column alias becomes the attribute
				// name; they are never OID columns and keep srid -1.
				table.getColumns().add(new ingresColumnDefinition(metaData.getColumnLabel(i), type, length, metaData.getScale(i), false));
			}
		}
		finally
		{
			statement.close();
		}
	}

	private static void introspectTable(ingresTableDefinition table, Connection connection, boolean nonSpatial) throws SQLException
	{
		// Ordering by column_sequence keeps the table's own column order, and the binding order in
		// prepareTable depends on it.
		PreparedStatement statement = connection.prepareStatement("SELECT column_name, column_datatype, column_length, column_scale, column_always_ident, column_sequence"
			+ " FROM iicolumns WHERE table_name = ? ORDER BY column_sequence");

		try
		{
			statement.setString(1, table.getTableName());
			ResultSet result = statement.executeQuery();

			while (result.next())
			{
				// The flag is set only when the catalog returns a row, so a table that does not
				// exist yet stays not persisted.
				table.setPersisted(true);

				// The type is upper-cased so that mapGeometry and the substring checks in prepare
				// find it; column_always_ident "Y" marks the OID column.
				ingresColumnDefinition column = new ingresColumnDefinition(result.getString(1).trim(), result.getString(2).trim().toUpperCase(),
					result.getInt(3), result.getInt(4), "Y".equals(trim(result.getString(5))));

				if (column.isGeometry())
				{
					// A non-spatial read drops geometry columns entirely, so they appear neither
					// in the schema nor in the bound values.
					if (nonSpatial)
						continue;
					readSrs(column, table.getTableName(), connection);
				}
				table.getColumns().add(column);
			}
			result.close();
		}
		finally
		{
			statement.close();
		}
	}

	/** readSrs
	 * The geometry column's SRID from geometry_columns, and its authority and WKT from spatial_ref_sys
	 */
	private static void readSrs(ingresColumnDefinition column, String tableName, Connection connection) throws SQLException
	{
		// These defaults remain when no matching rows exist: srid -1 with no geometry_columns row,
		// and null authority and WKT when the SRID is not found in spatial_ref_sys.
		int srid = -1;
		String authName = null;
		String srsWKT = null;

		PreparedStatement statement = connection.prepareStatement("SELECT srid FROM geometry_columns WHERE f_table_name = ? AND f_geometry_column = ?");
		statement.setString(1, tableName);
		statement.setString(2, column.getName());
		ResultSet result = statement.executeQuery();
		if (result.next())
			srid = result.getInt(1);
		statement.close();

		// The second lookup is skipped when there is no SRID to look up.
		if (srid != -1)
		{
			statement = connection.prepareStatement("SELECT auth_name, srtext FROM spatial_ref_sys WHERE srid = ?");
			statement.setInt(1, srid);
			result = statement.executeQuery();
			if (result.next())
			{
				authName = trim(result.getString(1));
				srsWKT = trim(result.getString(2));
			}
			statement.close();
		}
		column.setSrs(srid, authName, srsWKT);
	}

	private static String trim(String value)
	{
		return value == null ? null : value.trim();
	}

	/** extractWKB
	 * Plain OGC WKB from WKB that may carry an SRID as EWKB does, null if the bytes are not WKB
	 */
	public static byte[] extractWKB(byte[] value, IFMELogFile logFile)
	{
		// At least the order byte and the 4-byte type are needed, and the order byte must be 0 for
		// big-endian or 1 for little-endian.
		if (value == null || value.length < 5 || (value[0] != 0 && value[0] != 1))
			return null;

		ByteOrder order = value[0] == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		int type = ByteBuffer.wrap(value).order(order).getInt(1);

		// When the flag bit is clear there is no SRID, and the bytes are returned as they are.
		if ((type & 0x20000000) == 0)
			return value;
		// A flagged value needs 4 more bytes for the SRID after the type word.
		if (value.length < 9)
			return null;

		// A 25-byte EWKB point becomes 21 bytes: the order byte, the type with its flag cleared,
		// then everything from offset 9, which skips the SRID held at offsets 5 to 8.
		byte[] wkb = new byte[value.length - 4];
		wkb[0] = value[0];
		ByteBuffer.wrap(wkb).order(order).putInt(1, type & ~0x20000000);
		System.arraycopy(value, 9, wkb, 5, value.length - 9);
		return wkb;
	}
}
