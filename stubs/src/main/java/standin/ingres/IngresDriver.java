// Stands in for the Ingres server and its JDBC driver, which can't be had here: jdbc:ingres: URLs open H2 in-memory databases.
package standin.ingres;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public final class IngresDriver implements Driver
{
	private static final String WGS84 = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],"
		+ "AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],"
		+ "UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]";

	// The catalogs the plug-in reads, as views over H2's INFORMATION_SCHEMA, and the spatial functions
	private static final String[] SETUP =
	{
		"CREATE TABLE spatial_ref_sys (srid INTEGER PRIMARY KEY, auth_name VARCHAR(256), auth_srid INTEGER, srtext VARCHAR(2048))",
		"INSERT INTO spatial_ref_sys VALUES (4326, 'EPSG', 4326, '" + WGS84 + "')",
		"CREATE VIEW iitables AS SELECT table_name,"
			+ " CASE WHEN table_name IN ('iitables', 'iicolumns', 'geometry_columns', 'spatial_ref_sys') THEN 'S' ELSE 'U' END AS system_use,"
			+ " CASE WHEN UPPER(table_type) = 'VIEW' THEN 'V' ELSE 'T' END AS table_type"
			+ " FROM information_schema.tables WHERE table_schema = 'public'",
		"CREATE VIEW iicolumns AS SELECT table_name, column_name,"
			+ " CASE UPPER(data_type) WHEN 'TINYINT' THEN 'INTEGER' WHEN 'SMALLINT' THEN 'INTEGER' WHEN 'BIGINT' THEN 'INTEGER'"
			+ " WHEN 'REAL' THEN 'FLOAT' WHEN 'DOUBLE PRECISION' THEN 'FLOAT' WHEN 'CHARACTER' THEN 'CHAR' WHEN 'CHARACTER VARYING' THEN 'VARCHAR'"
			+ " WHEN 'NUMERIC' THEN 'DECIMAL' WHEN 'CHARACTER LARGE OBJECT' THEN 'LONG VARCHAR' WHEN 'BINARY' THEN 'BYTE'"
			+ " WHEN 'BINARY VARYING' THEN 'BYTE VARYING' WHEN 'BINARY LARGE OBJECT' THEN 'LONG BYTE' WHEN 'DATE' THEN 'ANSIDATE'"
			+ " WHEN 'TIME' THEN 'TIME WITHOUT TIME ZONE' WHEN 'TIMESTAMP' THEN 'TIMESTAMP WITHOUT TIME ZONE'"
			+ " WHEN 'GEOMETRY' THEN COALESCE(geometry_type, 'GEOMETRY') ELSE UPPER(data_type) END AS column_datatype,"
			+ " CAST(CASE UPPER(data_type) WHEN 'TINYINT' THEN 1 WHEN 'SMALLINT' THEN 2 WHEN 'INTEGER' THEN 4 WHEN 'BIGINT' THEN 8"
			+ " WHEN 'REAL' THEN 4 WHEN 'DOUBLE PRECISION' THEN 8 WHEN 'CHARACTER' THEN character_maximum_length"
			+ " WHEN 'CHARACTER VARYING' THEN character_maximum_length WHEN 'BINARY' THEN character_maximum_length"
			+ " WHEN 'BINARY VARYING' THEN character_maximum_length WHEN 'NUMERIC' THEN numeric_precision ELSE 0 END AS INTEGER) AS column_length,"
			+ " CAST(CASE UPPER(data_type) WHEN 'NUMERIC' THEN numeric_scale ELSE 0 END AS INTEGER) AS column_scale,"
			+ " ordinal_position AS column_sequence,"
			+ " CASE WHEN identity_generation = 'ALWAYS' THEN 'Y' ELSE 'N' END AS column_always_ident"
			+ " FROM information_schema.columns WHERE table_schema = 'public'",
		"CREATE VIEW geometry_columns AS SELECT table_name AS f_table_name, column_name AS f_geometry_column, geometry_srid AS srid"
			+ " FROM information_schema.columns WHERE table_schema = 'public' AND UPPER(data_type) = 'GEOMETRY' AND geometry_srid IS NOT NULL",
		"CREATE ALIAS AsText FOR 'standin.ingres.Spatial.asText'",
		"CREATE ALIAS AsBinary FOR 'standin.ingres.Spatial.asBinary'",
		"CREATE ALIAS GeomFromWKB FOR 'standin.ingres.Spatial.geomFromWKB'",
		"CREATE ALIAS PolyFromText FOR 'standin.ingres.Spatial.polyFromText'",
		"CREATE ALIAS ST_Intersects FOR 'standin.ingres.Spatial.intersects'",
		"CREATE AGGREGATE ST_Extent FOR 'standin.ingres.Extent'"
	};

	private static final Set<String> databases_ = new HashSet<String>();

	static
	{
		try
		{
			DriverManager.registerDriver(new IngresDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith("jdbc:ingres:");
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;

		// jdbc:ingres://<server>/<database>[;attributes]: the server is not contacted
		String database = url.substring(url.indexOf('/', "jdbc:ingres://".length()) + 1).split("[;?]")[0].toLowerCase();
		// The password in info is never read and H2 is always opened as sa, so any password
		// connects, unlike an Ingres server, which checks it; DB_CLOSE_DELAY=-1 keeps the
		// in-memory data only until the JVM ends, and nothing is written to disk.
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE", "sa", "");

		synchronized (databases_)
		{
			if (databases_.add(database))
			{
				try (Statement statement = connection.createStatement())
				{
					for (String sql : SETUP)
						statement.execute(sql);
				}
			}
		}
		// The connecting user exists, as on a server, so that the writer's GRANT on spatial_ref_sys finds it
		String user = info.getProperty("user", "");
		if (!user.isEmpty())
		{
			try (Statement statement = connection.createStatement())
			{
				statement.execute("CREATE USER IF NOT EXISTS \"" + user.replace("\"", "\"\"") + "\" PASSWORD ''");
			}
		}
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, new Translator(connection));
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		// A fixed value here, whereas the Ingres driver reports its own release.
		return 10;
	}

	public int getMinorVersion()
	{
		return 2;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
