/*
 * Writes FME features into Ingres tables over a JDBC connection. init stores the FME services, and
 * open must run before any write: it connects, reads the writer keywords and builds one table
 * definition per DEF line. Each write call finds or clones the feature's table definition,
 * performs any pending drop, truncate or create, and then inserts, updates or deletes one row.
 * Inserts reuse one cached prepared statement per table and may be batched. commitTransaction
 * flushes those batches and commits, both after every transactionInterval_ counted features and
 * from close; rowsWritten_ and currentTransaction_ are the shared counters that pace commits and
 * skip the leading intervals.
 */
package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fme.pluginbuilder.IFMEWriter;
import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMESession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/* Ingres Writer Object */
public class ingresWriter implements IFMEWriter
{
	private IFMELogFile gLogFile = null;
	private IFMEMappingFile gMappingFile = null;
	private IFMECoordSysManager gCoordSysMan = null;
	private IFMESession fmeSession_ = null;
	private IFMEGeometryTools fmeGeometryTools_ = null;

	private ingresGeometryVisitor visitor_ = null;

	private String writerTypeName_ = "";
	private String writerKeyword_ = "";
	private String dataset_ = "";
	private int idCounter_ = 0;
	/**
	 * Constant identifier returned by id(); nothing else changes it.
	 */
	private int kFeatureWriterId = 87062;
	
	private Connection ingresConnection_ = null;
	
	/**
	 * Holds one definition per DEF line read in open, plus definitions cloned from templates or
	 * replaced after table creation in write; lookups match on table name.
	 */
	private ArrayList<ingresTableDefinition> tableList_ = null;	
	/**
	 * Cached insert statements keyed by table name, built on a table's first insert and reused for
	 * later inserts and by commitTransaction to flush batches.
	 */
	private HashMap<String,PreparedStatement> preparedInsertStatementList_ = null;
	
	private String spatialColumnName_ = null;

	private String writerMode_ = null;
	
	/**
	 * Replaced in open by the _TRANSACTION_INTERVAL keyword; it is the number of counted features
	 * per commit.
	 */
	private int transactionInterval_ = 1000;
	/**
	 * Number of whole intervals to skip before writing, read from _START_TRANSACTION.
	 */
	private int startTransaction_ = 0;
	/**
	 * Features counted since the last commit, including skipped and discarded ones.
	 */
	private int rowsWritten_ = 0;
	/**
	 * Zero-based index of the current interval, compared with startTransaction_.
	 */
	private int currentTransaction_ = 0;

	private boolean spatialWriter_ = false;

	/**
	 * Set in open from the server version; stays false for the vectorwise type name.
	 */
	private boolean oldIngres_ = false;
	
	private boolean inlineSupport_ = false;

	/**
	 * Replaced in open, where only the exact value YES enables batching.
	 */
	private boolean batchInserts_ = true;
	
	/**
	 * Read from keywords only by the spatial writer; otherwise it stays true.
	 */
	private boolean genericGeometry_ = true;
	
	public ingresWriter(String writerTypeName, String writerKeyword)
	{
		writerTypeName_ = writerTypeName;
		writerKeyword_ = writerKeyword;
	}
	
	/**
	 * Must run before open, because open and every log call use the mapping file and log file
	 * stored here; no connection is made yet.
	 */
	public void init(IFMEMappingFile mappingFile,
					 IFMELogFile logFile,
					 IFMECoordSysManager coordSysManager,
					 IFMESession fmeSession) throws Exception
	{
		gMappingFile = mappingFile;
		gLogFile = logFile;
		gCoordSysMan = coordSysManager;

		fmeSession_ = fmeSession;
		
		// Log the writer type and keyword
		gLogFile.logMessageString("Writer Name: " + writerTypeName_, 0);	
		gLogFile.logMessageString("Writer Keyword: " + writerKeyword_, 0);	
	}	

	/** openSetup
	 * Set up the geometry tools and remember the dataset
	 */
	private void openSetup(String dataset)
	{			
		// The geometry tools and visitor come from the session, so init must have run first.
		fmeGeometryTools_ = fmeSession_.getGeometryTools();
		visitor_ = new ingresGeometryVisitor(fmeGeometryTools_, fmeSession_);
		
		dataset_ = dataset;
	}

	/** open
	 * Open the Ingres connection
	 */
	public void open(ArrayList dest) throws Exception
	{							
		// Only the first destination entry is used as the dataset; an empty list throws
		// IndexOutOfBoundsException.
		openSetup((String) dest.get(0));
		
		// Only this type name, compared without regard to case, makes this the spatial writer.
		spatialWriter_ = writerTypeName_.toLowerCase().equals("com.dornenor.ingres.ingres");
		
		ingresConnection_ = ingresCommon.openIngresConnection(ingresCommon.getConnectionInfo(gMappingFile, gLogFile), dataset_, gLogFile);
		
		if (ingresConnection_ == null)
			throw new Exception("Failed to open Ingres Connection");

		// Version checks are skipped for the vectorwise type name, leaving oldIngres_ and
		// inlineSupport_ false.
		if (!writerTypeName_.equalsIgnoreCase("com.dornenor.ingres.vectorwise"))
		{
			int majorVersion = ingresConnection_.getMetaData().getDatabaseMajorVersion();
			int minorVersion = ingresConnection_.getMetaData().getDatabaseMinorVersion();
					
			// Examples: 9.x and 10.0 count as old; 10.1 is current without inline support; 10.2
			// and 11.0 also get inline support.
			if (majorVersion < 10) oldIngres_ = true;
			else if (majorVersion == 10 && minorVersion < 1) oldIngres_ = true;
			else
			{
				oldIngres_ = false;
				if (majorVersion > 10 || minorVersion > 1) inlineSupport_ = true;
			}
		}
				
		if (oldIngres_ && spatialWriter_)
		{
			throw new Exception("You must use Ingres 10.1 or newer for Ingres Spatial writer. Try Ingres Non-Spatial writer instead");
		}
			
		writerMode_ = ingresCommon.getKeywordValue(gMappingFile, gLogFile, "_WRITER_MODE");		
		
		if (spatialWriter_)
			spatialColumnName_ = ingresCommon.getKeywordValue(gMappingFile, gLogFile, "_SPATIAL_COLUMN_NAME");
		
		String useBatchInserts = ingresCommon.getKeywordValue(gMappingFile, gLogFile, "_BATCH_INSERTS");
		// The comparison is case-sensitive, so yes or Yes leave batching off, unlike
		// _GENERIC_GEOMETRY below.
		batchInserts_ = useBatchInserts.equals("YES");

		// parseInt throws NumberFormatException if either keyword value is not a plain integer,
		// which fails open.
		transactionInterval_ = Integer.parseInt(ingresCommon.getKeywordValue(gMappingFile, gLogFile, "_TRANSACTION_INTERVAL"));
		startTransaction_ = Integer.parseInt(ingresCommon.getKeywordValue(gMappingFile, gLogFile, "_START_TRANSACTION"));
		
		if (spatialWriter_)
		{
			String genericGeometry = ingresCommon.getKeywordValue(gMappingFile, gLogFile, "_GENERIC_GEOMETRY");		
			genericGeometry_ = genericGeometry.equalsIgnoreCase("YES");
		}
		
		// Each DEF line holds the feature type at index 1, followed by keyword/value pairs.
		Iterator<ArrayList> definitions = gMappingFile.fetchDefLines();
		
		tableList_ = new ArrayList<ingresTableDefinition>();
		while (definitions.hasNext()) 
		{
			ArrayList line = definitions.next();
			String tableName = (String) line.get(1);

			// Introspect the table definition used for the insert/update
			ingresTableDefinition table = ingresCommon.introspect(tableName, gLogFile, ingresConnection_, !spatialWriter_);

			tableList_.add(table);
			// The writer-wide spatial column name is set first, so an ingres_spatial_column pair
			// later on the line overrides it.
			table.setSpatialColumnName(spatialColumnName_);

			// Pairs are read from index 2 in steps of two; with 7 entries i takes 2 and 4, and the
			// unpaired entry at index 6 is ignored.
			for (int i = 2; i < line.size()-1; i+=2)
			{
				String keyword = (String) line.get(i);
				String value = (String) line.get(i+1);
				
				// A value recognised as an FME attribute type is treated as a column before any
				// keyword is tested, so this check wins over the directives below.
				if (ingresColumnDefinition.FMEToIngresType(value) != null)
				{
					// Add a column to the target table
					table.setFMEType(keyword, value);
				}

				else if (keyword.equals("ingres_drop_table"))
					table.setDrop(value.toLowerCase().equals("yes"));
				else if (keyword.equals("ingres_truncate_table"))
					table.setTruncate(value.toLowerCase().equals("yes"));
				else if (keyword.equals("ingres_create_with_oids"))
				{
					if (oldIngres_)
					{
						gLogFile.logMessageString("Ingres: OID creation not supported with your version of Ingres", 1);
					}
					else
						table.setCreateOIDColumn(value.toLowerCase().equals("yes"));
				}
				else if (keyword.equals("ingres_mode"))
				{
					// INHERIT_FROM_WRITER, in any case, copies the _WRITER_MODE keyword; any other
					// value is stored as written.
					if (value.toUpperCase().equals("INHERIT_FROM_WRITER"))
						table.setWriterMode(writerMode_);
					else
						table.setWriterMode(value);					
				}
				else if (keyword.equals("ingres_spatial_column"))
					table.setSpatialColumnName(value);
				else if (keyword.toLowerCase().endsWith("update_key_columns"))
					table.setUpdateColumns(value);
				else if (keyword.equalsIgnoreCase("ingres_type"))
				{
					// With generic geometry, every declared type except ingres_null becomes
					// ingres_geometry; ingres_null always passes through, so write adds no
					// geometry column.
					if (!genericGeometry_ || value.equalsIgnoreCase("ingres_null"))
						table.setGeometryType(value);
					else
						table.setGeometryType("ingres_geometry");
				}
				else if (keyword.equalsIgnoreCase("ingres_inline_size"))
					table.setInlineSize(Integer.parseInt(value));
				else if (keyword.equalsIgnoreCase("ingres_table_page_size"))
					table.setPageSize(Integer.parseInt(value));	
				else if (keyword.equalsIgnoreCase("ingres_data_compression"))
					table.setDataCompression(value.equalsIgnoreCase("YES"));	
			}
		}
		
		// Prepare table inserts
		preparedInsertStatementList_ = new HashMap<String,PreparedStatement>();
		
		/* Attempt to grant insert permission to SRS table,
		 * if fails, just log a message
		 */
		if (spatialWriter_)
		{
			// Any exception here, from createStatement, the keyword lookup or the GRANT, is only
			// logged at level 1, so open still succeeds.
			try
			{
				Statement statement = ingresConnection_.createStatement();
				String dbaName = ingresCommon.getKeywordValue(gMappingFile, gLogFile, "_USER_NAME");
				
				try
				{
					statement.execute("GRANT INSERT ON spatial_ref_sys TO " + dbaName);
				}
				finally
				{
					// The inner finally closes the statement whether or not GRANT succeeds, and
					// the outer catch still sees a GRANT failure.
					statement.close();
				}
			}
			catch (Exception e)
			{
				gLogFile.logMessageString("Ingres: cannot write to spatial_ref_sys, some operations may fail", 1);
			}
		}
		
	}

	/**
	 * rollbackTransaction must come before close because close commits; if the rollback throws,
	 * close is skipped.
	 */
	public void abort() throws Exception
	{
		rollbackTransaction();
		close();
	}
	/** close
	 * Close the Ingres connection and
	 * commit any remaining inserts
	 */
	public void close() throws Exception
	{
		// Returns quietly when open never connected.
		if (ingresConnection_ == null)
			return;

		// The inner finally closes the connection even when the final commit fails; either failure
		// is rewrapped, keeping only its message text.
		try
		{
			try
			{
				commitTransaction();
			}
			finally
			{
				ingresConnection_.close();
			}
		}
		catch (Exception e)
		{
			throw new Exception("Failed to close Ingres Connection. Provider error: " + e.getMessage());
		}
	}	

	/**
	 * Writes one feature, whose feature type must match a table definition or a template named by
	 * fme_template_feature_type. It resolves the table, paces the transaction, applies any drop,
	 * truncate or create, and then dispatches on the operation, in that order.
	 */
	public void write(IFMEFeature feature) throws Exception
	{
		String tableName = feature.getFeatureType();
		String templateTableName = null;
		
		ingresTableDefinition table = null;
		Statement statement = null;
		
		String whereClause = null;
		
		int i = 0;
		
		// If fme_template_feature_type is set, we use this
		// for column attribute information instead of 
		// tableName
		if (feature.attributeExists("fme_template_feature_type"))
		{
			templateTableName = feature.getStringAttribute("fme_template_feature_type");
		}
		
		// The loop has no break, so if two definitions share a name the last one wins.
		for (i = 0; i < tableList_.size(); i++)
			if (tableName.equals(tableList_.get(i).getTableName()))
				table = tableList_.get(i);
				
		// The template fallback applies only when no definition has the feature type name; the
		// clone is renamed to the feature type and takes its persisted flag from introspecting
		// that table, so an existing table is not created again.
		if (table == null && templateTableName != null)
		{
			// Introspect the table and clone the template definition for it
			
			ingresTableDefinition introTable = ingresCommon.introspect(tableName, gLogFile, ingresConnection_, false);
			ingresTableDefinition cloned = null;
			
			for (i = 0; i < tableList_.size(); i++)
			if (templateTableName.equals(tableList_.get(i).getTableName()))
			{
				cloned = tableList_.get(i).clone();
				cloned.setTableName(tableName);
				cloned.setPersisted(introTable.isPersisted());
				
				table = cloned;
				// Adding the clone to tableList_ lets later features of this type find it in the
				// first loop.
				tableList_.add(table);
			}	
		}
		
		if (table == null)
			throw new Exception("Ingres Write could not find feature type '" + tableName + "'");
	

		// Get the current transaction and commit if necessary
		if (rowsWritten_ == 0)
			startTransaction();

		// The commit check runs before the skip test, so skipped intervals still advance: with
		// interval 1000 and start 2, features 1 to 2000 are only counted, feature 1001 moves to
		// interval 1, and feature 2001 starts interval 2, which is written.
		if (rowsWritten_ >= transactionInterval_)
		{			
			commitTransaction();
			rowsWritten_ = 0;
			currentTransaction_++;
		}

		// Don't do anything with this feature if it's less 
		// than the starting transaction
		if (startTransaction_ > currentTransaction_)
		{
			// Skipped features still count, so interval boundaries fall where they would in a full
			// run.
			rowsWritten_++;
			return;
		}

		// If drop table is set, do this now
		if (table.isDrop())
		{
			// The warning is logged because rows from the skipped intervals are not rewritten
			// after the drop.
			if (startTransaction_ > 0)
			{
				gLogFile.logMessageString("Ingres: Feature type '" + feature.getFeatureType() + "' dropped with Starting Feature set", 1);
			}
			
			try
			{				
				// IF EXISTS is tried first; if that fails, a plain DROP TABLE is tried, and if
				// both fail this is only logged.
				statement = ingresConnection_.createStatement();
				
				try
				{
					statement.execute("DROP TABLE IF EXISTS " + table.escapeTableName());					
				}
				catch (Exception e)
				{
					try
					{
						statement.execute("DROP TABLE " + table.escapeTableName());
					}
					catch (Exception ex)
					{
						gLogFile.logMessageString("Ingres: failed to drop table: " + table.getTableName(), 1);
					}					
				}
				
				// The flags are cleared even when both drop attempts failed, so this definition is
				// not dropped again and creation is attempted next.
				statement.close();
				table.setPersisted(false);
				table.setDrop(false);
			}
			catch (Exception e)
			{
				// Reached when createStatement or close fails; the flag updates are then skipped,
				// so the drop is retried on the next feature of this type.
				gLogFile.logMessageString("Ingres: failed to drop table: " + table.getTableName(), 2);
			}
		}

		// If truncate table is set, do this now
		if (table.isTruncate())
		{
			if (startTransaction_ > 0)
			{
				gLogFile.logMessageString("Ingres: Feature type '" + feature.getFeatureType() + "' truncated with Starting Feature set", 1);
			}
			try
			{				
				statement = ingresConnection_.createStatement();
				// MODIFY ... TO TRUNCATED empties the table in place; the flag is cleared only on
				// success, so a logged failure is retried on the next feature of this type.
				statement.execute("MODIFY " + table.escapeTableName() + " TO TRUNCATED");
				
				statement.close();

				table.setTruncate(false);
			}
			catch (Exception e)
			{
				// A table that does not exist yet has nothing to truncate, and is created below
				if (table.isPersisted())
					throw new Exception("Ingres: failed to truncate table: " + table.getTableName() + ". Provider error: " + e.getMessage());
				gLogFile.logMessageString("Ingres: failed to truncate table: " + table.getTableName(), 2);
			}
		}

		// Runs for new tables, dropped tables, and clones of templates whose target does not exist
		// yet.
		if (table.isPersisted() == false)
		{
			// New table, create it!
			if (!table.getGeometryType().equals("ingres_null"))
				table.addGeometryColumn(feature.getCoordSys(), gCoordSysMan, ingresConnection_);

			String createTable = table.buildCreateSQL(spatialWriter_, inlineSupport_);

			try
			{
				statement = ingresConnection_.createStatement();
				try
				{
					statement.execute(createTable);
				}
				finally
				{
					statement.close();
				}
				// Committed before introspection reads the new table's columns back from the
				// database.
				ingresConnection_.commit();
								
				// Re-introspection replaces the built definition with the columns as the database
				// reports them, and later inserts build their statement from these.
				ingresTableDefinition introTable = ingresCommon.introspect(table.getTableName(), gLogFile, ingresConnection_, !spatialWriter_);
				
				// Overwrite the current tableList with the introspected version
				for (i = tableList_.size()-1; i >= 0 ; i--)
				if (tableList_.get(i).getTableName().equals(introTable.getTableName()))
				{
					// The introspected definition takes the same slot, so lookups by name now
					// return it; the old definition is then passed to copySettingsFrom.
					tableList_.remove(i);
					tableList_.add(i, introTable);
					
					break;
				}
				
				introTable.copySettingsFrom(table);
				table = introTable;
			}
			catch (Exception e)
			{
				// Any failure in creation, introspection or replacement is reported under the
				// feature type name.
				throw new Exception(String.format("Ingres failed to create table '%s': %s", tableName, e.getMessage()));
			}
		}

		String operationType = null;
						
		try
		{
			// A missing or unreadable fme_db_operation leaves operationType null.
			operationType = feature.getStringAttribute("fme_db_operation").toUpperCase();
		}
		catch (Exception e)
		{}
		
		String operation = null;
		
		// A table in INSERT mode ignores fme_db_operation; in other modes the feature's operation
		// overrides the table's, e.g. table mode UPDATE with fme_db_operation delete gives DELETE.
		if (operationType == null || table.getWriterMode().equals("INSERT"))
			operation = table.getWriterMode();
		else
			operation = operationType;
		
		// Attempt to retrieve fme_where, ignoring if not present
		try
		{
			// fme_where is put into UPDATE and DELETE statements as raw SQL text.
			whereClause = feature.getStringAttribute("fme_where");
		}
		catch (Exception e)
		{}

		String geomExplicitType = table.getGeometryType();
		String originalType = feature.getStringAttribute("ingres_type");
		int geomType = feature.getGeometryType();
		
		// The check runs only for a specific declared geometry type that differs from the
		// feature's own ingres_type attribute; generic columns accept any geometry.
		if (geomExplicitType != null && originalType != null && !geomExplicitType.equalsIgnoreCase("ingres_geometry") && !originalType.equalsIgnoreCase(geomExplicitType))
		{
			// Only the three multi types are enforced: a feature whose geometry type code differs
			// from the code expected for that type is discarded but still counted.
			if (	
				(geomExplicitType.contains("multipoint") && geomType != 1) ||
				(geomExplicitType.contains("multiline") && geomType != 2) || 
				(geomExplicitType.contains("multipolygon") && geomType != 4)
				)
			{
				gLogFile.logMessageString("Ingres: Feature type does not match geometry column type, discarding feature of type " + originalType, 1);
				rowsWritten_++;
				return;
			}
		}
		
		if (operation.equals("INSERT"))
		{
			String insertStatementRaw = null;

			PreparedStatement insertStatement = null;
						
			// The statement is built once per table name, from the definition at that moment, and
			// reused afterwards.
			if (preparedInsertStatementList_.containsKey(table.getTableName()))
			{				
				insertStatement = preparedInsertStatementList_.get(table.getTableName());
			}
			else
			{
				// Build List of attributes and prepared statement values
				String list = "";
				String values = "";
				boolean notFirstColumn = false;

				insertStatementRaw = "INSERT INTO " + table.escapeTableName() + " (%s) VALUES (%s)";

				for (i = 0; i < table.getColumns().size(); i++)
				{
					ingresColumnDefinition column = table.getColumns().get(i);

					// OID columns are left out of the column and value lists.
					if (column.isOID())
						continue;
					
					if (notFirstColumn)
					{
						values += ", ";
						list += ", ";
					}
					notFirstColumn = true;
					
					list += column.escapeName();
									
					// Geometry values are bound as WKB and converted by GeomFromWKB, with the
					// column SRID when it is not -1.
					if (column.isGeometry())
					{
						if (column.getSrid() != -1)
							values += "GeomFromWKB(?, " + column.getSrid() + ")";
						else
							values += "GeomFromWKB(?)";
					}
					else
						values += "?";

				}

				// Example: table t with columns id, name and geom (SRID 4326) gives INSERT INTO t
				// (id, name, geom) VALUES (?, ?, GeomFromWKB(?, 4326)), with each name as
				// escapeName returns it.
				insertStatementRaw = String.format(insertStatementRaw, list, values);
				insertStatement = ingresConnection_.prepareStatement(insertStatementRaw);
				
				preparedInsertStatementList_.put(table.getTableName(), insertStatement);
			}
			
			// Binds this feature's values into the cached statement before it is executed or
			// queued.
			table.prepareTable(feature, insertStatement, false, false, gLogFile, fmeGeometryTools_);
			try
			{
				if (!batchInserts_)
					insertStatement.execute();
				else
				{
					// Batched rows reach the database only when commitTransaction runs
					// executeBatch, and setting this flag is what makes it do so for this table.
					insertStatement.addBatch();
					if (table.hasInserts() == false)
						table.setInserts(true);
				}
				// The row is counted only after it is executed or queued.
				rowsWritten_++;
			}
			catch (Exception e)
			{
				throw new Exception("Ingres: writer insert failed. Provider error: " + e.getMessage());
			}
		}
		// Update
		else if (operation.equals("UPDATE"))
		{
			// The row is counted before the SQL is built, so a feature with nothing to update
			// still advances the interval.
			rowsWritten_++;
			
			String sql = "";
			
			PreparedStatement updateStatement = null;

			try
			{
				sql = table.getUpdateSQL(feature);
			}
			catch (ingresTableDefinition.NothingToUpdateException err)
			{
				return;
			}

			// An fme_where clause has been passed
			if (whereClause != null)
			{
				// The fme_where text is appended unchanged, and a new statement is prepared and
				// closed for each feature.
				sql += " WHERE " + whereClause;
				updateStatement = ingresConnection_.prepareStatement(sql);
				
				try
				{
					table.prepareTable(feature, updateStatement, true, true, gLogFile, fmeGeometryTools_);
					updateStatement.execute();
				}
				catch (Exception e)
				{
					throw new Exception("Ingres: writer update failed", e);
				}
				finally
				{
					updateStatement.close();
				}
			}
			else
			{
				// Without fme_where, the table's update key columns form the condition, and an
				// empty key list is an error.
				if (table.getUpdateColumns().size() <= 0)
					throw new Exception("Ingres: WRITER update and delete mode requires fme_where");

				sql += " WHERE ";
				// Example: keys a and b give WHERE a = ? AND b = ?.
				for (i = 0; i < table.getUpdateColumns().size(); i++)
				{
					ingresColumnDefinition column = table.getUpdateColumns().get(i);
					sql += column.escapeName() + " = ?";

					if (i +1 < table.getUpdateColumns().size())
						sql += " AND ";
				}

				updateStatement = ingresConnection_.prepareStatement(sql);
				try
				{
					int used = table.prepareTable(feature, updateStatement, true, true, gLogFile, fmeGeometryTools_);
					// Condition placeholders are numbered after those prepareTable bound: with 5
					// columns and a return of 1 they start at 5, or at 4 when the table has an OID
					// column.
					int statementIndex = (table.getColumns().size()+1) - used;
					
					if (table.getOIDColumn() != null)
						statementIndex--;

					// Update conditions
					for (i = 0; i < table.getUpdateColumns().size(); i++)
					{
						ingresColumnDefinition column = table.getUpdateColumns().get(i);
						// Each key column binds its value from this feature at consecutive
						// indexes.
						column.prepare(feature, updateStatement, statementIndex + i, gLogFile, fmeGeometryTools_);
					}

					updateStatement.execute();
				}
				catch (Exception e)
				{
					throw new Exception("Ingres: writer update failed", e);
				}
				finally
				{
					updateStatement.close();
				}
			}
		}
		else if (operation.equals("DELETE"))
		{
			// An fme_where clause has been passed
			if (whereClause != null)
			{
				// Deletes use a plain statement with fme_where concatenated, and they are not
				// added to rowsWritten_, so they do not advance the commit interval.
				String sql = "DELETE FROM " + table.escapeTableName() + " WHERE " + whereClause;

				try
				{
					statement = ingresConnection_.createStatement();
					try
					{
						statement.execute(sql);
					}
					finally
					{
						statement.close();
					}
				}
				catch (Exception e)
				{
					throw new Exception("Couldn't delete from '" + table.getTableName() + "' with WHERE clause '" + whereClause + "'. Provider error: " + e.getMessage());
				}
			}
			else
				throw new Exception("Ingres: WRITER update and delete mode requires fme_where");
		}
		else
		{
			// Any other operation fails the write, and the message quotes writerMode_.
			throw new Exception("Ingres Writer Mode '" + writerMode_ + "' is not supported");
		}
	}

	public boolean multiFileWriter()
	{
		return false;
	}

	public int id()
	{
		return kFeatureWriterId;
	}
	
	/** commitTransaction
	 * Used to commit a large number of inserts
	 */
	public void commitTransaction() throws Exception
	{		
		// The logged number is the feature count at the end of the current interval: interval 1000
		// with currentTransaction_ 2 logs 3000.
		gLogFile.logMessageString("Ingres: committing feature " + (currentTransaction_+1)*transactionInterval_, 0);

		int i = 0;
		try
		{
			for (i = 0; i < tableList_.size(); i++)
			{
				ingresTableDefinition table = tableList_.get(i);
				
				// A table with no cached insert statement has never inserted and has nothing to
				// flush.
				if (preparedInsertStatementList_.containsKey(table.getTableName()) == false)
					continue;
				
				if (table.hasInserts())
				{
					PreparedStatement insertStatement = preparedInsertStatementList_.get(table.getTableName());
					// A batch failure stops the loop and skips the commit; tables after it keep
					// their batches and flags.
					insertStatement.executeBatch();
					table.setInserts(false);
				}
			}
		}
		catch (Exception e)
		{
			throw new Exception("Ingres: One or more features were not saved. Provider error: " + e.getMessage());
		}

		try
		{
			// The commit is skipped on a closed connection rather than failing.
			if (ingresConnection_.isClosed() == false)
				ingresConnection_.commit();
		}
		catch (Exception e)
		{
			throw new Exception("Ingres: commit failed. Provider error: " + e.getMessage());
		}
	}

	/** startTransaction
	 * Transactions are started implicitly, nothing to do here
	 */
	public void startTransaction() throws Exception
	{
	}

	/** rollbackTransaction
	 * Called only if the transaction has failed
	 */
	public void rollbackTransaction() throws Exception
	{
		// Batched inserts are dropped too, so that close() does not write them afterwards
		for (PreparedStatement insertStatement : preparedInsertStatementList_.values())
			insertStatement.clearBatch();
		// Rolls back the work already executed since the last commit, including non-batched
		// inserts, updates and deletes.
		ingresConnection_.rollback();
	}
}
