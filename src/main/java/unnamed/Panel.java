/*
 * Marker interface adding no members beyond those of Tables.
 */
package unnamed;

public interface Panel extends Tables { }
