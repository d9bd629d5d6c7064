/*
 * Class name helpers: shortName drops the package from a class name, and instantiate creates an
 * object of a named class through its no-argument constructor, any failure wrapped in a
 * LoggingException.
 */
package unnamed;

public final class ClassUtils{

	public static String shortName(String className){
		return className.substring(className.lastIndexOf('.') + 1);
	}

	public static Object instantiate(String className){
		try{
			return Class.forName(className).newInstance();
		}
		catch (Exception e){
			throw new LoggingException(e);
		}
	}
}
