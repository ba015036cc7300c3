/*
 * Checked exception raised when a Parse object cannot be bound into a Pop.
 */
package br.com.mivivia.mivivia.exceptions;

public class BinderException extends Exception
{
    public BinderException(String detailMessage)
    {
        super(detailMessage);
    }
}
