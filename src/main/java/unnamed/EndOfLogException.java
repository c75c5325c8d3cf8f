/*
 * Signals that a log source has no more records to read.
 */
package unnamed;

public class EndOfLogException extends ParseException2
{

}
