// Stand-in for Jenkins core's hudson.console.ModelHyperlinkNote: the log renders no links here, so the text is kept.
package hudson.console;

public class ModelHyperlinkNote {
    public static String encodeTo(String url, String text) {
        return text;
    }
}
