// Stands in for FME, which can't be had here: a string array.
package standin.fme;

import COM.safe.fmeobjects.IFMEStringArray;

import java.util.ArrayList;

public class StringArray implements IFMEStringArray
{
	private final ArrayList<String> elements_ = new ArrayList<String>();

	public int entries()
	{
		return elements_.size();
	}

	public String getElement(int index)
	{
		return elements_.get(index);
	}

	public void add(String element)
	{
		elements_.add(element);
	}

	public void clear()
	{
		elements_.clear();
	}

	public void dispose()
	{
	}
}
