/*
 * Adds a cover picture to an audio file by having ffmpeg write a new file in the same folder, then
 * moving it over the original. The ffmpeg arguments depend on the type found from the extension:
 * MP3 gets ID3v2.3 picture tags, while M4A and M4B mark the image as an attached picture.
 */
package org.jallavex.convert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.SimpleProcess;

/**
 * Embeds a cover image into an audio file.
 */
public class AddArtwork {
    private static final Log log = LogFactory.getLog(AddArtwork.class);

    /**
     * Replaces audioFile with a copy that holds imageFile as its cover picture (MP3, M4A, M4B; other
     * formats throw). The audio, tags and chapters are copied unchanged.
     */
    public static void addCoverArt(File audioFile, File imageFile) throws Exception {
        // An unknown extension gives a null type and an empty extension, and the else branch below
        // then throws before ffmpeg runs.
        FileType format = FileTypeUtils.getFileType(audioFile);
        String ext = format != null ? format.getExtensionWithDot() : "";
        // Putting the temp file in the same folder keeps the final move within one directory. The
        // leading dot hides it on Unix-like systems.
        File temp = new File(audioFile.getParentFile(), "." + audioFile.getName() + "_art" + ext);

        ArrayList<String> args = new ArrayList<>();
        args.add(FFMPEG.getExecutable());
        args.add("-i");
        args.add(audioFile.getAbsolutePath());
        args.add("-i");
        args.add(imageFile.getAbsolutePath());
        args.add("-map");
        // Only the audio streams of the first input and the video stream of the image are kept.
        args.add("0:a");
        args.add("-map");
        args.add("1:v");
        // Stream copy, so neither the audio nor the image is re-encoded.
        args.add("-c");
        args.add("copy");
        if (format == FileType.MP3) {
            args.add("-metadata:s:v");
            args.add("title=Album cover");
            args.add("-metadata:s:v");
            args.add("comment=Cover (front)");
            // Writes ID3v2.3 tags, with the picture's title and comment set for the cover.
            args.add("-id3v2_version");
            args.add("3");
        } else if (format == FileType.M4A || format == FileType.M4B) {
            // Marks the image stream as the cover picture rather than a video track.
            args.add("-disposition:v:0");
            args.add("attached_pic");
        } else {
            throw new IOException("unsupported format");
        }
        args.add(temp.getAbsolutePath());

        try {
            SimpleProcess.Results r = FFMPEG.run(new NullProgressTask(), args);
            // A nonzero exit leaves the original untouched, and finally removes any partial
            // output.
            if (r.result != 0) {
                log.error("ffmpeg add artwork failed " + r.inspect());
                throw new IOException("Unable to add artwork: " + r.getErrorString());
            }
            // After this succeeds the temp path no longer exists, so the delete in finally does
            // nothing.
            Files.move(temp.toPath(), audioFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temp.delete();
        }
    }
}
