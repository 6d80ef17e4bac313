// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fmeobjects;

public interface IFMEPoint extends IFMEGeometry
{
	double getX();

	double getY();

	double getZ();

	void setX(double x);

	void setY(double y);

	boolean is3D();
}
