// Stand-in for the TUN device, which the test host lacks: a Robolectric shadow of
// VpnService.Builder (Robolectric has none) whose establish() hands back a descriptor of a plain
// temporary file in place of /dev/tun. Registered in robolectric.properties (shadows=).
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
