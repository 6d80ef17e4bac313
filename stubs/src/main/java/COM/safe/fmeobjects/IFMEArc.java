// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fmeobjects;

public interface IFMEArc extends IFMECurve
{
	int optimalArcTypeRetrieval();

	void getCenterPoint(IFMEPoint point);

	double getRotation();

	double getPrimaryRadius();

	double getSecondaryRadius();

	double getStartAngle();

	double getSweepAngle();

	boolean hasExplicitEndpoints();

	void getStartPoint(IFMEPoint point);

	void getEndPoint(IFMEPoint point);

	double getBulge() throws FMEException;

	void getPropertiesAs3Points(IFMEPoint start, IFMEPoint middle, IFMEPoint end);
}
