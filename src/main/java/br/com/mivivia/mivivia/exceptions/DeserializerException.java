/*
 * Checked exception that PopDeserializer throws when JSON cannot become a Pop.
 */
package br.com.mivivia.mivivia.exceptions;

public class DeserializerException extends Exception
{
    public DeserializerException(String detailMessage)
    {
        super(detailMessage);
    }
}
