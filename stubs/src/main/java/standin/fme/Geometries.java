// Stands in for FME, which can't be had here: its geometries, read-only views over JTS geometries.
package standin.fme;

import COM.safe.fmeobjects.*;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;

public final class Geometries
{
	private Geometries()
	{
	}

	/** The FME geometry for a JTS geometry: an empty one gives a null geometry. */
	public static IFMEGeometry of(Geometry g)
	{
		if (g.isEmpty())
			return new Null(g);
		if (g instanceof org.locationtech.jts.geom.Point)
			return new Point(g.getCoordinate());
		if (g instanceof LineString)
			return new Line((LineString) g);
		if (g instanceof org.locationtech.jts.geom.Polygon)
			return ((org.locationtech.jts.geom.Polygon) g).getNumInteriorRing() == 0 ? new Polygon((org.locationtech.jts.geom.Polygon) g) : new Donut((org.locationtech.jts.geom.Polygon) g);
		if (g instanceof org.locationtech.jts.geom.MultiPoint)
			return new MultiPoint(g);
		if (g instanceof MultiLineString)
			return new MultiCurve(g);
		if (g instanceof MultiPolygon)
			return new MultiArea(g);
		return new Aggregate(g);
	}

	private static List<IFMEGeometry> parts(Geometry g)
	{
		List<IFMEGeometry> parts = new ArrayList<IFMEGeometry>();
		for (int i = 0; i < g.getNumGeometries(); i++)
			parts.add(of(g.getGeometryN(i)));
		return parts;
	}

	/** A geometry over JTS: bounds from its envelope, dispose does nothing. */
	public abstract static class Base implements IFMEGeometry
	{
		protected final Geometry g_;

		Base(Geometry g)
		{
			g_ = g;
		}

		public void bounds(IFMEPoint min, IFMEPoint max)
		{
			Envelope e = g_.getEnvelopeInternal();
			min.setX(e.getMinX());
			min.setY(e.getMinY());
			max.setX(e.getMaxX());
			max.setY(e.getMaxY());
		}

		/**
		 * Does nothing in this stub, since these views hold only JTS objects, unlike FME Objects,
		 * where a geometry wraps native memory that dispose releases.
		 */
		public void dispose()
		{
		}
	}

	/** A point, 3D when its Z is not NaN; setX and setY change it. */
	public static class Point extends Base implements IFMEPoint
	{
		private final Coordinate c_;

		public Point(Coordinate c)
		{
			super(null);
			c_ = c.copy();
		}

		public double getX()
		{
			return c_.getX();
		}

		public double getY()
		{
			return c_.getY();
		}

		public double getZ()
		{
			return c_.getZ();
		}

		public void setX(double x)
		{
			c_.setX(x);
		}

		public void setY(double y)
		{
			c_.setY(y);
		}

		public boolean is3D()
		{
			return !Double.isNaN(c_.getZ());
		}

		public void bounds(IFMEPoint min, IFMEPoint max)
		{
			min.setX(getX());
			min.setY(getY());
			max.setX(getX());
			max.setY(getY());
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor)
		{
			visitor.visitPoint(this);
		}
	}

	public static class Line extends Base implements IFMELine
	{
		Line(LineString g)
		{
			super(g);
		}

		public int numPoints()
		{
			return g_.getNumPoints();
		}

		public boolean is3D()
		{
			return !Double.isNaN(g_.getCoordinate().getZ());
		}

		public void getPointsXY(double[] x, double[] y)
		{
			getPointsXYZ(x, y, null);
		}

		public void getPointsXYZ(double[] x, double[] y, double[] z)
		{
			Coordinate[] cs = g_.getCoordinates();
			for (int i = 0; i < cs.length; i++)
			{
				x[i] = cs[i].getX();
				y[i] = cs[i].getY();
				if (z != null)
					z[i] = cs[i].getZ();
			}
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException
		{
			visitor.visitLine(this);
		}
	}

	/** A polygon without holes; its boundary is the outer ring as a line. */
	public static class Polygon extends Base implements IFMEPolygon
	{
		Polygon(org.locationtech.jts.geom.Polygon g)
		{
			super(g);
		}

		public IFMECurve getBoundaryAsCurve()
		{
			return new Line(((org.locationtech.jts.geom.Polygon) g_).getExteriorRing());
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException
		{
			visitor.visitPolygon(this);
		}
	}

	/** A polygon with holes: the shell and the holes as polygons. */
	public static class Donut extends Base implements IFMEDonut
	{
		Donut(org.locationtech.jts.geom.Polygon g)
		{
			super(g);
		}

		public IFMESimpleArea getOuterBoundaryAsSimpleArea()
		{
			org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) g_;
			return new Polygon(p.getFactory().createPolygon(p.getExteriorRing().getCoordinateSequence()));
		}

		public IFMESimpleAreaIterator getIterator()
		{
			org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) g_;
			List<IFMEGeometry> holes = new ArrayList<IFMEGeometry>();
			for (int i = 0; i < p.getNumInteriorRing(); i++)
				holes.add(new Polygon(p.getFactory().createPolygon(p.getInteriorRingN(i).getCoordinateSequence())));
			return new SimpleAreaParts(holes);
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException
		{
			visitor.visitDonut(this);
		}
	}

	public static class MultiPoint extends Base implements IFMEMultiPoint
	{
		MultiPoint(Geometry g)
		{
			super(g);
		}

		public IFMEPointIterator getIterator()
		{
			return new PointParts(parts(g_));
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException
		{
			visitor.visitMultiPoint(this);
		}
	}

	public static class MultiCurve extends Base implements IFMEMultiCurve
	{
		MultiCurve(Geometry g)
		{
			super(g);
		}

		public IFMECurveIterator getIterator()
		{
			return new CurveParts(parts(g_));
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException
		{
			visitor.visitMultiCurve(this);
		}
	}

	/** Parts are polygons or donuts. */
	public static class MultiArea extends Base implements IFMEMultiArea
	{
		MultiArea(Geometry g)
		{
			super(g);
		}

		public IFMEAreaIterator getIterator()
		{
			return new AreaParts(parts(g_));
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException
		{
			visitor.visitMultiArea(this);
		}
	}

	public static class Aggregate extends Base implements IFMEAggregate
	{
		Aggregate(Geometry g)
		{
			super(g);
		}

		public IFMEGeometryIterator getIterator()
		{
			return new GeometryParts(parts(g_));
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor) throws FMEException
		{
			visitor.visitAggregate(this);
		}
	}

	public static class Null extends Base implements IFMENull
	{
		Null(Geometry g)
		{
			super(g);
		}

		public void acceptGeometryVisitor(IFMEGeometryVisitor visitor)
		{
			visitor.visitNull(this);
		}
	}

	/** The iterators: next() advances and tells whether there is a part; getPart() gives it. */
	private static class Parts
	{
		protected final List<IFMEGeometry> parts_;
		protected int index_ = -1;

		Parts(List<IFMEGeometry> parts)
		{
			parts_ = parts;
		}

		public boolean next()
		{
			return ++index_ < parts_.size();
		}

		/**
		 * Does nothing in this stub, unlike FME Objects, where an iterator holds native memory
		 * that dispose releases.
		 */
		public void dispose()
		{
		}
	}

	private static class PointParts extends Parts implements IFMEPointIterator
	{
		PointParts(List<IFMEGeometry> parts)
		{
			super(parts);
		}

		public IFMEPoint getPart()
		{
			return (IFMEPoint) parts_.get(index_);
		}
	}

	private static class CurveParts extends Parts implements IFMECurveIterator
	{
		CurveParts(List<IFMEGeometry> parts)
		{
			super(parts);
		}

		public IFMECurve getPart()
		{
			return (IFMECurve) parts_.get(index_);
		}
	}

	private static class AreaParts extends Parts implements IFMEAreaIterator
	{
		AreaParts(List<IFMEGeometry> parts)
		{
			super(parts);
		}

		public IFMEArea getPart()
		{
			return (IFMEArea) parts_.get(index_);
		}
	}

	private static class SimpleAreaParts extends Parts implements IFMESimpleAreaIterator
	{
		SimpleAreaParts(List<IFMEGeometry> parts)
		{
			super(parts);
		}

		public IFMESimpleArea getPart()
		{
			return (IFMESimpleArea) parts_.get(index_);
		}
	}

	private static class GeometryParts extends Parts implements IFMEGeometryIterator
	{
		GeometryParts(List<IFMEGeometry> parts)
		{
			super(parts);
		}

		public IFMEGeometry getPart()
		{
			return parts_.get(index_);
		}
	}
}
