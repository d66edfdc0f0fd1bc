/*
 * Writes a directory tree into a zip archive on disk and extracts zip archives back to disk. The
 * constructor opens the output stream. zipFolder then walks the tree, with addFolderToZip and
 * addToZip calling each other once per directory level, and closes the stream at the end, so one
 * instance zips one folder. Name filters set through the two setters must be in place before
 * zipping. Write failures are traced and swallowed, while the static unzip methods report failure
 * by returning false.
 */
package com.zenrano.xcommon;

import com.zenrano.xcommon.utils.CTraceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class CZipWriter implements IConstants {
    /**
     * Stays null when the constructor cannot open the target file; zipFolder checks for this
     * before writing anything.
     */
    private ZipOutputStream zip;

    /**
     * A null pattern accepts every name, and a set one must match the whole name, as
     * String.matches requires. Only addToZip tests it, so the top folder given to zipFolder is
     * never filtered.
     */
    private String regexFolderNameToInclude = null;
    /**
     * Tested against the file's own name, not its path, so .*\.txt keeps report.txt at any depth.
     */
    private String regexFileNameToInclude = null;

    /**
     * Opening the stream creates or truncates the file; a failure is only traced and leaves zip
     * null.
     */
    public CZipWriter(String zipFileName) {
        CTraceUtils.trace((short) 3, (short) 3, true, "[write file    ]  ", "setting zip file to " + zipFileName + "...");
        try {
            this.zip = new ZipOutputStream(new FileOutputStream(zipFileName));
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, (short) 3, true, "[write file    ]  ", "Error while setting zip file to " + zipFileName + "...");
        }
    }

    public void zipFolder(String folder) {
        if (null == zip) {
            CTraceUtils.trace((short) 1, (short) 3, true, "[write file    ]  ", "Couldn't zip file to...");
            return;
        }

        CTraceUtils.trace((short) 3, (short) 3, true, "[write file    ]  ", "zipping folder " + folder + "...");
        // An empty prefix makes the top folder's own name the first component of every entry:
        // zipping /data/out holding a.txt and sub/b.txt yields out/a.txt and out/sub/b.txt.
        addFolderToZip("", folder);
        // Closing writes the archive's central directory, and without it the file is not a
        // readable zip.
        closeZip();
        CTraceUtils.trace((short) 3, (short) 3, true, "[write file    ]  ", "zipping finished");
    }

    /**
     * Any exception is traced rather than thrown, including the NullPointerException raised when
     * zip was never opened.
     */
    public void closeZip() {
        try {
            zip.flush();
            zip.close();
        } catch (Exception e) {
            CTraceUtils.trace((short) 1, (short) 3, true, "[write file    ]  ", "Couldn't zip folder!");
        }
    }

    /**
     * path is the entry's directory prefix inside the archive, and srcFile is the location on
     * disk. Directories get no entry of their own, so an empty directory leaves nothing in the
     * archive.
     */
    public void addToZip(String path, String srcFile) {
        CTraceUtils.trace((short) 3, (short) 3, true, "[write file    ]  ", "add item   " + srcFile + " to zip file in path \"" + path + "\"...");
        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            // A folder whose name fails the pattern is skipped together with its whole subtree.
            if (null == regexFolderNameToInclude || folder.getName().matches(regexFolderNameToInclude))
                addFolderToZip(path, srcFile);
            else
                CTraceUtils.trace((short) 3, (short) 3, true, "[write file    ]  ", "folder " + srcFile + " excluded from zip in path \"" + path + "\"...");
        } else {
            if (null == regexFileNameToInclude || folder.getName().matches(regexFileNameToInclude)) {
                byte[] buf = new byte[1024];
                FileInputStream in = null;
                try {
                    in = new FileInputStream(srcFile);
                    // A null or empty prefix puts the file at the archive root under its bare
                    // name.
                    if (path != null && path.length() > 0)
                        zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
                    else
                        zip.putNextEntry(new ZipEntry(folder.getName()));

                    int len;
                    while ((len = in.read(buf)) > 0)
                        zip.write(buf, 0, len);
                    in.close();
                } catch (Exception e) {
                    // The failure ends only this file, and the loop in addFolderToZip goes on with
                    // the next name.
                    CTraceUtils.trace((short) 1, (short) 3, true, "[write file    ]  ", "Couldn't add to zip file");
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // Already traced or nothing to release.
                        }
                    }
                }
            }
        }
    }

    /**
     * Each child gets the prefix path plus this folder's name, which is how nesting shows up in
     * entry names. list() returns null when srcFolder is not a readable directory, and then
     * nothing is added; entry order follows list(), which is unsorted.
     */
    public void addFolderToZip(String path, String srcFolder) {
        CTraceUtils.trace((short) 3, (short) 3, true, "[write file    ]  ", "add folder " + srcFolder + " to zip file in path \"" + path + "\"...");
        File folder = new File(srcFolder);
        String[] fileNames = folder.list();
        if (null != fileNames) {
            for (int i = 0; i < fileNames.length; ++i) {
                if (path.length() > 0)
                    addToZip(path + "/" + folder.getName(), srcFolder + "/" + fileNames[i]);
                else
                    addToZip(folder.getName(), srcFolder + "/" + fileNames[i]);
            }
        }
    }

    /**
     * Extracts into the directory that getParent reports for the archive.
     */
    public static boolean unzip(String zipFileName) {
        File zipFile = new File(zipFileName);
        String parentDir = zipFile.getParent();
        return unzip(zipFileName, parentDir);
    }

    /**
     * Returns true only when every entry was written; at the first failure it stops and leaves
     * files already extracted in place. A file entry is written straight to its target, so its
     * parent directory must already exist, for example from an earlier directory entry. Otherwise
     * FileOutputStream throws and the result is false.
     */
    public static boolean unzip(String zipFileName, String destinationDirectory) {
        System.out.println("unzipping " + zipFileName + " in " + destinationDirectory + "...");
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFileName);
            // The canonical form resolves .. and symbolic links, so the containment check below
            // compares real locations.
            File baseDirectory = new File(destinationDirectory + "/").getCanonicalFile();
            Enumeration enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                File destinationFile = new File(destinationDirectory + "/" + zipEntry.getName());
                // Path.startsWith compares whole name elements, so /tmp/outx does not count as
                // inside /tmp/out. An entry ../x.txt extracted to /tmp/out resolves to /tmp/x.txt,
                // fails this check, and the method returns false before writing it.
                if (!destinationFile.getCanonicalFile().toPath().startsWith(baseDirectory.toPath())) {
                    System.err.println("Entry outside of destination folder: " + zipEntry.getName());
                    return false;
                }
                if (zipEntry.isDirectory()) {
                    // mkdir creates one level only and returns false when the path already exists,
                    // which is accepted as long as that path is a directory.
                    if (destinationFile.mkdir())
                        System.out.println("Creating folder: " + destinationFile.getCanonicalPath());
                    else if (!destinationFile.exists() || !destinationFile.isDirectory())
                        return false;
                } else {
                    bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(destinationFile.getCanonicalPath()));
                    byte[] buf = new byte[1024];
                    int readBytes = 0;
                    while ((readBytes = bufferedInputStream.read(buf, 0, 1024)) != -1)
                        bufferedOutputStream.write(buf, 0, readBytes);
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    // Clearing each reference after closing means finally only closes streams left
                    // open when an exception interrupts a copy.
                    bufferedOutputStream = null;
                    bufferedInputStream.close();
                    bufferedInputStream = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bufferedOutputStream != null)
                    bufferedOutputStream.close();
                if (bufferedInputStream != null)
                    bufferedInputStream.close();
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException e) {
                // Empty :-)
            }
        }
        return true;
    }

    /**
     * @param regexFolderNameToInclude The regexFolderNameToInclude to set.
     */
    public void setRegexFolderNameToInclude(String regexFolderNameToInclude) {
        // Affects later addToZip calls; null switches folder filtering off.
        this.regexFolderNameToInclude = regexFolderNameToInclude;
    }

    /**
     * @param regexFileNameToInclude The regexFileNameToInclude to set.
     */
    public void setRegexFileNameToInclude(String regexFileNameToInclude) {
        // Affects later addToZip calls; null switches file filtering off.
        this.regexFileNameToInclude = regexFileNameToInclude;
    }

}
