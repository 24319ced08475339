/*
 * Holds the outcome of a version lookup: a success flag and the version text.
 */
package validation;

public class VersionResult {
	public boolean success;
	public String version;
}
