/*
 * Holds an embedding vector decoded from the API's base64 float32 form and ranks other vectors
 * against it by cosine similarity. createAll sends texts to the embeddings API in batches and
 * returns one Embedding per text in input order. bestMatches scores every candidate against a
 * target and returns the indexes of the best. openArtifact opens the source file whose passages
 * are embedded.
 */
package com.alneren.ai;

import com.alneren.JenkinsUtils;
import com.google.common.collect.Lists;

import hudson.model.AbstractBuild;
import hudson.model.AbstractProject;
import hudson.model.Job;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/*
 * A text embedding vector, as returned base64-encoded (little-endian float32) by the embeddings API.
 */
public class Embedding {
    /**
     * Caps the texts per API call; for example, 1200 texts go out as three requests of 500, 500
     * and 200.
     */
    private static final int BATCH_SIZE = 500;

    private final float[] vector;

    public static String createBase64(String text) throws IOException {
        return OpenAiApi.create().createEmbeddings(List.of(text)).get(0);
    }

    public Embedding(String base64) {
        // Decodes little-endian float32 data; the vector length is the byte count divided by four,
        // and any trailing bytes that do not make a whole float are ignored.
        FloatBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(base64))
                .order(ByteOrder.LITTLE_ENDIAN)
                .asFloatBuffer();
        this.vector = new float[buffer.remaining()];
        buffer.get(this.vector);
    }

    static List<Embedding> createAll(List<String> texts) throws IOException {
        OpenAiApi api = OpenAiApi.create();
        List<Embedding> embeddings = new ArrayList<>();
        for (List<String> batch : Lists.partition(texts, BATCH_SIZE)) {
            // Results are appended batch by batch, so index i of the result still matches text i.
            api.createEmbeddings(batch).forEach(base64 -> embeddings.add(new Embedding(base64)));
        }
        return embeddings;
    }

    /*
     * Indexes of the candidates most similar to the target, best first.
     */
    static List<Integer> bestMatches(Embedding target, List<Embedding> candidates, int maxMatches) {
        // Scores are computed once per candidate so the sort compares array values instead of
        // recomputing similarities.
        double[] scores = candidates.stream().mapToDouble(target::similarity).toArray();
        // Sorts indexes by descending score; the stream sort is stable, so tied candidates keep
        // their original order, and a limit above the candidate count returns them all.
        return IntStream.range(0, scores.length).boxed()
                .sorted(Comparator.comparingDouble((Integer i) -> scores[i]).reversed())
                .limit(maxMatches)
                .collect(Collectors.toList());
    }

    /*
     * The artifact of the job's last successful build.
     */
    static InputStream openArtifact(String job, String artifact) throws IOException {
        AbstractProject<?, ?> project = JenkinsUtils.getJob(job, Job.READ);
        AbstractBuild<?, ?> build = project.getLastSuccessfulBuild();
        // getLastSuccessfulBuild returns null when the job has never succeeded.
        if (build == null) throw new RuntimeException("Build not found for job: " + project.getName());
        return JenkinsUtils.getBuildArtifact(build, artifact).open();
    }

    private double similarity(Embedding other) {
        double dot = 0.0;
        double norm = 0.0;
        double otherNorm = 0.0;
        // Vectors of different lengths are compared over the shorter one only.
        for (int i = 0; i < vector.length && i < other.vector.length; i++) {
            dot += vector[i] * other.vector[i];
            norm += vector[i] * vector[i];
            otherNorm += other.vector[i] * other.vector[i];
        }
        // A zero vector scores 0 instead of NaN; for example (1,0) against (1,1) gives 1 / sqrt(1
        // × 2) ≈ 0.707.
        return norm == 0.0 || otherNorm == 0.0 ? 0.0 : dot / Math.sqrt(norm * otherNorm);
    }
}
