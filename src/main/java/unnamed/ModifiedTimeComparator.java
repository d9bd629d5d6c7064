/*
 * Orders File objects by ascending last-modified time. It returns 0 for equal times and throws
 * IllegalArgumentException when either argument is not a File.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

final class ModifiedTimeComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        if (!(o1 instanceof File) || !(o2 instanceof File))
            throw new IllegalArgumentException("Object is not of type File!");
        File f1 = (File) o1;
        File f2 = (File) o2;
        if (f1.lastModified() == f2.lastModified())
            return 0;
        return f1.lastModified() < f2.lastModified() ? -1 : 1;
    }

}
