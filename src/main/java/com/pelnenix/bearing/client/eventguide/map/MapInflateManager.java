package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks the image-map tiles of the selected event. The event's assets carry one archive per
 * image map, events/{event}/map_tiles/{map oid}.zip, holding the folders tiles25, tiles50 and
 * tiles100 of PNG tiles; each is unzipped into events/{event}/map_tiles/{map oid}/ (the folder
 * {@link Map#getFullTileBaseDir} names) and then removed. Maps whose tiles are already in place
 * are skipped. The work runs on one background thread; {@link #stop()} ends it after the current
 * file.
 */
public class MapInflateManager {

    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

    private static MapInflateManager instance;

    private Thread unpackThread;
    private volatile boolean stopped;

    private MapInflateManager() {
    }

    /** The context is not kept; any context gives the one shared manager. */
    public static MapInflateManager getInstance(Context context) {
        return getInstance();
    }

    public static synchronized MapInflateManager getInstance() {
        if (instance == null) {
            instance = new MapInflateManager();
        }
        return instance;
    }

    /** Starts unpacking the selected event's map tiles, unless an unpack is already running. */
    public synchronized void startMapUnpack() {
        if (unpackThread != null && unpackThread.isAlive()) {
            return;
        }

        final String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            CCLogger.warn(TAG, "startMapUnpack", "No selected event, no maps to unpack.");
            return;
        }

        stopped = false;
        unpackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    unpackMaps(eventOid);
                } catch (RuntimeException e) {
                    CCLogger.error(TAG, "startMapUnpack", "Map unpack failed for event " + eventOid, e);
                }
            }
        }, TAG);
        unpackThread.start();
    }

    /** Asks a running unpack to stop after the file it is writing. */
    public synchronized void stop() {
        stopped = true;
    }

    private void unpackMaps(String eventOid) {
        List<Map> maps = SyncObject.findByCriteria(Map.class, null);
        if (maps == null) {
            return;
        }

        for (Map map : maps) {
            if (stopped) {
                CCLogger.log(TAG, "unpackMaps", "Map unpack stopped.");
                return;
            }
            if (map.getType() != Map.MapType.IMAGE || ImageMapHelper.tilesExistLocallyForMap(map, eventOid)) {
                continue;
            }

            String tileDir = map.getFullTileBaseDir(eventOid);
            File archive = new File(FilesystemUtil.getFullLocalPathFor(tileDir + ".zip"));
            if (!archive.exists()) {
                CCLogger.warn(TAG, "unpackMaps", "No tile archive for map " + map.getOid() + " at " + archive);
                continue;
            }

            File target = new File(FilesystemUtil.getFullLocalPathFor(tileDir));
            try {
                if (unzip(archive, target)) {
                    archive.delete();
                    if (DEBUG) CCLogger.log(TAG, "unpackMaps", "Unpacked tiles of map " + map.getOid() + " into " + target);
                }
            } catch (IOException e) {
                CCLogger.error(TAG, "unpackMaps", "Unable to unpack tiles of map " + map.getOid(), e);
            }
        }
    }

    /** Returns false when stopped part way; entries that would land outside target are skipped. */
    private boolean unzip(File archive, File target) throws IOException {
        String targetPath = target.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[8192];

        ZipFile zipFile = new ZipFile(archive);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                if (stopped) {
                    return false;
                }
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    CCLogger.warn(TAG, "unzip", "Skipping entry outside the map folder: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    os.close();
                    in.close();
                }
            }
        } finally {
            zipFile.close();
        }
        return true;
    }
}
