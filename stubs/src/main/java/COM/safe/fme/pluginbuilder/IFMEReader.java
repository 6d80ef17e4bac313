// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.IFMEFeature;

import java.util.ArrayList;

public interface IFMEReader
{
	void open(ArrayList inputVector) throws Exception;

	void abort() throws Exception;

	void close() throws Exception;

	int id();

	IFMEFeature read(IFMEFeature feature) throws Exception;

	IFMEFeature readSchema(IFMEFeature feature) throws Exception;

	boolean spatialEnabled() throws Exception;

	void resetConstraints() throws Exception;

	void setConstraints(IFMEFeature feature) throws Exception;

	boolean getProperties(String key, ArrayList values) throws Exception;
}
