/*
 * Stand-in for the Flutter host activity, which cannot run here: a plain Activity that owns the
 * messenger through which the app's channels talk, and hands the permission results it gets to
 * the PermissionManagers registered with it, as the Flutter host hands them to its plugins.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
    // The platform end; messenger.peer is the Dart end.
    public final LocalMessenger messenger = new LocalMessenger();
    private final List<PermissionManager> permissionManagers = new ArrayList<>();

    public void addPermissionManager(PermissionManager manager) {
        permissionManagers.add(manager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PermissionManager manager : permissionManagers) {
            manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
