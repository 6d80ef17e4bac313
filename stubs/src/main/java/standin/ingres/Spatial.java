// Stands in for the Ingres server and its JDBC driver, which can't be had here: the spatial SQL functions, computed with JTS.
package standin.ingres;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

public final class Spatial
{
	public static String asText(Geometry geometry)
	{
		return geometry == null ? null : new WKTWriter().write(geometry);
	}

	public static byte[] asBinary(Geometry geometry)
	{
		if (geometry == null)
			return null;
		int dimension = 2;
		for (Coordinate coordinate : geometry.getCoordinates())
		{
			if (!Double.isNaN(coordinate.getZ()))
				dimension = 3;
		}
		return new WKBWriter(dimension).write(geometry);
	}

	public static Geometry geomFromWKB(byte[] wkb) throws ParseException
	{
		return geomFromWKB(wkb, 0);
	}

	public static Geometry geomFromWKB(byte[] wkb, int srid) throws ParseException
	{
		if (wkb == null)
			return null;
		Geometry geometry = new WKBReader().read(wkb);
		geometry.setSRID(srid);
		return geometry;
	}

	public static Geometry polyFromText(String wkt) throws ParseException
	{
		return polyFromText(wkt, 0);
	}

	public static Geometry polyFromText(String wkt, int srid) throws ParseException
	{
		if (wkt == null)
			return null;
		Geometry geometry = new WKTReader().read(wkt);
		geometry.setSRID(srid);
		return geometry;
	}

	public static Integer intersects(Geometry a, Geometry b)
	{
		if (a == null || b == null)
			return null;
		return a.intersects(b) ? 1 : 0;
	}
}
