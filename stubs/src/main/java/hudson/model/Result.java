// Stand-in for Jenkins core's hudson.model.Result: a build's outcome, ordered from best to worst.
package hudson.model;

public final class Result {
    public static final Result SUCCESS = new Result("SUCCESS", 0);
    public static final Result UNSTABLE = new Result("UNSTABLE", 1);
    public static final Result FAILURE = new Result("FAILURE", 2);
    public static final Result NOT_BUILT = new Result("NOT_BUILT", 3);
    public static final Result ABORTED = new Result("ABORTED", 4);

    private static final Result[] ALL = {SUCCESS, UNSTABLE, FAILURE, NOT_BUILT, ABORTED};

    private final String name;
    public final int ordinal;

    private Result(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    /**
     * A null argument gives this result here; Jenkins dereferences it and throws.
     */
    public Result combine(Result that) {
        return that != null && that.ordinal > ordinal ? that : this;
    }

    public boolean isWorseThan(Result that) {
        return ordinal > that.ordinal;
    }

    public boolean isWorseOrEqualTo(Result that) {
        return ordinal >= that.ordinal;
    }

    public boolean isBetterThan(Result that) {
        return ordinal < that.ordinal;
    }

    public boolean isBetterOrEqualTo(Result that) {
        return ordinal <= that.ordinal;
    }

    public String toExportedObject() {
        return name;
    }

    public static Result fromString(String s) {
        for (Result r : ALL) {
            if (r.name.equalsIgnoreCase(s)) return r;
        }
        return FAILURE;
    }

    @Override
    public String toString() {
        return name;
    }

    // keeps the singletons when read back by XStream
    private Object readResolve() {
        return fromString(name);
    }
}
