/*
 * Checked exception with no message or state of its own; only its type tells it apart.
 */
package de.zenlara.local400.model.exceptions;

public class L400FileVersionNotSupportedException extends Exception {
}
