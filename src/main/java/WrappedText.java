/*
 * Breaks a string into lines that fit a pixel width and draws the visible lines in coloured spans.
 * setText stores the text and rebuilds the line table, and setFont and setWidth rebuild it through
 * relayout when they change something. wrapLines fills lineRanges with start/end character pairs
 * and pageStarts with page boundaries. It obeys %n% (new line) and %p% (new page) markers and
 * tries not to split words or numbers, not to start a line with closing punctuation, and not to
 * end one with opening brackets. paint turns the clip rectangle into a range of rows and draws
 * each row in pieces, switching colour where a span in spanStarts begins.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    private String text;
    /**
     * The last piece paint drew; it is only scratch space.
     */
    private String line;
    private int length;
    /**
     * Box width. Lines get width-4 pixels, which with drawX 2 leaves a 2-pixel margin each side.
     */
    private int width;
    private int maxHeight;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Rows that fit maxHeight at a row pitch of font height minus 1. For example, font height 15
     * gives pitch 14, and (150+2)/14 gives 10.
     */
    private int linesVisible;
    private int textWidth;
    private int pageIndex;
    private int lineCount;
    /**
     * Line indexes where pages begin; trimmed to pageIndex entries at the end of wrapLines.
     */
    private int[] pageStarts;
    /**
     * Line i spans characters [lineRanges[2i], lineRanges[2i+1]).
     */
    private int[] lineRanges;
    /**
     * Holds a row index until paint first runs after setText. paint then replaces it with that
     * row's start offset and sets scrollMark to -1 so this happens once.
     */
    private int scrollRow;
    private int scrollMark;
    /**
     * Number of colour spans in use. setText leaves one span starting at 0.
     */
    private int colorCount;
    private int colorIndex;
    /**
     * spanColors uses -1 to mean defaultColor. spanStarts holds the character offset where each
     * span begins, and -1 in unused slots.
     */
    private int[] spanColors;
    private int[] spanStarts;
    private int defaultColor = 0x99922233;
    private int drawX;
    /**
     * Scratch range shared by wrapLines and paint; each method overwrites it.
     */
    private int segStart;
    private int segEnd;
    private int segWidth;

    private void relayout() {
        textWidth = width-4;
        // Row pitch is font height minus 3 plus 2 pixels of spacing; paint uses the same pitch.
        linesVisible = (maxHeight+2)/((font.getHeight()-3)+2);
        if (text != null) {
            wrapLines();
        }
    }

    public final void setText(String text) {
        StringBuffer buf;
        int i;

        // With null keywords, substitutePlaceholders returns the text unchanged.
        this.text = substitutePlaceholders(text, null);
        buf = new StringBuffer(this.text);

        this.colorCount = 1;
        this.spanColors = new int[5];
        this.spanStarts = new int[5];
        // Resets the five span slots: slot 0 starts at 0 with the default colour, and the rest are
        // marked unused.
        for (i = 4; i >= 0; i--) {
            if (i == 0) {
                this.spanColors[i] = -1;
                this.spanStarts[i] = 0;
            } else {
                this.spanColors[i] = -1;
                this.spanStarts[i] = -1;
            }
        }

        this.colorIndex = 0;

        length = this.text.length();
        wrapLines();
        // -2 makes the next paint convert scrollRow 0 into the first line's start offset.
        scrollMark = -2;
        scrollRow = 0;
    }

    public final void setDefaultColor(int color) {
        defaultColor = color;
    }

    /**
     * Replaces each %kN% with keywords[N]. An N that is out of range or not a number is left in
     * place, and scanning resumes after its closing %. For example, "Hi %k0%!" with {"cat"} gives
     * "Hi cat!".
     */
    private static String substitutePlaceholders(String text, String[] keywords) {
        if ((text == null) || (keywords == null)) return text;

            StringBuffer strBuf = new StringBuffer(text);

            int index1 = text.indexOf("%k");
            while (index1 >= 0) {
                // The closing % is the next % after the "%k".
                int lastIndex = text.indexOf("%", index1+1);
                if (lastIndex < 0) {
                    index1 = -1;
                    continue;
                }
                try{
                    int index2 = Integer.parseInt(text.substring(index1+2, lastIndex));
                    if(index2 < keywords.length){
                        strBuf.delete(index1, lastIndex+1);
                        strBuf.insert(index1, keywords[index2]);
                        // Keeps text equal to the buffer so later indexes refer to the edited
                        // string.
                        text = null;
                        text = strBuf.toString();
                    }
                    else{
                        index1 = lastIndex+1;
                    }
                }catch(NumberFormatException e){
                    index1 = lastIndex+1;
                }
                if(index1 < text.length()){
                    index1 = text.indexOf("%k", index1);
                }
                else{
                    index1 = -1;
                }
            }
        return text;

    }

    private void wrapLines() {

        char ch = 0;
        char quickWrap = 0;

        int breakPos;
        int kindOfBreak;
        int lastLine;
        // Finds the first marker of each kind; each later search starts just past the marker it
        // consumed.
        int forceBreak_n = text.indexOf("%n%");
        int forceBreak_p = text.indexOf("%p%");

        // The first guess of characters per line uses the first character's width, and is at least
        // one; empty text has no lines. Each fitted line then reseeds the guess with its own length.
        int charsPerLine = length > 0 ? Math.max(1, textWidth / font.charWidth(text.charAt(0))) : 0;

        pageStarts = null;
        lineRanges = null;

        // Sized for the worst case of one character per line.
        pageStarts = new int[length+1];
        // One entry more than the lines, so an empty text still holds the first one below.
        lineRanges = new int[(length+1) << 1];

        pageIndex = 0;
        lineCount = 0;
        pageStarts[pageIndex] = 1;

        lineRanges[lineCount] = 0;
        segStart = 0;
        segEnd = 0;

        // kindOfBreak: 1 = page break (%p%), 0 = line break (%n%)
        int forceBreak;
        // Takes the nearer marker as forceBreak; kindOfBreak records whether it is a page or a
        // line break.
        if ((forceBreak_p < 0) && (forceBreak_n < 0)) {
            forceBreak = -1;
            kindOfBreak = -1;
        } else if ((forceBreak_p >= 0) && ((forceBreak_p <= forceBreak_n) || (forceBreak_n < 0))) {
            forceBreak = forceBreak_p;
            kindOfBreak = 1;
        } else {
            forceBreak = forceBreak_n;
            kindOfBreak = 0;
        }

        while (segEnd < length) {
            // Tries charsPerLine characters first, then shrinks or grows the line to fit the
            // width.
            segEnd = Math.min(segStart+charsPerLine, length);
            int strWidth = font.stringWidth(text.substring(segStart, segEnd));
            //words in line occupies under the box; maximize line length
            //字符多了
            // A line keeps at least one character, even one wider than the box.
            if(strWidth > textWidth){
                while (strWidth > textWidth && segEnd > segStart+1) {
                    segEnd--;
                    strWidth = font.stringWidth(text.substring(segStart, segEnd));
                }
                charsPerLine = segEnd-segStart;
            }
            //没拿够数
            else if(segEnd < length && strWidth<textWidth){
                do {
                    strWidth = font.stringWidth(text.substring(segStart, segEnd+1));
                    if(strWidth < textWidth){
                        segEnd++;
                    }else{
                        break;
                    }
                } while (segEnd != length);
                charsPerLine = segEnd-segStart;
            }
            //找到 分行符 在 这一行内
            if (forceBreak > -1) {
                // When the line reaches the marker, it is cut at the marker and the three marker
                // characters are skipped. A new page starts on %p% or when the page overflows.
                if(segEnd >= forceBreak){
                    segEnd = forceBreak;
                    if(segEnd>segStart)
                    strWidth = font.stringWidth(text.substring(segStart, segEnd));
                    if(strWidth<=textWidth){
                        lineRanges[lineCount << 1] = segStart;
                        lineRanges[(lineCount << 1)+1] = segEnd;
                        lineCount++;

                        lastLine = segEnd;
                        segStart = lastLine + 3;
                        if ((kindOfBreak == 1) || ((lineCount-pageStarts[pageIndex]) > linesVisible)){
                            pageIndex++;
                            pageStarts[pageIndex] = lineCount;
                        }
                        lastLine = segStart;
                        // Searches again only for the marker kind just consumed; the other
                        // position is still valid.
                        if(kindOfBreak == 0){
                            forceBreak_n = text.indexOf("%n%", lastLine);
                        }else{
                            forceBreak_p= text.indexOf("%p%", lastLine);
                        }

                        if ((forceBreak_p < 0) && (forceBreak_n < 0)) {
                            forceBreak = -1;
                            kindOfBreak = -1;
                        } else if ((forceBreak_p >= 0) && ((forceBreak_p <= forceBreak_n) || (forceBreak_n < 0))) {
                            forceBreak = forceBreak_p;
                            kindOfBreak = 1;
                        } else {
                            forceBreak = forceBreak_n;
                            kindOfBreak = 0;
                        }
                    }
                }
            }
            //break the line
            if ((segEnd > segStart) && (segEnd <= length)) {
                breakPos = segEnd;
                if (segEnd < length) {
                    // closing punctuation must not start the next line
                    quickWrap = Character.toLowerCase(text.charAt(segEnd));
                    // Backs up while the next line would start with closing punctuation. For "ab
                    // cd." broken before ".", the line ends at "d", then the letter step below
                    // moves the break to "ab " so "cd." stays together.
                    for (; (segEnd > segStart) && (".,)]}:;'\"!?\u3002\uff0c\uff09\uff1a\uff1b\u2019\u201d\uff01\uff1f".indexOf(String.valueOf(quickWrap)) >= 0); quickWrap = text.charAt(segEnd)) {
                        segEnd--;
                    }

                    //拆尾字母
                    if ((quickWrap >= 0x61) && (quickWrap <= 0x7A)) {
                        if (segEnd > segStart) {
                            quickWrap = Character.toLowerCase(text.charAt(segEnd - 1));
                            while((quickWrap >= 0x61) && (quickWrap <= 0x7A)){
                                segEnd--;
                                if(segEnd <= segStart){
                                    segEnd = breakPos;
                                    break;
                                }
                                quickWrap = Character.toLowerCase(text.charAt(segEnd - 1));
                            }
                        } else {
                            segEnd = breakPos;
                        }
                    }
                    //拆尾数字
                    else if ((quickWrap >= 0x30) && (quickWrap <= 0x39)) {
                        if (segEnd > segStart) {
                            quickWrap = text.charAt(segEnd - 1);
                            while ((quickWrap >= 0x30) && (quickWrap <= 0x39)) {
                                segEnd--;
                                if(segEnd <= segStart){
                                    segEnd = breakPos;
                                    break;
                                }
                                quickWrap = text.charAt(segEnd - 1);
                            }
                        } else {
                            segEnd = breakPos;
                        }
                    }
                }
                //拆尾特殊符号
                if (segEnd > segStart) {
                    quickWrap = text.charAt(segEnd - 1);
                    for (;(segEnd > segStart) && ("([{'\"\uff08\u2018\u201c".indexOf(String.valueOf(quickWrap)) >= 0); quickWrap = text.charAt(segEnd - 1)) {
                        segEnd--;
                        if(segEnd <= segStart){
                            break;
                        }
                    }
                    
                }
                
                // If backing up consumed the whole line, breakPos is restored so every line holds
                // at least one character.
                if (segEnd == segStart) {
                    segEnd = breakPos;
                }
                else {
                    ch = text.charAt(segStart);
                    if (ch == 32) {
                        // Drops one leading space, but keeps both when two spaces follow each
                        // other.
                        if ((segStart < (length-1)) && ((ch = text.charAt(segStart+1)) != 32)) {
                            segStart++;
                        }
                    }
                }

                lineRanges[lineCount << 1] = segStart;
                lineRanges[(lineCount << 1)+1] = segEnd;

                lineCount++;
                segStart = segEnd;
                //超出可见行数则分页
                if ((lineCount-pageStarts[pageIndex]) > linesVisible){
                    pageIndex++;
                    pageStarts[pageIndex] = lineCount;
                }
            }
            
        }

        // Trims both tables to the entries actually used.
        int[] lineRanges2 = new int[lineCount << 1];
        System.arraycopy(lineRanges, 0, lineRanges2, 0, lineRanges2.length);
        lineRanges = lineRanges2;

        int[] pageStarts2 = new int[pageIndex];
        System.arraycopy(pageStarts, 0, pageStarts2, 0, pageStarts2.length);
        pageStarts = pageStarts2;
    }

    public final void setFont(Font font) {
        // The same Font instance skips the relayout.
        if (this.font == font) return;

        this.font = font;
        relayout();
    }

    public final void setWidth(int width, int height) {
        // maxHeight is fixed at 150, so after the first call only a width change triggers a
        // relayout.
        if ((this.width == width) && (maxHeight == 150)) return;
        this.width = width;
        maxHeight = 150;
        relayout();
    }

    public final void paint(Graphics g, int x, int y) {
        int firstRow;
        int lastRow;
        int colorData;

        g.setFont(font);
        // Maps the clip to rows at the same pitch as relayout; lastRow rounds up so a partly
        // visible row is drawn.
        firstRow = Math.max(0, (g.getClipY()-y+2)/((font.getHeight()-3)+2));
        if (firstRow <= lineCount) {
            lastRow = Math.min(lineCount, (g.getClipY()+g.getClipHeight()-y+(font.getHeight()-3)+1)/((font.getHeight()-3)+2));
            if (lastRow > 0) {
                if ((-1) != scrollMark) {
                    scrollRow = lineRanges[scrollRow << 1];
                    scrollMark = -1;
                }
                // Picks the last colour span starting at or before the scroll position, which
                // scrollRow now holds as a character offset.
                colorIndex = colorCount-1;
                for (; (colorIndex >= 0) && (spanStarts[colorIndex] > scrollRow); colorIndex--) {
                }
                if (spanColors[colorIndex] != -1) {
                    colorData = spanColors[colorIndex];
                } else {
                    colorData = defaultColor;
                }
                g.setColor(colorData);

                for (int row = firstRow; row < lastRow; row++) {

                    segStart = lineRanges[row << 1];
                    segEnd = lineRanges[(row << 1)+1];
                    
                    if (segStart < segEnd) {
                        drawX = 2;
                        // Moves to the next span when it starts at or before this line's start.
                        if (((colorIndex+1) < colorCount) && ((spanStarts[colorIndex+1]-1) < segStart)) {
                            colorIndex++;
                        }
                        // If the next span begins inside the line, only the part before it is
                        // drawn first.
                        if (((colorIndex+1) < colorCount) && (spanStarts[colorIndex+1] < segEnd)) {
                            segWidth = spanStarts[colorIndex+1]-segStart;
                        } else {
                            segWidth = segEnd-segStart;
                        }
                        // Draws the line piece by piece, setting the colour only when it changes
                        // and advancing drawX by each piece's width, until the piece reaches
                        // segEnd.
                        do {
                            if (spanColors[colorIndex] != -1) {
                                if (colorData != spanColors[colorIndex]) {
                                    colorData = spanColors[colorIndex];
                                    g.setColor(colorData);
                                }
                            } else if (colorData != defaultColor) {
                                colorData = defaultColor;
                                g.setColor(colorData);
                            }
                            line = text.substring(segStart, segStart+segWidth);

                            g.drawString(line, x+drawX, y+row*((font.getHeight()-3)+2), Graphics.TOP|Graphics.LEFT);
                            if (segEnd-segStart-segWidth <= 0) {
                                break;
                            }
                            drawX += font.stringWidth(line);
                            segStart += segWidth;
                            if (((colorIndex+1) < colorCount) && ((spanStarts[colorIndex+1]-1) < segStart)) {
                                colorIndex++;
                            }
                            if (((colorIndex+1) < colorCount) && (spanStarts[colorIndex+1] < segEnd)) {
                                segWidth = spanStarts[colorIndex+1]-segStart;
                            } else {
                                segWidth = segEnd-segStart;
                            }
                        } while (true);
                    }
                }
            }
        }
    }
}
