/*
 * Cuts one part out of an audiobook file with ffmpeg as a queue job, copying the streams without
 * re-encoding and embedding tags plus the chapters that fall inside that part. The constructor
 * resolves the part from a 1-based index, reads the source chapters from ffprobe JSON and narrows
 * them to the part. processJob then runs _processJob, which writes an ffmpeg metadata file, runs
 * the cut, checks the result in development builds and adds cover art. The metadata file is
 * removed after every run, and the output file is removed when anything throws.
 */
package org.jallavex.convert;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.SimpleProcess;
import org.jallavex.util.Util;
import org.jallavex.util.queues.IQueueJob;

public class SplitChapterJob implements IQueueJob {
  private static final Log log = LogFactory.getLog(SplitChapterJob.class);

  /**
   * The complete list of parts; its size becomes the track total and marks which part is the last.
   */
  final Chapters parts;
  /**
   * 1-based index of this part within parts.
   */
  final int partNum;
  final Chapters originalChapters;
  final File imageFile;
  final File chapterFile;
  final File audioFile;
  final File metaFile;
  final IProgressTask task;
  SimpleProcess.Results ffresults;
  final JSONObject json;
  /**
   * Set by processJob to the failure it rethrows, so the job's owner can read the cause
   * afterwards.
   */
  public Throwable exception;
  Chapter part;
  final Chapters partChapters;
  final Book book;
  public SplitChapterJob(Book book, Chapters parts, int partNum, File audioFile, File chapterFile, File imageFile, JSONObject json, IProgressTask task) {
    this.partNum = partNum;
    this.imageFile = imageFile;
    this.task = task;
    this.audioFile = audioFile;
    this.chapterFile = chapterFile;
    this.json = json;
    this.parts = parts;
    this.book = book;
    // partNum is 1-based, so part 1 is element 0; a partNum of 0 or above parts.size() fails here.
    part = parts.get(partNum - 1);


    // Named after the output file, so jobs writing differently named parts use different metadata
    // files.
    metaFile = Directories.TMP.getFile(chapterFile.getName() + "_meta.txt");

    // A probe without a chapters array yields an empty list, and partChapters is then empty too.
    originalChapters = FFProbeToBook.getChapters(json.optJSONArray("chapters", new JSONArray()));
    partChapters = determinePartChapters();
  }

  /**
   * Keeps only the source chapters that contain the point one second after the part start, clipped
   * to the part's bounds. For example, with a part from 60000 to 120000 ms, a chapter from 50000
   * to 130000 ms contains 61000 and becomes 60000 to 120000 ms with a duration of 60000.
   */
  Chapters determinePartChapters() {
    ArrayList<Chapter> out = new ArrayList<>();


    long start = part.start_ms();
    long end = part.end_ms();
    long sample = start + 1000;
    for (Chapter c : originalChapters.flatten()) {
      boolean inStart = c.contains(sample);

      if (inStart) {
        long s = c.start_ms();

        long e = c.end_ms();

        if (s < start) s = start;
        if (e > end) e = end;

        long duration = (e - s);
        String title = c.getTitle();

        Chapter newChapter = new Chapter(title, s, duration);
        // Logged only when clipping changed the chapter's bounds.
        if (!newChapter.equals(c)) {
          log.info("modified chapter: " + c + " -> " + newChapter);
        }
        out.add(newChapter);
      }
    }

    return new Chapters(out);
  }




  @Override
  public void processJob() throws Exception {
    try {
      _processJob();
    } catch (Throwable e) {
      log.error("Error processing job " + this, e);
      chapterFile.delete();
      exception = e;
      throw e;
    } finally {
      // Runs on success and on failure alike, so no metadata file is left in the temp directory.
      if (metaFile.exists()) metaFile.delete();
    }

  }

  public void _processJob() throws Exception {
    String ext = Util.getExtensionWithDot(audioFile).toLowerCase();
    MetaTags tags = new MetaTags(json, FileTypeUtils.fromExtension(ext));

    // When a Book is given, its tags replace the ones taken from the probe JSON.
    if (book != null) {
      tags = new MetaTags(book, FileTypeUtils.fromExtension(ext));

    }

    // For example, part 3 of 12 gives the track tag "3/12".
    String trackID = "" + (partNum) + "/" + parts.size();

    tags.setTag("title", part.getTitle());
    tags.setTag("track", trackID);

    tags.setChapters(partChapters);

    ArrayList<String> args = new ArrayList<>();

    String metaData = tags.createMetaData();

    FileUtils.writeStringToFile(metaFile, metaData, Charsets.UTF_8);

    args.add(FFMPEG.getExecutable());
    args.add("-i");
    args.add(audioFile.getAbsolutePath());
    args.add("-i");
    args.add(metaFile.getAbsolutePath());

    // Input index 1 is the metadata file, so its tags and chapters replace those of the source
    // audio.
    args.add("-map_metadata");
    args.add("1");

    args.add("-map_chapters");
    args.add("1");

    // Streams are copied without re-encoding, and -vn drops any picture stream; cover art is added
    // back afterwards.
    args.add("-c");
    args.add("copy");
    args.add("-vn");

    if (ext.equalsIgnoreCase(".mp3")) {
      args.add("-id3v2_version");
      args.add("3");


    }

    // Placed after both inputs, so the start and end times apply to the output being written.
    args.add("-ss");
    args.add("" + part.getStartSeconds());

    // The last part gets no end time and runs to the end of the source.
    if (partNum < parts.size()) {
      args.add("-to");
      String endSeconds = "" + part.getEndSeconds();
      // very short parts get an end time at least 200 ms after their offset
      if (part.length_ms < 200) {
        // For example, a 150 ms part with start_offset_ms 5000 gets "-to 5.2" instead of its own
        // end time.
        double d = (part.start_offset_ms + 200) / 1000.0;
        endSeconds = "" + d;
      }

      args.add(endSeconds);
    }

    args.add(chapterFile.getAbsolutePath());

    ffresults = FFMPEG.run(task, args);


    // A non-zero ffmpeg exit turns into an IOException, which processJob handles by deleting the
    // output.
    if (ffresults.result != 0) {
      log.error("** Error with split **\n" + ffresults.inspect());
      String msg = ffresults.getErrorString();
      throw new IOException("splitByChapter failed: " + msg + ":" + audioFile.getAbsolutePath());
    }

    log.info("Created part:" + chapterFile.getAbsolutePath());

    // This check only logs its findings; a mismatch never fails the job.
    if (Version.isDev) {
      // check the duration we requested and what FFMPEG created
      long duration = part.length_ms;
      JSONObject j = FFProbe.probe(chapterFile.getAbsolutePath());
      JSONArray arr = j.optJSONArray("chapters");
      Chapters probeChapters = FFProbeToBook.getChapters(arr);

      long probeDuration = FFProbeToBook.durationMilliseconds(j);

      String s = ChaptersUtils.instance.compareChapters(probeChapters, partChapters);
      if (duration != probeDuration) {
        s += "requested duration: " + duration + " actual duration: " + probeDuration + " difference = " + (duration - probeDuration) + "\n";
      }
      boolean err = Math.abs(duration - probeDuration) > 2000;
      if (probeChapters.size() != partChapters.size() ) {
        {
          String debug = s + "\n";
          debug += "Split part has " + probeChapters.size() + " chapters and expected " + partChapters.size() + " for part " + chapterFile.getAbsolutePath() + "\n";
          debug += "ffmpeg from: " + part.start_ms() + " to " + part.end_ms() + " duration " + part.length_ms + " \n";


          debug += ChaptersUtils.instance.inspectHeaders()+"\n";
          String all =  ChaptersUtils.instance.inspectTabs(originalChapters);
          // Caps the listing of all source chapters at 200 characters so the log entry stays
          // short.
          if (all.length() > 200)
           all = all.substring(0,200)+"...\n";
          debug+= "All Chapters: \n" + all;
          debug += ChaptersUtils.instance.inspectHeaders()+"\n";
          debug += "Expected:\n" + ChaptersUtils.instance.inspectTabs(partChapters);
          debug += "Actual:\n" + ChaptersUtils.instance.inspectTabs(probeChapters);
          log.info(debug);

          long now = System.currentTimeMillis();
        }
      }

    }
    // Cancellation is checked before and after artwork is added, so a canceled job stops without
    // finishing the part.
    task.throwCanceled();
    if (imageFile != null && imageFile.exists()) {
      // A failure to add artwork is only logged, and the split part is kept without a cover.
      try {
        AddArtwork.addCoverArt(chapterFile, imageFile);
      } catch (Throwable th) {
        log.error("Unable to add artwork file " + SplitAudio.instance.toString(imageFile) + " to file " + SplitAudio.instance.toString(chapterFile));
      }
    }
    task.throwCanceled();
  }


  @Override
  public void quitJob() {
    // Only a ProgressTask can be told the user canceled.
    if (task instanceof ProgressTask pt) {
      pt.userCanceled();
    } else assert (false);
  }

  @Override
  public String toString() {
    // Used in the error log entry written by processJob.
    return "SplitChapterJob " + partNum + " " + chapterFile.getName();
  }
}
