// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fme.pluginbuilder;


public interface IFMEMappingFile
{
	java.util.Iterator<java.util.ArrayList> fetchDefLines() throws Exception;

	String fetchKeywordValue(String keywordSuffix) throws Exception;
}
