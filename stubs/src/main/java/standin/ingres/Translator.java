// Stands in for the Ingres server and its JDBC driver, which can't be had here: rewrites the Ingres statements H2 lacks.
package standin.ingres;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Translator implements InvocationHandler
{
	private static final Pattern MODIFY = Pattern.compile("\\s*MODIFY\\s+(\"[^\"]*\"|\\S+)\\s+TO\\s+TRUNCATED\\s*", Pattern.CASE_INSENSITIVE);
	private static final Pattern CREATE = Pattern.compile("\\s*CREATE\\s+TABLE\\b.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern WITH = Pattern.compile("\\s+WITH\\s+(PAGE_SIZE|COMPRESSION)\\b[^\"]*$", Pattern.CASE_INSENSITIVE);
	private static final Pattern GEOMETRY = Pattern.compile("\\b(POINT|LINESTRING|POLYGON|MULTIPOINT|MULTILINESTRING|MULTIPOLYGON|GEOMETRYCOLLECTION|GEOMETRY)"
		+ "(?!\\s*\\()(?:\\s+SRID\\s+(-?\\d+))?(?:\\s+INLINE_LENGTH\\s+\\d+)?\\b", Pattern.CASE_INSENSITIVE);
	private static final String[][] TYPES =
	{
		{ "\\bINTEGER1\\b", "TINYINT" },
		{ "\\bFLOAT4\\b", "REAL" },
		{ "\\bFLOAT8\\b", "DOUBLE PRECISION" },
		{ "\\bLONG\\s+N?VARCHAR\\b", "CLOB" },
		{ "\\bLONG\\s+BYTE\\b", "BLOB" },
		{ "\\bBYTE\\s+VARYING\\b", "VARBINARY" },
		{ "\\bBYTE\\b", "BINARY" },
		{ "\\bMONEY\\b", "DECIMAL(14,2)" },
		{ "\\bANSIDATE\\b", "DATE" }
	};

	private final Object target_;

	Translator(Object target)
	{
		target_ = target;
	}

	static String translate(String sql)
	{
		Matcher modify = MODIFY.matcher(sql);
		if (modify.matches())
			return "TRUNCATE TABLE " + modify.group(1);
		if (!CREATE.matcher(sql).matches())
			return sql;

		// Only the text outside quotes is rewritten: column names are double-quoted
		StringBuilder result = new StringBuilder();
		int start = 0;
		while (start < sql.length())
		{
			char c = sql.charAt(start);
			if (c == '"' || c == '\'')
			{
				int end = sql.indexOf(c, start + 1);
				end = end < 0 ? sql.length() : end + 1;
				result.append(sql, start, end);
				start = end;
			}
			else
			{
				int end = start;
				while (end < sql.length() && sql.charAt(end) != '"' && sql.charAt(end) != '\'')
					end++;
				result.append(translateTypes(sql.substring(start, end), end == sql.length()));
				start = end;
			}
		}
		return result.toString();
	}

	private static String translateTypes(String text, boolean last)
	{
		// A WITH PAGE_SIZE or WITH COMPRESSION clause at the end of a CREATE TABLE is cut off and
		// has no effect here, whereas Ingres applies these storage options.
		if (last)
			text = WITH.matcher(text).replaceFirst("");
		for (String[] type : TYPES)
			text = Pattern.compile(type[0], Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(type[1]);

		Matcher geometry = GEOMETRY.matcher(text);
		StringBuilder result = new StringBuilder();
		while (geometry.find())
		{
			String type = geometry.group(1).toUpperCase();
			String replacement = geometry.group(2) != null ? "GEOMETRY(" + type + ", " + geometry.group(2) + ")"
				: type.equals("GEOMETRY") ? "GEOMETRY" : "GEOMETRY(" + type + ")";
			geometry.appendReplacement(result, replacement);
		}
		geometry.appendTail(result);
		return result.toString();
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		if (target_ instanceof DatabaseMetaData && (name.equals("getDatabaseMajorVersion") || name.equals("getDatabaseMinorVersion")))
		{
			// The version comes from the ingres.standin.version system property, 10.2 by default,
			// in place of the server's own; a value with no dot gives minor version 0.
			String[] version = System.getProperty("ingres.standin.version", "10.2").split("\\.");
			return Integer.valueOf(name.equals("getDatabaseMajorVersion") ? version[0] : version.length > 1 ? version[1] : "0");
		}
		if (args != null && args.length > 0 && args[0] instanceof String
			&& (name.startsWith("execute") || name.equals("addBatch") || name.equals("prepareStatement")))
			args[0] = translate((String) args[0]);

		Object result;
		try
		{
			result = method.invoke(target_, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}

		if (target_ instanceof Connection && name.equals("createStatement"))
			return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] { Statement.class }, new Translator(result));
		if (target_ instanceof Connection && name.equals("getMetaData"))
			return Proxy.newProxyInstance(DatabaseMetaData.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class }, new Translator(result));
		return result;
	}
}
