/*
 * Shows scrolling text over a star field, one frame per paintScroll call. The constructor splits
 * the message into lines, places them lineSpacing pixels apart from scrollY downward, and scatters
 * 25 random star points. paintScroll then raises the lines one pixel per call, fading each in as
 * it rises through the window and out across the window's top 40 pixels. hasLinesLeft lets the
 * caller poll for the end.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 星空背景上的滚动字幕。文本遇到'^'或行宽超过220像素时分行。
 */
public final class CreditsScroller {
	/**
	 * 滚动字幕各行文本。
	 */
	public String[] lines;
	/**
	 * 滚动字幕每行的Y坐标
	 */
	public int[] lineY;
	/**
	 * 滚动字幕每行的亮度
	 */
	public int[] lineAlpha;
	/**
	 * 滚动字幕的显示区域高度。
	 */
	public int scrollWindow;

	public byte lineSpacing = 18;
	/**
	 * 滚动字幕的起始Y坐标。
	 */
	public int scrollY;
	/**
	 * 背景星点坐标，两个一组。
	 */
	public int[] starPositions = new int[50];

	public CreditsScroller() {
	}

    /**
	 * 数值详细内容见public字段定义
	 * @param msg     完整字幕文本
	 * @param height  滚屏区域高度
	 * @param offsetY   字幕起始Y坐标
	 */
    public CreditsScroller(String msg, int height, int offsetY) {
        randomizeStarPositions();
        scrollWindow = height;
        scrollY = offsetY;
        final char[] chars = msg.toLowerCase().toCharArray();
        int sumX = 0;
        byte lineCount = 0;
        int nextX = 0;
		int i;
		// At most 80 lines fit; storing an 81st throws ArrayIndexOutOfBoundsException.
		final String[] linesT = new String[80];
        // 扫描字符，按'^'或行宽分行
        for (i = 0; i < chars.length; i++) {
            sumX += Font.getDefaultFont().charWidth(msg.charAt(i));
            if (msg.charAt(i) == '^') {
                final int sliceStart = nextX, sliceEnd = i;
                linesT[lineCount++] = msg.substring(sliceStart, sliceEnd);
                nextX = i + 1;
                sumX = 0;
            } else if (sumX > 220) {
                final int sliceStart = nextX, sliceEnd = i;
                linesT[lineCount++] = msg.substring(sliceStart, sliceEnd);
                nextX = i;
                sumX = 0 + Font.getDefaultFont().charWidth(msg.charAt(i));
            }
            // A trailing '^' leaves sumX at 0, so no empty final line is added.
            if (i == chars.length - 1 && sumX > 0) {
                final int sliceStart = nextX, sliceEnd = chars.length;
                linesT[lineCount++] = msg.substring(sliceStart, sliceEnd);
            }
        }
        lines = new String[lineCount];
        for (i = 0; i < linesT.length; i++) {
            if (linesT[i] == null) break;
            lines[i] = linesT[i];
        }
        lineAlpha = new int[lines.length];
        lineY = new int[lines.length];
        for (i = 0; i < lineY.length; i++) {
            // For example, scrollY 200 places lines at 200, 218, 236 and so on.
            lineY[i] = scrollY + lineSpacing * i;
        }
    }


	private void randomizeStarPositions() {
		final Random random = new Random();
		for (int i = 0; i < starPositions.length; i++) {
			// The unsigned shift clears the sign bit, so the remainder falls in 0..width-1; the
			// inner i++ makes each pass fill an x,y pair.
			starPositions[i++] = (random.nextInt() >>> 1) % Screen.width;
			starPositions[i] = (random.nextInt() >>> 1) % Screen.height;
		}
	}

	private void paintStars(final Graphics g) {
		g.setColor(852004);
		g.fillRect(0, 0, Screen.width, Screen.height);
		g.setColor(16777215);
		for (int i = 0; i < starPositions.length; i += 2) {
			g.drawLine(starPositions[i], starPositions[i + 1], starPositions[i], starPositions[i + 1]);
		}
	}

	/**
	 * 绘制一帧滚动字幕。由外部调用方决定更新频率。
	 * @param g 绘图对象
	 */
	public final void paintScroll(final Graphics g) {
		paintStars(g);
		g.drawString("跳过", Screen.width, Screen.height, Graphics.BOTTOM | Graphics.RIGHT);
		for (byte i = 0; i < lineY.length; i++) {
			// Lines rise only while the last line is still at or below the window's top edge, so
			// all text stops together.
			if (lineY[lineY.length - 1] >= scrollY - scrollWindow) { // 末行尚未滚出区域时，所有行上移一像素
				lineY[i]--;
			}
			// Lines below scrollY stay hidden. Brightness climbs by 4 per call and reaches the 255
			// cap after 64 calls.
			if (lineY[i] <= scrollY && lineY[i] >= scrollY - scrollWindow + 40) {
				lineAlpha[i] = lineAlpha[i] + 4;
				if (lineAlpha[i] >= 255) {
					lineAlpha[i] = 255;
				}
				g.setColor(lineAlpha[i], lineAlpha[i], lineAlpha[i]);
				if (lines[i] != null) g.drawString(lines[i], Screen.width / 2, lineY[i], Graphics.TOP | Graphics.HCENTER);
			}
			// Lines above scrollY - scrollWindow are no longer drawn at all.
			if (lineY[i] < scrollY - scrollWindow + 40 && lineY[i] >= scrollY - scrollWindow) {
				lineAlpha[i] = lineAlpha[i] - 4;
				if (lineAlpha[i] <= 0) {
					lineAlpha[i] = 0;
				}
				g.setColor(lineAlpha[i], lineAlpha[i], lineAlpha[i]);
				if (lines[i] != null) g.drawString(lines[i], Screen.width / 2, lineY[i], Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * 检查滚动字幕是否已经演出完成。调用方可在适当的时候退出。
	 * 少于29像素的值统一按照29处理。
	 * @param maxOffsetY 末行Y坐标的下限
	 * @return true:还有内容显示; false:已经到了终点
	 */
	public final boolean hasLinesLeft(int maxOffsetY) {
    	int MIN_SCROLL_WINDOW = 29;
        if (maxOffsetY < MIN_SCROLL_WINDOW) maxOffsetY = MIN_SCROLL_WINDOW;
        // Reads the last line's Y, so at least one line is needed. With maxOffsetY 10 the limit
        // becomes 29, and a last line at 30 returns true.
        return !(lineY[lineY.length - 1] <= maxOffsetY);
    }
}
