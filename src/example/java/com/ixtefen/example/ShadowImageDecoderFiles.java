package com.ixtefen.example;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The device's image decoder for files and content uris: Robolectric's (legacy graphics) decodes
 * streams, byte arrays and assets, but gives no decoder for a file descriptor at this SDK level, so
 * ImageDecoder.createSource(contentResolver, uri) could never decode. The descriptor is read as a
 * stream, as the platform does when it can't seek. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 31)
public class ShadowImageDecoderFiles extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
    }
}
