// Stands in for FME's plug-in API, which can't be had here: only the members this plug-in calls.
package COM.safe.fmeobjects;

public interface IFMEFeature
{
	String getFeatureType();

	void setFeatureType(String featureType);

	String getCoordSys();

	void setCoordSys(String coordSys);

	boolean attributeExists(String name);

	String getStringAttribute(String name) throws Exception;

	byte[] getByteArrayAttribute(String name) throws Exception;

	boolean getListAttribute(String name, IFMEStringArray values) throws Exception;

	void getAllAttributeNames(java.util.ArrayList names);

	void setStringAttribute(String name, String value);

	void setSequencedAttribute(String name, String value);

	void setIntAttribute(String name, int value);

	void setLongAttribute(String name, long value);

	void setDoubleAttribute(String name, double value);

	void setBooleanAttribute(String name, boolean value);

	void setByteArrayAttribute(String name, byte[] value);

	void setAttributeNullWithType(String name, int type);

	void removeAttribute(String name);

	void resetFeature();

	void importGeometryFromOGCWKB(byte[] wkb) throws Exception;

	byte[] exportGeometryToOGCWKB() throws Exception;

	IFMEGeometry getGeometry();

	int getGeometryType();
}
