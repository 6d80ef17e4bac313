/*
 * Models one column, built from an FME attribute type such as "number(10,2)" or from catalog or
 * query metadata, and produces two things from it: the CREATE TABLE type text through
 * getCreateType, and a bound statement parameter through prepare. prepare picks a JDBC setter by
 * matching substrings of the Ingres type, and it parses attribute text in the compact date and
 * time forms held by DATE, TIME and TIMESTAMP. A column counts as geometry when
 * ingresCommon.mapGeometry knows its type, and such a column is bound as OGC WKB. The SRS fields
 * keep their defaults until setSrs is called.
 */
package com.dornenor.ingres;

import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELogFile;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* One column of an Ingres table or select query */
public class ingresColumnDefinition
{
	// FME attribute type, Ingres type, and the length: a byte count, "n" for a length and "p" for precision and scale
	private static final String[][] FME_TYPES =
	{
		{ "int1", "INTEGER", "1" }, { "int2", "INTEGER", "2" }, { "int4", "INTEGER", "4" }, { "int8", "INTEGER", "8" },
		{ "float4", "FLOAT", "4" }, { "float8", "FLOAT", "8" },
		{ "char", "CHAR", "n" }, { "nchar", "NCHAR", "n" }, { "varchar", "VARCHAR", "n" }, { "nvarchar", "NVARCHAR", "n" },
		{ "byte", "BYTE", "n" }, { "varbyte", "BYTE VARYING", "n" }, { "number", "DECIMAL", "p" },
		{ "longvarchar", "LONG VARCHAR", "0" }, { "longnvarchar", "LONG NVARCHAR", "0" }, { "longbyte", "LONG BYTE", "0" },
		{ "money", "MONEY", "0" }, { "timestamp", "TIMESTAMP", "0" }, { "time", "TIME", "0" }, { "date", "ANSIDATE", "0" },
		{ "bool", "BOOLEAN", "0" }
	};
	// The text forms the reader writes
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * The bracketed fraction is optional, so "102030" and "102030.500" both parse; a zone suffix
	 * must be removed by withoutZone before parsing.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmmss[.SSS]");
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss[.SSS]");
	/**
	 * Groups are the type name, then an optional first number, then an optional second number, so
	 * "number(10, 2)" gives "number", "10" and "2", and "int4" gives only "int4"; underscores do
	 * not match, so "ingres_point" is rejected.
	 */
	private static final Pattern FME_TYPE = Pattern.compile("([a-z0-9]+)\\s*(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?");

	private String name_ = null;
	private String type_ = null;
	private int length_ = 0;
	private int scale_ = 0;
	/**
	 * -1 means no SRID is known, and buildCreateSQL and getUpdateSQL then leave out the SRID
	 * clause.
	 */
	private int srid_ = -1;
	private String authName_ = null;
	private String srsWKT_ = null;
	/**
	 * Marks an identity column, which is skipped when binding and updating and is created as
	 * GENERATED ALWAYS AS IDENTITY.
	 */
	private boolean oid_ = false;

	ingresColumnDefinition(String name, String type, int length, int scale, boolean oid)
	{
		name_ = name;
		type_ = type;
		length_ = length;
		scale_ = scale;
		oid_ = oid;
	}

	/** fromFMEType
	 * The column to create for an FME attribute type, or null when the type is not one
	 */
	static ingresColumnDefinition fromFMEType(String name, String fmeType)
	{
		// Trimming and lower-casing make "NChar(5)" match as "nchar" with length 5.
		Matcher m = FME_TYPE.matcher(fmeType.trim().toLowerCase());
		if (!m.matches())
			return null;

		for (String[] type : FME_TYPES)
		{
			if (!type[0].equals(m.group(1)))
				continue;

			// A sized type needs the first number, and an "n" type must not have the second;
			// "char" with no length, "int4(5)" and "varchar(10,2)" therefore all give null.
			boolean sized = type[2].equals("n") || type[2].equals("p");
			if (sized != (m.group(2) != null) || (type[2].equals("n") && m.group(3) != null))
				return null;

			// For "number(10,2)" the length is 10 and the scale 2; for "int8" the length comes
			// from the table as 8 and the scale stays 0.
			int length = sized ? Integer.parseInt(m.group(2)) : Integer.parseInt(type[2]);
			int scale = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
			return new ingresColumnDefinition(name, type[1], length, scale, false);
		}
		return null;
	}

	/** FMEToIngresType
	 * The Ingres type to create for an FME attribute type, null if it is not an attribute type
	 */
	public static String FMEToIngresType(String fmeType)
	{
		ingresColumnDefinition column = fromFMEType(null, fmeType);
		return column == null ? null : column.getCreateType();
	}

	/** getCreateType
	 * The type as written in CREATE TABLE
	 */
	String getCreateType()
	{
		// The byte count picks the integer width: 1 gives INTEGER1, 2 SMALLINT, 8 BIGINT, and any
		// other value, including 4, gives INTEGER.
		if (type_.equals("INTEGER"))
			return length_ == 1 ? "INTEGER1" : length_ == 2 ? "SMALLINT" : length_ == 8 ? "BIGINT" : "INTEGER";
		if (type_.equals("FLOAT"))
			return length_ == 4 ? "FLOAT4" : "FLOAT8";
		if (type_.equals("DECIMAL"))
			return "DECIMAL(" + length_ + "," + scale_ + ")";
		// matches() covers the whole string, so CHAR, NCHAR, VARCHAR, NVARCHAR, BYTE and BYTE
		// VARYING take a length, while LONG VARCHAR and LONG BYTE are written without one.
		if (type_.matches("N?(VAR)?CHAR|BYTE( VARYING)?"))
			return type_ + "(" + length_ + ")";
		return type_;
	}

	void setSrs(int srid, String authName, String srsWKT)
	{
		srid_ = srid;
		authName_ = authName;
		srsWKT_ = srsWKT;
	}

	public String getName()
	{
		return name_;
	}

	public String getType()
	{
		return type_;
	}

	public int getLength()
	{
		return length_;
	}

	public int getScale()
	{
		return scale_;
	}

	public int getSrid()
	{
		return srid_;
	}

	public String getAuthName()
	{
		return authName_;
	}

	public String getSrsWKT()
	{
		return srsWKT_;
	}

	public boolean isGeometry()
	{
		return ingresCommon.mapGeometry(type_) != null;
	}

	public boolean isOID()
	{
		return oid_;
	}

	public String escapeName()
	{
		return escape(name_);
	}

	/**
	 * Wraps the identifier in double quotes and doubles any quote inside it, so a"b becomes
	 * "a""b".
	 */
	static String escape(String identifier)
	{
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/** prepare
	 * Bind this column's value from the feature, as the reader writes it
	 */
	public void prepare(IFMEFeature feature, PreparedStatement statement, int index, IFMELogFile logFile, IFMEGeometryTools geometryTools) throws Exception
	{
		// Geometry goes first so that a geometry type name never reaches the substring checks
		// below.
		if (isGeometry())
		{
			byte[] wkb = feature.getGeometry() == null ? null : feature.exportGeometryToOGCWKB();
			if (wkb == null)
				statement.setNull(index, Types.VARBINARY);
			else
				statement.setBytes(index, wkb);
			return;
		}

		// A missing attribute is treated as null, which binds SQL NULL in every branch.
		String value = feature.attributeExists(name_) ? feature.getStringAttribute(name_) : null;

		// Substring checks let one branch serve several types: CHAR covers NCHAR, VARCHAR and LONG
		// VARCHAR, and BYTE covers BYTE VARYING and LONG BYTE.
		if (type_.contains("CHAR"))
		{
			if (value == null)
				statement.setNull(index, Types.VARCHAR);
			else
				statement.setString(index, value);
		}
		else if (type_.contains("BYTE"))
		{
			if (value == null)
				statement.setNull(index, Types.VARBINARY);
			else
				statement.setBytes(index, feature.getByteArrayAttribute(name_));
		}
		else if (type_.contains("INTEGER"))
		{
			// Every integer width is bound as a long, so the value text is parsed the same way
			// whatever the column's byte count.
			if (value == null)
				statement.setNull(index, Types.BIGINT);
			else
				statement.setLong(index, Long.parseLong(value.trim()));
		}
		else if (type_.contains("FLOAT"))
		{
			if (value == null)
				statement.setNull(index, Types.DOUBLE);
			else
				statement.setDouble(index, Double.parseDouble(value.trim()));
		}
		else if (type_.contains("DECIMAL") || type_.contains("MONEY"))
		{
			if (value == null)
				statement.setNull(index, Types.DECIMAL);
			else
				statement.setBigDecimal(index, new BigDecimal(value.trim()));
		}
		else if (type_.contains("BOOLEAN"))
		{
			if (value == null)
				statement.setNull(index, Types.BOOLEAN);
			else
				statement.setBoolean(index, Boolean.parseBoolean(value.trim()));
		}
		else if (type_.startsWith("TIMESTAMP"))
		{
			if (value == null)
				statement.setNull(index, Types.TIMESTAMP);
			else
				statement.setTimestamp(index, Timestamp.valueOf(LocalDateTime.parse(withoutZone(value), TIMESTAMP)));
		}
		else if (type_.startsWith("TIME"))
		{
			if (value == null)
				statement.setNull(index, Types.TIME);
			else
			{
				LocalTime time = LocalTime.parse(withoutZone(value), TIME);
				// The time is placed on 1970-01-01 in the default zone, so the millisecond value
				// of the java.sql.Time represents that local time of day.
				statement.setTime(index, new Time(Timestamp.valueOf(LocalDate.of(1970, 1, 1).atTime(time)).getTime()));
			}
		}
		else if (type_.startsWith("DATE") || type_.startsWith("ANSIDATE") || type_.startsWith("INGRESDATE"))
		{
			// The text must have the yyyyMMdd form, such as "20240131"; any other form makes
			// LocalDate.parse throw.
			if (value == null)
				statement.setNull(index, Types.DATE);
			else
				statement.setDate(index, Date.valueOf(LocalDate.parse(value.trim(), DATE)));
		}
		else
		{
			// Types that match no branch above are bound as text.
			if (value == null)
				statement.setNull(index, Types.VARCHAR);
			else
				statement.setString(index, value);
		}
	}

	/** withoutZone
	 * The reader appends the zone (+01, -03) to times and timestamps with time zone
	 */
	private static String withoutZone(String value)
	{
		// The last '+' or '-' marks the zone, so "102030.000+00" gives "102030.000"; a sign at
		// index 0, or no sign at all, leaves the value whole.
		String v = value.trim();
		int zone = Math.max(v.lastIndexOf('+'), v.lastIndexOf('-'));
		return zone > 0 ? v.substring(0, zone) : v;
	}
}
