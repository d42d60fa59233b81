package com.albevio.dexter.android.walsworth.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Purgeable;
import com.albevio.dexter.android.walsworth.model.vo.Resource;
import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {

    /**
     * Each location has its own lock, so directory creation is serialized per location only.
     */
    public enum DirectoryLocation {
        CACHE,
        FINAL,
        DATA;

        public final Object directoryLock = new Object();
    }

    /**
     * NFD is tried before NFC. The first form that names an existing path wins.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = new Normalizer.Form[]{Normalizer.Form.NFD, Normalizer.Form.NFC};
    /**
     * Resolved once when the class loads, so app resources must be available then. The index is
     * the power of 1024, so byte counts must stay below 1024^5.
     */
    private static final String[] FILE_SIZE_UNITS = {
            MainApplication.getResourceString(R.string.units_bytes),
            MainApplication.getResourceString(R.string.units_kilobytes),
            MainApplication.getResourceString(R.string.units_megabytes),
            MainApplication.getResourceString(R.string.units_gigabytes),
            MainApplication.getResourceString(R.string.units_terabytes)
    };

    @Inject
    public FileUtils() {
    }

    /**
     * Recursively deletes the file. Returns the number of bytes deleted. @param fileFilter optional parameter for
     * filtering which files should be deleted, all files and directories
     * will be attempted for deletion if set to null.
     */
    public long recursiveDelete(final File file, final FileFilter fileFilter) {
        long length = 0;
        // A null root throws instead of returning 0.
        if (file == null) {
            throw new NullPointerException();
        }

        try {
            if (file.isDirectory()) {
                final File[] files = file.listFiles();
                if (files != null) {
                    for (File aFile : files) {
                        // Interruption is checked between children. On interrupt the bytes counted
                        // so far are returned, and the thread's interrupt flag stays set, so
                        // enclosing levels stop too.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("recursiveDelete is interrupted");
                        }
                        length += recursiveDelete(aFile, fileFilter);
                    }
                }
                // only delete directory if not using a filter
                if (fileFilter == null) {
                    deleteFile(file);
                }
            } else {
                if (fileFilter == null || fileFilter.accept(file)) {
                    // Length is read before deleting. If the delete fails, the length is
                    // subtracted again.
                    length += file.length();
                    if (!deleteFile(file)) {
                        length -= file.length();
                    }
                }
            }
        } catch (InterruptedException e) {
            // Ignore because recursion has been interrupted
        }

        return length;
    }

    /**
     * Renames the file to a unique name and then deletes it. Returns whether the deletion succeeded.
     */
    public boolean deleteFile(final File fileToDelete) {
        if (fileToDelete != null) {
            final String filePath = fileToDelete.getAbsolutePath();
            // Appends the current millis to the path, e.g. "/a/b.txt" becomes "/a/b.txt12345". If
            // the rename fails, nothing is deleted and false is returned.
            final File fileToDeletePtr = new File(filePath + System.currentTimeMillis());
            if (fileToDelete.renameTo(fileToDeletePtr)) {
                return fileToDeletePtr.delete();
            }
        }
        return false;
    }

    /**
     * Wrapper to the `File` constructor of the same signature.
     */
    public File createFile(final String nestedPath) {
        return new File(nestedPath);
    }

    /**
     * Wrapper to the `File` constructor of the same signature.
     */
    public File createFile(final File dirPath, final String nestedPath) {
        return new File(dirPath, nestedPath);
    }

    /**
     * Package and create a File object given the root and the following path.
     */
    public File appendPathToFile(File fileRoot, String next) {
        // next may contain further separators; it is joined to the absolute root as is.
        return createFile(fileRoot.getAbsolutePath() + File.separatorChar + next);
    }

    public boolean pathExists(final String pathString) {
        return (new File(pathString)).exists();
    }

    public boolean fileExists(final File file) {
        return file.exists();
    }

    /**
     * Searches for and returns a file with a normalized unicode in its name. Will attempt to normalize the
     * unicode in any directory name as well, but will not open any directories to verify whether files exist.
     * Returns the original path if no normalized variant exists.
     */
    public String normalizeUnicodeInFilePath(String path) {
        // Only a missing path is normalized. Each form is tried only if the path is not already in
        // it.
        if (!pathExists(path)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                if (!Normalizer.isNormalized(path, form)) {
                    String normalizedPath = Normalizer.normalize(path, form);
                    if (pathExists(normalizedPath)) {
                        return normalizedPath;
                    }
                }
            }
        }
        return path;
    }

    /**
     * Calculates the total size of all files contained in the directory and all its sub-directories,
     * not including the size of the directory itself.
     * @param dir directory to calculate the size of
     * @return size of all contained files
     */
    public long getDirectorySize(File dir) {
        long size = 0;
        // A missing or unlistable directory counts as 0.
        if (dir.exists()) {
            File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    // Recursive call if it's a directory
                    if (fileList[i].isDirectory()) {
                        size += getDirectorySize(fileList[i]);
                    } else {
                        // Sum the file size in bytes
                        size += fileList[i].length();
                    }
                }
            }
        }
        return size;
    }

    /**
     * Gets human readable size and units, using largest units possible.
     * @param byteCount size in bytes
     * @return Pair<String, String>: size in string format and units in string format
     */
    public Pair<String, String> getReadableFileSize(final long byteCount) {
        Pair<String, String> size;
        // Zero and negative counts give "0" with an empty unit.
        if (byteCount <= 0) {
            size = new Pair<String, String>("0", "");
        } else {
            // This is the floor of log base 1024. For example, 1536 bytes gives 1, and 1536/1024
            // formats as "1.5" with the kilobyte unit.
            int digitGroups = (int) (Math.log10(byteCount) / Math.log10(1024));
            DecimalFormat df = new DecimalFormat("#,##0.#");
            size = new Pair<String, String>(df.format(byteCount / Math.pow(1024, digitGroups)), FILE_SIZE_UNITS[digitGroups]);
        }
        return size;
    }

    /**
     * Returns true if the supplied file path is on mounted storage, or its storage state is unknown and it can be
     * written to.
     */
    public boolean canWriteCompat(final File file) {
        if (file != null) {
            String state = EnvironmentCompat.getStorageState(file);
            // Mounted storage counts as writable without a canWrite check. Unknown state needs
            // canWrite. Null gives false.
            if (Environment.MEDIA_MOUNTED.equals(state) || (Environment.MEDIA_UNKNOWN.equals(state) && file.canWrite())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a path from the given base and parts. If base is null, the first part starts the path.
     */
    public File buildPath(final File base, final String... parts) {
        File finalPath = base;
        for (String part : parts) {
            // A null base makes the first part the start of the path. With no parts, base is
            // returned as given, even if null.
            if (finalPath == null) {
                finalPath = new File(part);
            } else {
                finalPath = new File(finalPath, part);
            }
        }
        return finalPath;
    }

    /**
     * Creates the specified directory if it doesn't already exist.
     *
     * @param folder the folder to be created, can be combined with buildPath to specify
     *               a full path structure in a single call (will create whole structure, rather than just
     *               the given folder)
     * @param directoryLocation the enum of the lock to be used when doing operations on the folder
     * @return the folder that was passed in, which should now exist, or null if it could not be created
     */
    public File ensureDirExists(File folder, final DirectoryLocation directoryLocation) {
        synchronized (directoryLocation.directoryLock) {
            // exists is checked again after mkdirs fails, because mkdirs returns false when
            // something else created the directory in between. Callers get null on failure.
            if (!folder.exists() && !folder.mkdirs() && !folder.exists()) {
                DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", folder);
                folder = null;
            }
        }
        return folder;
    }

    public String readFirstLine(final File file, final Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    public void write(final byte[] from, final File to) throws IOException {
        Files.write(from, to);
    }

    public void moveFile(final File from, final File to) throws IOException{
        Files.move(from, to);
    }

    public void touch(File file) throws IOException {
        Files.touch(file);
    }

    public long getAvailableSpaceOnSdCard() {
        File sdCardDirectory = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(sdCardDirectory.getPath());
        return sf.getAvailableBytes();
    }


    public void copy(final File src, final File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies the whole source from offset 0. The destination is opened without append, so
            // earlier content is replaced.
            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                long transferred = inChannel.transferTo(position, size - position, outChannel);
                if (transferred <= 0) {
                    throw new IOException("Unexpected end of file while copying " + src);
                }
                position += transferred;
            }
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    public boolean copyMatchingResourcesBetweenPurgeables(final Purgeable sourcePurgeable, final HashMap<String, Resource> sourceResourceMap, final int hrefSourceFrontTrim, final Purgeable destinationPurgeable, final Collection<Resource> destinationResources, final int hrefDestinationFrontTrim) throws IOException {
        DpsLog.v(DpsLogCategory.DOWNLOAD, "Copying files between two versions of a purgeable. Source purgeable %s has %d files and %d trim. Destination purgeable is %s and has %d files to compare and %d trim.", sourcePurgeable.getLocalStorageId(), sourceResourceMap.size(), hrefSourceFrontTrim, destinationPurgeable.getLocalStorageId(), destinationResources.size(), hrefDestinationFrontTrim);

        boolean copiedAtLeastOneFile = false;
        String sourceBasePath = sourcePurgeable.getRoot().getAbsolutePath();
        String destinationBasePath = destinationPurgeable.getRoot().getAbsolutePath();

        for (Resource destinationResource : destinationResources) {
            // The trimmed href is appended with no separator added, so it must start with one. For
            // example, root "/r" and href "pre/a.png" with trim 3 give "/r/a.png".
            String destinationHref = destinationResource.href.substring(hrefDestinationFrontTrim);
            File destinationResourceFile = createFile(destinationBasePath + destinationHref);
            if (!destinationResourceFile.exists()) {
                // Sources are matched by md5. Only destination files that do not exist yet are
                // copied.
                Resource sourceResource = sourceResourceMap.get(destinationResource.md5);
                if (sourceResource != null) {
                    String sourcePath = sourceResource.href.substring(hrefSourceFrontTrim);
                    File sourceFile = createFile(sourceBasePath + sourcePath);
                    // The source file length, source resource length and destination resource
                    // length must all agree.
                    if (sourceFile.exists() && sourceFile.length() == sourceResource.length && sourceResource.length == destinationResource.length) {
                        DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Copying matching resource \"%s\" from \"%s\" to \"%s\".", destinationResource.href, sourceFile, destinationResourceFile);
                        destinationResourceFile.getParentFile().mkdirs();
                        copy(sourceFile, destinationResourceFile);
                        copiedAtLeastOneFile = true;
                    }
                }
            }
        }

        return copiedAtLeastOneFile;
    }

    /**
     * @return a buffered output stream that appends to the given file.
     */
    public OutputStream createFileOutputStream(final File output) throws FileNotFoundException {
        // Opens in append mode, so existing content is kept.
        OutputStream rawOutputStream = new FileOutputStream(output, true);
        return new BufferedOutputStream(rawOutputStream);
    }

    /**
     * Returns a path which has any illegal characters escaped.
     */
    public String getEscapedPath(String path) {
        // Uses the Guava fragment escaper, which leaves "/" as is and turns a space into "%20".
        return UrlEscapers.urlFragmentEscaper().escape(path);
    }
}
