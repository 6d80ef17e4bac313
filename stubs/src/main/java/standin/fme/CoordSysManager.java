// Stands in for FME, which can't be had here: the coordinate-system manager, keeping OGC WKT by name.
package standin.fme;

import COM.safe.fmeobjects.IFMECoordSysManager;

import java.util.LinkedHashMap;

public class CoordSysManager implements IFMECoordSysManager
{
	private final LinkedHashMap<String, String> definitions_ = new LinkedHashMap<String, String>();
	private int generated_ = 0;

	/** Keeps the WKT under the name and returns it. An empty name gets a generated OGC_<n>, or the name already holding that WKT. */
	public String defineCoordSysFromOGCDef(String wkt, String name)
	{
		if (name == null || name.isEmpty())
		{
			for (String held : definitions_.keySet())
				if (definitions_.get(held).equals(wkt))
					return held;
			name = "OGC_" + (++generated_);
		}
		definitions_.put(name, wkt);
		return name;
	}

	/** The WKT kept under the name, null for a name not held. */
	public String getCoordSysAsOGCDef(String name)
	{
		return definitions_.get(name);
	}
}
