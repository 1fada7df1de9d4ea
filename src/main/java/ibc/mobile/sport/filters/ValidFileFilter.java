/*
 * A FileFilter that also reports the message from its last rejection.
 */
package ibc.mobile.sport.filters;

import java.io.FileFilter;

public interface ValidFileFilter  extends FileFilter {
    String getErrorMsg();
}
