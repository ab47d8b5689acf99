/*
 * Rewrites the tags, chapters and optional cover art of an audio file by running ffmpeg with
 * stream copy into a separate output file. The constructor derives tags from a Book, and
 * takeProbeData may fill in tags the book lacks from ffprobe output. retagAudioFile writes the
 * metadata file that getCommonConversionArgs requires, runs ffmpeg and returns the output file.
 * When retagAudioFile finishes it deletes the metadata file, and on failure it deletes the output
 * file too.
 */
package org.jallavex.convert;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.SimpleProcess;

public class UpdateMetaData {
  private static final Log LOG = LogFactory.getLog(UpdateMetaData.class);

  final Book book;
  final File inputFile;
  final File temp;
  final File imageFile;
  final IProgressTask task;
  final MetaTags tags;
  final FileType format;
  final File metaDataFile;
  private final Process proc = null;
  /**
   * When true, retagAudioFile throws after a successful ffmpeg run instead of returning the file.
   */
  boolean quit = false;

  public UpdateMetaData(Book book, File inputFile, File imageFile, File outputFile, IProgressTask task) {
    this.book = book;
    this.inputFile = inputFile;
    this.imageFile = imageFile;
    this.task = task;
    format = FileTypeUtils.getFileType(inputFile);
    tags = new MetaTags(book, format);
    metaDataFile = Directories.TMP.getFile(book.getFilename() + "_meta.txt");
    // With no output file given, the result goes to the temp directory as the book's filename plus
    // "_temp" and the input's extension.
    if (outputFile == null)
      outputFile = Directories.TMP.getFile(book.getFilename() + "_temp" + format.getExtensionWithDot());

    temp = outputFile;
    // Removes leftovers from an earlier run with the same names before anything is written.
    temp.delete();
    metaDataFile.delete();

  }


  /**
   * Adds only the format-level probe tags whose keys the book-derived tags lack, so book values
   * always win; null input or missing tags change nothing.
   */
  public void takeProbeData(JSONObject j) {
    if (j == null) return;

    if (j.has("format")) {
      JSONObject format = j.optJSONObject("format");
      JSONObject tgs = format.optJSONObject("tags");
      if (tgs != null) {
        for (String k : tgs.keySet()) {
          if (!tags.containsKey(k)) {
            tags.tags.put(k, tgs.optString(k));
          }
        }
      }
    }

  }

  /**
   * Input indices are 0 for the audio, 1 for the metadata file and, when present, 2 for the image.
   */
  ArrayList<String> getCommonConversionArgs() throws Exception {
    ArrayList<String> args = new ArrayList<>();
    args.add(FFMPEG.getExecutable());
    args.add("-i");
    args.add(inputFile.getAbsolutePath());

    // retagAudioFile writes this file before building the arguments; calling this earlier throws.
    if (!metaDataFile.exists())
      throw new Exception("no meta file ");
    args.add("-i");
    args.add(metaDataFile.getAbsolutePath());

    if ((imageFile != null) && imageFile.exists()) {
      args.add("-i");
      args.add(imageFile.getAbsolutePath());
    }

    args.add("-map_metadata");
    args.add("1"); // meta_tags

    args.add("-map_chapters");   // to override chapter titles
    args.add("1"); // meta_tags

    args.add("-codec");
    args.add("copy");


    // add album cover art if provided
    if ((imageFile != null) && imageFile.exists()) {
      // MP3 cover art gets stream tags for title and comment and is written as ID3v2.3.
      if (format == FileType.MP3) {
        args.add("-metadata:s:v");
        args.add("title=Album cover");
        args.add("-metadata:s:v");
        args.add("comment=Cover (front)");

        args.add("-id3v2_version");
        args.add("3");
      } else if (format == FileType.M4A || format == FileType.M4B) {
        args.add("-c:v");
        args.add("copy");


        args.add("-disposition:v:0");
        args.add("attached_pic");

      } else {
        throw new IOException("unsupported format");
      }
    }
    return args;
  }

  ArrayList<String> getConversionArgs() throws Exception {
    ArrayList<String> args = getCommonConversionArgs();
    args.add(temp.getAbsolutePath());
    return args;
  }

  /**
   * Writes the tags as an ffmpeg metadata file, runs ffmpeg to copy the input into temp with those
   * tags, and returns temp. A non-zero exit throws an IOException.
   */
  public File retagAudioFile() throws Exception {
    boolean success = false;
    String meta = tags.createMetaData();
    metaDataFile.delete();
    FileUtils.writeStringToFile(metaDataFile, meta, Charsets.UTF_8);

    try {
      ArrayList<String> args = getConversionArgs();
      SimpleProcess.Results results = FFMPEG.run(task, args);

      LOG.info("retag " + book + " to file: " + temp.getAbsolutePath() + " from source " + inputFile.getAbsolutePath() + " length=" + inputFile.length() + " result=" + results.result);

      if (results.result != 0) {
        LOG.error("ffmpeg retag failed " + results.inspect() + "\nfor command " + results.cmd + " error " + results.result);
        throw new IOException("ffmpeg retag failed. Check File: Log Window for details.");
      }
      success = true;

      if (quit) throw new IOException("Conversion canceled");
      return temp;
    } finally {
      // On any failure the partial output is deleted; the metadata file is deleted in every case.
      if (!success) {
        if (proc != null) {
          proc.destroy();
        }
        temp.delete();
      }
      if (metaDataFile.exists())
        metaDataFile.delete();
    }
  }


    static BookElement[] testTagsToModify = new BookElement[]{
      BookElement.author, BookElement.title, BookElement.summary, BookElement.title_short
  };


  // testing routine
  public static void modifyTestTags(Book b) {
    // Each field gets the prefix "CHANGE_"; a field with no value becomes "CHANGE_null" through
    // string concatenation.
    for (BookElement e : testTagsToModify) {
      String v = b.get(e);
      v = "CHANGE_" + v;
      b.set(e, v);
    }

    // Also try to modify chapters using a test title
    Chapters chaps = b.getChapters();
    Chapters newChaps = new Chapters(chaps);
    // Each chapter title gains " changed" before the chapters are set back on the book.
    for (Chapter c : newChaps.flatten()) {
      c.setTitle(c.getTitle() + " changed");
    }
    b.setChapters(newChaps);

  }


}
