/*
 * Keeps cell notes in a map keyed by "row:column" strings; for example, "3:2" is row 3, column 2.
 * Notes can be added, iterated in full or by column as Instance entries that parse the key back
 * into numbers, or read through a Lookup that is prepared once per row and then queried by column.
 * currentRowValues only holds the caller's current row between calls.
 */
package com.alneren;

import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;

import net.sf.json.JSONObject;

/**
 * Defines the annotations attached to individual cells.
 **/
public class TableNotes implements Iterable<TableNotes.Instance>
{
    private final Map<String, Object> noteMap;
    private String[] currentRowValues;

    public TableNotes(JSONObject noteMap)
    {
        this.noteMap = noteMap;
    }

    public boolean isEmpty()
    {
        return (noteMap == null) || noteMap.isEmpty();
    }

    public String[] getCurrentRowValues()
    {
        return currentRowValues;
    }

    public void setCurrentRowValues(String[] values)
    {
        currentRowValues = values;
    }

    @Override
    public Iterator<Instance> iterator()
    {
        return noteMap.entrySet().stream().map(Instance::new).iterator();
    }

    public Iterable<Instance> inColumn(int column)
    {
        // Matches on the ":column" suffix, so column 1 matches "3:1" but not "3:11".
        String keySuffix = ":" + Integer.toString(column);
        Stream<Instance> stream = noteMap.entrySet()
                .stream()
                .filter(kv -> kv.getKey().endsWith(keySuffix))
                .map(Instance::new);
        // The Iterable wraps a single stream, so it can be iterated only once; a second iterator()
        // call throws IllegalStateException.
        return stream::iterator;
    }

    public void addNote(int row, int column, String value)
    {
        // Replaces any note already stored at that address.
        String address = String.format("%d:%d", row, column);
        noteMap.put(address, value);
    }

    public Lookup createLookup()
    {
        return new Lookup(noteMap);
    }

    //**********************************************************************************************

    /**
     * Defines an entry in the note map.
     */
    public static class Instance
    {
        private Map.Entry<String, Object> noteEntry;
        private String[] addressParts;

        public Instance(Map.Entry<String, Object> noteEntry)
        {
            this.noteEntry = noteEntry;
            // Splits the key at the colon once; getRow and getColumn parse the parts on every
            // call.
            addressParts = noteEntry.getKey().split(":");
        }

        public int getRow()
        {
            return Integer.parseInt(addressParts[0]);
        }

        public int getColumn()
        {
            return Integer.parseInt(addressParts[1]);
        }

        public String getValue()
        {
            return noteEntry.getValue().toString();
        }
    }

    /**
     * Looks up notes by row number and column number.
     */
    public static class Lookup
    {
        private final Map<String, Object> noteMap;
        private String keyPrefix;

        public Lookup(Map<String, Object> noteMap)
        {
            this.noteMap = noteMap;
        }

        public void prepareRow(int row)
        {
            // Stores row - 1 as the prefix, so prepareRow(5) followed by valueForColumn(2) reads
            // key "4:2".
            keyPrefix = Integer.toString(row - 1) + ":";
        }

        public Object valueForColumn(Integer column)
        {
            String key = keyPrefix + Integer.toString(column);
            // A missing note yields an empty string, not null.
            return noteMap.getOrDefault(key, "");
        }
    }
}
