/*
 * Draws and drives a paged, key-driven menu on a MIDP Canvas. load or setRows fill rows (load also
 * sets icons and data), reset the cursor and fetch the strip images through ResourceLoader when
 * they are null. draw then paints the background bars, the bevelled frame, the overview or grouped
 * list page and the corner soft-key icons. All of these read the cursor, groupIndex, page, index
 * and scrollX fields that onKey changes. Rows after the header are shown four per group, so cursor
 * (1 to 4) and groupIndex together pick a row. onKey returns -2 unless a select key yields a
 * value, and code -7 drops the images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel
{

    /**
     * When true, left/right keys step index through itemCount items and select returns
     * data[index][12]. When false they move between pages, and select only answers in confirmMode.
     * Both load and setRows clear it.
     */
    public boolean wrapAround;
    public boolean rightAligned;
    /**
     * Set by setRows. In this mode left/right never change page, only the confirm and word images
     * load, and select returns the chosen row index.
     */
    public boolean confirmMode;
    /**
     * While false, onKey ignores every key and returns -2. A confirmed selection clears it.
     */
    public boolean active;
    public String title;
    /**
     * Glyph order in the lchars strip: the character at position j is cut from the 8-pixel column
     * at j * 8, so 13 entries span 104 pixels. Characters not listed are skipped but still use up
     * their 8-pixel slot.
     */
    private char digitChars[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/', '-', '+' };
    /**
     * Subtracted from 255 for the green channel of the bar end dots, so it must stay within 0..255
     * or Graphics.setColor throws IllegalArgumentException.
     */
    public short highlight;
    /**
     * 0 shows the item overview and any other value shows the grouped row list. onKey wraps it
     * between 0 and maxPage.
     */
    public byte page;
    public byte maxPage;
    /**
     * Number of groups of four rows after the header. The last group may be partial.
     */
    public byte pageCount;
    /**
     * 1-based group shown. Together with cursor it picks row cursor + (groupIndex - 1) * 4.
     */
    public byte groupIndex;
    public byte gap;
    public byte offsetX;
    public byte spacing;
    public byte offsetY;
    /**
     * Item shown on page 0. The left/right keys wrap it to 0..itemCount - 1.
     */
    public byte index;
    public byte itemCount;
    /**
     * Every label cell in wordImage is 182 / rowHeight pixels tall, which is 13 with the default
     * 14. Changing this moves every label window and offset.
     */
    public byte rowHeight;
    /**
     * 1-based row within the current group: 1..4, or fewer in a short last group.
     */
    public byte cursor;
    public short footer;
    public short width;
    public short height;
    /**
     * Ticker offset. Text is drawn at width - scrollX, so after a reset to width / 2 it starts
     * mid-screen and slides left one pixel per draw.
     */
    public short scrollX;
    /**
     * Per-item numbers. data[0][1] and data[0][2] head page 0, data[index][3..] fill its two
     * columns, and column 12 is what a wrap-around select returns.
     */
    public int data[][];
    /**
     * Row 0 is a header whose column 2 is the page-0 ticker. In item rows, column 0 is the name,
     * columns 1 to 4 are numbers, column 5 is the ticker text and column 6 is the enabled flag.
     */
    public String rows[][];
    public Image images[];
    public Image arrowImage;
    public Image wordImage;
    public Image confirmImage;
    public Image digitImage;

    private int currentValue()
    {
        return data[index][12];
    }

    private short selectedRow()
    {
        // Maps the cursor to a row index: group 2 with cursor 3 gives 3 + 4 = row 7. Row 0 is
        // never chosen because cursor starts at 1.
        return (short)(cursor + (groupIndex - 1) * 4);
    }

    public final void setRows(String as[][])
    {
        cursor = 1;
        active = true;
        confirmMode = true;
        wrapAround = false;
        scrollX = (short)(width / 2);
        page = 1;
        rows = as;
        maxPage = 1;
        // As in load, row 0 is a header and the rest make groups of 4, rounded up: 10 rows give 3.
        pageCount = (byte)((rows.length + 2) / 4);
        loadImages(1);
    }

    public final void load(Image icons[], String as[][], int ai[][])
    {
        cursor = 1;
        active = true;
        wrapAround = false;
        confirmMode = false;
        index = 0;
        images = icons;
        scrollX = (short)(width / 2);
        data = ai;
        rows = as;
        maxPage = 1;
        // Counts groups of four item rows, rounded up. 9 item rows (length 10) leave a remainder
        // of 1 and give 3 groups; 8 item rows give exactly 2.
        if ((rows.length - 1) % 4 != 0) {
        	pageCount = (byte)((rows.length - 1) / 4 + 1);
        }else {
        	pageCount = (byte)((rows.length - 1) / 4);
        }
        // Passing 1 sets itemCount to 1, which keeps index at 0 on left/right keys unless
        // itemCount is set afterwards.
        loadImages(1);
    }

    public MenuPanel()
    {
        super();
        wrapAround = true;
        rightAligned = true;
        confirmMode = false;
        active = false;
        title = null;
        highlight = 0;
        page = 0;
        maxPage = 1;
        groupIndex = 1;
        gap = 5;
        offsetX = -12;
        spacing = 10;
        offsetY = 33;
        index = 0;
        itemCount = 0;
        rowHeight = 14;
        cursor = 1;
        scrollX = 0;
        data = new int[0][0];
    }

    /**
     * Uses the same defaults as the no-argument constructor, plus the panel size. foot is the y
     * just past the frame's bottom edge, and the ticker starts mid-screen.
     */
    public MenuPanel(int w, int h, int foot)
    {
        super();
        wrapAround = true;
        rightAligned = true;
        confirmMode = false;
        active = false;
        title = null;
        highlight = 0;
        page = 0;
        maxPage = 1;
        groupIndex = 1;
        gap = 5;
        offsetX = -12;
        spacing = 10;
        offsetY = 33;
        index = 0;
        itemCount = 0;
        rowHeight = 14;
        cursor = 1;
        scrollX = 0;
        data = new int[0][0];
        width = (short)w;
        height = (short)h;
        footer = (short)foot;
        scrollX = (short)(width / 2);
    }

    /**
     * Loads only images that are still null, so repeated calls reuse them. A failed load is
     * reported and leaves the field null. count becomes itemCount only outside confirm mode.
     */
    private void loadImages(int count)
    {
        if (confirmMode)
        {
            if (confirmImage == null)
            {
                try
                {
                    confirmImage = ResourceLoader.instance.loadImage("/img/base/confirm.bin");
                }
                catch (IOException err)
                {
                    err.printStackTrace();
                }
            }
            if (wordImage == null)
            {
                try
                {
                    wordImage = ResourceLoader.instance.loadImage("/img/base/word.bin");
                }
                catch (IOException err)
                {
                    err.printStackTrace();
                }
            }
        } else
        {
            itemCount = (byte)count;
            if (arrowImage == null) {
            	try
                {
            		arrowImage = ResourceLoader.instance.loadImage("/img/base/arrow.bin");
            	}
            	catch (IOException err) {
            		System.out.println("arrow is null");
                }
            }
            if (wordImage == null)
            {
            	try
                {
            		wordImage = ResourceLoader.instance.loadImage("/img/base/word.bin");
            	}
            	catch (IOException err) {
            		System.out.println("wordimg is null");
                }
            }
            if (confirmImage == null)
            {
                try
                {
                    confirmImage = ResourceLoader.instance.loadImage("/img/base/confirm.bin");
                }
                catch (IOException err)
                {
                	System.out.println("confirmimg is null");
                }
            }
        }
    }

    /**
     * Draws a four-pixel bevel on all sides, from the outer edge inward black, white, grey, black.
     * It covers top rows 0 to 3, bottom rows footer - 4 to footer - 1, left columns 0 to 3 and
     * right columns width - 4 to width - 1.
     */
    private void drawFrame(Graphics g){
    	g.setClip(0, 0, width, height);
    	g.setColor(0, 0, 0);
        g.drawLine(2, 0, width - 3, 0);
        g.setColor(255, 255, 255);
        g.drawLine(2, 1, width - 3, 1);
        g.setColor(99, 99, 99);
        g.drawLine(2, 2, width - 3, 2);
        g.setColor(0, 0, 0);
        g.drawLine(2, 3, width - 3, 3);
        g.setColor(0, 0, 0);
        g.drawLine(2, footer - 4, width - 3, footer - 4);
        g.setColor(255, 255, 255);
        g.drawLine(2, footer - 3, width - 3, footer - 3);
        g.setColor(99, 99, 99);
        g.drawLine(2, footer - 2, width - 3, footer - 2);
        g.setColor(0, 0, 0);
        g.drawLine(2, footer - 1, width - 3, footer - 1);
        g.setColor(0, 0, 0);
        g.drawLine(0, 2, 0, footer - 3);
        g.setColor(255, 255, 255);
        g.drawLine(1, 2, 1, footer - 3);
        g.setColor(99, 99, 99);
        g.drawLine(2, 2, 2, footer - 3);
        g.setColor(0, 0, 0);
        g.drawLine(3, 2, 3, footer - 3);
        g.setColor(0, 0, 0);
        g.drawLine(width - 4, 2, width - 4, footer - 3);
        g.setColor(255, 255, 255);
        g.drawLine(width - 3, 2, width - 3, footer - 3);
        g.setColor(99, 99, 99);
        g.drawLine(width - 2, 2, width - 2, footer - 3);
        g.setColor(0, 0, 0);
        g.drawLine(width - 1, 2, width - 1, footer - 3);
    }

    /**
     * Draws a two-pixel-high bar from x to x + l, where l = w - x - 1 is clamped at 0. For
     * example, x = 2 and w = 235 give l = 232 and a right end at 234. Black ticks sit at x, x + 5
     * and x + l - 5.
     */
    private void drawBar(Graphics g, int x, int y, int w)
    {
        g.setClip(0, 0, width, height);
        int l = w - x - 1;
        if (l < 0)
        {
            l = 0;
        }
        g.setColor(0, 0, 0);
        g.drawLine(x, y, x, y + 1);
        g.setColor(255, 255, 255);
        g.drawLine(x, y, x + l, y);
        g.setColor(99, 99, 99);
        g.drawLine(x + 2, y + 1, x + l, y + 1);
        g.setColor(0, 0, 0);
        g.drawLine(x + 5, y, x + 5, y + 1);
        g.setColor(106, 106, 106);
        g.drawLine(x + l, y, x + l, y + 1);
        g.setColor(0, 0, 0);
        g.drawLine((x + l) - 5, y, (x + l) - 5, y + 1);
        g.setColor(0, 255- highlight, 36);
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.setColor(0, 255- highlight, 36);
        g.drawLine((x + l) - 1, y + 1, (x + l) - 1, y + 1);
    }

    private void drawList(Graphics g)
    {
        g.setClip(0, 0, width, height);
        // Label rows of wordImage used for the four column headings on the list page.
        byte wordRows[] = {
            5, 10, 7, 11
        };
        if (page == 0)
        {
            title = rows[index][0];
            g.setColor(255, 255, 255);
            g.drawString(title, 74, 25, 20);
            g.drawImage(images[0], 28, 20, 20);
            // Each label is a 25-wide, 13-high window on wordImage. Drawing the image n * 13
            // pixels higher exposes label row n: row 1 here, and row 2 (364 / 14 = 26) on the next
            // line.
            g.setClip(38 + offsetX, 30 + offsetY, 25, 182 / rowHeight);
            g.drawImage(wordImage, 38 + offsetX, (30 + offsetY) - 182 / rowHeight, 20);
            drawText(g, 38 + offsetX + 2 + 25 + 2, 31 + offsetY, (new StringBuffer()).append(data[0][1]).toString());
            g.setClip(38 + offsetX, 30 + offsetY + gap + 182 / rowHeight, 25, 182 / rowHeight);
            g.drawImage(wordImage, 38 + offsetX, (30 + offsetY + gap + 182 / rowHeight) - 364 / rowHeight, 20);
            drawText(g, 38 + offsetX + 2 + 25 + 2, 31 + gap + offsetY + 182 / rowHeight, (new StringBuffer()).append(data[0][2]).toString());
            // Values from index 3 to data[0].length - 4 go into two columns with label row i. With
            // gap 5 each step is 13 - 5 = 8 pixels. Odd i sit left at (i + 1) * 8 and even i sit
            // right at i * 8, so 3 and 4 share offset 32 and 5 and 6 share 48.
            for (int i = 3; i < data[0].length - 3; i++)
            {
                if (i % 2 != 0)
                {
                    g.setClip(38 + offsetX, 70 + offsetY + (i + 1) * (182 / rowHeight - gap), 25, 182 / rowHeight);
                    g.drawImage(wordImage, 38 + offsetX, (70 + offsetY + (i + 1) * (182 / rowHeight - gap)) - i * 182 / rowHeight, 20);
                    drawText(g, (38 + offsetX + 25) + spacing, 71 + offsetY + (i + 1) * (182 / rowHeight - gap), (new StringBuffer()).append(data[index][i]).toString());
                } else
                {
                    // 104 / digitChars.length is 8, one glyph width.
                    g.setClip(width / 2 + 104 / digitChars.length + offsetX + 8, 70 + offsetY + i * (182 / rowHeight - gap), 25, 182 / rowHeight);
                    g.drawImage(wordImage, width / 2 + 104 / digitChars.length + offsetX + 8, (70 + offsetY + i * (182 / rowHeight - gap)) - i * 182 / rowHeight, 20);
                    drawText(g, (width / 2 + offsetX) + spacing + 104 / digitChars.length + 33, 71 + offsetY + i * (182 / rowHeight - gap), (new StringBuffer()).append(data[index][i]).toString());
                }
            }

            title = rows[0][2];
            g.setClip(8, footer - 45, width - 20, 20);
            g.setColor(255, 255, 255);
            g.drawString(title, width - scrollX, footer - 45, 20);
            // The ticker wraps once scrollX passes 12 pixels per character plus width. A
            // 10-character title at width 240 restarts after scrollX 361, when its left edge is at
            // -121 and all of it is off screen.
            scrollX = scrollX <= 12 * title.length() + width ? (short)(scrollX + 1) : 0;
        } else
        {
            // List page: four column headings from wordRows, then the four numbers of the selected
            // row under them.
            drawSteps(g, 55 + offsetX, (125 + offsetY) - 0, wordRows, (short)10);
            g.setClip(0, 0, width, height);
            drawText(g, 53 + offsetX, 156 + offsetY + 182 / rowHeight, (new StringBuffer()).append(rows[selectedRow()][1]).toString());
            drawText(g, (56 + offsetX + 50) - 10, 156 + offsetY + 182 / rowHeight, (new StringBuffer()).append(rows[selectedRow()][2]).toString());
            drawText(g, 58 + offsetX + 75, 156 + offsetY + 182 / rowHeight, (new StringBuffer()).append(rows[selectedRow()][3]).toString());
            drawText(g, 56 + offsetX + 100 + 25, 156 + offsetY + 182 / rowHeight, (new StringBuffer()).append(rows[selectedRow()][4]).toString());
            // Lists the current group. Rows 1 to 3 of a group map through i % 4 - 1 to slots 0, 20
            // and 40. The fourth row, where i % 4 is 0, is drawn separately at slot 60. For group
            // 2, rows 5 to 8 fill the four slots, and later rows are walked but not drawn.
            g.setClip(20 + offsetX, offsetY - 25, width, 100);
            for (int i = (groupIndex - 1) * 4 + 1; i < rows.length; i++)
            {
                title = rows[i][0];
                // Comparing column 6 with == against "1" picks white; otherwise the row is drawn
                // grey.
                if (rows[i][6] == "1")
                {
                    g.setColor(255, 255, 255);
                } else
                {
                    g.setColor(128, 128, 128);
                }
                if (i < groupIndex * 4)
                {
                    g.drawString(title, width / 2 + offsetX, -5 + offsetY + 20 * (i % 4 - 1), 17);
                }
                if (i == groupIndex * 4)
                {
                    g.drawString(title, width / 2 + offsetX, -5 + offsetY + 60, 17);
                }
            }

            // The ticker shows column 5 of the selected row at 220 + offsetY, with the same wrap
            // rule as page 0.
            title = rows[cursor + (groupIndex - 1) * 4][5];
            g.setClip(8, 220 + offsetY, width - 20, 20);
            g.setColor(255, 255, 255);
            g.drawString(title, width - scrollX, 220 + offsetY, 20);
            scrollX = scrollX <= 12 * title.length() + width ? (short)(scrollX + 1) : 0;
        }
    }

    /**
     * Draws wordImage label row wordRows[i] in a 25-pixel window per heading, spaced 50 - stepSize
     * apart. startX 43 with stepSize 10 gives x = 43, 83, 123 and 163.
     */
    private void drawSteps(Graphics g, int startX, int y, byte wordRows[], short stepSize)
    {
        for (int i = 0; i < wordRows.length; i++)
        {
            if (i != 0)
            {
                g.setClip(startX + i * 2 * 25 - i * stepSize, y, 25, 182 / rowHeight);
                g.drawImage(wordImage, startX + i * 2 * 25 - i * stepSize, y - 182 / rowHeight * wordRows[i], 20);
            } else
            {
                g.setClip(startX + i * 2 * 25, y, 25, 182 / rowHeight);
                g.drawImage(wordImage, startX + i * 2 * 25, y - 182 / rowHeight * wordRows[i], 20);
            }
        }

    }

    /**
     * Draws each character through an 8-by-11 clip, shifting the strip left by j * 8 so glyph j
     * shows. For "-4", '-' (j = 11) puts the strip at x - 88, and '4' puts it at x + 8 - 32. The
     * strip is loaded on first use and tried again while still null.
     */
    private void drawText(Graphics g, int x, int y, String text)
    {
        if (digitImage == null)
        {
            try {
            	digitImage = ResourceLoader.instance.loadImage("/img/lchars.bin");
            }catch (IOException e) {
			}         
        }
        for(int i = 0; i < text.length(); i++) {
        	for (int j =0; j < digitChars.length; j++) {
        		if (text.charAt(i) == digitChars[j]) {
        			g.setClip(x + i * 104 / 13, y, 8, 11);
        	        g.drawImage(digitImage, x + i * 104 / 13 - j * 104 / 13, y, 20);
        	        break;
        		}
        	}
        }
    }

    /**
     * Fills with whatever colour g currently holds, over the whole Screen size rather than the
     * panel size.
     */
    private static void clearScreen(Graphics g)
    {
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    /**
     * Paint order matters. Background, bars and the cursor band go first so the frame and text
     * land on top. The soft-key icons come last with their own clips, since drawList leaves a
     * narrow clip set.
     */
    public final void draw(Graphics g)
    {
    	clearScreen(g);
        if (page == 0) {
        	drawBar(g, 2, 130, 235);
        }else {
        	drawBar(g, 2, 150, 235);
        	drawBar(g, 2, 180, 235);
        }
        drawBar(g, 2, 228, 235);
        if (page != 0) {
        	if(!wrapAround) {
        		g.setColor(0, 200, 0);
        		// Green band behind the cursor row, lined up with the list slots at offsetY - 5 +
        		// 20 * (cursor - 1).
        		g.fillRect(0, offsetY - 4 + 20 * (cursor - 1), width, 22);
        	}
        } 
        drawFrame(g);
        drawList(g);
        // The right-hand icon always shows when rightAligned, and the left-hand one when not. The
        // opposite corner is drawn only when wrapAround or confirmMode is set.
        if (rightAligned)
        {
            if (wrapAround || confirmMode)
            {
                g.setClip(0, height - 16, 16, 16);
                g.drawImage(confirmImage, 0, height - 16, 20);
            }
            g.setClip(width - 16, height - 16, 16, 16);
            g.drawImage(confirmImage, width - 16, height - 16, 20);
        } else
        {
            if (wrapAround || confirmMode)
            {
                g.setClip(width - 16, height - 16, 16, 16);
                g.drawImage(confirmImage, width - 16, height - 16, 20);
            }
            g.setClip(0, height - 16, 16, 16);
            g.drawImage(confirmImage, 0, height - 32, 20);
        }

    }

    /**
     * Returns -2 for every key that does not select, and for all keys while inactive.
     */
    public final int onKey(int code)
    {
        if (active) {
            switch (code)
            {
                // Up: step the cursor back. Below 1, a list of up to four rows wraps to its last
                // row; otherwise the cursor moves to the previous group.
                case -1:
                    cursor--;
                    if (cursor < 1)
                    {
                        if (rows.length - 1 <= 4)
                        {
                            cursor = (byte)(rows.length - 1);
                        } else
                        if (groupIndex < pageCount)
                        {
                            // Stepping back from a full group lands on the previous group's last
                            // row; from the first group it wraps to the last row of the last one.
                            cursor = 4;
                            groupIndex--;
                            if (groupIndex < 1)
                            {
                                groupIndex = pageCount;
                                // (rows.length - 2) % 4 + 1 is the size of the last group: 9 item
                                // rows leave 1, and 8 item rows leave 4.
                                cursor = (byte)((rows.length - 2) % 4 + 1);
                            }
                        } else
                        if (groupIndex == pageCount && rows.length -1 != 1)
                        {
                            cursor = 4;
                            groupIndex--;
                        }
                    }
                    break;
                // Same handling as code -1.
                case Canvas.KEY_NUM2:
                    cursor--;
                    if (cursor < 1)
                    {
                        if (rows.length - 1 <= 4)
                        {
                            cursor = (byte)(rows.length - 1);
                        } else
                        if (groupIndex < pageCount)
                        {
                            cursor = 4;
                            groupIndex--;
                            if (groupIndex < 1)
                            {
                                groupIndex = pageCount;
                                cursor = (byte)((rows.length - 2) % 4 + 1);
                            }
                        } else
                        if (groupIndex == pageCount && rows.length -1 != 1)
                        {
                            cursor = 4;
                            groupIndex--;
                        }
                    }
                    break;

                // Down: past the last row of a short list, wrap to 1. Past row 4 of a full group,
                // move to the next group. Past the last group's (rows.length - 2) % 4 + 1 rows,
                // return to group 1.
                case -2:
                    cursor++;
                    if (rows.length - 1 <= 4)
                    {
                        if (cursor > rows.length - 1)
                        {
                            cursor = 1;
                        }
                    } else
                    if (groupIndex < pageCount)
                    {
                        if (cursor > 4)
                        {
                            cursor = 1;
                            groupIndex++;
                        }
                    } else
                    if (cursor > (rows.length - 2) % 4 + 1)
                    {
                        cursor = 1;
                        groupIndex = 1;
                    }
                    break;
                    
                // Same handling as code -2.
                case Canvas.KEY_NUM8:
                    cursor++;
                    if (rows.length - 1 <= 4)
                    {
                        if (cursor > rows.length - 1)
                        {
                            cursor = 1;
                        }
                    } else
                    if (groupIndex < pageCount)
                    {
                        if(cursor > 4)
                        {
                        	cursor = 1;
                        	groupIndex++;
                        }
                    } else
                    if (cursor > (rows.length - 2) % 4 + 1)
                    {
                       cursor = 1;
                       groupIndex = 1;
                    }
                    break; 

                // Right: restart the ticker, then either step index (wrap-around) or reset to the
                // first row of group 1. Outside confirm mode, page also advances and wraps from
                // maxPage to 0, so with maxPage 1 it toggles between 0 and 1.
                case Canvas.KEY_NUM6:
                case -4:
                    scrollX = (short)(width / 2);
                    if (wrapAround)
                    {
                        index++;
                    } else
                    {
                    	groupIndex = 1;
                    	cursor = 1;
                        if (!confirmMode)
                        {
                            page++;
                        }
                        if (page > maxPage)
                        {
                            page = 0;
                        }
                    }
                    // Checked in both modes. With itemCount 0 the bound is -1, so index is forced
                    // to 0.
                    if (index > itemCount - 1)
                    {
                        index = 0;
                    }
                    break;

                // Left mirrors right: page below 0 wraps to maxPage, and index below 0 wraps to
                // itemCount - 1.
                case Canvas.KEY_NUM4:
                case -3:
                    scrollX = (short)(width / 2);
                    if (wrapAround)
                    {
                        index--;
                    } else
                    {
                    	groupIndex = 1;
                    	cursor = 1;
                        if (!confirmMode)
                        {
                            page--;
                        }
                        if (page < 0)
                        {
                            page = maxPage;
                        }
                    }
                    if (index < 0)
                    {
                        index = (byte)(itemCount - 1);
                    }
                    break;

                case Canvas.KEY_NUM5:
                case -5:
                case -6:
                    // A wrap-around select returns column 12 of the current item's data row.
                    if (wrapAround)
                    {
                    	page = 0;
                    	return currentValue();
                    }
                    // Confirm mode returns the selected row index (at least 1) and deactivates the
                    // panel, but only when that row's column 6 is == "1". Otherwise the key falls
                    // through to -2.
                    if (confirmMode && rows[cursor + (groupIndex - 1) * 4][6] == "1")
                    {
                        page = 0;
                        index = 0;
                        active = false;
                        return selectedRow();
                    }
                    break;

                // Resets page and index and drops every image. Only drawText fetches its strip
                // again; the other images come back only through load or setRows.
                case -7:
                    page = 0;
                    index = 0;
                    releaseImages();
                    break;
            }
        }
        return -2;
    }

    private void releaseImages()
    {
        arrowImage = null;
        digitImage = null;
        wordImage = null;
        confirmImage = null;
        images = null;
        System.gc();
    }
	
}
