package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for PDFjet's TextColumn, the one class PdfCreator uses that PDFjet 5.75 as served on
 * Maven Central lacks. It lays its paragraphs out from its position downwards within its width,
 * wrapping lines at spaces and following each paragraph's alignment, on PDFjet's own Paragraph,
 * TextLine and Font, and reports the size it used.
 */
public class TextColumn {

    private final List<Paragraph> paragraphs = new ArrayList<>();
    private float x;
    private float y;
    private float width;
    private float spaceBetweenParagraphs;

    public void setSpaceBetweenParagraphs(double spaceBetweenParagraphs) {
        this.spaceBetweenParagraphs = (float) spaceBetweenParagraphs;
    }

    public void setPosition(double x, double y) {
        this.x = (float) x;
        this.y = (float) y;
    }

    public void setWidth(double width) {
        this.width = (float) width;
    }

    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    public Dimension getSize() throws Exception {
        return new Dimension(width, layout(null));
    }

    public Dimension drawOn(Page page) throws Exception {
        return new Dimension(width, layout(page));
    }

    /**
     * Lays out every paragraph and draws it when a page is given.
     *
     * @return the height used
     */
    private float layout(Page page) throws Exception {
        float top = y;
        for (int i = 0; i < paragraphs.size(); i++) {
            if (i > 0) {
                top += spaceBetweenParagraphs;
            }
            Paragraph paragraph = paragraphs.get(i);
            List<List<TextLine>> lines = wrap(paragraph);
            for (int l = 0; l < lines.size(); l++) {
                List<TextLine> line = lines.get(l);
                float ascent = 0f;
                float height = 0f;
                for (TextLine word : line) {
                    ascent = Math.max(ascent, word.getFont().getAscent());
                    height = Math.max(height, word.getFont().getBodyHeight());
                }
                if (page != null) {
                    drawLine(page, line, top + ascent, paragraph.alignment, l == lines.size() - 1);
                }
                top += height;
            }
        }
        return top - y;
    }

    /**
     * Splits the paragraph's text lines into words and fills the lines up to the column width. A
     * word wider than the column keeps a line of its own.
     */
    private List<List<TextLine>> wrap(Paragraph paragraph) {
        List<List<TextLine>> lines = new ArrayList<>();
        List<TextLine> line = new ArrayList<>();
        float lineWidth = 0f;
        for (TextLine textLine : paragraph.list) {
            Font font = textLine.getFont();
            for (String text : textLine.getText().trim().split("\\s+")) {
                TextLine word = new TextLine(font, text).setColor(textLine.getColor());
                float wordWidth = font.stringWidth(text);
                float gap = line.isEmpty() ? 0f : font.stringWidth(" ");
                if (!line.isEmpty() && lineWidth + gap + wordWidth > width) {
                    lines.add(line);
                    line = new ArrayList<>();
                    lineWidth = 0f;
                    gap = 0f;
                }
                line.add(word);
                lineWidth += gap + wordWidth;
            }
        }
        lines.add(line);
        return lines;
    }

    private float lineWidth(List<TextLine> line) {
        float lineWidth = 0f;
        for (int i = 0; i < line.size(); i++) {
            Font font = line.get(i).getFont();
            lineWidth += font.stringWidth(line.get(i).getText()) + (i > 0 ? font.stringWidth(" ") : 0f);
        }
        return lineWidth;
    }

    private void drawLine(Page page, List<TextLine> line, float baseline, int alignment, boolean lastLine)
            throws Exception {
        float free = width - lineWidth(line);
        float left = x;
        float extraGap = 0f;
        if (alignment == Align.RIGHT) {
            left += free;
        } else if (alignment == Align.CENTER) {
            left += free / 2f;
        } else if (alignment == Align.JUSTIFY && !lastLine && line.size() > 1) {
            extraGap = free / (line.size() - 1);
        }
        for (int i = 0; i < line.size(); i++) {
            TextLine word = line.get(i);
            if (i > 0) {
                left += word.getFont().stringWidth(" ") + extraGap;
            }
            word.setPosition(left, baseline);
            word.drawOn(page);
            left += word.getFont().stringWidth(word.getText());
        }
    }
}
