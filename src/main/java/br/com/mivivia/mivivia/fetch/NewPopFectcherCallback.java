/*
 * Receives one outcome of a new-pop request: success or failure, an invalid session, or a server
 * message.
 */
package br.com.mivivia.mivivia.fetch;

public interface NewPopFectcherCallback
{
    void done(boolean success);
    void invalidUser();
    void specialMessage(String message);
}
