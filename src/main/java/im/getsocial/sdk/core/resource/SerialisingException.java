/*
 * A checked exception that carries only a message.
 */
package im.getsocial.sdk.core.resource;

public class SerialisingException extends Exception {

    public SerialisingException(String message) {
        super(message);
    }
}
