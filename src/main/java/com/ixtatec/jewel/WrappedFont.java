package com.ixtatec.jewel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedFont {
	
	private Image image;
	private short[] glyphOffsetX;
	private short[] glyphOffsetY;
	private byte[] glyphAdvance;
	private short letterSpacing;
	public int lineHeight = 0;
	
	private String[] strings;
	private boolean[] needsExpansion;
	private StringBuffer[] variables;
	
	private int glyphCount = 0;
	
	public int maxLines = 1;
	private int currentIndex = -1;
	private String glyphChars = null;
	public int newlineGlyph = 0;
	private int hyphenGlyph = 0;
	private StringBuffer scratch = new StringBuffer();
	private Vector lineStarts = new Vector();
	public int width = 0;
	private boolean loaded = false;
	
	public int alignment = Graphics.LEFT;
	

	


	public WrappedFont(int imgId, String path) {
		variables = new StringBuffer[0x0a];
		for (int i = 0; i < variables.length; i++) {
			variables[i] = new StringBuffer();
		}
		DataInputStream in = null;
		try {
			GameCanvas.loadImage(imgId);
			this.image = GameCanvas.images[imgId];
			int imgWidth = this.image.getWidth();
			InputStream res = this.getClass().getResourceAsStream(path);
			if (res == null)
				throw new IOException();
			in = new DataInputStream(res);
			in.readByte();
			this.glyphCount = in.readByte() & 0x0ff;
			this.lineHeight = in.readByte() & 0x0ff;
			this.newlineGlyph = in.readByte();
			this.hyphenGlyph = in.readByte();
			this.letterSpacing = in.readByte();
			// five extra slots for the layout characters appended to the glyph string
			this.glyphCount += 0x05;
			this.glyphOffsetX = new short[this.glyphCount];
			this.glyphOffsetY = new short[this.glyphCount];
			this.glyphAdvance = new byte[this.glyphCount];
			int i;
			for (i = 0; i < (this.glyphCount - 0x05); i++) {
				this.glyphAdvance[i] = in.readByte();
				this.glyphOffsetX[i] = in.readShort();
				// wrap the linear offset into rows of the font image
				while (this.glyphOffsetX[i] >= imgWidth) {
					this.glyphOffsetX[i] -= imgWidth;
					this.glyphOffsetY[i] += this.lineHeight;
				}
			}
			for (int idx = 0; idx < 0x05; idx++) {
				this.glyphAdvance[i + idx] = 0;
				this.glyphOffsetX[i + idx] = -1;
				this.glyphOffsetY[i + idx] = -1;
			}
			this.glyphAdvance[i++] = (byte) this.newlineGlyph;
			this.glyphAdvance[++i] = (byte) this.hyphenGlyph;
		}
		catch (IOException e) {
		}
		finally {
			try {
				if (in != null) {
					in.close();
					System.gc();
				}
			} catch (IOException e) {
			}
		}
		this.width = GameCanvas.screenWidth;
	}

	public final void loadStrings(String path) {
		DataInputStream in = null;
		this.strings = null;
		try {
			InputStream res = this.getClass().getResourceAsStream(path);
			if (res == null)
				throw new IOException();
			in = new DataInputStream(res);
			short strCount = in.readShort();
			this.strings = new String[strCount];
			this.needsExpansion = new boolean[strCount];
			for (int i = 0; i < strCount; i++) {
				this.strings[i] = in.readUTF();
				scratch.setLength(0);
				this.needsExpansion[i] = expandVariables(scratch.append(this.strings[i]));
			}
			selectString(113);
		}
		catch (IOException e) {
		}
		finally {
			try {
				if (in != null) {
					in.close();
					System.gc();
				}
			} catch (IOException e) {
			}
		}
		this.loaded = true;
	}

	private void selectString(int index) {
		this.currentIndex = index;
		scratch.setLength(0);
		scratch.append(this.strings[this.currentIndex]);
		scratch.append(' ').append('\u200B').append('\u00A0').append('\n').append('\u00AD');
		this.glyphChars = scratch.toString();
		int softHyphenPos = this.glyphChars.indexOf('\u00AD');
		int hyphenPos = this.glyphChars.indexOf('-');
		if (softHyphenPos < 0 || hyphenPos < 0)
			return;
		// the soft hyphen is drawn with the glyph of the regular hyphen
		this.glyphAdvance[softHyphenPos] = this.glyphAdvance[hyphenPos];
		this.glyphOffsetX[softHyphenPos] = this.glyphOffsetX[hyphenPos];
		this.glyphOffsetY[softHyphenPos] = this.glyphOffsetY[hyphenPos];
	}

	public final void copyFrom(WrappedFont other, int index) {
		this.strings = other.strings;
		this.needsExpansion = other.needsExpansion;
		loaded = true;
		selectString(index);
	}

	public final String getString(int index) {
		if (!loaded)
			return null;
		return strings[index];
	}

	public final void setVariable(int index, String value) {
		variables[index].setLength(0x00);
		variables[index].append(value);
	}
	
	private boolean expandVariables(StringBuffer buffer) {
		boolean hasVariable = false;
		for (int idx = 0; idx < buffer.length(); idx++) {
			char c = buffer.charAt(idx);
			if(c == '\u0001'){
				if((idx + 1) >= buffer.length()){
					buffer.deleteCharAt(idx);
					break;
				}
				char varId = buffer.charAt(idx + 1);
				buffer.delete(idx, idx + 2);
				if(varId < 0x0a){
					buffer.insert(idx, variables[varId].toString());
					idx += variables[varId].length();
				}
				// the loop's step lands on the character after the value, or after a bad marker
				idx--;
				hasVariable = true;
			}
		}
		return hasVariable;
	}
	
	// buf[3] holds the break type: 0 space, 1 word, 3 soft hyphen, 4 newline, 5 end of text
	private void layoutLine(int[] result, int maxWidth, StringBuffer text, int startPos) {
		if (maxWidth <= 0)
			maxWidth = 0x7FFFFFFF;
		int[] buf = new int[4];
		int slackDelta = 0;
		int prevSlack = 0;
		int measureCount = 0;
		int prevSlackRef = -1;
		int wordStart = startPos;
		int lineWidth = 0;
		int trailingExtent = 0;
		int scanPos = startPos;
		while (scanPos < text.length()) {
			if (scanPos < 0)
				break;
			int clampedWidth = maxWidth;
			if (maxWidth <= 0)
				clampedWidth = 0x7FFFFFFF;
			buf[3] = 0;
			int visWid = 0;
			int charCount = 0;
			int lastVisWid = 0;
			int iter = scanPos;
			while(true) {
				if (iter < text.length()) {
					lastVisWid = visWid;
					if (charCount > 0)
						visWid += letterSpacing;
					charCount++;
					char ch = text.charAt(iter);
					int glyphIdx = this.glyphChars.indexOf(ch);
					if (glyphIdx >= 0)
						visWid += this.glyphAdvance[glyphIdx];
					else {
						iter++;
						continue;
					}
					if (ch == '\n')
						buf[3] = 0x04;
					else if (" \u200b".indexOf(ch) >= 0) {
						buf[3] = 0x00;
					}
					else if ("".indexOf(ch) >= 0) {
						buf[3] = 0x01;
					}
					else if ("".indexOf(ch) >= 0)
						buf[3] = 0x02;
					else if ("\u00AD".indexOf(ch) >= 0)
						buf[3] = 0x03;
					else if (visWid > clampedWidth) {
						if (visWid <= clampedWidth) {
							iter++;
							continue;
						}
						if (iter > scanPos) {
							iter--;
							visWid -= this.glyphAdvance[glyphIdx];
							if (charCount > 0)
								visWid -= this.letterSpacing;
						}
						else
							buf[3] = 0x01;
					}
					else {
						buf[3] = 0x01;
						iter++;
						continue;
					}
				}
				break;
			}
			buf[0] = iter;
			buf[1] = visWid;
			buf[2] = lastVisWid;
			if (iter == text.length()) {
				buf[3] = 0x05;
				buf[2] = visWid;
			}
			measureCount++;
			iter = buf[0];
			charCount = buf[3];
			// skip leading spaces of the line
			if (iter == wordStart && charCount == 0) {
				scanPos++;
				wordStart++;
				continue;
			}
			int wordEnd = buf[1];
			int wordVisibleEnd = buf[2];
			int combinedWidth = lineWidth + wordEnd + slackDelta;
			int visibleWidth = lineWidth + wordVisibleEnd + slackDelta;
			int trailingSlack = wordEnd - wordVisibleEnd;
			if (lineWidth > 0) {
				combinedWidth += this.letterSpacing;
				visibleWidth += this.letterSpacing;
			}
			if (charCount == 0x04) {
				if (visibleWidth <= maxWidth) {
					scanPos = iter + 1;
					lineWidth = visibleWidth;
				}
				slackDelta = 0;
				prevSlack = 0;
				break;
			}
			else if (charCount == 0x00) {
				if (combinedWidth > maxWidth) {
					if (visibleWidth <= maxWidth || measureCount == 1) {
						scanPos = iter + 1;
						lineWidth = visibleWidth;
						slackDelta = 0;
						prevSlack = 0;
					}
					break;
				}
				else
				{
					if (prevSlackRef == 0x00 && iter == scanPos)
						prevSlack += trailingSlack;
					else
						prevSlack = trailingSlack;
					scanPos = iter + 1;
					lineWidth = combinedWidth;
					slackDelta = 0;
				}
			}
			else if (charCount == 0x01) {
				if (combinedWidth > maxWidth && measureCount != 1)
					break;
				scanPos = iter + 1;
				lineWidth = combinedWidth;
				slackDelta = 0;
				prevSlack = 0;
			}
			else if (charCount == 0x02) {
				if (combinedWidth > maxWidth) {
					if (visibleWidth <= maxWidth || measureCount == 1) {
						lineWidth = visibleWidth;
						scanPos = iter + 1;
						slackDelta = 0;
						prevSlack = 0;
					}
					break;
				}
				else {
					scanPos = iter + 1;
					lineWidth = combinedWidth;
					slackDelta = 0;
					prevSlack = 0;
				}
			}
			else if (charCount == 0x03) {
				if (combinedWidth > maxWidth && measureCount != 1)
					break;
				scanPos = iter + 1;
				lineWidth = combinedWidth;
				slackDelta -= trailingSlack;
				prevSlack = 0;
			}
			else if (charCount == 0x05) {
				if (visibleWidth <= maxWidth || measureCount == 1) {
					lineWidth = visibleWidth;
					scanPos = iter;
					slackDelta = 0;
					prevSlack = 0;
				}
				break;
			}
			prevSlackRef = charCount;
			trailingExtent = trailingSlack;
		}
		if (prevSlackRef == 0x00)
			lineWidth -= prevSlack;
		result[4] = prevSlackRef;
		result[0] = wordStart;
		result[2] = scanPos;
		result[1] = scanPos;
		result[3] = lineWidth + slackDelta;
		if (prevSlackRef == 0x03)
			result[3] += trailingExtent;
	}

	private int findLineStart(StringBuffer text, int width, int pageLines, int pages, int startPos) {
		if (width <= 0)
			width = 0x7FFFFFFF;
		int[] buf = new int[5];
		int lineCount = 0;
		int targetLine = pageLines * pages;
		int pos = startPos;
		while(pos < text.length()) {
			char ch;
			if ((ch = text.charAt(pos)) == '\n') {
				if (pageLines > 1) {
					if ((lineCount % pageLines) == 0) {
						pos++;
					}
				}
			}
			if (lineCount == targetLine)
				return pos;
			this.layoutLine(buf, width, text, pos);
			pos = buf[2];
			lineCount++;
		}
		return -1;
	}

	public final int findLineEnd(int left, StringBuffer line, int page) {
		int nShowLineStart = 0;
		scratch.setLength(0x00);
		scratch.append(line.toString());
		expandVariables(scratch);
		int width = this.width - left;
		if ((this.alignment & Graphics.HCENTER) != 0)
			width <<= 1;
		return this.findLineStart(scratch, width, this.maxLines, page, nShowLineStart);
	}
	
	public final int[] getLineBreaks(int idx, int width, int pageLines, int startPos) {
		if (!loaded)
			return null;
		scratch.setLength(0);
		scratch.append(strings[idx]);
		if(needsExpansion[idx])
			expandVariables(scratch);
		return splitLines(scratch, width, 1, 0);
	}
	
	private int[] splitLines(StringBuffer text, int maxWidth, int pageLines, int startPos) {
		int lineCount = 0;
		int maxLines = Integer.MAX_VALUE;
		int width = maxWidth;
		if (width <= 0)
			width = 0x7FFFFFFF;
		int pos = startPos;
		this.lineStarts.removeAllElements();
		this.lineStarts.addElement(new Integer(pos));
		while(lineCount < maxLines) {
			pos = this.findLineStart(text, width, pageLines, 1, pos);
			if(pos < 0)
				break;
			this.lineStarts.addElement(new Integer(pos));
			lineCount++;
		}
		// first element is the number of line starts that follow
		int[] lines = new int[this.lineStarts.size() + 1];
		lines[0] = this.lineStarts.size();
		for(int idx = 0; idx < this.lineStarts.size(); idx++)
			lines[idx + 1] = ((Integer) this.lineStarts.elementAt(idx)).intValue();
		this.lineStarts.removeAllElements();
		return lines;
	}
	
	private void drawWrapped(Graphics g, int x, int y, int width, StringBuffer text, int nShowLineStart) {
		if ((this.alignment & Graphics.HCENTER) != 0)
			this.drawLineRange(g, x, y, width, text, nShowLineStart, null);
		else
			this.drawLineRange(g, x, y, width, text, 0, this.splitLines(text, width, 1, nShowLineStart));
	}
	
	private void drawLineRange(Graphics g, int lineStartX, int lineStartY, int width, StringBuffer text, int start, int[] lineBreaks){
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipW = g.getClipWidth();
		int prevClipH = g.getClipHeight();
		int maxWidth = width;
		if (width <= 0)
			maxWidth = 0x7FFFFFFF;
		int[] curLine = new int[5];
		int curLineNo = start;
		int breakCount;
		if(lineBreaks == null) {
			breakCount = 0x7FFFFFFF;
			curLineNo = 0;
		}
		else {
			breakCount = lineBreaks[0];
		}
		int drawStart = start;
		int drawY = lineStartY;
		while((curLineNo - (lineBreaks == null ? 0 : start)) < breakCount && (curLineNo - (lineBreaks == null ? 0 : start)) < maxLines) {
			if(lineBreaks == null){
				if(drawStart < text.length()) {
					char ch = text.charAt(drawStart);
					if(ch == '\n') {
						if(curLineNo == 0)
							drawStart += 1;
					}
				}
			}
			int bufStart;
			int bufEnd;
			if(lineBreaks == null) {
				this.layoutLine(curLine, maxWidth, text, drawStart);
				drawStart = curLine[2];
				bufStart = curLine[0];
				bufEnd = curLine[1];
			}
			else {
				bufStart = lineBreaks[curLineNo + 1];
				bufEnd = ((curLineNo + 1) < breakCount) ? lineBreaks[(curLineNo + 1) + 1] : text.length();
			}
			int curX = lineStartX;
			if (lineBreaks == null) {
				if ((this.alignment & Graphics.HCENTER) != 0)
					curX -= (curLine[3] >> 1);
			}
			for (int i = bufStart; i < bufEnd; i++) {
				char ch = text.charAt(i);
				int glyphIdx = this.glyphChars.indexOf(ch);
				if (glyphIdx >= 0) {
					if ((this.glyphAdvance[glyphIdx] > 0) && ((this.glyphOffsetX[glyphIdx] >= 0)
							|| (this.glyphOffsetY[glyphIdx] >= 0))) {
						// a soft hyphen is only drawn at the end of a line
						if ("\u00AD".indexOf(text.charAt(i)) < 0 || i == (bufEnd - 1)) {
							g.setClip(curX, drawY, this.glyphAdvance[glyphIdx], this.lineHeight);
							g.drawImage(this.image, curX - this.glyphOffsetX[glyphIdx],
									drawY - this.glyphOffsetY[glyphIdx], Graphics.LEFT | Graphics.TOP);
							curX += this.glyphAdvance[glyphIdx] + this.letterSpacing;
						}
					} else
						curX += this.glyphAdvance[glyphIdx] + this.letterSpacing;
				}
			}
			drawY += this.lineHeight;
			curLineNo++;
		}
		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}
	
	public final void drawString(Graphics g, int x, int y, int idx) {
		int lineEndX = 0;
		int width = this.width - x;
		if ((this.alignment & Graphics.HCENTER) != 0)
			width <<= 1;
		if (!loaded)
			return;
		scratch.setLength(0x00);
		scratch.append(this.strings[idx]);
		if(needsExpansion[idx])
			expandVariables(scratch);
		drawWrapped(g, x, y, width, scratch, lineEndX);
	}

	public final void drawTitle(Graphics g, int x, int y, int idx, int nShowLineStart) {
		if (!loaded)
			return;
		scratch.setLength(0x00);
		scratch.append(this.strings[idx]);
		if(needsExpansion[idx])
			expandVariables(scratch);
		int realWidth = this.width - x;
		if ((this.alignment & Graphics.HCENTER) != 0)
			realWidth <<= 1;
		drawWrapped(g, x, y, realWidth, scratch, nShowLineStart);
	}

	public final void drawText(Graphics g, int x, int y, StringBuffer buffer) {
		scratch.setLength(0x00);
		scratch.append(buffer.toString());
		expandVariables(scratch);
		int realWidth = this.width - x;
		if ((this.alignment & Graphics.HCENTER) != 0)
			realWidth <<= 1;
		drawWrapped(g, x, y, realWidth, scratch, 0);
	}

	public final void drawTextAt(Graphics g, int x, int y, StringBuffer buffer, int nShowLineStart) {
		scratch.setLength(0x00);
		scratch.append(buffer.toString());
		expandVariables(scratch);
		int realWidth = this.width - x;
		if ((this.alignment & Graphics.HCENTER) != 0)
			realWidth <<= 1;
		drawWrapped(g, x, y, realWidth, scratch, nShowLineStart);
	}

	public final int measureString(int idx) {
		if (!loaded)
			return 0;
		scratch.setLength(0);
		scratch.append(strings[idx]);
		if(needsExpansion[idx])
			expandVariables(scratch);
		return measureWidth(scratch);
	}
	
	public final int measureText(String s){
		scratch.setLength(0);
		scratch.append(s);
		return measureWidth(scratch);
	}

	public final int measureWidth(StringBuffer buffer) {
		int[] tmp = new int[0x05];
		layoutLine(tmp, 0, buffer, 0);
		return tmp[3];
	}

}
