/*
 * Reads Ingres database tables into FME features over a JDBC connection, under several reader type
 * names, one of which turns on geometry output. open() connects, checks the server version and
 * fills a queue of table names. readSchema() then yields one schema feature per queued table.
 * setConstraints() picks a request kind (all features, envelope, metadata, SQL or keyed join), and
 * read() consumes the state it leaves one row per call. The queue tableList_, the open result set
 * readResult_ and currentTable_ are shared by these methods: read() builds a query for the head
 * table when no result set is open and drops the head once its rows run out, while rows of a join
 * are kept in a cache and replayed for an identical later join.
 */
package com.dornenor.ingres;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;
import COM.safe.fme.pluginbuilder.IFMEReader;
import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMEPoint;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMEStringArray;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

/**
 * Instances are created per reader type name and keyword, and init() must be called before open(),
 * because open() reads the static mapping file and log set there and takes its geometry tools from
 * the session; open() in turn must run before reading, because it creates the connection.
 */
public final class ingresReader implements IFMEReader
{
    // Private data members.
    private String readerTypeName_;
    private String readerKeyword_;
    private String versionNum_ = "";
    private boolean schemaRead_ = false;
    /**
     * Set by init(); string arrays and geometry tools are created from it, so init() must precede
     * open() and setConstraints().
     */
    private IFMESession fmeSession_ = null;
    private IFMEGeometryTools fmeGeometryTools_ = null;
    private String dataset_ = "";
    /**
     * Becomes true at the end of open() and false after a successful close(); setConstraints()
     * calls open() itself while it is false.
     */
    private boolean readyToRead_ = false;
    private final int kFeatureReaderId = 87062;
    private Connection ingresConnection_ = null;
    /**
     * Queue of what read() and readSchema() still have to process, head first: table names, or one
     * SQL statement in their place. null means readSchema() has to list all tables from the
     * catalog first.
     */
    private ArrayList<String> tableList_ = null;
    /**
     * Definition of the table being read row by row; null between tables, and null together with
     * an empty queue ends read().
     */
    private ingresTableDefinition currentTable_ = null;
    /**
     * Result set of the current query; its statement is closed through getStatement() when the
     * rows run out, on reset and on abort.
     */
    private ResultSet readResult_ = null;
    /**
     * User filter from fme_where, placed in parentheses in the generated query.
     */
    private String whereClause_ = null;
    /**
     * WKT polygon of the requested bounding box, or null for no spatial filter.
     */
    private String intersectEnvelope_ = null;
    /**
     * When not null, read() answers metadata instead of rows, one table per call, and these are
     * the keys it answers.
     */
    private ArrayList<String> metadataList_ = null;
    private boolean spatialReader_ = false;
    /**
     * True after RETRIEVE_ALL_TABLE_NAMES YES was passed to open().
     */
    private boolean readAll_ = false;
    /**
     * SQL text waiting to be moved into the queue by the next read().
     */
    private String executeSQL_ = null;
    /**
     * Join results by join key; kept for the reader's whole lifetime, since resetConstraints()
     * leaves it alone.
     */
    private Hashtable<String, ArrayList<IFMEFeature>> featureCache = new Hashtable<String, ArrayList<IFMEFeature>>();
    /**
     * Key of the join now being read; while it is set, read() appends each row feature to the
     * cache under it.
     */
    private String joinKey = null;
    /**
     * Shallow copy of a cached join result that read() hands out from the front.
     */
    private ArrayList<IFMEFeature> cachedResult = null;

    // Public static data members.
    public static IFMELogFile gLogFile = null;
    public static IFMEMappingFile gMappingFile = null;
    public static IFMECoordSysManager gCoordSysMan = null;

    /**
     * The type name decides later behaviour: open() treats exactly com.dornenor.ingres.ingres, in
     * any case, as the spatial reader, and skips the version check only for
     * com.dornenor.ingres.vectorwise.
     */
    public ingresReader(String readerTypeName, String readerKeyword)
    {
        // Save private data members.
        this.readerTypeName_ = readerTypeName;

        this.readerKeyword_ = readerKeyword;
    }


    /************************************************************************
     *                       IFMEReader Overrides                           *
     ************************************************************************/

    public void init(IFMEMappingFile tableFile, IFMELogFile logFile,
                     IFMECoordSysManager coordSysMan, IFMESession session)
        throws Exception
    {
        // These are static, so every instance in the same JVM shares them and the latest init()
        // call wins; open(), the logging in every method and the coordinate system lookups all go
        // through them.
        gMappingFile = tableFile;
        gLogFile = logFile;
        gCoordSysMan = coordSysMan;
        fmeSession_ = session;
    }

    /**
     * inputVector holds the dataset first, then optional name/value pairs. Example: [db, +ID,
     * roads, IDs, rivers] queues roads and rivers; [db, db, +ID, roads] skips the repeated dataset
     * and queues roads; [db] alone queues the second entry of every definition line of the mapping
     * file.
     */
    public void open(ArrayList inputVector)
        throws Exception
    {
        // For initial scan of parameters
        boolean gotAllTables = false;
        boolean tooOld = false;

        dataset_ = (String)inputVector.get(0);

        // Only this exact type name, compared case-insensitively, enables geometry lists in
        // readSchema() and makes the version check below fatal.
        spatialReader_ = (readerTypeName_.toLowerCase().equals(
            "com.dornenor.ingres.ingres"));

        ingresConnection_ =
            ingresCommon.openIngresConnection(
                ingresCommon.getConnectionInfo(gMappingFile, gLogFile),
                dataset_,
                gLogFile);

        // A null connection from the common helper is turned into an exception, so no later step
        // of open() runs without a connection.
        if (ingresConnection_ == null)
        {
            throw new Exception(
                "Ingres: Opening the INGRES Format Reader on dataset "+ dataset_);
        }

        // The Ingres Spatial reader needs Ingres 10.1 or newer
        if (!readerTypeName_.equalsIgnoreCase("com.dornenor.ingres.vectorwise"))
        {
            // Worked cases: major 9 is too old, 10.0 is too old, 10.1 and 11.x pass. The flag only
            // leads to failure for the spatial type, so a non-spatial reader keeps working on
            // older servers.
            if (ingresConnection_.getMetaData().getDatabaseMajorVersion() < 10)
            {
                tooOld = true;
            }
            else if (ingresConnection_.getMetaData().getDatabaseMajorVersion() == 10 &&
                     ingresConnection_.getMetaData().getDatabaseMinorVersion() < 1)
            {
                tooOld = true;
            }
            else
            {
                tooOld = false;
            }
        }

        if (tooOld && spatialReader_)
        {
            throw new Exception("You must use Ingres 10.1 or newer for Ingres Spatial reader. Try Ingres Non-Spatial reader instead");
        }

        gLogFile.logMessageString("Ingres: Ingres connection opened successfully", 0);

        // The geometry tools come from the session given to init() and supply the point objects
        // used for extents and envelopes.
        fmeGeometryTools_ = fmeSession_.getGeometryTools();

        if (inputVector.size() > 1)
        {
            // IDs have been passed in.
            // skip a repeated dataset name
            int offset = 1;
            if (inputVector.get(0).equals(inputVector.get(1)))
            {
                offset = 2;
            }

            // Pairs are read by stepping two at a time, and count + 1 < size makes sure each name
            // has a value; a trailing unpaired entry is ignored.
            for (int count = offset; count + 1 < inputVector.size(); count += 2)
            {
                // Once RETRIEVE_ALL_TABLE_NAMES YES has been seen, later IDs are ignored, so the
                // null queue it leaves stays null for readSchema() to fill from the catalog.
                if (gotAllTables == false &&
                       (inputVector.get(count).equals("+ID") ||
                        inputVector.get(count).equals("IDs")))
                {
                    if (tableList_ == null)
                    {
                        tableList_ = new ArrayList<String>();
                    }

                    // Add the ID to the table vector.
                    tableList_.add((String)inputVector.get(count + 1));
                }
                else if (inputVector.get(count).equals("RETRIEVE_ALL_TABLE_NAMES") &&
                    inputVector.get(count + 1).equals("YES"))
                {
                    // readAll_ also makes readSchema() emit only feature type names, with no
                    // attributes and no geometry lists.
                    gotAllTables = true;
                    readAll_ = true;
                    tableList_ = null;
                }
            }
        }
        else
        {
            // Only the dataset name was passed in. We're going to
            // read all tables in the mapping file.
            Iterator vectorIterator =
                gMappingFile.fetchDefLines();

            tableList_ = new ArrayList<String>();

            while (vectorIterator.hasNext())
            {
                ArrayList inputVectorLine =
                    (ArrayList)vectorIterator.next();

                ((ArrayList)tableList_).add(inputVectorLine.get(1));
            }
        }
        // Set last, so a failure anywhere above leaves the reader marked unopened and a later
        // setConstraints() will call open() again.
        readyToRead_ = true;
    }

    public void abort()
        throws Exception
    {
        // The pending result set and its statement are closed before the connection. A failure
        // there is logged, and the connection is still closed.
        if (readResult_ != null)
        {
            try
            {
                readResult_.getStatement().close();
            }
            catch (Exception ex)
            {
                gLogFile.logMessageString(
                    "Ingres: abort failed. Provider error: " + ex.getMessage(),
                    2);
            }
            // Cleared even when closing failed, so the broken result set is never used again.
            readResult_ = null;
        }

        // Run the close() method to shut down the reader.
        close();
    }

    /**
     * Returns quietly when open() never produced a connection. readyToRead_ is cleared only when
     * the close succeeds, the connection field itself is kept, and any failure is replaced by a
     * message without the provider's detail.
     */
    public void close()
        throws Exception
    {
        if (ingresConnection_ == null)
        {
            return;
        }

        try
        {
            ingresConnection_.close();
            readyToRead_ = false;
        }
        catch (Exception ex)
        {
            throw new Exception("Ingres Connection for the Reader cannot be properly closed");
        }
    }

    public int id()
    {
        return kFeatureReaderId;
    }

    /**
     * Returns one feature per call and null when nothing is left. The checks run in a fixed order:
     * a pending SQL statement replaces the queue, a replayed join result is drained, an empty
     * queue with no current table ends the read, metadata requests answer one table per call, and
     * otherwise a row of the head table is mapped onto the feature, with its query opened on first
     * use.
     */
    public IFMEFeature read(IFMEFeature feature)
        throws Exception
    {
        // Set by a geometry column and written as ingres_type after all columns; it stays null for
        // a table without geometry, so no such attribute is added then.
        String ingresType = null;

        // Check if we're executing an SQL statement
        if (executeSQL_ != null)
        {
            // The SQL text takes the place of every queued table name; when the definition built
            // from it reports isSelectQuery(), the query branch below runs its getTableName() text
            // unchanged.
            tableList_.clear();
            tableList_.add(executeSQL_);

            executeSQL_ = null;
        }

        // Check if we have any cached results to return
        if (cachedResult != null)
        {
            // Features are handed out from the front of the copied list, one per call; the list is
            // a shallow clone of the cache entry, so removing from it leaves the cache intact.
            // When the list is empty the request ends with null.
            if (cachedResult.size() > 0)
            {
                IFMEFeature cachedFeature = cachedResult.get(0);
                cachedResult.remove(0);

                return cachedFeature;
            }
            else
            {
                cachedResult = null;
                return null;
            }
        }

        // Check if we still have tables to query
        if (tableList_.size() == 0 && currentTable_ == null)
        {
            return null;
        }

        // Metadata mode reads no rows: each call introspects the head table, sets the requested
        // attributes and drops that table, so N queued tables give N features and the following
        // call returns null.
        if (metadataList_ != null)
        {
            // return metadata
            ingresTableDefinition ingresTableDef =
                ingresCommon.introspect(tableList_.get(0), gLogFile, ingresConnection_, false);

            for (int metaIt = 0; metaIt < metadataList_.size(); metaIt++)
            {
                String key = metadataList_.get(metaIt);

                if (key.equals("fme_contains_spatial_column"))
                {
                    feature.setStringAttribute(
                        key,
                        (ingresTableDef.getGeometryColumn() == null) ? "no" : "yes");
                }
                else if (key.equals("fme_dimension"))
                {
                    // The dimension is always reported as 2, whatever the geometry column holds.
                    feature.setIntAttribute(
                        key,
                        2);
                }
                else if (key.equals("fme_extents"))
                {
                    if (ingresTableDef.getGeometryColumn() == null)
                    {
                        continue;
                    }

                    // ST_Extent aggregates the whole geometry column and AsText returns the box as
                    // text, which is then taken apart by splitting on single spaces.
                    Statement statement = ingresConnection_.createStatement();
                    String query = String.format("SELECT AsText(ST_Extent(%s)) AS mbr FROM %s",
                        ingresTableDef.getGeometryColumn().escapeName(),
                        ingresTableDef.escapeTableName());

                    try
                    {
                        ResultSet resultSet = statement.executeQuery(query);

                        if (resultSet.next())
                        {
                            String mbr = resultSet.getString("mbr").trim();
                            String minX, minY, maxX, maxY;

                            IFMEPoint minPoint = fmeGeometryTools_.createPoint();
                            IFMEPoint maxPoint = fmeGeometryTools_.createPoint();

                            // Sometimes the extent entry is not a box :(
                            if (mbr.startsWith("POINT"))
                            {
                                // Example: 'POINT (3 4)' splits into POINT, (3 and 4); replacing
                                // the parenthesis by a space leaves ' 3' and '4 ', which
                                // parseDouble accepts, so min and max are both (3, 4).
                                minPoint.setX(Double.parseDouble(mbr.split(" ")[1].replace('(', ' ')));
                                maxPoint.setX(Double.parseDouble(mbr.split(" ")[1].replace('(', ' ')));
                                minPoint.setY(Double.parseDouble(mbr.split(" ")[2].replace(')', ' ')));
                                maxPoint.setY(Double.parseDouble(mbr.split(" ")[2].replace(')', ' ')));
                            }
                            else if (mbr.startsWith("POLYGON"))
                            {
                                // Example: 'POLYGON ((0 0, 10 0, 10 5, 0 5, 0 0))' splits into
                                // POLYGON, ((0, 0,, 10, 0,, 10, 5, and so on. Token 1 gives min x
                                // 0 and token 2 min y 0; tokens 5 and 6 are the third corner, max
                                // x 10 and max y 5. This relies on the corners being listed in
                                // that order with one space between tokens.
                                minX = mbr.split(" ")[1].replace('(', ' ').trim();
                                minY = mbr.split(" ")[2].replace(',', ' ').trim();
                                maxX = mbr.split(" ")[5];
                                maxY = mbr.split(" ")[6].replace(',', ' ').trim();

                                minPoint.setX(Double.parseDouble(minX));
                                minPoint.setY(Double.parseDouble(minY));
                                maxPoint.setX(Double.parseDouble(maxX));
                                maxPoint.setY(Double.parseDouble(maxY));
                            }
                            else
                            {
                                // Any other shape adds no fme_min/fme_max attributes for this
                                // table, and the loop moves on to the next key.
                                continue;
                            }

                            feature.setDoubleAttribute("fme_min_x", minPoint.getX());
                            feature.setDoubleAttribute("fme_min_y", minPoint.getY());
                            feature.setDoubleAttribute("fme_max_x", maxPoint.getX());
                            feature.setDoubleAttribute("fme_max_y", maxPoint.getY());
                        }

                        resultSet.close();
                    }
                    catch (Exception ex)
                    {
                        // A failed extent query is only logged, so the remaining metadata keys are
                        // still answered.
                        gLogFile.logMessageString(
                            "Ingres: extent calculation failed. Provider error: " +
                                ex.getMessage(),
                            2);
                    }
                    finally
                    {
                        // Also when an extent of another shape is left out
                        statement.close();
                    }
                }
                else if (key.equals("fme_coordinate_system"))
                {
                    ingresColumnDefinition geometry = ingresTableDef.getGeometryColumn();

                    // An SRID of -1 counts as no spatial reference, and then no
                    // fme_coordinate_system is set. An EPSG authority becomes the code directly,
                    // so SRID 4326 gives EPSG:4326; any other authority is defined from the
                    // column's WKT.
                    if (geometry != null && geometry.getSrid() != -1)
                    {
                        try
                        {
                            if (geometry.getAuthName() != null && geometry.getAuthName().equals("EPSG"))
                            {
                                feature.setStringAttribute(key,
                                    "EPSG:" + geometry.getSrid());
                            }
                            else
                            {
                                feature.setStringAttribute(key,
                                    gCoordSysMan.defineCoordSysFromOGCDef(geometry.getSrsWKT(), ""));
                            }
                        }
                        catch (Exception ex)
                        {
                            gLogFile.logMessageString(
                                "Ingres: failed to set Spatial Reference System. Provider error: " +
                                ex.getMessage(), 1);
                        }
                    }
                }
                else if (key.equals("fme_num_entries"))
                {
                    // getRowCount() reports 0 both for an empty table and for a failed count, the
                    // failure being only logged.
                    feature.setIntAttribute(key, getRowCount(ingresTableDef));
                }
                else if (key.equals("fme_feature_identifier"))
                {
                    // fme_feature_identifier is set only when the definition has an OID column,
                    // and then holds that column's name.
                    ingresColumnDefinition oidColumn = ingresTableDef.getOIDColumn();

                    if (oidColumn != null)
                    {
                        feature.setStringAttribute("fme_feature_identifier", oidColumn.getName());
                    }
                }
                else if (key.equals("fme_geometry"))
                {
                    // Multi types map to the same FME entity as their single form, so MULTIPOLYGON
                    // gives fme_area just as POLYGON does.
                    String geometryType = null;
                    String geometricEntity = null;

                    if (ingresTableDef.getGeometryColumn() == null)
                    {
                        geometricEntity = "fme_no_geom";
                    }
                    else
                    {
                        geometryType = ingresTableDef.getGeometryColumn().getType();

                        if (geometryType.equals("POINT"))
                        {
                            geometricEntity = "fme_point";
                        }
                        else if (geometryType.equals("LINESTRING"))
                        {
                            geometricEntity = "fme_line";
                        }
                        else if (geometryType.equals("POLYGON"))
                        {
                            geometricEntity = "fme_area";
                        }
                        else if (geometryType.equals("MULTIPOINT"))
                        {
                            geometricEntity = "fme_point";
                        }
                        else if (geometryType.equals("MULTILINESTRING"))
                        {
                            geometricEntity = "fme_line";
                        }
                        else if (geometryType.equals("MULTIPOLYGON"))
                        {
                            geometricEntity = "fme_area";
                        }
                        else if (geometryType.equals("GEOMETRYCOLLECTION"))
                        {
                            geometricEntity = "fme_collection";
                        }
                        else
                        {
                            geometricEntity = "fme_no_geom";
                            gLogFile.logMessageString("Ingres: Unknown geometry read: '" + geometryType + "'",
                                2);
                        }
                    }

                    // A generic GEOMETRY column goes through the chain above as unknown and is
                    // logged, then this check replaces that single entry with the four possible
                    // entities.
                    if ("GEOMETRY".equals(geometryType))
                    {
                        feature.setStringAttribute("fme_geometry{0}", "fme_point");
                        feature.setStringAttribute("fme_geometry{1}", "fme_line");
                        feature.setStringAttribute("fme_geometry{2}", "fme_area");
                        feature.setStringAttribute("fme_geometry{3}", "fme_collection");
                    }
                    else
                    {
                        feature.setStringAttribute("fme_geometry{0}", geometricEntity);
                    }
                }
                else
                {
                    throw new Exception("INGRES read metadata, invalid attribute name '" + key + "'.");
                }

            }
            // The feature type is the table name, and the head is dropped only here, so an invalid
            // metadata key throws with the table still queued.
            feature.setFeatureType(ingresTableDef.getTableName());
            tableList_.remove(0);
            return feature;
        }

        // A query is built only when no result set is open; a join from setNewConstraints() has
        // already opened one, so it bypasses this block.
        if (readResult_ == null)
        {
            Statement statement;
            String statementText = null;

            // The head of the queue is introspected afresh for each table, giving the column list
            // used both for the SELECT list and for the row mapping below.
            currentTable_ = ingresCommon.introspect(tableList_.get(0), gLogFile, ingresConnection_, false);

            if (!currentTable_.isSelectQuery())
            {
                statementText = "SELECT ";
                String geomCol = "";

                Iterator<ingresColumnDefinition> colItr = currentTable_.getColumns().iterator();
                while (colItr.hasNext())
                {
                    ingresColumnDefinition nextColDef = colItr.next();

                    // Geometry is selected through AsBinary under its own name, so the row mapping
                    // can fetch the WKB bytes by column name. With several geometry columns,
                    // geomCol ends as the last one, and that is the one the intersect filter uses.
                    if (nextColDef.isGeometry()) {
                        geomCol = nextColDef.escapeName();
                        statementText += "AsBinary(" + geomCol + ") AS " + geomCol;
                    } else {
                        statementText += nextColDef.escapeName();
                    }

                    if (colItr.hasNext())
                    {
                        statementText += ", ";
                    }
                }
                statementText += " FROM " + currentTable_.escapeTableName();

                // support constraints by adding as WHERE clause
                if (whereClause_ != null)
                {
                    // Example: a filter 'a = 1 OR b = 2' becomes WHERE (a = 1 OR b = 2), so the
                    // AND added for the envelope applies to the whole filter rather than to its
                    // last part.
                    statementText += " WHERE (" + whereClause_ + ")";
                }

                // replicate intersect behavior; a table without geometry is read with the where
                // clause alone
                if (intersectEnvelope_ != null && currentTable_.getGeometryColumn() != null)
                {
                    if (whereClause_ == null)
                    {
                        statementText += " WHERE ";
                    }
                    else
                    {
                        statementText += " AND ";
                    }

                    // Example of a full result: SELECT id, AsBinary(geom) AS geom FROM roads WHERE
                    // (class = 2) AND ST_Intersects(geom, PolyFromText('POLYGON((...))', 4326)) =
                    // 1, with names written as escapeName() gives them; the SRID argument is left
                    // out when it is -1.
                    statementText += "ST_Intersects(" + geomCol + ", " +
                        "PolyFromText('" + intersectEnvelope_ + "'";

                    int srid = currentTable_.getGeometryColumn().getSrid();

                    if (srid != -1)
                    {
                        statementText += ", " + srid;
                    }

                    statementText += ")) = 1";
                }
            }
            else
            {
                // For an SQL request the definition's table name is the statement itself, run
                // unchanged, so neither the where clause nor the envelope is applied to it.
                statementText = currentTable_.getTableName();
            }

            try
            {
                statement = ingresConnection_.createStatement();
                readResult_ = statement.executeQuery(statementText);
            }
            catch (Exception ex)
            {
                // Failures to build or run the query are rethrown with the provider message;
                // readResult_ stays null, so the next call introspects the head table and tries
                // again.
                throw new Exception(
                    "Ingres: Error reading feature values. Provider error: " +
                    ex.getMessage());
            }
        }

        try
        {
            // When the rows run out, the head is removed, the statement closed and the state
            // cleared, then read() calls itself to start the next table. Example: with queue
            // [roads, rivers], the call after the last roads row returns the first rivers row;
            // with an empty queue the recursion returns null. The size check matters for joins,
            // whose queue is empty.
            if (readResult_.next() == false)
            {
                // Finished reading this table
                if (tableList_.size() > 0)
                {
                    // remove the head table from the list of tables to read
                    tableList_.remove(0);
                }
                readResult_.getStatement().close();
                readResult_ = null;
                currentTable_ = null;

                return read(feature);
            }

            Iterator<ingresColumnDefinition> colItr =
                currentTable_.getColumns().iterator();

            while (colItr.hasNext())
            {
                ingresColumnDefinition colDef = colItr.next();
                String attributeName = colDef.getName();
                String columnType = colDef.getType();
                String mappedType = null;

                // The type checks go by substring or prefix and their order matters: NVARCHAR and
                // LONG VARCHAR contain CHAR, BYTE VARYING contains BYTE, and TIMESTAMP is tested
                // before TIME because it also starts with TIME. Each branch reads the value first
                // and asks wasNull() afterwards, as JDBC reports SQL NULL only after a get call.
                if (columnType.contains("CHAR"))
                {
                    String value = readResult_.getString(attributeName);
                    if (readResult_.wasNull())
                    {
                        feature.setAttributeNullWithType(
                            attributeName, 12);
                    }
                    else
                    {
                        feature.setStringAttribute(attributeName, value);
                    }
                }
                else if (columnType.contains("BYTE"))
                {
                    byte[] value = readResult_.getBytes(attributeName);
                    if (readResult_.wasNull())
                    {
                        feature.setAttributeNullWithType(attributeName,
                            12);
                    }
                    else
                    {
                        feature.setByteArrayAttribute(attributeName, value);
                    }
                }
                else if ((mappedType = ingresCommon.mapGeometry(columnType)) != null)
                {
                    ingresType = mappedType;
                    byte[] value = readResult_.getBytes(attributeName);
                    if (!readResult_.wasNull())
                    {
                        // Rows from a raw SQL statement were not passed through AsBinary, so their
                        // bytes go through extractWKB() first; a null result skips the column,
                        // leaving the feature without geometry or coordinate system from it.
                        if (currentTable_.isSelectQuery())
                        {
                            value = ingresCommon.extractWKB(value, gLogFile);

                            if (value == null)
                            {
                                gLogFile.logMessageString("Ingres: invalid WKB encountered ", 1);
                                continue;
                            }
                        }

                        try
                        {
                            // The marker attribute is present only around the import; after a
                            // successful import it is removed again before the feature is
                            // returned.
                            feature.setStringAttribute("_ogc_do_not_simplify_single_item_collections_", "TRUE");
                            feature.importGeometryFromOGCWKB(value);
                            feature.removeAttribute("_ogc_do_not_simplify_single_item_collections_");
                        }
                        catch (Exception ex)
                        {
                            gLogFile.logMessageString("Ingres: invalid WKB encountered ", 1);
                            continue;
                        }

                        // A generic geometry column gets its ingres_type from what was actually
                        // imported; any geometry type code other than the three listed falls to
                        // ingres_geometrycollection.
                        if (ingresType.equals("ingres_geometry"))
                        {
                            // 1 = point, 2 = line, 4 = area
                            switch (feature.getGeometryType())
                            {
                                case 1:
                                    ingresType = "ingres_point";
                                    break;

                                case 2:
                                    ingresType = "ingres_line";
                                    break;

                                case 4:
                                    ingresType = "ingres_polygon";
                                    break;

                                default:
                                    ingresType = "ingres_geometrycollection";
                            }
                        }
                    }
                    // The coordinate system is set even when the geometry value was NULL, and only
                    // when the column names the EPSG authority or carries a non-empty WKT.
                    ingresColumnDefinition geometry = currentTable_.getGeometryColumn();

                    if (geometry.getAuthName() != null && geometry.getAuthName().equals("EPSG"))
                    {
                        feature.setCoordSys("EPSG:" + currentTable_.getGeometryColumn().getSrid());
                    }
                    else if (geometry.getSrsWKT() != null && !geometry.getSrsWKT().equals(""))
                    {
                        feature.setCoordSys(gCoordSysMan.defineCoordSysFromOGCDef(geometry.getSrsWKT(), ""));
                    }
                }
                else if (columnType.contains("INTEGER"))
                {
                    // INTEGER of any width is read as a long, so int8 values keep their full
                    // range.
                    long value = readResult_.getLong(attributeName);
                    if (readResult_.wasNull())
                    {
                        feature.setAttributeNullWithType(attributeName,
                            13);
                    }
                    else
                    {
                        feature.setLongAttribute(attributeName, value);
                    }
                }
                else if (columnType.contains("FLOAT") || columnType.contains("DECIMAL") || columnType.contains("MONEY"))
                {
                    // DECIMAL and MONEY are read as doubles, so digits beyond double precision are
                    // rounded.
                    double value = readResult_.getDouble(attributeName);
                    if (readResult_.wasNull())
                    {
                        feature.setAttributeNullWithType(attributeName,
                            9);
                    }
                    else
                    {
                        feature.setDoubleAttribute(attributeName, value);
                    }
                }
                else if (columnType.contains("BOOLEAN"))
                {
                    boolean value = readResult_.getBoolean(attributeName);
                    if (readResult_.wasNull())
                    {
                        feature.setAttributeNullWithType(attributeName,
                            1);
                    }
                    else
                    {
                        feature.setBooleanAttribute(attributeName, value);
                    }
                }
                else if (columnType.startsWith("TIMESTAMP"))
                {
                    Timestamp value = readResult_.getTimestamp(attributeName);

                    if (readResult_.wasNull())
                    {
                        feature.setAttributeNullWithType(attributeName,
                            12);
                    }
                    else
                    {
                        // Calendar uses the JVM default zone. The text is 14 digits of year,
                        // month, day, hour, minute and second, then a dot and 3 digits of
                        // milliseconds; MONTH is zero-based in Calendar, hence the + 1.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(value);

                        String timestamp = String.format("%04d%02d%02d%02d%02d%02d.%03d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DATE),
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND),
                            calendar.get(Calendar.MILLISECOND));

                        // ZONE_OFFSET comes from the Calendar's zone and is divided into whole
                        // hours: 3600000 gives +01 and -18000000 gives -05, while the extra half
                        // hour of a half-hour zone is dropped by the integer division.
                        if (columnType.contains("WITH TIME ZONE") || columnType.contains("WITH LOCAL TIME ZONE"))
                        {
                            timestamp += String.format("%+03d",
                                calendar.get(Calendar.ZONE_OFFSET) / 3600000);
                        }

                        feature.setStringAttribute(attributeName, timestamp);
                    }
                }
                else if (columnType.startsWith("TIME"))
                {
                    Time value = readResult_.getTime(attributeName);

                    if (readResult_.wasNull())
                    {
                        feature.setAttributeNullWithType(attributeName, 12);
                    }
                    else
                    {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(value);

                        // Example: 13:05:09.250 becomes 130509.250, with a zone suffix added as
                        // for timestamps.
                        String time = String.format("%02d%02d%02d.%03d",
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.get(Calendar.SECOND),
                            calendar.get(Calendar.MILLISECOND));

                        if (columnType.contains("WITH TIME ZONE") || columnType.contains("WITH LOCAL TIME ZONE"))
                        {
                            time += String.format("%+03d",
                                calendar.get(Calendar.ZONE_OFFSET) / 3600000);
                        }

                        feature.setStringAttribute(attributeName, time);
                    }
                }
                else if (columnType.startsWith("DATE") || columnType.startsWith("ANSIDATE") || columnType.startsWith("INGRESDATE"))
                {
                    Date value = readResult_.getDate(attributeName);

                    if (readResult_.wasNull())
                    {
                        feature.setAttributeNullWithType(attributeName,
                            12);
                    }
                    else
                    {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(value);

                        // Dates become eight digits of year, month and day, with the same
                        // zero-based month correction as above.
                        String date = String.format("%04d%02d%02d",
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1,
                            calendar.get(Calendar.DATE));

                        feature.setStringAttribute(attributeName, date);
                    }
                }
                else
                {
                    // An unmapped type is only logged, so the row is still returned without that
                    // attribute; readSchema() throws instead for a type it cannot map.
                    gLogFile.logMessageString(
                        "Ingres: Invalid attribute type '" +
                        columnType +
                        "' for column '" +
                        attributeName +
                        "' in table '" +
                        currentTable_.getTableName() +
                        "'",
                        1);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure in the row is rethrown with the provider message; the result set stays
            // open until resetConstraints() or abort() closes it.
            throw new Exception(
                "Ingres: Error reading feature values. Provider error: " +
                ex.getMessage());
        }

        // Write ingres_type, currentTable name to the feature
        if (ingresType != null)
            feature.setStringAttribute("ingres_type", ingresType);
        feature.setFeatureType(currentTable_.getTableName());

        // For a join, every row feature is appended under the key built in setNewConstraints(), so
        // a later identical join is answered without a query. The entry is created on the first
        // row, so a join that returns no rows leaves no entry and is queried again next time.
        if (joinKey != null)
        {
            ArrayList<IFMEFeature> cachedFeatures = null;

            if (featureCache.containsKey(joinKey))
            {
                cachedFeatures = featureCache.get(joinKey);
            }
            else
            {
                cachedFeatures = new ArrayList<IFMEFeature>();
                featureCache.put(joinKey, cachedFeatures);
            }

            cachedFeatures.add(feature);
        }

        return feature;
    }

    /**
     * Returns one schema feature per table per call, and null when the queue is empty. A null
     * queue, left by RETRIEVE_ALL_TABLE_NAMES, is filled from the iitables catalog on the first
     * call.
     */
    public IFMEFeature readSchema(IFMEFeature feature)
        throws Exception
    {
        boolean geometryColumnFound = false;

        if (tableList_ == null)
        {
            // The query keeps rows with system_use 'U', drops names matching iietab_% and rows of
            // table_type 'I'; each name is trimmed before it is queued.
            String tableQuery = "SELECT DISTINCT table_name FROM iitables WHERE system_use = 'U' AND table_name NOT LIKE 'iietab_%' AND table_type != 'I'";
            tableList_ = new ArrayList<String>();
            try
            {
                Statement statement = ingresConnection_.createStatement();
                ResultSet results = statement.executeQuery(tableQuery);

                while (results.next())
                {
                    tableList_.add(results.getString(1).trim());
                }
                statement.close();
            }
            catch (Exception ex)
            {
                throw new Exception(
                    "Ingres: Error during Ingres schema read. Error message: " +
                    ex.getMessage());
            }
        }
        else if (tableList_.size() == 0)
        {
            // Finished with tables
            return null;
        }

        try
        {
            ingresTableDefinition ingresTableDef =
                ingresCommon.introspect(tableList_.get(0), gLogFile, ingresConnection_, false);

            Iterator<ingresColumnDefinition> colItr =
                ingresTableDef.getColumns().iterator();

            while (colItr.hasNext())
            {
                ingresColumnDefinition colDef = colItr.next();
                String columnType = colDef.getType();
                String fmeType = null;
                String attributeName = colDef.getName();
                String geometry = null;
                int length = colDef.getLength();
                int scale = colDef.getScale();

                // Types are matched exactly here, unlike read(), which goes by substring. Integer
                // width picks the name: length 2 gives int2, and any length other than 1, 2, 4 or
                // 8 gives int8.
                if (columnType.equals("INTEGER"))
                {
                    switch (length)
                    {
                        case 1:
                            fmeType = "int1";
                            break;
                        case 2:
                            fmeType = "int2";
                            break;
                        case 4:
                            fmeType = "int4";
                            break;
                        case 8:
                            fmeType = "int8";
                            break;
                        default:
                            fmeType = "int8";
                            break;
                    }
                }
                else if (columnType.equals("FLOAT"))
                {
                    // A FLOAT of length 4 is float4; every other length becomes float8.
                    switch (length)
                    {
                        case 4:
                            fmeType = "float4";
                            break;
                        case 8:
                            fmeType = "float8";
                            break;
                        default:
                            fmeType = "float8";
                            break;
                    }
                }
                else if (columnType.equals("CHAR"))
                {
                    fmeType = String.format("char(%d)", length);
                }
                else if (columnType.equals("NCHAR"))
                {
                    fmeType = String.format("nchar(%d)", length);
                }
                else if (columnType.equals("VARCHAR"))
                {
                    fmeType = String.format("varchar(%d)", length);
                }
                else if (columnType.equals("NVARCHAR"))
                {
                    fmeType = String.format("nvarchar(%d)", length);
                }
                else if (columnType.equals("DECIMAL"))
                {
                    // Example: length 10 and scale 2 give number(10,2).
                    fmeType = String.format("number(%d,%d)", length, scale);
                }
                else if (columnType.equals("LONG VARCHAR"))
                {
                    fmeType = "longvarchar";
                }
                else if (columnType.equals("LONG NVARCHAR"))
                {
                    fmeType = "longnvarchar";
                }
                else if (columnType.equals("LONG BYTE"))
                {
                    fmeType = "longbyte";
                }
                else if (columnType.equals("BYTE"))
                {
                    fmeType = String.format("byte(%d)", length);
                }
                else if (columnType.equals("BYTE VARYING"))
                {
                    fmeType = String.format("varbyte(%d)", length);
                }
                else if (columnType.equals("MONEY"))
                {
                    fmeType = "money";
                }
                else if ((geometry = ingresCommon.mapGeometry(columnType)) != null)
                {
                    // Only the first geometry column is described; later ones are logged and
                    // skipped entirely. fmeType stays null for geometry, so no plain attribute is
                    // added for it.
                    if (geometryColumnFound)
                    {
                        gLogFile.logMessageString(
                            "Ingres: Multiple geometries found, ignoring geometry " +
                            attributeName, 1);
                        continue;
                    }
                }
                else if (columnType.startsWith("TIMESTAMP"))
                {
                    fmeType = "timestamp";
                }
                else if (columnType.startsWith("TIME"))
                {
                    fmeType = "time";
                }
                else if (columnType.startsWith("DATE") || columnType.startsWith("ANSIDATE") || columnType.startsWith("INGRESDATE"))
                {
                    fmeType = "date";
                }
                else if (columnType.startsWith("BOOLEAN"))
                {
                    fmeType = "bool";
                }
                else
                {
                    // An unknown type aborts the whole schema read, and the outer catch wraps this
                    // message once more.
                    throw new Exception(
                        "Ingres: Error during Ingres schema read. Error message: unknown attribute type '" +
                        columnType +
                        "' for column '" +
                        attributeName +
                        "' in table '" +
                        tableList_.get(0) +
                        "'");
                }

                // In RETRIEVE_ALL_TABLE_NAMES mode no attributes are written, only the feature
                // type name.
                if (fmeType != null && !readAll_)
                {
                    feature.setSequencedAttribute(attributeName, fmeType);
                }

                // Geometry lists are written only for the spatial reader, and geometryColumnFound
                // is set only there too, so a non-spatial reader treats every table as having no
                // geometry.
                if (geometry != null && spatialReader_)
                {
                    if (!readAll_)
                    {
                        // A generic column allows every listed kind, and a typed column allows
                        // only its own kind; both put ingres_null first, so a NULL geometry is
                        // allowed too.
                        if (geometry.equals("ingres_geometry"))
                        {
                            feature.setStringAttribute("fme_geometry{0}", "ingres_null");
                            feature.setStringAttribute("fme_geometry{1}", "ingres_point");
                            feature.setStringAttribute("fme_geometry{2}", "ingres_line");
                            feature.setStringAttribute("fme_geometry{3}", "ingres_polygon");
                            feature.setStringAttribute("fme_geometry{4}", "ingres_multipoint");
                            feature.setStringAttribute("fme_geometry{5}", "ingres_multiline");
                            feature.setStringAttribute("fme_geometry{6}", "ingres_multipolygon");
                            feature.setStringAttribute("fme_geometry{7}", "ingres_geometrycollection");
                        }
                        else
                        {
                            feature.setStringAttribute("fme_geometry{0}", "ingres_null");
                            feature.setStringAttribute("fme_geometry{1}", geometry);
                        }
                    }

                    geometryColumnFound = true;
                }
            }
        }
        catch (Exception ex)
        {
            throw new Exception(
                "Ingres: Error during Ingres schema read. Error message: " +
                ex.getMessage());
        }

        feature.setFeatureType(tableList_.get(0));

        if (geometryColumnFound == false)
        {
            // When listing all tables for the spatial reader, a table without geometry is skipped:
            // the feature is reset, the table dropped and the next table tried by recursion, which
            // returns null once the queue is empty.
            if (spatialReader_ && readAll_)
            {
                feature.resetFeature();
                tableList_.remove(0);
                return readSchema(feature);
            }
            else if (!readAll_)
            {
                feature.setStringAttribute(
                    "fme_geometry{0}", "ingres_null");
            }
        }

        // The head table is removed only after its feature is built, so a failure above leaves it
        // at the head.
        tableList_.remove(0);

        return feature;
    }

    public boolean spatialEnabled()
        throws Exception
    {
        // Spatial filtering is reported as supported for every reader type name, the non-spatial
        // one included.
        return true;
    }

    /**
     * Closing failures are only logged, and the fields are cleared regardless, so the next request
     * never reuses the old result set. The queue and the join cache are not touched.
     */
    public void resetConstraints()
        throws Exception
    {
        // Close any pending result set and its statement
        try
        {
            if (readResult_ != null)
            {
                readResult_.getStatement().close();
            }
        }
        catch (Exception ex)
        {
            gLogFile.logMessageString(
                "Ingres: constraint error: " +
                ex.getMessage(),
                1);
        }

        readResult_ = null;
        currentTable_ = null;

        whereClause_ = null;
        intersectEnvelope_ = null;
        metadataList_ = null;
        executeSQL_ = null;
        joinKey = null;
        cachedResult = null;
    }

    /**
     * When open() has not run or the connection was closed, this opens the reader with the
     * _DATASET keyword as the only input, which queues every table named in the mapping file; most
     * search types then replace that queue.
     */
    public void setConstraints(IFMEFeature feature)
        throws Exception
    {
        if (readyToRead_ == false)
        {
            ArrayList inputVector = new ArrayList();
            inputVector.add(ingresCommon.getKeywordValue(gMappingFile, gLogFile, "_DATASET"));
            open(inputVector);
        }

        setNewConstraints(feature);
    }

    public void setNewConstraints(IFMEFeature feature)
        throws Exception
    {
        // Any open result set and the previous filter, metadata, SQL and join state are dropped
        // first, so each constraint starts clean. The table list and join cache are left as they
        // are.
        resetConstraints();
        // Each search type sets different fields that read() consults later; three of them rebuild
        // the queue from fme_feature_type. An unsupported type is only logged, and reading then
        // continues with the queue as it was left.
        String searchType = feature.getStringAttribute("fme_search_type");

        if (searchType.equals("fme_all_features"))
        {
            IFMEStringArray stringArray =
                fmeSession_.createStringArray();

            try
            {
                // The list is copied into a new queue, so tables left over from a previous request
                // are dropped; the string array is disposed in finally even when reading the list
                // fails.
                feature.getListAttribute("fme_feature_type", stringArray);

                tableList_ = new ArrayList<String>();
                for (int count = 0; count < stringArray.entries(); count++)
                {
                    tableList_.add(stringArray.getElement(count));
                }
            }
            finally
            {
                stringArray.dispose();
                stringArray = null;
            }

            // record where clause
            try
            {
                String value = feature.getStringAttribute("fme_where");
                // An empty filter string is ignored, so the query never gets an empty WHERE ().
                if (value.length() > 0)
                    whereClause_ = value;
            }
            catch (Exception ex)
            {
                // where will throw if not set, this is not an error
            }
        }
        else if (searchType.equals("fme_envelope_intersects"))
        {
            IFMEStringArray stringArray =
                fmeSession_.createStringArray();

            try
            {
                feature.getListAttribute("fme_feature_type", stringArray);

                tableList_ = new ArrayList<String>();
                for (int count = 0; count < stringArray.entries(); count++)
                {
                    tableList_.add(stringArray.getElement(count));
                }
            }
            finally
            {
                stringArray.dispose();
                stringArray = null;
            }

            // record where clause
            try
            {
                String value = feature.getStringAttribute("fme_where");
                if (value.length() > 0)
                    whereClause_ = value;
            }
            catch (Exception ex)
            {
                // where will throw if not set, this is not an error
            }

            // The envelope is the bounding box of the feature's geometry, not the geometry itself.
            // Without a geometry only a log entry is made, and the request then reads like
            // fme_all_features.
            if (feature.getGeometry() != null)
            {
                IFMEPoint minBounds = fmeGeometryTools_.createPoint();
                IFMEPoint maxBounds = fmeGeometryTools_.createPoint();

                feature.getGeometry().bounds(minBounds, maxBounds);

                // Locale.ROOT keeps a dot as decimal separator. The arguments are minX, minY,
                // maxY, maxX, so %3 is max y and %4 max x. Example: bounds (1, 2) to (3, 4) give
                // POLYGON((1.000000 2.000000, 1.000000 4.000000, 3.000000 4.000000, 3.000000
                // 2.000000, 1.000000 2.000000)), a closed ring.
                intersectEnvelope_ = String.format(Locale.ROOT,
                    "POLYGON((%1$f %2$f, %1$f %3$f, %4$f %3$f, %4$f %2$f, %1$f %2$f))",
                    minBounds.getX(), minBounds.getY(),
                    maxBounds.getY(), maxBounds.getX());
            }
            else
            {
                // spatial filter is required!
                gLogFile.logMessageString(
                    "Ingres: constraint error: invalid envelope",
                     1);
            }
        }
        else if (searchType.equals("fme_metadata"))
        {
            IFMEStringArray stringArray =
                fmeSession_.createStringArray();

            try
            {
                feature.getListAttribute("fme_feature_type", stringArray);

                tableList_ = new ArrayList<String>();
                for (int count = 0; count < stringArray.entries(); count++)
                {
                    tableList_.add(stringArray.getElement(count));
                }
            }
            finally
            {
                stringArray.dispose();
                stringArray = null;
            }

            metadataList_ = new ArrayList<String>();
            ArrayList<String> attributeNames = new ArrayList<String>();

            feature.getAllAttributeNames(attributeNames);

            for (int count = 0; count < attributeNames.size(); count++)
            {
                String attribute = attributeNames.get(count);

                // startsWith also drops list forms such as fme_feature_type{0}.
                if (!attribute.startsWith("fme_search_type") &&
                    !attribute.startsWith("fme_feature_type"))
                {
                    metadataList_.add(attribute);
                }
            }

            if (metadataList_.size() == 0)
            {
                // user wants all attributes, add manually
                metadataList_.add("fme_dimension");
                metadataList_.add("fme_geometry");
                metadataList_.add("fme_extents");
                metadataList_.add("fme_num_entries");
                metadataList_.add("fme_feature_identifier");
                metadataList_.add("fme_coordinate_system");
            }

            // fme_contains_spatial_column is added in every case; if the request named it as well,
            // it is simply set twice with the same value.
            metadataList_.add("fme_contains_spatial_column");
        }
        else if (searchType.equals("fme_db_join"))
        {
            // Only the first feature type of the request is joined.
            ingresTableDefinition ingresTableDef =
                ingresCommon.introspect(feature.getStringAttribute("fme_feature_type{0}"),
                gLogFile,
                ingresConnection_,
                true);

            ArrayList<ingresColumnDefinition> ingresColumns = new ArrayList<ingresColumnDefinition>();
            ArrayList<ingresColumnDefinition> keyDefinitions = new ArrayList<ingresColumnDefinition>();
            ArrayList<String> keyValues = new ArrayList<String>();
            boolean notFirstColumn = false;

            // The key is the table, each key column with its value and the selected columns, each
            // one quoted as an identifier, so that no two different joins share it. It serves both
            // as the cache lookup and as the cache entry that read() fills.
            joinKey = ingresTableDef.escapeTableName();
            // The where text grows as one "column = ?" per key column, joined by AND.
            String whereClause = "";
            String statementText = "SELECT ";

            IFMEStringArray namedColumns = fmeSession_.createStringArray();
            IFMEStringArray keyColumnValues = fmeSession_.createStringArray();

            try
            {
                feature.getListAttribute("fme_key_columns", namedColumns);
                feature.getListAttribute("fme_key_values", keyColumnValues);

                for (int keyColsItr = 0;
                     keyColsItr < namedColumns.entries();
                     keyColsItr++)
                {
                    // add "and" if this isn't the first condition
                    if (notFirstColumn)
                    {
                        whereClause += " AND ";
                    }

                    // Example: key columns id and zone with values 7 and A give the where text id
                    // = ? AND zone = ?, with names as escapeName() writes them, and add id=7 and
                    // zone=A, each with a leading space, to the cache key, in the form escape()
                    // writes them.
                    ingresColumnDefinition keyColumn =
                        ingresTableDef.getColumn(namedColumns.getElement(keyColsItr));

                    whereClause += keyColumn.escapeName() + " = ?";

                    keyDefinitions.add(keyColumn);
                    keyValues.add(keyColumnValues.getElement(keyColsItr));
                    notFirstColumn = true;
                    joinKey += " " + keyColumn.escapeName() + "=" +
                        ingresColumnDefinition.escape(keyColumnValues.getElement(keyColsItr));
                }

                // The same array is cleared and refilled with the selected columns.
                namedColumns.clear();

                feature.getListAttribute("fme_select_columns", namedColumns);

                for (int columnsItr = 0;
                     columnsItr < namedColumns.entries();
                     columnsItr++)
                {
                    joinKey += " " + ingresColumnDefinition.escape(namedColumns.getElement(columnsItr));
                }

                // check cache before executing
                if (featureCache.containsKey(joinKey))
                {
                    // A hit copies the list so that read() can consume it without emptying the
                    // cache; no query is run and readResult_ stays null.
                    cachedResult = (ArrayList<IFMEFeature>)featureCache.get(joinKey).clone();
                }
                else
                {
                    notFirstColumn = false;
                    for (int columnsItr = 0;
                         columnsItr < namedColumns.entries();
                         columnsItr++)
                    {
                        String column = namedColumns.getElement(columnsItr);

                        if (notFirstColumn)
                        {
                            statementText += ",";
                        }

                        ingresColumnDefinition selectColumn = ingresTableDef.getColumn(column);

                        statementText += selectColumn.escapeName();
                        ingresColumns.add(selectColumn);
                        notFirstColumn = true;
                    }

                    // The definition is given the selected columns, so the row mapping in read(),
                    // which walks the definition's columns, lines up with this SELECT list.
                    ingresTableDef.overrideColumns(ingresColumns);

                    // query
                    statementText += " FROM " + ingresTableDef.escapeTableName();

                    statementText += " WHERE " + whereClause;

                    // Key values are bound as parameters, not pasted into the text; bindKeyValue()
                    // converts each by its column type, with parameter indexes starting at 1.
                    PreparedStatement joinStatement = ingresConnection_.prepareStatement(statementText);
                    for (int keyItr = 0; keyItr < keyValues.size(); keyItr++)
                    {
                        bindKeyValue(joinStatement, keyItr + 1,
                            keyDefinitions.get(keyItr), keyValues.get(keyItr));
                    }

                    readResult_ = joinStatement.executeQuery();
                }
            }
            finally
            {
                namedColumns.dispose();
                namedColumns = null;
                keyColumnValues.dispose();
                keyColumnValues = null;
            }

            // A join reads its own table only, so no table of an earlier request follows its rows
            tableList_ = new ArrayList<String>();
            // currentTable_ is set so that read() sees a table in progress and maps rows with this
            // definition instead of introspecting the queue.
            currentTable_ = ingresTableDef;
        }
        else if (searchType.equals("fme_execute_sql"))
        {
            // Only the statement is stored; the next read() moves it into the queue in place of
            // any tables still queued.
            executeSQL_ = feature.getStringAttribute("fme_sql_statement");
        }
        else
        {
            // unsupported search type
            gLogFile.logMessageString(
                "Ingres: setConstraints() error: the attribute 'fme_search_type' was set to the invalid/unsupported value '" +
                searchType +
                "'",
                 2);
        }
    }

    /**
     * Answers with flat pairs of category then value, and with '*' appends all groups in turn.
     * Example: key fme_execute_sql gives [fme_execute_sql, fme_sql_statement] and true; an unknown
     * key gives an empty list and false.
     */
    public boolean getProperties(String key, ArrayList values)
        throws Exception
    {
        values.clear();
        boolean bFound = false;

        if (key.equals("fme_search_type") || key.equals("*"))
        {
            values.add("fme_search_type");
            values.add("fme_all_features");
            values.add("fme_search_type");
            values.add("fme_envelope_intersects");
            values.add("fme_search_type");
            values.add("fme_metadata");
            values.add("fme_search_type");
            values.add("fme_execute_sql");
            values.add("fme_search_type");
            values.add("fme_db_join");

            bFound = true;
        }

        if (key.equals("fme_all_features") || key.equals("*"))
        {
            values.add("fme_all_features");
            values.add("fme_feature_type");
            values.add("fme_all_features");
            values.add("fme_where");
            values.add("fme_all_features");
            values.add("fme_type");

            bFound = true;
        }

        if (key.equals("fme_envelope_intersects") || key.equals("*"))
        {
            values.add("fme_envelope_intersects");
            values.add("fme_feature_type");
            values.add("fme_envelope_intersects");
            values.add("fme_where");
            values.add("fme_envelope_intersects");
            values.add("fme_type");

            bFound = true;
        }

        if (key.equals("fme_metadata") || key.equals("*"))
        {

            values.add("fme_metadata");
            values.add("fme_geometry");
            values.add("fme_metadata");
            values.add("fme_contains_spatial_column");
            values.add("fme_metadata");
            values.add("fme_dimension");
            values.add("fme_metadata");
            values.add("fme_min_x");
            values.add("fme_metadata");
            values.add("fme_max_x");
            values.add("fme_metadata");
            values.add("fme_min_y");
            values.add("fme_metadata");
            values.add("fme_max_y");
            values.add("fme_metadata");
            values.add("fme_feature_identifier");
            values.add("fme_metadata");
            values.add("fme_feature_type");
            values.add("fme_metadata");
            values.add("fme_num_entries");
            values.add("fme_metadata");
            values.add("fme_extents");
            values.add("fme_metadata");
            values.add("fme_coordinate_system");

            bFound = true;
        }

        if (key.equals("fme_execute_sql") || key.equals("*"))
        {
            values.add("fme_execute_sql");
            values.add("fme_sql_statement");

            bFound = true;
        }

        if (key.equals("fme_db_join") || key.equals("*"))
        {
            values.add("fme_db_join");
            values.add("fme_feature_type");
            values.add("fme_db_join");
            values.add("fme_select_columns");
            values.add("fme_db_join");
            values.add("fme_key_columns");
            values.add("fme_db_join");
            values.add("fme_key_values");

            bFound = true;
        }

        return bFound;
    }

    /**
     * The CHAR test comes first, so every character type is bound unchanged and its spaces count;
     * numeric and boolean text is trimmed first. A number that does not parse throws out of
     * setNewConstraints(); for booleans only 'true', in any case, gives true. Types that match
     * none of the tests are bound as strings.
     */
    private void bindKeyValue(PreparedStatement statement, int index,
                              ingresColumnDefinition column, String value)
        throws SQLException
    {
        String columnType = column.getType();

        if (columnType.contains("CHAR"))
        {
            statement.setString(index, value);
        }
        else if (columnType.contains("INTEGER"))
        {
            statement.setLong(index, Long.parseLong(value.trim()));
        }
        else if (columnType.contains("FLOAT"))
        {
            statement.setDouble(index, Double.parseDouble(value.trim()));
        }
        else if (columnType.contains("DECIMAL") || columnType.contains("MONEY"))
        {
            statement.setBigDecimal(index, new BigDecimal(value.trim()));
        }
        else if (columnType.contains("BOOLEAN"))
        {
            statement.setBoolean(index, Boolean.parseBoolean(value.trim()));
        }
        else
        {
            statement.setString(index, value);
        }
    }

    /**
     * Counts with a separate statement and reads the count as an int; an empty result or any
     * failure is logged and gives 0.
     */
    private int getRowCount(ingresTableDefinition ingresTableDef)
    {
        int numEntries = 0;

        try
        {
            String query = "SELECT COUNT(*) FROM " + ingresTableDef.escapeTableName();

            Statement statement = ingresConnection_.createStatement();
            ResultSet resultSet = statement.executeQuery(query);

            if (resultSet.next())
            {
                numEntries = resultSet.getInt(1);
            }
            else
            {
                gLogFile.logMessageString("Ingres: row count failed", 2);
            }

            resultSet.close();
            statement.close();
        }
        catch (Exception ex)
        {
            gLogFile.logMessageString("Ingres: row count failed. Error message: " + ex.getMessage(), 2);
        }

        return numEntries;
    }
}
