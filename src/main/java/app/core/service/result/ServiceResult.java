/*
 * Carries one server answer: the success flag, the server's optional message and the typed
 * payload.
 */
package app.core.service.result;

public class ServiceResult<T> {
    public boolean success;
    public String message;
    public T data;
}
