// Stands in for the device's symlink system call (android.system.Os.symlink, which goes through
// libcore.io.Linux): it makes the link with java.nio. Robolectric's own Linux shadow does the rest.
package device;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxStandIn extends ShadowLinux {

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (FileAlreadyExistsException e) {
            throw new ErrnoException("symlink", OsConstants.EEXIST);
        } catch (IOException e) {
            throw new ErrnoException("symlink", OsConstants.EIO);
        }
    }
}
