/*
 * Each call handled here is answered through one of these three methods: a value, an error with a
 * code, message and details, or no such method.
 */
package unnamed;

/**
 * The one answer to a method call: a value, an error, or no such method.
 */
public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
