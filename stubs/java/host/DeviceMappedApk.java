// Stand-in for the device's memory-mapped reading of an APK during the framework's v2/v3 APK
// signature check (android.util.apk.MemoryMappedFileDataSource maps the file with Os.mmap and wraps
// the mapping in a hidden DirectByteBuffer, neither of which the JVM allows Robolectric): the same
// bytes are read from the file with a FileChannel and handed to the framework's digester, so the
// signature and digests are still checked by the framework's own code. Register with
// DeviceSigningInfo on tests that check an APK's signer.
package host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class DeviceMappedApk {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws IOException, DigestException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer data = ByteBuffer.allocate(size);
        // The stream is not closed: the descriptor belongs to the framework's RandomAccessFile.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (data.hasRemaining()) {
            if (channel.read(data, start + data.position()) < 0) throw new IOException("unexpected end of APK");
        }
        data.flip();
        try {
            Method consume = digester.getClass().getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, data);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof DigestException) throw (DigestException) failure.getCause();
            throw new IllegalStateException(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
