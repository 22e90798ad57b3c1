// Stand-in for ML Kit's com.google.mlkit.vision.text.Text: the recognized text of one image as blocks of lines of
// elements (words), each with its bounding box in the upright image.
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public class Text {
    private final String text;
    private final List<TextBlock> blocks;

    public Text(String text, List<TextBlock> blocks) {
        this.text = text;
        this.blocks = blocks;
    }

    public String getText() {
        return text;
    }

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    /**
     * Unlike ML Kit's TextBlock, this one has no text, bounding box or recognized language of its
     * own; only its lines carry them.
     */
    public static class TextBlock {
        private final List<Line> lines;

        public TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Element {
        private final String text;
        private final float confidence;
        private final Rect box;

        public Element(String text, float confidence, Rect box) {
            this.text = text;
            this.confidence = confidence;
            this.box = box;
        }

        public String getText() {
            return text;
        }

        public float getConfidence() {
            return confidence;
        }

        public Rect getBoundingBox() {
            return box;
        }
    }

    public static class Line extends Element {
        private final List<Element> elements;

        public Line(String text, float confidence, Rect box, List<Element> elements) {
            super(text, confidence, box);
            this.elements = elements;
        }

        public List<Element> getElements() {
            return elements;
        }
    }
}
