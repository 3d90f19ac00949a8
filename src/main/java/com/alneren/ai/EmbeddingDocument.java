/*
 * Splits an HTML artifact into text passages and embeds each one, so a query embedding can fetch
 * the closest passages. The constructor parses the whole file with the Swing HTML parser, whose
 * callback gathers text and ends a passage at each block boundary. After parsing, every passage is
 * embedded in one createAll call. passages and embeddings share indexes, which lookup relies on to
 * turn match indexes back into text.
 */
package com.alneren.ai;

import com.alneren.compiler.ObjectArray;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/*
 * The passages (block elements' text) of an HTML artifact from a job's last successful build,
 * each with its embedding.
 */
public class EmbeddingDocument {
    private final List<String> passages = new ArrayList<>();
    private final List<Embedding> embeddings;

    public EmbeddingDocument(String job, String artifact) throws IOException {
        try (Reader reader = new InputStreamReader(Embedding.openArtifact(job, artifact), StandardCharsets.UTF_8)) {
            // ParserDelegator calls the callback's flush after parsing, so the last open passage
            // is also stored.
            new ParserDelegator().parse(reader, new PassageCollector(), true);
        }
        // Embeddings are created only after parsing finishes, so their order matches the passages
        // one to one.
        this.embeddings = Embedding.createAll(passages);
    }

    public ObjectArray lookup(Embedding embedding, Integer maxMatches) {
        // Each match index is an index into embeddings and therefore also into passages.
        return ObjectArray.fromList(Embedding.bestMatches(embedding, embeddings, maxMatches).stream()
                .map(passages::get)
                .collect(Collectors.toList()));
    }

    private class PassageCollector extends HTMLEditorKit.ParserCallback {
        private final StringBuilder text = new StringBuilder();
        private boolean inBody;

        @Override
        public void handleText(char[] data, int pos) {
            // Text outside the body, such as the title, is dropped.
            if (inBody) {
                text.append(data);
            }
        }

        @Override
        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
            // Empty tags such as br or img become a space so that the words on either side do not
            // merge.
            text.append(' ');
        }

        @Override
        public void handleStartTag(HTML.Tag tag, MutableAttributeSet attributes, int pos) {
            // The body flag is set on the body's start tag and cleared on its end tag; other tags
            // leave it as it is.
            inBody |= tag == HTML.Tag.BODY;
            separate(tag);
        }

        @Override
        public void handleEndTag(HTML.Tag tag, int pos) {
            inBody &= tag != HTML.Tag.BODY;
            separate(tag);
        }

        @Override
        public void flush() {
            // Whitespace runs collapse to one space, so "  Foo\n  bar " becomes "Foo bar"; blank
            // passages are skipped.
            String passage = text.toString().replaceAll("\\s+", " ").trim();
            if (!passage.isEmpty()) {
                passages.add(passage);
            }
            // The builder is cleared even when nothing was stored, so the next passage starts
            // empty.
            text.setLength(0);
        }

        // Table cells stay in their row's passage; other blocks end the passage
        private void separate(HTML.Tag tag) {
            if (tag == HTML.Tag.TD || tag == HTML.Tag.TH) {
                text.append(' ');
            } else if (tag.isBlock()) {
                flush();
            }
        }
    }
}
