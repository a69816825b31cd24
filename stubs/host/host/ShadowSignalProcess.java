// Stand-in for Android's android.os.Process.sendSignal under Robolectric (a no-op there): sends the
// real signal to the host process; everything else, myUid()/myPid() included, stays Robolectric's.
package host;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(Process.class)
public class ShadowSignalProcess extends ShadowProcess {
    @Implementation
    protected static void sendSignal(int pid, int signal) {
        try {
            new ProcessBuilder("kill", "-" + signal, Integer.toString(pid)).inheritIO().start().waitFor();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
