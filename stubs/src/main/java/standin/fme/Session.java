// Stands in for FME, which can't be had here: the session and its geometry tools.
package standin.fme;

import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMEPoint;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMEStringArray;

import org.locationtech.jts.geom.Coordinate;

public class Session implements IFMESession, IFMEGeometryTools
{
	public IFMEGeometryTools getGeometryTools()
	{
		return this;
	}

	public IFMEStringArray createStringArray()
	{
		return new StringArray();
	}

	/** A new 2D point at 0,0. */
	public IFMEPoint createPoint()
	{
		return new Geometries.Point(new Coordinate(0, 0));
	}
}
