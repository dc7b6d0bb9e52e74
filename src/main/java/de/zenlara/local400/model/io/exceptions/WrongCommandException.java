/*
 * Checked exception whose only content is the detail message given to Exception.
 */
package de.zenlara.local400.model.io.exceptions;

public class WrongCommandException extends Exception {

    public WrongCommandException(final String detailMessage) {

        super(detailMessage);
    }
}
