package com.ixtefen.test.share;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Files a person has on the device, for the share and pick tests. */
final class ShareFiles {

    private ShareFiles() {
    }

    /** A real 8x8 PNG named [name] in [dir]. */
    static File png(File dir, String name) {
        File file = new File(dir, name);
        try {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** A file of a few bytes named [name] in [dir] (a video, as far as its name tells). */
    static File video(File dir, String name) {
        File file = new File(dir, name);
        try {
            Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** The content uri the app's FileProvider gives [file]. */
    static Uri contentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".msdk.fileprovider", file);
    }
}
