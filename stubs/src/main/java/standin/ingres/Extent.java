// Stands in for the Ingres server and its JDBC driver, which can't be had here: the ST_Extent aggregate, computed with JTS.
package standin.ingres;

import java.sql.Connection;
import org.h2.api.Aggregate;
import org.h2.value.Value;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

public final class Extent implements Aggregate
{
	private final Envelope envelope_ = new Envelope();

	public void init(Connection connection)
	{
	}

	public int getInternalType(int[] inputTypes)
	{
		return Value.GEOMETRY;
	}

	public void add(Object value)
	{
		if (value != null)
			envelope_.expandToInclude(((Geometry) value).getEnvelopeInternal());
	}

	public Object getResult()
	{
		return envelope_.isNull() ? null : new GeometryFactory().toGeometry(envelope_);
	}
}
