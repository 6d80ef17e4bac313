// Stands in for FME, which can't be had here: a feature with ordered attributes, a feature type, a coordinate system and a JTS-held geometry.
package standin.fme;

import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEGeometry;
import COM.safe.fmeobjects.IFMEStringArray;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;

/**
 * Unlike a feature in FME, which can also carry arcs, ellipses, text and solids, this stub holds
 * its geometry as a JTS Geometry read from OGC WKB. It therefore only ever holds points, line
 * strings, polygons and collections of them.
 */
public class Feature implements IFMEFeature
{
	/** The value of an attribute set null with a type. */
	private record Null(int type)
	{
	}

	private final LinkedHashMap<String, Object> attributes_ = new LinkedHashMap<String, Object>();
	private String featureType_ = "";
	private String coordSys_ = "";
	private Geometry geometry_ = null;

	public String getFeatureType()
	{
		return featureType_;
	}

	public void setFeatureType(String featureType)
	{
		featureType_ = featureType;
	}

	public String getCoordSys()
	{
		return coordSys_;
	}

	public void setCoordSys(String coordSys)
	{
		coordSys_ = coordSys == null ? "" : coordSys;
	}

	public boolean attributeExists(String name)
	{
		return attributes_.containsKey(name);
	}

	/** Any kind as text: a byte array as hex; null for a missing attribute or one set null. */
	public String getStringAttribute(String name)
	{
		Object value = attributes_.get(name);
		if (value == null || value instanceof Null)
			return null;
		if (value instanceof byte[])
			return HexFormat.of().formatHex((byte[]) value);
		return value.toString();
	}

	public byte[] getByteArrayAttribute(String name)
	{
		Object value = attributes_.get(name);
		return value instanceof byte[] ? (byte[]) value : null;
	}

	public boolean getListAttribute(String name, IFMEStringArray values)
	{
		StringArray array = (StringArray) values;
		array.clear();
		for (int i = 0; attributes_.containsKey(name + "{" + i + "}"); i++)
			array.add(getStringAttribute(name + "{" + i + "}"));
		return array.entries() > 0;
	}

	@SuppressWarnings("unchecked")
	public void getAllAttributeNames(ArrayList names)
	{
		names.addAll(attributes_.keySet());
	}

	public void setStringAttribute(String name, String value)
	{
		attributes_.put(name, value);
	}

	public void setSequencedAttribute(String name, String value)
	{
		attributes_.put(name, value);
	}

	public void setIntAttribute(String name, int value)
	{
		attributes_.put(name, value);
	}

	public void setLongAttribute(String name, long value)
	{
		attributes_.put(name, value);
	}

	public void setDoubleAttribute(String name, double value)
	{
		attributes_.put(name, value);
	}

	public void setBooleanAttribute(String name, boolean value)
	{
		attributes_.put(name, value);
	}

	public void setByteArrayAttribute(String name, byte[] value)
	{
		attributes_.put(name, value);
	}

	public void setAttributeNullWithType(String name, int type)
	{
		attributes_.put(name, new Null(type));
	}

	public void removeAttribute(String name)
	{
		attributes_.remove(name);
	}

	public void resetFeature()
	{
		attributes_.clear();
		featureType_ = "";
		coordSys_ = "";
		geometry_ = null;
	}

	public void importGeometryFromOGCWKB(byte[] wkb) throws Exception
	{
		geometry_ = new WKBReader().read(wkb);
	}

	/** OGC WKB with a Z when any coordinate has one; null without a geometry. */
	public byte[] exportGeometryToOGCWKB()
	{
		if (geometry_ == null)
			return null;
		int dimension = 2;
		for (Coordinate c : geometry_.getCoordinates())
			if (!Double.isNaN(c.getZ()))
				dimension = 3;
		return new WKBWriter(dimension).write(geometry_);
	}

	public IFMEGeometry getGeometry()
	{
		return geometry_ == null ? null : Geometries.of(geometry_);
	}

	/** 0 none, 1 point, 2 line, 4 polygon, 8 donut, 512 aggregate. */
	public int getGeometryType()
	{
		if (geometry_ == null || geometry_.isEmpty())
			return 0;
		if (geometry_ instanceof Point)
			return 1;
		if (geometry_ instanceof LineString)
			return 2;
		if (geometry_ instanceof Polygon)
			return ((Polygon) geometry_).getNumInteriorRing() == 0 ? 4 : 8;
		if (geometry_ instanceof GeometryCollection)
			return 512;
		return 0;
	}
}
