// Stand-in for the XMPP server's API: finds the repository class for a data source URI.
package telnolor.db;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

public class DataSourceHelper {

	public static Class<?> getDefaultClass(Class<?> iface, String uri) throws DBInitException {
		try (ScanResult scan = new ClassGraph().enableClassInfo().enableAnnotationInfo().acceptPackages("telnolor").scan()) {
			for (Class<?> cls : scan.getClassesImplementing(iface.getName()).loadClasses()) {
				Repository.Meta meta = cls.getAnnotation(Repository.Meta.class);
				if (meta != null) {
					for (String supported : meta.supportedUris()) {
						if (uri.matches(supported)) {
							return cls;
						}
					}
				}
			}
		}
		throw new DBInitException("No implementation of " + iface.getName() + " for " + uri);
	}
}
