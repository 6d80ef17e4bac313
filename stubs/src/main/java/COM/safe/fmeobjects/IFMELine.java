// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fmeobjects;

public interface IFMELine extends IFMECurve
{
	int numPoints();

	boolean is3D();

	void getPointsXY(double[] x, double[] y) throws FMEException;

	void getPointsXYZ(double[] x, double[] y, double[] z) throws FMEException;
}
