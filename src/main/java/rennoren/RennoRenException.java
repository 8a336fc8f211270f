/*
 * Checked exception type for the application, with no message or fields of its own.
 */
package rennoren;

public class RennoRenException extends Exception
{
}
