/*
 * Plain stand-in for the com.iceteck.silicompressorr library's SiliCompressor, which no package
 * registry serves. Video transcoding is out of its reach: it only copies the file.
 */
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public class SiliCompressor {

    private SiliCompressor() {
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor();
    }

    /**
     * Writes a copy of the video into destinationDir and returns the copy's path; the caller
     * deletes the copy. The source file is left in place. A failed copy is reported as the
     * declared exception.
     */
    public String compressVideo(String videoFilePath, String destinationDir) throws URISyntaxException {
        File copy = null;
        try {
            copy = File.createTempFile("VIDEO_", ".mp4", new File(destinationDir));
            try (InputStream in = new FileInputStream(videoFilePath);
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            if (copy != null)
                copy.delete();
            throw new URISyntaxException(videoFilePath, "Video copy failed: " + e);
        }
    }
}
