/*
 * Keeps a size-bounded store of files on disk, keyed by strings and spread over bucket
 * subdirectories chosen from the key's hash. keyMap and timeMap index the same FileInfo entries by
 * key and by access time, and curSize totals their sizes rounded up to 4K blocks. A writer calls
 * put to free space and get the target File, writes the file, then calls releaseWriter so the real
 * size is counted. makeRoom deletes the oldest tracked files first. buildMap rebuilds the index
 * from the directory tree and deletes leftover .tmp files.
 */
package com.belraria.mail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileCache {
    private static final String BODY_CACHE_LOCATION = "emails";
    /**
     * 5 * 10 * 1024 * 1024 = 52,428,800 bytes; the attachment cache uses the same limit.
     */
    private static final int BODY_CACHE_SIZE = 5 * 10 * 1024 * 1024; // 50MB
    public static final FileCache BODY_CACHE = new FileCache(BODY_CACHE_LOCATION, BODY_CACHE_SIZE);

    private static final String ATTACHMENT_CACHE_LOCATION = "attachments";
    private static final int ATTACHMENT_CACHE_SIZE = 5 * 10 * 1024 * 1024; // 50MB
    public static final FileCache ATTACHMENT_CACHE = new FileCache(ATTACHMENT_CACHE_LOCATION,
            ATTACHMENT_CACHE_SIZE);

    /**
     * Keys are spread over bucket directories by hashCode % BUCKET_COUNT.
     */
    private static final int BUCKET_COUNT = 20;
    /**
     * Most entries buildMap keeps indexed; pruneMap drops the newest entries beyond this count and
     * sets overflow.
     */
    private static final int MAX_MAP_ENTRIES = 1000;

    // File sizes are counted in whole 4K blocks
    private static final int FILESYSTEM_BLOCKSIZE = 4 * 1024;

    final long maxSize;
    final String dir;
    /**
     * Sum of counted sizes in bytes, each rounded up to a whole block.
     */
    long curSize = 0;

    /**
     * Both maps hold the same FileInfo objects; timeMap is sorted by access time, so its first
     * values are the oldest and are evicted first.
     */
    HashMap<String, FileInfo> keyMap = new HashMap<String, FileInfo>();
    TreeMap<Long, FileInfo> timeMap = new TreeMap<Long, FileInfo>();
    /**
     * Set once pruneMap has dropped entries; while it is set, put stops adding new keys to the
     * maps, and only rebuildMap clears it.
     */
    boolean overflow = false;

    public FileCache(String dir, long maxSize) {
        // A trailing slash lets paths be built by concatenation, so "emails" becomes "emails/"; an
        // empty dir stays empty and keys resolve against the working directory.
        if (dir.length() > 0 && !dir.endsWith("/")) {
            dir += "/";
        }
        this.dir = dir;
        this.maxSize = maxSize;
        // Scans the existing directory so files left on disk count toward curSize from the start.
        buildMap();
    }

    /**
     * Returns the File a caller should write for key after freeing space; the file itself is not
     * created, and its size is only added to curSize later by releaseWriter.
     */
    public synchronized File put(String key, long estimated_size) throws IOException {
        // Always round up to the blocksize
        estimated_size = roundToBlockSize(estimated_size);

        // A replaced key's old size is dropped first so makeRoom does not count it.
        FileInfo old = keyMap.remove(key);
        if (old != null) {
            timeMap.remove(old.accessTime);
            curSize -= old.size;
        }

        // Throws IOException if estimated_size exceeds maxSize or if no file can be deleted.
        makeRoom(estimated_size);

        FileInfo info = new FileInfo(key, estimated_size, System.currentTimeMillis());
        // While overflow is set the new key stays untracked, so makeRoom cannot evict it until a
        // rebuild rescans the disk.
        if (!overflow) {
            keyMap.put(key, info);
            timeMap.put(info.accessTime, info);
        }
        File f = new File(keyToPath(key));

        // Creates the bucket directory, and any key subdirectory, on first use; a failed mkdirs
        // raises IOException.
        File parent = f.getParentFile();
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("Directory creation failed: " + parent.getCanonicalPath());
            }
        }
        return f;
    }

    // Takes its file size, adjusts curSize and the size in the map
    private synchronized void adjustSizeWritten(String key) {
        File f = new File(keyToPath(key));
        // Reads the on-disk length after writing; for example, 5,000 bytes count as 8,192.
        long file_length = roundToBlockSize(f.length());
        curSize += file_length;
        FileInfo info = keyMap.get(key);
        // Untracked keys, such as those written during overflow, still add to curSize.
        if (info != null) {
            info.size = file_length;
        }
    }

    /**
     * Each step takes the lock on its own; a timeStamp of 0 or less keeps the access time set by
     * put.
     */
    public void releaseWriter(String key, long timeStamp) {
        adjustSizeWritten(key);
        if (timeStamp > 0) {
            updateAccessTime(key, timeStamp);
        }
        release(key);
    }

    /**
     * Only builds the path, and the file may not exist; a null key gives null.
     */
    public synchronized File get(String key) {
        if (key == null) {
            return null;
        }
        return new File(keyToPath(key));
    }

    public synchronized void delete(String key) {
        if (key == null) {
            return;
        }
        // Nothing changes when the file cannot be deleted.
        File f = new File(keyToPath(key));
        long size = f.length();
        if (f.delete()) {
            // Keys with a separator past index 0 live in their own subdirectory; File.delete
            // removes that directory only when it is empty.
            if (key.indexOf(File.separator) > 0) {
                File parentFile = f.getParentFile();
                if (parentFile != null) {
                    parentFile.delete();
                }
            }
            // The length read before deleting is subtracted, rounded the same way it was added.
            curSize -= roundToBlockSize(size);
            FileInfo info = keyMap.remove(key);
            if (info != null) {
                timeMap.remove(info.accessTime);
                // Once nothing is tracked, the disk is rescanned to pick up files dropped by
                // pruneMap or written during overflow.
                if (timeMap.isEmpty()) {
                    rebuildMap();
                }
            }
        }
    }

    public synchronized void release(String key) {

    }

    /**
     * Only tracked keys are updated. Setting the file's modified time lets buildMap restore the
     * same ordering on a later scan.
     */
    public synchronized void updateAccessTime(String key, long accessTime) {
        FileInfo info = keyMap.get(key);
        if (info != null) {
            File file = new File(keyToPath(key));

            file.setLastModified(accessTime);

            timeMap.remove(info.accessTime);
            timeMap.put(accessTime, info);
            info.accessTime = accessTime;
        }
    }

    private String keyToPath(String key) {
        return getBucketPath(key) + key;
    }

    private String getBucketPath(String key) {
        // String.hashCode may be negative and % keeps the sign, so names range from bucket-19 to
        // bucket19; for example, a hash of 45 gives bucket5.
        String bucket = "bucket" + Integer.toString(key.hashCode() % BUCKET_COUNT);
        return dir + bucket + "/";
    }

    /**
     * Resets every field, including overflow, and then rescans the directory.
     */
    private void rebuildMap() {
        timeMap.clear();
        keyMap.clear();
        curSize = 0;
        overflow = false;
        buildMap();
    }

    /**
     * Expects root/bucketN/key files or root/bucketN/subdir/file pairs; a pair is keyed as subdir
     * + separator + file name.
     */
    private void buildMap() {
        File root = new File(dir);
        if (!root.exists()) {
            root.mkdir();
        }
        File[] buckets = root.listFiles();
        for (File bucket : buckets) {
            if (bucket.isDirectory()) {
                File[] dirs = bucket.listFiles();
                for (File f : dirs) {
                    if (f.isDirectory()) {
                        // The key contains a subdirectory, so get all the files in it
                        File[] files = f.listFiles();
                        for (File p : files) {
                            String key = f.getName() + File.separator + p.getName();
                            if (p.getName().endsWith(".tmp")) {
                                p.delete();
                                continue;
                            }
                            // ".tmp" files are deleted and not added to the maps.
                            addToMap(key, p);
                        }
                    } else {
                        // Get the key
                        String key = f.getName();
                        if (key == null) {
                            // shouldn't happen
                            continue;
                        }
                        if (key.endsWith(".tmp")) {
                            f.delete();
                            continue;
                        }
                        addToMap(key, f);
                    }
                    // TODO:  Should probably make this more conservative (lower)
                    if (timeMap.size() > MAX_MAP_ENTRIES) {
                        // Pruning runs after each bucket entry once the index passes
                        // MAX_MAP_ENTRIES, so the maps stay near that limit during the scan.
                        pruneMap();
                    }
                }
            }
        }
    }

    /**
     * Rounds up to a multiple of 4,096: 0 stays 0, both 1 and 4,096 give 4,096, and 4,097 gives
     * 8,192.
     */
    private long roundToBlockSize(long numberOfBytes) {
        return ((numberOfBytes + FILESYSTEM_BLOCKSIZE - 1) / FILESYSTEM_BLOCKSIZE)
                * FILESYSTEM_BLOCKSIZE;
    }

    /**
     * Uses the file's last-modified time as its access time and adds its rounded size to curSize.
     */
    private void addToMap(String key, File f) {
        long numberOfBytes = f.length();
        long size = roundToBlockSize(numberOfBytes);
        long timeModified = f.lastModified();
        FileInfo info = new FileInfo(key, size, timeModified);
        curSize += size;
        keyMap.put(key, info);
        timeMap.put(timeModified, info);
    }

    /**
     * Drops the newest entries, those with the largest times, from both maps; their files stay on
     * disk and their sizes stay in curSize.
     */
    private void pruneMap() {
        while (timeMap.size() > MAX_MAP_ENTRIES) {
            overflow = true;
            Long t = timeMap.lastKey();
            FileInfo info = timeMap.remove(t);
            keyMap.remove(info.key);
        }
    }

    /**
     * Evicts the oldest files until curSize is within maxSize.
     */
    public synchronized void checkSize() throws IOException {
        makeRoom(0);
    }

    /**
     * Deletes tracked files oldest first until curSize leaves room for size bytes; for example,
     * with the 52,428,800-byte limit and size 8,192, curSize must fall to 52,420,608.
     */
    private void makeRoom(long size) throws IOException {
        long targetSize = maxSize - size;
        if (targetSize < 0) {
            throw new IOException("File too large to fit into FileCache");
        }

        if (curSize <= targetSize) {
            return;
        }
        while (true) {
            if (timeMap.size() <= 0) {
                break;
            }
            // A copy is iterated because entries are removed from timeMap inside the loop; its
            // values come in ascending time order.
            List<FileInfo> values = new ArrayList<FileInfo>(timeMap.values());
            boolean removed = false;
            for (FileInfo info : values) {
                if (info == null) {
                    continue;
                }
                if (info.key != null) {
                    File f = new File(keyToPath(info.key));
                    // A file that cannot be deleted stays tracked and is retried on the next pass,
                    // as long as the previous pass removed something.
                    if (f.delete()) {
                        if (info.key.indexOf(File.separator) > 0) {
                            File parentFile = f.getParentFile();
                            if (parentFile != null) {
                                parentFile.delete();
                            }
                        }
                        timeMap.remove(info.accessTime);
                        keyMap.remove(info.key);
                        // Subtracts the tracked size, which after releaseWriter is the rounded
                        // written length.
                        curSize -= info.size;
                        removed = true;
                        if (curSize <= targetSize) {
                            break;
                        }
                    }
                }
            }
            // A pass that deleted nothing ends the loop, and the IOException below is thrown.
            if (!removed) {
                break;
            }
            // An emptied index is rebuilt from disk so untracked files become eligible on the next
            // pass.
            if (timeMap.size() == 0) {
                rebuildMap();
            }
            if (curSize <= targetSize) {
                return;
            }
        }
        throw new IOException("Unable to make space in FileCache");
    }

    /**
     * One cached file: its key, its size in bytes rounded to blocks, and its access time in
     * milliseconds, which is also its timeMap key.
     */
    class FileInfo {
        String key;
        long size;
        long accessTime;

        FileInfo(String key, long size, long accessTime) {
            if (key == null) {
                throw new NullPointerException("FileInfo has null key");
            }
            this.key = key;
            this.size = size;
            this.accessTime = accessTime;
        }
    }
}
