/*
 * Converts an FME geometry into one space-separated text string that getGeomString returns after
 * the geometry has accepted this visitor. The visit methods write a type token such as
 * "ingres_point", then the shape's values, then "END", into geomString_. Compound shapes visit
 * each part with a child visitor and splice its string in, so nested levels each close with their
 * own END. Surfaces, solids, oriented arcs, clothoids and CSG solids are first converted to a
 * multicurve wireframe, a line or an evaluated geometry, and this same instance visits the result.
 * Iterators and temporary geometries are disposed on both the normal and the exception path, and
 * meshes are refused with an FMEException.
 */
package com.dornenor.ingres;

import COM.safe.fmeobjects.FMEException;
import COM.safe.fmeobjects.IFMEAggregate;
import COM.safe.fmeobjects.IFMEArc;
import COM.safe.fmeobjects.IFMEAreaIterator;
import COM.safe.fmeobjects.IFMEBRepSolid;
import COM.safe.fmeobjects.IFMEBox;
import COM.safe.fmeobjects.IFMECSGSolid;
import COM.safe.fmeobjects.IFMEClothoid;
import COM.safe.fmeobjects.IFMECompositeSolid;
import COM.safe.fmeobjects.IFMECompositeSurface;
import COM.safe.fmeobjects.IFMECurve;
import COM.safe.fmeobjects.IFMECurveIterator;
import COM.safe.fmeobjects.IFMEDonut;
import COM.safe.fmeobjects.IFMEEllipse;
import COM.safe.fmeobjects.IFMEExtrusion;
import COM.safe.fmeobjects.IFMEFace;
import COM.safe.fmeobjects.IFMEGeometry;
import COM.safe.fmeobjects.IFMEGeometryIterator;
import COM.safe.fmeobjects.IFMEGeometryTools;
import COM.safe.fmeobjects.IFMEGeometryVisitor;
import COM.safe.fmeobjects.IFMELine;
import COM.safe.fmeobjects.IFMEMesh;
import COM.safe.fmeobjects.IFMEMultiArea;
import COM.safe.fmeobjects.IFMEMultiCurve;
import COM.safe.fmeobjects.IFMEMultiPoint;
import COM.safe.fmeobjects.IFMEMultiSolid;
import COM.safe.fmeobjects.IFMEMultiSurface;
import COM.safe.fmeobjects.IFMEMultiText;
import COM.safe.fmeobjects.IFMENull;
import COM.safe.fmeobjects.IFMEOrientedArc;
import COM.safe.fmeobjects.IFMEPath;
import COM.safe.fmeobjects.IFMEPipe;
import COM.safe.fmeobjects.IFMEPoint;
import COM.safe.fmeobjects.IFMEPointIterator;
import COM.safe.fmeobjects.IFMEPolygon;
import COM.safe.fmeobjects.IFMERectangleFace;
import COM.safe.fmeobjects.IFMESegmentIterator;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMESimpleArea;
import COM.safe.fmeobjects.IFMESimpleAreaIterator;
import COM.safe.fmeobjects.IFMEText;
import COM.safe.fmeobjects.IFMETextIterator;
import COM.safe.fmeobjects.IFMETriangleFan;
import COM.safe.fmeobjects.IFMETriangleStrip;

/**
 * Visitor whose output is the string left in geomString_ by the last visit that completed; a fresh
 * instance is made for each nested part so that strings from different parts do not mix.
 */
public class ingresGeometryVisitor implements IFMEGeometryVisitor
{
    /**
     * Kept only so child visitors can be built with the same tools and session; the tools also
     * create the temporary points the arc methods need.
     */
    private IFMEGeometryTools fmeGeometryTools_ = null;
    private IFMESession fmeSession_ = null;
    /**
     * Result of the most recent completed visit. Most methods build a local string and assign it
     * only at the end, so a visit that throws leaves the previous value in place.
     */
    private String geomString_ = "";

    public ingresGeometryVisitor(IFMEGeometryTools fmeGeometryTools, IFMESession fmeSession)
    {
        fmeGeometryTools_ = fmeGeometryTools;
        fmeSession_ = fmeSession;
    }

    /**
     * Constant version number reported through the visitor interface.
     */
    public int getVersion()
    {
        return 1;
    }

    public String getGeomString()
    {
        return geomString_;
    }

    /**
     * Each part gets its own child visitor, and its string is appended followed by a space.
     * Example: an aggregate of 2D points (1,2) and (3,4) gives "ingres_aggregate ingres_point 1.0
     * 2.0 END ingres_point 3.0 4.0 END END". An empty aggregate gives "ingres_aggregate END".
     */
    public void visitAggregate(IFMEAggregate aggregate) throws FMEException
    {
        String geomString = "ingres_aggregate";
        geomString += " ";
        IFMEGeometryIterator iterator = aggregate.getIterator();

        while (iterator.next())
        {
            ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
            try
            {
                //Calls our visitor through IFMEGeometry's acceptGeometryVisitor.
                iterator.getPart().acceptGeometryVisitor(visitor);
                geomString += visitor.getGeomString();
                geomString += " ";

            }catch(FMEException fmee){
                // The iterator is released before the exception is rethrown, because the dispose
                // after the loop is never reached on this path.
                iterator.dispose();
                throw fmee;
            }
        }

        iterator.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * Writes straight into geomString_, replacing it. A Z value is added only for 3D points, so a
     * reader tells 2D from 3D by the number of values before END. Example: 3D point (1,2,3) gives
     * "ingres_point 1.0 2.0 3.0 END".
     */
    public void visitPoint(IFMEPoint point)
    {
        geomString_ = "ingres_point";
        geomString_ += " ";
        geomString_ += point.getX();
        geomString_ += " ";
        geomString_ += point.getY();
        geomString_ += " ";
        if (point.is3D())
        {
            geomString_ += point.getZ();
            geomString_ += " ";
        }
        geomString_ += "END";
    }

    /**
     * Same nesting scheme as visitAggregate: one child visitor per point, and each point's own END
     * appears inside the outer one.
     */
    public void visitMultiPoint(IFMEMultiPoint multiPoint) throws FMEException
    {
        String geomString = "ingres_multipoint";
        geomString += " ";
        IFMEPointIterator iterator = multiPoint.getIterator();
        while (iterator.next())
        {
            ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
            try
            {
                //Calls our visitor through IFMEGeometry's acceptGeometryVisitor.
                iterator.getPart().acceptGeometryVisitor(visitor);
                geomString += visitor.getGeomString();
                geomString += " ";
            }
            catch(FMEException fmee)
            {
                iterator.dispose();
                throw fmee;
            }
        }
        iterator.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * Chooses an encoding from the arc's preferred representation. For any other return value no
     * branch runs and geomString_ keeps its previous value.
     */
    public void visitArc(IFMEArc arc) throws FMEException
    {
        // 0 and 1: center point, 2: bulge, 3: three points
        switch(arc.optimalArcTypeRetrieval())
        {
            case 0 :
            case 1 :
                visitArcBCP(arc);
                break;
            case 2 :
                visitArcBB(arc);
                break;
            case 3 :
                visitArcB3P(arc);
                break;
        }
    }

    /**
     * Writes the center point as a nested point string, then rotation, primary radius, secondary
     * radius, start angle and sweep angle. One temporary point and one child visitor are reused
     * for every point, which works because visitPoint replaces its string rather than appending to
     * it.
     */
    private void visitArcBCP(IFMEArc arc)throws FMEException
    {
        String geomString = "";

        IFMEPoint point = fmeGeometryTools_.createPoint();

        geomString += "ingres_arcbcp";
        geomString += " ";

        ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
        try
        {
            arc.getCenterPoint(point);
            point.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
            geomString += arc.getRotation();
            geomString += " ";
            geomString += arc.getPrimaryRadius();
            geomString += " ";
            geomString += arc.getSecondaryRadius();
            geomString += " ";
            geomString += arc.getStartAngle();

            geomString += " ";
            geomString += arc.getSweepAngle();
            geomString += " ";

            // Start and end points are written only when the arc has explicit endpoints. Otherwise
            // END follows the sweep angle directly, so a reader has to check for a nested point
            // token after the sweep angle.
            if (arc.hasExplicitEndpoints())
            {
                arc.getStartPoint(point);
                point.acceptGeometryVisitor(visitor);
                geomString += visitor.getGeomString();
                geomString += " ";
                arc.getEndPoint(point);
                point.acceptGeometryVisitor(visitor);
                geomString += visitor.getGeomString();
                geomString += " ";
            }
        }
        catch(FMEException fmee)
        {
            // The temporary point comes from the geometry tools, so it is disposed here as well as
            // on the normal path.
            point.dispose();
            throw fmee;
        }

        point.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * Writes the start point and end point as nested point strings, followed by the bulge value.
     */
    private void visitArcBB(IFMEArc arc)throws FMEException
    {
        String geomString = "";
        IFMEPoint point = fmeGeometryTools_.createPoint();
        geomString += "ingres_arcbb";
        geomString += " ";

        ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
        try
        {
            arc.getStartPoint(point);
            point.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
            arc.getEndPoint(point);
            point.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
        }
        catch(FMEException fmee)
        {
            point.dispose();
            throw fmee;
        }
        point.dispose();

        // The bulge is read from the arc itself, so it still works after the temporary point has
        // been disposed.
        double bulge = arc.getBulge();
        geomString += bulge;
        geomString += " ";
        geomString_ = geomString + "END";
    }

    /**
     * Fills three temporary points from the arc in a single call and writes them in order (start,
     * middle, end). All three are disposed on both paths.
     */
    private void visitArcB3P(IFMEArc arc) throws FMEException
    {
        String geomString = "";
        IFMEPoint startPoint = fmeGeometryTools_.createPoint();
        IFMEPoint middlePoint = fmeGeometryTools_.createPoint();
        IFMEPoint endPoint = fmeGeometryTools_.createPoint();
        geomString += "ingres_arcb3p";
        geomString += " ";

        ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
        try
        {
            arc.getPropertiesAs3Points(startPoint,middlePoint,endPoint);
            startPoint.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
            middlePoint.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
            endPoint.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
        }
        catch(FMEException fmee)
        {
            startPoint.dispose();
            middlePoint.dispose();
            endPoint.dispose();
            throw fmee;
        }

        startPoint.dispose();
        middlePoint.dispose();
        endPoint.dispose();

        geomString_ = geomString + "END";
    }

    /**
     * Writes a dimension marker, "2" or "3", and then a flat list of coordinates, one point after
     * another. Example: a 2D line from (0,0) to (1,1) gives "ingres_line 2 0.0 0.0 1.0 1.0 END". A
     * line with zero points gives just the marker and END.
     */
    public void visitLine(IFMELine line) throws FMEException
    {
        String geomString = "";
        int numPoints = line.numPoints();
        double [] xVals = new double[numPoints];
        double [] yVals = new double[numPoints];
        // Allocated even for 2D lines. In that case it is never filled and never read.
        double [] zVals = new double[numPoints];

        geomString += "ingres_line";
        geomString += " ";

        if (line.is3D())
        {
            geomString += "3";
            geomString += " ";
            line.getPointsXYZ(xVals, yVals, zVals);
        }
        else
        {
            geomString += "2";
            geomString += " ";
            line.getPointsXY(xVals, yVals);
        }

        int x = 0;
        while (x < numPoints)
        {
            geomString += xVals[x];
            geomString += " ";
            geomString += yVals[x];
            geomString += " ";
            // This check gives the same answer as the one that chose getPointsXYZ, so Z values are
            // written only when the array was actually filled.
            if (line.is3D())
            {
                geomString += zVals[x];
                geomString += " ";
            }
            x++;
        }

        geomString_ = geomString + "END";
    }

    /**
     * Each segment is written in its own nested encoding, such as a line or an arc. The child
     * string is appended only after the visit succeeds.
     */
    public void visitPath(IFMEPath path) throws FMEException
    {
        String geomString = "ingres_path";
        geomString += " ";
        IFMESegmentIterator iterator = path.getIterator();
        while (iterator.next())
        {
            ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
            try
            {
                iterator.getPart().acceptGeometryVisitor(visitor);
            }
            catch(FMEException fmee)
            {
                iterator.dispose();
                throw fmee;
            }
            geomString += visitor.getGeomString();
            geomString += " ";
        }
        iterator.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * Unlike the other collection visitors, this one disposes each curve it takes from the
     * iterator, both after a successful visit and before rethrowing an exception.
     */
    public void visitMultiCurve(IFMEMultiCurve multiCurve) throws FMEException
    {
        String geomString = "ingres_multicurve";
        geomString += " ";
        IFMECurveIterator iterator = multiCurve.getIterator();
        while (iterator.next())
        {
            ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
            IFMECurve curve = iterator.getPart();
            try
            {
                curve.acceptGeometryVisitor(visitor);
            }
            catch(FMEException fmee)
            {
                curve.dispose();
                iterator.dispose();
                throw fmee;
            }
            curve.dispose();
            geomString += visitor.getGeomString();
            geomString += " ";
        }
        iterator.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * Each area is written in its own nested encoding (for example a polygon or a donut), in the
     * order the iterator returns them.
     */
    public void visitMultiArea(IFMEMultiArea multiArea) throws FMEException
    {
        String geomString = "ingres_multiarea";
        geomString += " ";
        IFMEAreaIterator iterator = multiArea.getIterator();
        while (iterator.next())
        {
            ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
            try
            {
                iterator.getPart().acceptGeometryVisitor(visitor);
            }
            catch(FMEException fmee)
            {
                iterator.dispose();
                throw fmee;
            }
            geomString += visitor.getGeomString();
            geomString += " ";
        }
        iterator.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * The boundary curve becomes the only nested element.
     */
    public void visitPolygon(IFMEPolygon polygon)throws FMEException
    {
        String geomString = "ingres_polygon";
        geomString += " ";
        ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
        IFMECurve boundary = polygon.getBoundaryAsCurve();
        // When there is no boundary the method returns before assigning anything, so geomString_
        // keeps whatever it held before.
        if (boundary == null) return;
        try
        {
            boundary.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
        }
        catch(FMEException fmee)
        {
            boundary.dispose();
            throw fmee;
        }

        boundary.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * Writes the outer boundary first and then each inner boundary from the iterator. All of them
     * go through the same child visitor, and its string is read immediately after each visit.
     */
    public void visitDonut(IFMEDonut donut) throws FMEException
    {
        String geomString = "ingres_donut";
        geomString += " ";
        ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
        IFMESimpleArea outerBoundary = donut.getOuterBoundaryAsSimpleArea();
        // If there is no outer boundary, the method returns early and nothing is written, inner
        // boundaries included.
        if (outerBoundary == null) return;
        try
        {
            outerBoundary.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
        }
        catch(FMEException fmee)
        {
            outerBoundary.dispose();
            throw fmee;
        }
        outerBoundary.dispose();

        IFMESimpleAreaIterator iterator = donut.getIterator();
        while (iterator.next())
        {
            try
            {
                iterator.getPart().acceptGeometryVisitor(visitor);
                geomString += visitor.getGeomString();
                geomString += " ";
            }
            catch(FMEException fmee)
            {
                iterator.dispose();
                throw fmee;
            }
        }

        iterator.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * Writes the location as a nested point string, then the text in double quotes, then size and
     * rotation. Example: "ab" at (1,2), size 3, rotation 0 gives "ingres_text ingres_point 1.0 2.0
     * END "ab" 3.0 0.0 END".
     */
    public void visitText(IFMEText text) throws FMEException
    {
        String geomString = "ingres_text";
        geomString += " ";
        ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
        IFMEPoint location = text.getLocationAsPoint();
        try
        {
            location.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " \"";
        }
        catch(FMEException fmee)
        {
            location.dispose();
            throw fmee;
        }
        location.dispose();

        // The text is inserted exactly as it is, with no escaping, between the quotes added around
        // it.
        geomString += text.getTextString();
        geomString += "\"";
        geomString += " ";
        geomString += text.getTextSize();
        geomString += " ";
        geomString += text.getTextRotation();
        geomString += " ";
        geomString_ = geomString + "END";
    }

    /**
     * One child visitor per text element, with each element's string wrapped in its own END.
     */
    public void visitMultiText(IFMEMultiText multiText) throws FMEException
    {
        String geomString = "ingres_multitext";
        geomString += " ";

        IFMETextIterator iterator = multiText.getIterator();
        while (iterator.next())
        {
            ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_,fmeSession_);
            try
            {
                iterator.getPart().acceptGeometryVisitor(visitor);
                geomString += visitor.getGeomString();
                geomString += " ";
            }
            catch(FMEException fmee)
            {
                iterator.dispose();
                throw fmee;
            }
        }

        iterator.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * The ellipse boundary arc is written through visitArc, so the nested token is one of the
     * three arc encodings, chosen by that arc's preferred representation.
     */
    public void visitEllipse(IFMEEllipse ellipse) throws FMEException
    {
        String geomString = "ingres_ellipse";
        geomString += " ";
        ingresGeometryVisitor visitor = new ingresGeometryVisitor(fmeGeometryTools_, fmeSession_);
        IFMEArc boundary = ellipse.getBoundaryAsArc();
        // With no boundary arc, nothing is assigned and the previous string stays in place.
        if (boundary == null) return;
        try
        {
            boundary.acceptGeometryVisitor(visitor);
            geomString += visitor.getGeomString();
            geomString += " ";
        }
        catch(FMEException fmee)
        {
            boundary.dispose();
            throw fmee;
        }

        boundary.dispose();
        geomString_ = geomString + "END";
    }

    /**
     * Writes only the token and its terminator: "ingres_null END".
     */
    public void visitNull(IFMENull nullGeom)
    {
        geomString_ = "ingres_null";
        geomString_ += " ";
        geomString_ += "END";
    }

    /**
     * This visitor visits the wireframe multicurve itself, so the output begins with
     * "ingres_multicurve" and carries no marker of the triangle fan. The finally block disposes
     * the wireframe whether or not the visit throws.
     */
    public void visitTriangleFan(IFMETriangleFan triangleFan) throws FMEException
    {
        IFMEMultiCurve wf = triangleFan.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * Converted to a wireframe in the same way as the triangle fan, so the output is a multicurve
     * string.
     */
    public void visitTriangleStrip(IFMETriangleStrip triangleStrip) throws FMEException
    {
        IFMEMultiCurve wf = triangleStrip.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * The face is written as the multicurve string of its wireframe.
     */
    public void visitFace(IFMEFace face) throws FMEException
    {
        IFMEMultiCurve wf = face.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * Rectangle faces are written as multicurve wireframes too, so the rectangle shape is not kept
     * as its own token.
     */
    public void visitRectangleFace(IFMERectangleFace rectangleFace) throws FMEException
    {
        IFMEMultiCurve wf = rectangleFace.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * The whole composite surface becomes a single wireframe multicurve rather than one nested
     * entry per surface.
     */
    public void visitCompositeSurface(IFMECompositeSurface compositeSurface) throws FMEException
    {
        IFMEMultiCurve wf = compositeSurface.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * Converted to one wireframe multicurve, just like a composite surface.
     */
    public void visitMultiSurface(IFMEMultiSurface multiSurface) throws FMEException
    {
        IFMEMultiCurve wf = multiSurface.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * The extrusion is written as its wireframe edges.
     */
    public void visitExtrusion(IFMEExtrusion extrusion) throws FMEException
    {
        IFMEMultiCurve wf = extrusion.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * The box is written as its wireframe multicurve.
     */
    public void visitBox(IFMEBox box) throws FMEException
    {
        IFMEMultiCurve wf = box.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * The boundary-representation solid is written as its wireframe edges.
     */
    public void visitBRepSolid(IFMEBRepSolid brepSolid) throws FMEException
    {
        IFMEMultiCurve wf = brepSolid.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * Evaluating the CSG tree can produce any geometry type. That result goes back through this
     * visitor's dispatch, so the output token depends on what the evaluation returned.
     */
    public void visitCSGSolid(IFMECSGSolid csgSolid) throws FMEException
    {
        IFMEGeometry evaluatedGeom = csgSolid.evaluateCSG();
        try
        {
            evaluatedGeom.acceptGeometryVisitor(this);
        }finally{
            evaluatedGeom.dispose();
        }
    }

    /**
     * The composite solid is written as a single wireframe multicurve.
     */
    public void visitCompositeSolid(IFMECompositeSolid compositeSolid) throws FMEException
    {
        IFMEMultiCurve wf = compositeSolid.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * The multi-solid is written as a single wireframe multicurve.
     */
    public void visitMultiSolid(IFMEMultiSolid multiSolid) throws FMEException
    {
        IFMEMultiCurve wf = multiSolid.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }

    /**
     * Meshes have no encoding here. Callers receive this exception, and geomString_ is left
     * unchanged.
     */
    public void visitMesh(IFMEMesh mesh) throws FMEException
    {
        throw new FMEException("This format does not support IFMEMesh.", 0, "trace: Geometry Error.");
    }

    /**
     * The oriented arc is replaced by its line approximation, so the output is an "ingres_line"
     * string rather than an arc encoding. The line is disposed in every case.
     */
    public void visitOrientedArc(IFMEOrientedArc orientedArc) throws FMEException
    {
        IFMELine line = orientedArc.getAsLine();
        try
        {
            line.acceptGeometryVisitor(this);
        }finally{
            line.dispose();
        }
    }

    /**
     * The clothoid is written as its line approximation, using the same line encoding and disposal
     * as the oriented arc.
     */
    public void visitClothoid(IFMEClothoid clothoid) throws FMEException
    {
        IFMELine line = clothoid.getAsLine();
        try
        {
            line.acceptGeometryVisitor(this);
        }finally{
            line.dispose();
        }
    }

    /**
     * The pipe is written as its wireframe multicurve, like the other solids.
     */
    public void visitPipe(IFMEPipe pipe) throws FMEException
    {
        IFMEMultiCurve wf = pipe.getAsWireframe();
        try
        {
            wf.acceptGeometryVisitor(this);
        }finally{
            wf.dispose();
        }
    }
}
