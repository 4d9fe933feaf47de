/*
 * Checks that switching the app's services off and then on sets the package manager's enabled
 * state of every listed component to disabled and then to enabled.
 */
package app.platform;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceComponentManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int state(String name) {
        // The state is read under a fixed package name, so the test only passes when the
        // application under test has that package.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName("com.zhiji.zalbevio", name));
    }

    @Test
    public void switchesBothComponentsOfTheAppTogether() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        // These lookups throw unless the manifest declares the first name as a service and the
        // second as a receiver, so the names are checked before anything is switched.
        packageManager.getServiceInfo(new ComponentName(app, ServiceComponentManager.componentNames[0]), 0);
        packageManager.getReceiverInfo(new ComponentName(app, ServiceComponentManager.componentNames[1]), 0);
        ServiceComponentManager.INSTANCE.setServicesEnabled(app, false);
        for (String name : ServiceComponentManager.componentNames) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(name));
        }
        ServiceComponentManager.INSTANCE.setServicesEnabled(app, true);
        for (String name : ServiceComponentManager.componentNames) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(name));
        }
    }
}
