/*
 * Reads a CSV artifact through Embedding.openArtifact, treats its first row as column labels and
 * the rest as data rows, embeds each data row as labelled text, and answers lookups with the rows
 * whose embeddings best match a given one. The constructor must strip the header and set columns
 * before computing embeddings, because rowText reads columns.
 */
package com.alneren.ai;

import com.alneren.CsvUtils;
import com.alneren.compiler.ObjectArray;
import com.alneren.compiler.ValueCoercion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/*
 * The rows of a CSV artifact from a job's last successful build, each with the embedding of its text.
 */
public class EmbeddingTable {
    private final List<String> columns;
    private final List<List<Object>> rows = new ArrayList<>();
    private final List<Embedding> embeddings;

    public EmbeddingTable(String job, String artifact) throws IOException {
        try (InputStream stream = Embedding.openArtifact(job, artifact)) {
            CsvUtils.readFromCsv(stream, rows::add);
        }
        this.columns = rows.isEmpty() ? new ArrayList<>() : rows.remove(0).stream()
                .map(ValueCoercion::asString)
                .collect(Collectors.toList());
        // Embeddings are created in row order, so an index returned by Embedding.bestMatches is
        // also an index into rows, which lookup relies on.
        this.embeddings = Embedding.createAll(rows.stream().map(this::rowText).collect(Collectors.toList()));
    }

    public ObjectArray lookup(Embedding embedding, Integer maxMatches) {
        List<List<Object>> matches = Embedding.bestMatches(embedding, embeddings, maxMatches).stream()
                .map(rows::get)
                .collect(Collectors.toList());
        return new ObjectArray(matches, columns);
    }

    private String rowText(List<Object> row) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
            // Cells beyond the header's width get an empty label, producing lines such as ": 5".
            String label = i < columns.size() ? columns.get(i) : "";
            text.append(label).append(": ").append(ValueCoercion.asOutputString(row.get(i))).append('\n');
        }
        return text.toString();
    }
}
