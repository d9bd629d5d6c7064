/*
 * Orders File objects with File.compareTo on their abstract pathnames and throws
 * IllegalArgumentException for arguments that are not Files.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

final class PathComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        if (!(o1 instanceof File) || !(o2 instanceof File))
            throw new IllegalArgumentException("Object is not of type File!");
        File f1 = (File) o1;
        File f2 = (File) o2;
        return f1.compareTo(f2);
    }

}
