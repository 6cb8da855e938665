/*
 * Keeps the dated states and stat fields of one backup entry, loading each file lazily on first
 * use and caching it. getState and availableDates walk the cached list, while addNewState and
 * setStatField change it in memory and set a dirty flag. flush writes only what is dirty, through
 * a temporary file moved over the target. move flushes first and then renames the metadata file,
 * so later flushes go to the new path. Read and write failures surface as file errors that carry
 * the cause.
 */
package com.jalretia.modules.backup;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.UnableToReadFileError;
import com.jalretia.lib.Error.UnableToWriteFileError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The dated states of one account or item of a backup, read from and written to its metadata file
 * (a JSON array, one object a state, oldest first), with the account's stat fields (sequence ...)
 * kept in a separate JSON file. Changes are kept in memory until flush or move.
 */
public class ZEBackupMetadata {

    /**
     * Used only to stream the top-level values of the metadata file.
     */
    private static final ObjectMapper sObjectMapper = new ObjectMapper();

    /**
     * Not final, because move points it at the new location.
     */
    private       File             mFile;
    private final File             mStatFile;
    /**
     * Null until the first read; states() fills it, and from then on it is the list that flush
     * writes.
     */
    private       List<JSONObject> mStates;
    private       JSONObject       mStats;
    /**
     * Set by the two mutators and cleared by flush, so an unchanged file is not rewritten.
     */
    private       boolean          mStatesChanged;
    private       boolean          mStatsChanged;

    /**
     * @param file the metadata file
     * @param statFile the stat file, or null for metadata without stat fields
     */
    public ZEBackupMetadata(File file, File statFile) {
        mFile = file;
        mStatFile = statFile;
        mStates = null;
        mStats = null;
        mStatesChanged = false;
        mStatsChanged = false;
    }

    private List<JSONObject> states() throws OperationBlockingError {
        if (mStates == null) {
            List<JSONObject> states = new ArrayList<JSONObject>();
            if (mFile.exists()) {
                // readValues streams every top-level value. An array adds each of its elements,
                // and a lone object counts as one state, so a file of concatenated objects also
                // loads.
                try (JsonParser parser = sObjectMapper.getFactory().createParser(mFile);
                     MappingIterator<JsonNode> objects = sObjectMapper.readValues(parser, JsonNode.class)) {
                    while (objects.hasNext()) {
                        JsonNode node = objects.next();
                        if (node.isArray()) {
                            for (JsonNode element : node) {
                                // Each node goes through its JSON text to become the project's
                                // JSONObject type.
                                states.add(new JSONObject(element.toString()));
                            }
                        } else {
                            states.add(new JSONObject(node.toString()));
                        }
                    }
                } catch (IOException | RuntimeException | JSONException ex) {
                    UnableToReadFileError error = new UnableToReadFileError(mFile.getPath());
                    error.initCause(ex);
                    throw error;
                }
            }
            // Cached even when the file does not exist, so a missing file reads as no states and
            // is first written by the flush after addNewState.
            mStates = states;
        }
        return mStates;
    }

    private JSONObject stats() throws OperationBlockingError {
        if (mStats == null) {
            JSONObject stats = new JSONObject();
            if (mStatFile != null && mStatFile.exists()) {
                try {
                    // The whole stat file is one UTF-8 JSON object. Without a stat file the object
                    // stays empty, so getStatField returns the defaults callers pass.
                    stats = new JSONObject(new String(Files.readAllBytes(mStatFile.toPath()), StandardCharsets.UTF_8));
                } catch (IOException | JSONException ex) {
                    UnableToReadFileError error = new UnableToReadFileError(mStatFile.getPath());
                    error.initCause(ex);
                    throw error;
                }
            }
            mStats = stats;
        }
        return mStats;
    }

    private static long startOf(JSONObject state) {
        // A state without start_date counts as starting at 0 ms, so it matches any date given to
        // getState.
        return state.optLong("start_date", 0L);
    }

    /**
     * The state current at the date: the newest one started at or before it; a null date selects
     * the newest state. Null when there is none.
     */
    public JSONObject getState(Date date) throws OperationBlockingError {
        List<JSONObject> states = states();
        if (states.isEmpty()) {
            return null;
        }
        if (date == null) {
            return states.get(states.size() - 1);
        }
        // The loop keeps the last match in list order, which is the newest only while states are
        // appended in start order. With starts at 100, 200 and 300 ms, a date of 250 ms gives the
        // 200 ms state, and a date before every start gives null.
        JSONObject found = null;
        for (JSONObject state : states) {
            if (startOf(state) <= date.getTime()) {
                found = state;
            }
        }
        return found;
    }

    public boolean hasState(Date date) throws OperationBlockingError {
        return getState(date) != null;
    }

    public boolean hasState() throws OperationBlockingError {
        return !states().isEmpty();
    }

    public JSONArray getStates() throws OperationBlockingError {
        return new JSONArray(states());
    }

    /**
     * The start dates of the states, oldest first.
     */
    public List<Date> availableDates() throws OperationBlockingError {
        List<Date> dates = new ArrayList<Date>();
        for (JSONObject state : states()) {
            dates.add(new Date(startOf(state)));
        }
        return dates;
    }

    public Date getFirstDate() throws OperationBlockingError {
        List<JSONObject> states = states();
        // Empty metadata reports the epoch as both first and last date instead of null.
        return states.isEmpty() ? new Date(0) : new Date(startOf(states.get(0)));
    }

    public Date getLastDate() throws OperationBlockingError {
        List<JSONObject> states = states();
        return states.isEmpty() ? new Date(0) : new Date(startOf(states.get(states.size() - 1)));
    }

    /**
     * A state starting now; it is kept only once given to addNewState.
     */
    public JSONObject createNewState() throws OperationBlockingError {
        JSONObject state = new JSONObject();
        // start_date is in milliseconds since the epoch, the unit startOf and getState compare
        // against Date.getTime.
        state.put("start_date", System.currentTimeMillis());
        return state;
    }

    /**
     * Appends the state, ending the current newest state where the new one starts.
     */
    public void addNewState(JSONObject state) throws OperationBlockingError {
        List<JSONObject> states = states();
        if (!states.isEmpty()) {
            JSONObject last = states.get(states.size() - 1);
            // An end_date already set on the newest state is kept. Adding a state that starts at
            // 500 ms after one from 300 ms with no end_date gives the older state end_date 500.
            if (!last.has("end_date")) {
                last.put("end_date", startOf(state));
            }
        }
        // The caller's object is stored as given, so its later changes are written by the next
        // flush that finds the states marked changed.
        states.add(state);
        mStatesChanged = true;
    }

    public String getStatField(String key, String defaultValue) throws OperationBlockingError {
        return stats().optString(key, defaultValue);
    }

    public void setStatField(String key, String value) throws OperationBlockingError {
        // Values are stored as strings, and getStatField reads them back with optString and the
        // caller's default.
        stats().put(key, value);
        mStatsChanged = true;
    }

    /**
     * Writes the changed states and stat fields to their files.
     */
    public void flush() throws OperationBlockingError {
        if (mStatesChanged) {
            // The array is built by hand, one state per line; the comma and newline are added only
            // after the first state, when the builder holds more than the opening bracket.
            StringBuilder sb = new StringBuilder("[");
            for (JSONObject state : mStates) {
                sb.append(sb.length() > 1 ? ",\n" : "").append(state.toString());
            }
            sb.append("]\n");
            write(mFile, sb.toString());
            mStatesChanged = false;
        }
        // Without a stat file, stat changes stay in memory and the flag stays set.
        if (mStatsChanged && mStatFile != null) {
            write(mStatFile, mStats.toString());
            mStatsChanged = false;
        }
    }

    /**
     * Writes the metadata, then renames its file to the given one.
     */
    public void move(File destination) throws OperationBlockingError {
        flush();
        try {
            // A file that was never written, because no state was added, is not moved, but later
            // flushes still go to the destination.
            if (mFile.exists()) {
                Files.move(mFile.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            mFile = destination;
        } catch (IOException ex) {
            UnableToWriteFileError error = new UnableToWriteFileError(destination.getPath());
            error.initCause(ex);
            throw error;
        }
    }

    private static void write(File file, String content) throws OperationBlockingError {
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                // Missing parent directories are created, so a metadata file can be flushed into a
                // new directory.
                Files.createDirectories(parent.toPath());
            }
            // The content is written to a sibling ".tmp" file and then moved over the target with
            // REPLACE_EXISTING, so the target is replaced only after the full content has been
            // written.
            File tmpFile = new File(file.getPath() + ".tmp");
            Files.write(tmpFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            UnableToWriteFileError error = new UnableToWriteFileError(file.getPath());
            error.initCause(ex);
            throw error;
        }
    }
}
