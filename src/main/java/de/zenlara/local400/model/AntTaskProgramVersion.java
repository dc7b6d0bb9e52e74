/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package de.zenlara.local400.model;

public class AntTaskProgramVersion {
}
