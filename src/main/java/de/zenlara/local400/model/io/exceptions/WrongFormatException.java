/*
 * Checked exception that passes its single detail message on to Exception.
 */
package de.zenlara.local400.model.io.exceptions;

public class WrongFormatException extends Exception {

    public WrongFormatException(final String detailMessage) {

        super(detailMessage);
    }
}
