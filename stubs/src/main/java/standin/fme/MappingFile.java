// Stands in for FME, which can't be had here: the mapping file as one reader or one writer sees it.
package standin.fme;

import COM.safe.fme.pluginbuilder.IFMEMappingFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MappingFile implements IFMEMappingFile
{
	private final String keyword_;
	private final List<List<String>> lines_;

	/** The mapping file for the reader or writer with this keyword, over lines from parse. */
	public MappingFile(String keyword, List<List<String>> lines)
	{
		keyword_ = keyword;
		lines_ = lines;
	}

	/**
	 * Splits FME-style mapping text into lines of tokens, a keyword and its values on each line.
	 * Tokens are parted by white space; double quotes keep spaces in a token and are dropped;
	 * outside quotes '#' starts a comment. Blank lines are skipped.
	 */
	public static List<List<String>> parse(String text)
	{
		List<List<String>> lines = new ArrayList<List<String>>();
		for (String line : text.split("\r?\n"))
		{
			List<String> tokens = new ArrayList<String>();
			StringBuilder token = new StringBuilder();
			boolean inToken = false;
			boolean quoted = false;
			for (char c : line.toCharArray())
			{
				if (c == '"')
				{
					quoted = !quoted;
					inToken = true;
				}
				else if (!quoted && c == '#')
					break;
				else if (!quoted && Character.isWhitespace(c))
				{
					if (inToken)
						tokens.add(token.toString());
					token.setLength(0);
					inToken = false;
				}
				else
				{
					token.append(c);
					inToken = true;
				}
			}
			if (inToken)
				tokens.add(token.toString());
			if (!tokens.isEmpty())
				lines.add(tokens);
		}
		return lines;
	}

	/** The lines starting with <keyword>_DEF: the DEF keyword, the feature type, then name/value pairs. */
	public Iterator<ArrayList> fetchDefLines()
	{
		List<ArrayList> defLines = new ArrayList<ArrayList>();
		for (List<String> line : lines_)
			if (line.get(0).equals(keyword_ + "_DEF"))
				defLines.add(new ArrayList<String>(line));
		return defLines.iterator();
	}

	/** The values of the first line starting with <keyword><suffix>, joined by a space; null when absent. */
	public String fetchKeywordValue(String keywordSuffix)
	{
		for (List<String> line : lines_)
			if (line.get(0).equals(keyword_ + keywordSuffix))
				return String.join(" ", line.subList(1, line.size()));
		return null;
	}
}
