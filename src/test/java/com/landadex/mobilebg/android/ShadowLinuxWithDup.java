/*
 * A Robolectric shadow for the hidden libcore.io.Linux class, which adds dup on top of
 * ShadowLinux.
 */
package com.landadex.mobilebg.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/**
 * Robolectric's libcore.io.Linux leaves dup unimplemented (it returns null), and
 * ExifInterface(FileDescriptor) needs it. This opens the same file anew, at offset 0.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxWithDup extends ShadowLinux {

    @Implementation
    protected FileDescriptor dup(FileDescriptor fd) throws IOException, ReflectiveOperationException {
        // The descriptor number sits in FileDescriptor's private int field "fd", so it is read by
        // reflection.
        Field number = FileDescriptor.class.getDeclaredField("fd");
        number.setAccessible(true);
        // On a Linux host, opening /proc/self/fd/N in read-only mode gives a new descriptor for
        // the same file.
        return new RandomAccessFile("/proc/self/fd/" + number.getInt(fd), "r").getFD();
    }
}
