/*
 * Passes errors to AppController's logger, but only OutOfMemoryError; any other Throwable given to
 * logThrowable is not logged.
 */
package unnamed;

public class ErrorHandler {
    
    public static void logOutOfMemory(OutOfMemoryError error, String text) {
        logThrowable(error, text);
    }
    
    public static void logThrowable(Throwable error, String text) {
        if (error instanceof OutOfMemoryError) {
            AppController.logOutOfMemory((OutOfMemoryError) error, text);
        }
    }
}
