// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.IFMEFeature;

import java.util.ArrayList;

public interface IFMEWriter
{
	void open(ArrayList dest) throws Exception;

	void abort() throws Exception;

	void close() throws Exception;

	void write(IFMEFeature feature) throws Exception;

	boolean multiFileWriter();

	int id();

	void commitTransaction() throws Exception;

	void startTransaction() throws Exception;

	void rollbackTransaction() throws Exception;
}
