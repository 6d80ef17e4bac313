// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fme.pluginbuilder;

import COM.safe.fmeobjects.IFMECoordSysManager;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMESession;

public interface IFMEReaderCreator
{
	IFMEReader createReader(IFMEMappingFile mappingFile, IFMELogFile logFile, IFMECoordSysManager coordSysManager,
							IFMESession fmeSession, String readerTypeName, String readerKeyword) throws Exception;
}
