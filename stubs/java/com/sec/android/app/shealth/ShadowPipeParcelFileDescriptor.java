// STAND-IN for the OS pipe behind ParcelFileDescriptor.createPipe (a Robolectric shadow of real FIFOs).
package com.sec.android.app.shealth;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the OS pipe behind ParcelFileDescriptor.createPipe (registered for all tests in
 * robolectric.properties). Robolectric's own createPipe is one temporary file opened twice, so a
 * reader sees end of file at once instead of blocking; the health app's sessions need a real
 * blocking pipe. Here each pipe is a named FIFO (mkfifo): the write end is opened read-write
 * (so opening never blocks) and the read end read-only.
 *
 * A descriptor read back from a Parcel is only the raw fd number (Robolectric's Parcel). Such a
 * ParcelFileDescriptor reopens its FIFO by path, so each side owns and closes its own fd.
 * Everything else is Robolectric's ShadowParcelFileDescriptor.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowPipeParcelFileDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, File> FIFO_BY_FD = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> WRITABLE_BY_FD = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static File fifoDir;

    @RealObject
    private ParcelFileDescriptor realPfd;

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = newFifo();
        // Android's createPipe gives an anonymous pipe with a write-only write end; here the write
        // end can also read.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        remember(read.getFileDescriptor(), fifo, false);
        remember(write.getFileDescriptor(), fifo, true);
        return new ParcelFileDescriptor[] {read, write};
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        try {
            Field fileField = ShadowParcelFileDescriptor.class.getDeclaredField("file");
            fileField.setAccessible(true);
            if (fileField.get(this) == null) {
                Field fdField = ParcelFileDescriptor.class.getDeclaredField("mFd");
                fdField.setAccessible(true);
                FileDescriptor raw = (FileDescriptor) fdField.get(realPfd);
                int fd = raw != null ? fdNumber(raw) : -1;
                File fifo = FIFO_BY_FD.get(fd);
                if (fifo != null) {
                    // A descriptor Android passes through a Parcel shares the sender's open file;
                    // this one is a separate open of the FIFO.
                    RandomAccessFile own = new RandomAccessFile(fifo, WRITABLE_BY_FD.get(fd) ? "rw" : "r");
                    fileField.set(this, own);
                    return own.getFD();
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        return super.getFileDescriptor();
    }

    private static synchronized File newFifo() throws IOException {
        if (fifoDir == null) {
            fifoDir = Files.createTempDirectory("health-pipes").toFile();
            fifoDir.deleteOnExit();
        }
        File fifo = new File(fifoDir, "pipe" + NEXT_ID.incrementAndGet());
        Process process = new ProcessBuilder("mkfifo", fifo.getAbsolutePath()).redirectErrorStream(true).start();
        try {
            if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("mkfifo failed: " + fifo);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        fifo.deleteOnExit();
        return fifo;
    }

    private static void remember(FileDescriptor descriptor, File fifo, boolean writable) throws IOException {
        int fd = fdNumber(descriptor);
        FIFO_BY_FD.put(fd, fifo);
        WRITABLE_BY_FD.put(fd, writable);
    }

    private static int fdNumber(FileDescriptor descriptor) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(descriptor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
