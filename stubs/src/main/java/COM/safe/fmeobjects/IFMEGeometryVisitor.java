// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fmeobjects;

public interface IFMEGeometryVisitor
{
	int getVersion();

	void visitAggregate(IFMEAggregate aggregate) throws FMEException;

	void visitPoint(IFMEPoint point);

	void visitMultiPoint(IFMEMultiPoint multiPoint) throws FMEException;

	void visitArc(IFMEArc arc) throws FMEException;

	void visitLine(IFMELine line) throws FMEException;

	void visitPath(IFMEPath path) throws FMEException;

	void visitMultiCurve(IFMEMultiCurve multiCurve) throws FMEException;

	void visitMultiArea(IFMEMultiArea multiArea) throws FMEException;

	void visitPolygon(IFMEPolygon polygon) throws FMEException;

	void visitDonut(IFMEDonut donut) throws FMEException;

	void visitText(IFMEText text) throws FMEException;

	void visitMultiText(IFMEMultiText multiText) throws FMEException;

	void visitEllipse(IFMEEllipse ellipse) throws FMEException;

	void visitNull(IFMENull nullGeom);

	void visitTriangleFan(IFMETriangleFan triangleFan) throws FMEException;

	void visitTriangleStrip(IFMETriangleStrip triangleStrip) throws FMEException;

	void visitFace(IFMEFace face) throws FMEException;

	void visitRectangleFace(IFMERectangleFace rectangleFace) throws FMEException;

	void visitCompositeSurface(IFMECompositeSurface compositeSurface) throws FMEException;

	void visitMultiSurface(IFMEMultiSurface multiSurface) throws FMEException;

	void visitExtrusion(IFMEExtrusion extrusion) throws FMEException;

	void visitBox(IFMEBox box) throws FMEException;

	void visitBRepSolid(IFMEBRepSolid brepSolid) throws FMEException;

	void visitCSGSolid(IFMECSGSolid csgSolid) throws FMEException;

	void visitCompositeSolid(IFMECompositeSolid compositeSolid) throws FMEException;

	void visitMultiSolid(IFMEMultiSolid multiSolid) throws FMEException;

	void visitMesh(IFMEMesh mesh) throws FMEException;

	void visitOrientedArc(IFMEOrientedArc orientedArc) throws FMEException;

	void visitClothoid(IFMEClothoid clothoid) throws FMEException;

	void visitPipe(IFMEPipe pipe) throws FMEException;
}
