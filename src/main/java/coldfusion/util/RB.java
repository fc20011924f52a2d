package coldfusion.util;

import java.util.ResourceBundle;

/**
 * Reads strings from the resource bundle named after a class.
 */
public class RB {

	/**
	 * Returns the string for key from the bundle named after _class.
	 */
	public static String getString(Class<?> _class, String key)
	{
		return ResourceBundle.getBundle(_class.getName()).getString(key);
	}
}
