/*
 * Turns the user's permission choice into a success value of true or false on the stored method
 * result.
 */
package unnamed;

/**
 * The hasPermission call answered once the user has chosen.
 */
public final class PermissionResult {
    private final MethodResult result;

    public PermissionResult(MethodResult result) {
        this.result = result;
    }

    public void answer(boolean granted) {
        result.success(granted);
    }
}
