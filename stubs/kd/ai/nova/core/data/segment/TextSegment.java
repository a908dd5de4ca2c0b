// Stand-in for the AI layer's text segment: text and metadata (kd.ai.nova).
package kd.ai.nova.core.data.segment;

import kd.ai.nova.core.data.document.Metadata;

public class TextSegment {
    private final String text;
    private final Metadata metadata;

    private TextSegment(String text, Metadata metadata) {
        this.text = text;
        this.metadata = metadata;
    }

    public static TextSegment textSegment(String text, Metadata metadata) { return new TextSegment(text, metadata); }
    public String text() { return text; }
    public Metadata metadata() { return metadata; }
}
