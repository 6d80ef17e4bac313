/*
 * Holds a table's columns, or a select query's columns, together with the writer's per-table
 * settings, and it builds the SQL the writer needs from them. Columns come from
 * ingresCommon.introspect, from setFMEType and from addGeometryColumn, and their list order is the
 * order shared by buildCreateSQL, getUpdateSQL and prepareTable. getUpdateSQL and prepareTable
 * apply the same skip rules, so the placeholders in the SQL text and the bound parameter indexes
 * stay aligned. findSrid may insert a row into spatial_ref_sys as a side effect of
 * addGeometryColumn.
 */
package com.dornenor.ingres;

import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELogFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/* An Ingres table, or select query, with the writer's settings for it */
public class ingresTableDefinition implements Cloneable
{
	/* Thrown by getUpdateSQL when the feature has no value for any column to update */
	public static class NothingToUpdateException extends Exception
	{
	}

	private String tableName_ = null;
	private boolean selectQuery_ = false;
	/**
	 * Set by introspectTable when the catalog lists the table.
	 */
	private boolean persisted_ = false;
	private ArrayList<ingresColumnDefinition> columns_ = new ArrayList<ingresColumnDefinition>();

	// Writer settings
	private boolean drop_ = false;
	private boolean truncate_ = false;
	private boolean createOIDColumn_ = false;
	private String writerMode_ = null;
	private String spatialColumnName_ = null;
	/**
	 * Names only; getUpdateColumns resolves them to columns each time it is called.
	 */
	private List<String> updateColumns_ = new ArrayList<String>();
	private String geometryType_ = null;
	private int inlineSize_ = 0;
	private int pageSize_ = 0;
	private boolean dataCompression_ = false;
	private boolean inserts_ = false;

	ingresTableDefinition(String tableName, boolean selectQuery)
	{
		tableName_ = tableName;
		selectQuery_ = selectQuery;
	}

	public ingresTableDefinition clone()
	{
		try
		{
			ingresTableDefinition table = (ingresTableDefinition) super.clone();
			// Only the list is new, so adding or removing columns on the clone leaves the original
			// as it was, while the column objects and the update-column list are shared.
			table.columns_ = new ArrayList<ingresColumnDefinition>(columns_);
			return table;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String getTableName()
	{
		return tableName_;
	}

	public void setTableName(String tableName)
	{
		tableName_ = tableName;
	}

	public String escapeTableName()
	{
		return ingresColumnDefinition.escape(tableName_);
	}

	public boolean isSelectQuery()
	{
		return selectQuery_;
	}

	public boolean isPersisted()
	{
		return persisted_;
	}

	public void setPersisted(boolean persisted)
	{
		persisted_ = persisted;
	}

	public List<ingresColumnDefinition> getColumns()
	{
		return columns_;
	}

	public void overrideColumns(ArrayList<ingresColumnDefinition> columns)
	{
		columns_ = columns;
	}

	public ingresColumnDefinition getColumn(String name)
	{
		for (ingresColumnDefinition column : columns_)
			if (column.getName().equals(name))
				return column;
		return null;
	}

	public ingresColumnDefinition getGeometryColumn()
	{
		for (ingresColumnDefinition column : columns_)
			if (column.isGeometry())
				return column;
		return null;
	}

	public ingresColumnDefinition getOIDColumn()
	{
		for (ingresColumnDefinition column : columns_)
			if (column.isOID())
				return column;
		return null;
	}

	/** setFMEType
	 * A column to create for an attribute, unless the table has it already
	 */
	public void setFMEType(String name, String fmeType)
	{
		// A column already read from the catalog, or already set by an earlier call, takes
		// precedence over a later type for the same name.
		if (getColumn(name) == null)
			columns_.add(ingresColumnDefinition.fromFMEType(name, fmeType));
	}

	public void setDrop(boolean drop)
	{
		drop_ = drop;
	}

	public boolean isDrop()
	{
		return drop_;
	}

	public void setTruncate(boolean truncate)
	{
		truncate_ = truncate;
	}

	public boolean isTruncate()
	{
		return truncate_;
	}

	public void setCreateOIDColumn(boolean createOIDColumn)
	{
		createOIDColumn_ = createOIDColumn;
	}

	public void setWriterMode(String writerMode)
	{
		writerMode_ = writerMode.toUpperCase();
	}

	public String getWriterMode()
	{
		// INSERT is the mode when none has been set.
		return writerMode_ == null ? "INSERT" : writerMode_;
	}

	public void setSpatialColumnName(String spatialColumnName)
	{
		spatialColumnName_ = spatialColumnName;
	}

	/** setUpdateColumns
	 * The key columns of updates, separated by commas
	 */
	public void setUpdateColumns(String names)
	{
		// The list is replaced rather than edited, so a definition that shared it through
		// copySettingsFrom keeps its own names; "id, name,," gives ["id", "name"].
		updateColumns_ = new ArrayList<String>();
		for (String name : names.split(","))
			if (!name.trim().isEmpty())
				updateColumns_.add(name.trim());
	}

	public List<ingresColumnDefinition> getUpdateColumns()
	{
		ArrayList<ingresColumnDefinition> columns = new ArrayList<ingresColumnDefinition>();
		// Names that match no column are dropped, and the given order is kept.
		for (String name : updateColumns_)
			if (getColumn(name) != null)
				columns.add(getColumn(name));
		return columns;
	}

	public void setGeometryType(String geometryType)
	{
		geometryType_ = geometryType.toLowerCase();
	}

	public String getGeometryType()
	{
		// Precedence: an explicit setting, then the type of the first geometry column, and
		// otherwise "ingres_null".
		if (geometryType_ != null)
			return geometryType_;
		if (getGeometryColumn() != null)
			return ingresCommon.mapGeometry(getGeometryColumn().getType());
		return "ingres_null";
	}

	public void setInlineSize(int inlineSize)
	{
		inlineSize_ = inlineSize;
	}

	public void setPageSize(int pageSize)
	{
		pageSize_ = pageSize;
	}

	public void setDataCompression(boolean dataCompression)
	{
		dataCompression_ = dataCompression;
	}

	public boolean hasInserts()
	{
		return inserts_;
	}

	public void setInserts(boolean inserts)
	{
		inserts_ = inserts;
	}

	/** copySettingsFrom
	 * The writer settings of another definition, not its name, columns or persisted flag
	 */
	public void copySettingsFrom(ingresTableDefinition other)
	{
		drop_ = other.drop_;
		truncate_ = other.truncate_;
		createOIDColumn_ = other.createOIDColumn_;
		writerMode_ = other.writerMode_;
		spatialColumnName_ = other.spatialColumnName_;
		updateColumns_ = other.updateColumns_;
		geometryType_ = other.geometryType_;
		inlineSize_ = other.inlineSize_;
		pageSize_ = other.pageSize_;
		dataCompression_ = other.dataCompression_;
		inserts_ = other.inserts_;
	}

	/** addGeometryColumn
	 * Add the geometry column to create, with the SRID of the feature's coordinate system
	 */
	public void addGeometryColumn(String coordSys, IFMECoordSysManager coordSysManager, Connection connection) throws Exception
	{
		// No column is added unless a spatial column name has been set and the table has no
		// geometry column yet.
		if (spatialColumnName_ == null || getGeometryColumn() != null)
			return;

		String type = null;
		// This is the reverse lookup of mapGeometry, so an FME name such as "ingres_point" gives
		// POINT, while "ingres_null" finds nothing and no column is added.
		for (String[] geometry : ingresCommon.GEOMETRY_TYPES)
			if (geometry[1].equals(getGeometryType()))
				type = geometry[0];
		if (type == null)
			return;

		int srid = -1;
		// "EPSG:4326" gives 4326 directly; any other non-empty coordinate system is looked up by
		// its OGC WKT; null or empty leaves -1.
		if (coordSys != null && coordSys.toUpperCase().startsWith("EPSG:"))
			srid = Integer.parseInt(coordSys.substring(5).trim());
		else if (coordSys != null && !coordSys.isEmpty())
			srid = findSrid(coordSysManager.getCoordSysAsOGCDef(coordSys), connection);

		// The length is 0 because getCreateType is not used for geometry, and buildCreateSQL
		// writes the type name and SRID itself.
		ingresColumnDefinition column = new ingresColumnDefinition(spatialColumnName_, type, 0, 0, false);
		column.setSrs(srid, null, null);
		columns_.add(column);
	}

	/** findSrid
	 * The srid of a WKT in spatial_ref_sys, inserted under the next free srid when it is not there
	 */
	private static int findSrid(String wkt, Connection connection) throws SQLException
	{
		// An empty or missing WKT yields -1, and the column is then created without an SRID.
		if (wkt == null || wkt.isEmpty())
			return -1;

		PreparedStatement statement = connection.prepareStatement("SELECT srid FROM spatial_ref_sys WHERE srtext = ?");
		statement.setString(1, wkt);
		ResultSet result = statement.executeQuery();
		int srid = result.next() ? result.getInt(1) : -1;
		statement.close();

		if (srid == -1)
		{
			statement = connection.prepareStatement("SELECT MAX(srid) FROM spatial_ref_sys");
			result = statement.executeQuery();
			// The new SRID is one above the largest: with 9001 present it is 9002, and on an empty
			// table MAX gives NULL, which getInt reads as 0, so the SRID is 1.
			srid = (result.next() ? result.getInt(1) : 0) + 1;
			statement.close();

			statement = connection.prepareStatement("INSERT INTO spatial_ref_sys (srid, srtext) VALUES (?, ?)");
			statement.setInt(1, srid);
			statement.setString(2, wkt);
			statement.execute();
			statement.close();
		}
		return srid;
	}

	/** buildCreateSQL
	 * CREATE TABLE in Ingres's SQL; the geometry column for the spatial writer only
	 */
	public String buildCreateSQL(boolean spatialWriter, boolean inlineSupport)
	{
		ArrayList<String> columns = new ArrayList<String>();

		// Each column in list order becomes one clause, and a geometry column is left out entirely
		// unless this is the spatial writer.
		for (ingresColumnDefinition column : columns_)
		{
			if (column.isOID())
				columns.add(column.escapeName() + " BIGINT GENERATED ALWAYS AS IDENTITY");
			else if (!column.isGeometry())
				columns.add(column.escapeName() + " " + column.getCreateType());
			else if (spatialWriter)
				columns.add(column.escapeName() + " " + column.getType()
					+ (column.getSrid() != -1 ? " SRID " + column.getSrid() : "")
					+ (inlineSupport && inlineSize_ > 0 ? " INLINE_LENGTH " + inlineSize_ : ""));
		}

		// An "oid" identity column is appended only when one was requested and the table does not
		// already have one.
		if (createOIDColumn_ && getOIDColumn() == null)
			columns.add("\"oid\" BIGINT GENERATED ALWAYS AS IDENTITY");

		ArrayList<String> with = new ArrayList<String>();
		if (pageSize_ > 0)
			with.add("PAGE_SIZE = " + pageSize_);
		if (dataCompression_)
			with.add("COMPRESSION = (DATA)");

		// For example: CREATE TABLE "t" ("id" INTEGER, "geom" POINT SRID 4326 INLINE_LENGTH 500)
		// WITH PAGE_SIZE = 8192, COMPRESSION = (DATA).
		return "CREATE TABLE " + escapeTableName() + " (" + String.join(", ", columns) + ")"
			+ (with.isEmpty() ? "" : " WITH " + String.join(", ", with));
	}

	/** hasValue
	 * Whether the feature has a value for the column: the attribute, or a geometry
	 */
	private static boolean hasValue(ingresColumnDefinition column, IFMEFeature feature)
	{
		return column.isGeometry() ? feature.getGeometry() != null : feature.attributeExists(column.getName());
	}

	/** getUpdateSQL
	 * UPDATE ... SET over the columns the feature has values for, without a WHERE clause
	 */
	public String getUpdateSQL(IFMEFeature feature) throws NothingToUpdateException
	{
		ArrayList<String> set = new ArrayList<String>();

		for (ingresColumnDefinition column : columns_)
		{
			// These skip rules match prepareTable run with onlyFeatureValues and skipUpdateKeys
			// both true, so each "?" here lines up with one bound value there.
			if (column.isOID() || updateColumns_.contains(column.getName()) || !hasValue(column, feature))
				continue;

			// prepare binds geometry as WKB bytes, so the placeholder is wrapped in GeomFromWKB,
			// with the column's SRID when it has one.
			if (!column.isGeometry())
				set.add(column.escapeName() + " = ?");
			else if (column.getSrid() != -1)
				set.add(column.escapeName() + " = GeomFromWKB(?, " + column.getSrid() + ")");
			else
				set.add(column.escapeName() + " = GeomFromWKB(?)");
		}

		// A feature that holds only key attributes, or nothing that maps to a column, leads here.
		if (set.isEmpty())
			throw new NothingToUpdateException();

		return "UPDATE " + escapeTableName() + " SET " + String.join(", ", set);
	}

	/** prepareTable
	 * Bind the feature's values from index 1: every column but the OID for an INSERT, or only
	 * those getUpdateSQL sets. It returns how many columns, other than the OID, were left out.
	 */
	public int prepareTable(IFMEFeature feature, PreparedStatement statement, boolean onlyFeatureValues, boolean skipUpdateKeys,
		IFMELogFile logFile, IFMEGeometryTools geometryTools) throws Exception
	{
		// The index advances only for columns that get bound, so the placeholders stay contiguous
		// from 1.
		int index = 1;
		int skipped = 0;

		for (ingresColumnDefinition column : columns_)
		{
			if (column.isOID())
				continue;

			// Example: with columns oid, id, name and geom, key column id, and a feature that has
			// only name, "name" is bound at index 1 and skipped is 2.
			if ((skipUpdateKeys && updateColumns_.contains(column.getName())) || (onlyFeatureValues && !hasValue(column, feature)))
				skipped++;
			else
				column.prepare(feature, statement, index++, logFile, geometryTools);
		}
		return skipped;
	}
}
