/*
 * Decides where files of each FileType live under a base directory and builds destination paths
 * for books. The constructor runs _determineRoots, which maps non-empty legacy top-level folders
 * (mp3, m4b, m4a, pdf) to their file types and fills the remaining known types with art, aax or
 * books roots, creating folders as needed. getFileDest then sends podcast books under the podcasts
 * root and other books under the root for their type, building each path one segment at a time.
 * The podcasts root itself comes from the lazily initialised getPodcastsRoot.
 */
package org.jallavex.library;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.ExtensionMap;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.bookfiles.Kind;
import org.jallavex.books.Book;

public class FileDestination {
    private static final Log log = LogFactory.getLog(FileDestination.class);
    final File base;
    private final Map<FileType, FileRoot> rootMap;
    final File thumbDir;
    /**
     * Assigned only inside the synchronized getPodcastsRoot, which both the constructor and
     * getPodcastDest go through.
     */
    private FileRoot podcasts; // lazy load
    private boolean hasLegacyDirectories = false;
    /**
     * Unmodifiable set of the roots in rootMap plus the podcasts root, fixed at construction.
     */
    final Collection<FileRoot> roots;

    public FileDestination(File baseDirectory) {
        this.base = baseDirectory;
        thumbDir = new File(base, "thumb");
        this.rootMap = _determineRoots();
        HashSet<FileRoot> out = new HashSet<>();
        out.addAll(rootMap.values());

        // add podcasts
        FileRoot parent = getPodcastsRoot();
        if (parent != null)
            out.add(parent);

        roots = Collections.unmodifiableSet(out);
    }

    // created on demand
    private synchronized FileRoot getPodcastsRoot() {
        if (podcasts == null) {
            podcasts = createRoot(FileRootKind.PODCASTS);
            if (podcasts != null) {
                if (!podcasts.isDirectory()) {
                    boolean ok = podcasts.mkdirs();
                    if (!ok)
                        log.warn("Failed to create podcast directories at " + podcasts);
                }
            }
        }
        return podcasts;
    }

    /**
     * Walks the book filename one segment at a time from the podcasts root, chaining FileEntry
     * parents. For example, "Show/Episode 1" gives podcasts/Show/Episode 1 plus the type's
     * extension, and the Show entry is tagged as a podcast directory. A name with a single segment
     * gets no tag.
     */
    public FileEntry getPodcastDest(FileType fileType, Book book) {
        if (fileType == FileType.AAX || fileType == FileType.ART) {
            assert (false); // these aren't podcast files!!!
            return null;
        }
        String filename = book.getFilename() + fileType.getExtensionWithDot();
        String normalizedPath = filename.replace("\\", "/");
        String[] parts = normalizedPath.split("/");
        FileEntry parent = getPodcastsRoot();
        FileEntry fe = null;
        for (int i = 0; i < parts.length; i++) {
            File f = new File(parent, parts[i]);
            fe = new FileEntry(f, parent);
            parent = fe;
        }
        if (parts.length > 1) {
            FileEntry pe = fe.getParentEntry();
            pe.setDirectoryType(DirectoryType.podcast);
        }
        return fe;
    }

    /**
     * Legacy roots take precedence: a non-empty mp3 folder keeps MP3 files there, and
     * computeIfAbsent only fills types that are still missing. The last loop skips legacy kinds;
     * of the others, any kind whose folder already exists is recorded, and podcasts is created if
     * absent.
     */
    public Map<FileType, FileRoot> _determineRoots() {
        Map<FileRootKind, FileRoot> legacyRoots = findLegacyDirectories();
        hasLegacyDirectories = !legacyRoots.isEmpty();
        Map<FileType, FileRoot> map = new HashMap<>();

        // map legacy file types
        for (Map.Entry<FileRootKind, FileRoot> entry : legacyRoots.entrySet()) {
            FileRoot root = entry.getValue();
            FileRootKind rootKind = root.getFileRootKind();
            FileType fileType = rootKind.getLegacyFileType();

            // Only legacy roots map to file types!
            if (fileType != null) {
                map.put(fileType, root);
            }
        }


        // create directories as needed for new file types.
        for (FileType fileType : FileType.values()) {
            map.computeIfAbsent(fileType, this::_getDirectory);
        }

        // record existing non-legacy roots; create the podcasts root if missing.
        for (FileRootKind rootKind : FileRootKind.values()) {
            if (!rootKind.isLegacy() && !legacyRoots.containsKey(rootKind)) {
                FileRoot root = createRoot(rootKind);

                if (root.exists() && root.isDirectory()) {
                    legacyRoots.put(root.getFileRootKind(), root);
                } else if (rootKind == FileRootKind.PODCASTS) {
                    // - we can create podcasts right away.
                    if (root.mkdirs())
                        legacyRoots.put(root.getFileRootKind(), root);
                    else
                        log.warn("Failed to create root directory for " + rootKind);
                }
            }
        }

        if (hasLegacyDirectories)
            log.info("Legacy directories found in " + base + "\nroots=" + legacyRoots + "\nmap=" + map);
        return Collections.unmodifiableMap(map);
    }

    private FileRoot createRoot(FileRootKind kind) {
        // The folder name is the lower-cased enum name, so PODCASTS gives base/podcasts.
        File directory = new File(base, kind.name().toLowerCase());
        return new FileRoot(directory, kind);
    }

    // browse the base directory for legacy directories
    // /mp3, /m4b, /m4a, /pdf
    private Map<FileRootKind, FileRoot> findLegacyDirectories() {
        Map<FileRootKind, FileRoot> map = new HashMap<>();
        List<FileRootKind> legacyRoots = Arrays.asList(FileRootKind.M4B, FileRootKind.M4A, FileRootKind.MP3, FileRootKind.PDF);

        File[] files = base.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isNonEmptyDirectory(file)) {
                    String name = file.getName().toLowerCase();
                    for (FileRootKind type : legacyRoots) {

                        if (name.equals(type.name().toLowerCase())) {
                            FileRoot root = new FileRoot(file, type);
                            root.isLegacy = true;

                            if (map.putIfAbsent(type, root) != null) {
                                log.error("Warning, duplicate directories detected for " + type + " in " + base + " and " + file + " " + map.get(type));
                            }
                        }
                    }
                }
            }
        }
        return map;
    }


    // determine file type.

    public FileEntry newFileEntry(File file) {
        FileTypeUtils.getFileType(file);

        return null;
    }

    // Create a file destination for a given file type and book.

    public File getFileDest(FileType fileType, Book book) {
        if (fileType == null) {
            throw new RuntimeException("fileType is null " + book);
        }
        if (book.isPodcast() && fileType != FileType.AAX && fileType != FileType.ART)
            return getPodcastDest(fileType, book);

        FileEntry rootDirectory = getDirectory(fileType);
        if (rootDirectory == null) {
            log.error("No directory found for " + fileType + " in " + base);
            getDirectory(fileType);
            return null;
        }

        String filename = book.getFilename();
        if (filename.isEmpty()) {
            log.error("Filename is empty for book: " + book);
            return null;
        }


        // if the directory_type is set, only the last path component is used as the directory name.

        DirectoryType directoryType = book.getDirectoryType();
        if (directoryType != null) {
            // For example, "Author/Book/" becomes "Book", so the folder is root/Book. The returned
            // file is root/Book/Book plus the extension, unless that folder path already ends with
            // the extension.
            filename = sanitizeFilename(filename);
            File fullDir = new File(rootDirectory.getFile(), filename);
            if (!fullDir.exists()) {
                if (fullDir.mkdirs()) {
                    log.info("Created directory: " + fullDir.getAbsolutePath());
                } else {
                    log.warn("Failed to create directory: " + fullDir.getAbsolutePath());
                }
            }

            FileEntry fe = new FileEntry(fullDir, rootDirectory);
            if (fileType != null) {
                String path = fe.getPath();

                if (path.endsWith(fileType.getExtensionWithDot())) {
                    return fe;
                }
            }
            log.warn("Not sure about this path:" + fe);
            File out = new File(fe, filename + fileType.getExtensionWithDot());
            fe = new FileEntry(out, fe);
            return fe;
        }


        // otherwise build the path incrementally, creating directories as needed.
        String name = filename.replace("\\", "/") + fileType.getExtensionWithDot();
        String[] parts = name.split("/");
        FileEntry parent = rootDirectory;
        FileEntry fe = null;

        for (String n : parts) {
            File f = new File(parent, n);
            FileType ft = FileTypeUtils.getFileType(f);
            Kind kind = ExtensionMap.instance.determineKind(f);
            if (ft == null)
                kind = Kind.dir;

            fe = new FileEntry(f, parent, kind, ft);
            if (fe.isDir() && !fe.isDirectory()) {
                assert (ft == null);
                boolean ok = fe.mkdir();
                assert (ok);
            }
            parent = fe;
        }
        return fe;
    }

    /**
     * Keeps only the last path component after dropping one trailing separator: "a/b/c/" gives
     * "c", and "c" stays "c".
     */
    private String sanitizeFilename(String filename) {
        if (filename.endsWith(File.separator)) {
            filename = filename.substring(0, filename.length() - 1);
        }
        int index = filename.lastIndexOf(File.separator);
        if (index != -1) {
            filename = filename.substring(index + 1);
        }
        return filename;
    }

    /**
     * listFiles returns null on an I/O error, and that case counts as empty.
     */
    private boolean isNonEmptyDirectory(File directory) {
        return directory.isDirectory() &&
                Optional.ofNullable(directory.listFiles())
                        .map(files -> files.length > 0)
                        .orElse(false);
    }

    /**
     * Looks only in the map fixed at construction; a type missing from it is logged and gives
     * null.
     */
    public FileRoot getDirectory(FileType mediaKind) {
        FileRoot root = rootMap.get(mediaKind);
        if (root == null) {
            log.error("No directory found for " + mediaKind + " in " + base);
            return null;
        }
        return root;
    }

    // calculate the directory for a given media kind when not found in the map.
    private FileRoot _getDirectory(FileType mediaKind) {
        FileRoot root = null;
        switch (mediaKind) {
            case ART:
                root = new FileRoot(new File(base, "art"), FileRootKind.ART);
                break;
            case AAX:
                root = new FileRoot(new File(base, "aax"), FileRootKind.AAX);
                break;
            case M4B:
            case M4A:
            case MP3:
            case PDF:
            case ZIP:
                root = new FileRoot(new File(base, "books"), FileRootKind.BOOKS);
                break;
            default:
                log.error("Unknown media kind: " + mediaKind);
                break;
        }
        if (root != null && !root.isDirectory()) {
            if (root.mkdirs()) {
                log.info("Created directory for " + mediaKind + ": " + root.getFile());
            } else {
                log.warn("Failed to create directory for " + mediaKind + ": " + root.getFile());
            }
        }
        return root;
    }

    // Get the destination file for a given newName and media kind.

    public File getFileDest(FileType mediaKind, Book book, String newName) {
        if (newName.isEmpty()) {
            log.error("New name is empty for media kind: " + mediaKind);
            return null;
        }
        if (!newName.endsWith(mediaKind.getExtensionWithDot())) {
            newName = newName + mediaKind.getExtensionWithDot();
        }
        FileEntry directory = getDirectory(mediaKind);
        if (directory == null) {
            log.error("No directory found for media kind: " + mediaKind);
            return null;
        }
        return new File(directory.getFile(), newName);
    }

    public File getThumbDir() {
        return thumbDir;
    }

    /**
     * Thumbnails sit under base/thumb, named after the book filename plus .jpg. A filename
     * containing slashes gives nested paths there, and this method does not create them.
     */
    public File getThumbDest(Book book) {
        String filename = book.getFilename();
        if (filename.isEmpty()) {
            log.error("Filename is empty for book: " + book);
            return null;
        }
        return new File(thumbDir, filename + ".jpg");
    }

    public Collection<FileRoot> getRoots() {
        return roots;
    }
}
