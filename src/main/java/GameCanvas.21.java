import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   private static boolean initialized;
   private static int state;
   private static boolean paused;
   private static Actor activeActor;
   static Actor[] actors;
   static Actor[] actorPool;

   private static int carryCount;

   private static int difficulty;
   static byte[] mapData;
   private static Position[] hudSprites;
   private static short[] colorData;
   static short[][][] frameTables;
   static final String[] texts;
   private static byte[][] compressedBlocks;
   private static short[][] rowData;

   private static byte[] digits;
   private static byte[] digitChars;
   private static int lastCols;
   private static int colCount;
   private static byte curLayout;
   private static byte curStyle;
   private static byte curArg;
   private static int lineSpacing;
   /**
    * Per-line buffers indexed by carryIndex: break offset, width and tallest font of each line.
    */
   private static int[] breakPos;
   private static int[] lineWidth;
   private static byte[] lineIndex;
   private static int carryIndex;
   /**
    * Per-page buffers indexed by page: end offset, first line, height, widest line, and starting
    * argument, font and style. Entry page + 1 marks where page ends.
    */
   private static int[] pageEnd;
   private static int[] pageCarry;
   private static int[] frameIndex;
   private static int[] pageWidth;
   private static byte[] argBytes;
   private static byte[] argTypes;
   private static byte[] argFlags;
   private static byte opcode;
   private static int[] argValues;
   private static int[] bounds;
   private static int activeSlot;

   // Reads a string table: an entry count, the end offset of each entry, then the packed text.
   private static void loadTable(int table, byte[] data) {
      int offset = 0;
      int count = readInt(data, offset);
      offset += 4;
      rowData[table] = new short[count];

      for(int i = 0; i < count; ++i) {
         rowData[table][i] = (short)readInt(data, offset);
         offset += 4;
      }

      // The block size is the last end offset, so count must be at least 1. Offsets are stored as
      // shorts and read back unsigned, allowing up to 65535 bytes.
      compressedBlocks[table] = new byte[rowData[table][count - 1]];

      for(int i = 0; i < compressedBlocks[table].length; ++i) {
         compressedBlocks[table][i] = data[offset++];
      }

   }

   private static void clearTable(int table) {
      rowData[table] = null;
      compressedBlocks[table] = null;
   }

   // Start offset of an entry, or -1 if the table or entry is missing.
   private static int getCharOffset(int table, int index) {
      // Entry 0 starts at 0; any other entry starts where the previous one ends. Only tables 0 to
      // 29 are accepted.
      return table >= 0 && table < 30 && compressedBlocks[table] != null && rowData[table] != null && index >= 0 && index < rowData[table].length ? (index == 0 ? 0 : rowData[table][index - 1] & '\uffff') : -1;
   }

   // Bytes from the given offset to the end of the entry, or -1.
   private static int getRemainder(int table, int index, int offset) {
      return table >= 0 && table < 30 && compressedBlocks[table] != null && rowData[table] != null && index >= 0 && index < rowData[table].length && offset >= 0 ? (rowData[table][index] & '\uffff') - offset : -1;
   }

   private static void setArg(int slot, int value) {
      // Only slots 0 to 9 are stored; other slots are ignored.
      if(slot < 10) {
         argValues[slot] = value;
      }

   }

   // Draws one page of a text entry; returns true when that page is the last one.
   private static boolean paintLines(Graphics graphics, Sprite[] fonts, Sprite icons, int table, int index, int font, int x, int y, int width, int height, int page, int flags) {
      // The layout is cached per table and entry. A different entry resets the line and page
      // counters, which discards the old layout.
      if(table != lastCols || index != colCount) {
         opcode = 0;
         carryIndex = 0;
         lastCols = table;
         colCount = index;
         curLayout = (byte)font;
         lineSpacing = fonts[font].getLineHeight();
         curStyle = 0;
         curArg = 0;
      }

      int start = getCharOffset(table, index);
      int length = getRemainder(table, index, start);
      byte[] text = compressedBlocks[table];
      int left = x;
      Sprite.prepare(graphics);
      // Pages below opcode are already laid out. Only a later page triggers layout, which resumes
      // just after the last line laid out, using the font and argument state left by the previous
      // run.
      if(page >= opcode) {
         int from;
         if(opcode == 0) {
            from = start;
         } else {
            from = breakPos[pageCarry[opcode]] + 1;
         }

         layoutText(fonts, icons, text, from, opcode == 0 ? length : start + length - from, width, height, page);
      }

      if((flags & 16) == 0) {
         if((flags & 32) != 0) {
            // Bit 16 keeps the text at the top, and bit 32 aligns the page to the bottom;
            // otherwise it is centered. A 100-pixel box with a 40-pixel page moves y down by 30.
            y += height - frameIndex[page];
         } else {
            y += height - frameIndex[page] >> 1;
         }
      }

      // The page's own starting argument index and font are used for drawing and then restored,
      // because a later layout run continues from the values layoutText left.
      byte savedArg = curArg;
      curArg = argBytes[page];
      byte savedLayout = curLayout;
      curLayout = argTypes[page];
      int lastLine = pageCarry[page + 1];
      activeSlot = 0;

      for(int line = pageCarry[page]; line < lastLine; ++line) {
         ++activeSlot;
         // Bit 8 right-aligns each line and bit 1 centers it.
         if((flags & 8) != 0) {
            x = left + width - lineWidth[line];
         } else if((flags & 1) != 0) {
            x = left + (width - lineWidth[line] >> 1);
         }

         int lineStart = line == 0 ? start : breakPos[line - 1] + 1;
         int lineHeight = getAdvance(fonts[lineIndex[line]]);
         // Smaller fonts are pushed down so every glyph on the line shares the bottom of its
         // tallest font.
         measureText(fonts, icons, text, lineStart, breakPos[line] - lineStart, x, y + (lineHeight - getAdvance(fonts[curLayout])));
         if(line < lastLine - 1) {
            y += lineSpacing + lineHeight;
         }
      }

      curArg = savedArg;
      curLayout = savedLayout;
      // True only when this page ends exactly at the end of the entry.
      if(pageEnd[page + 1] == start + length) {
         return true;
      } else {
         return false;
      }
   }

   // Splits text into lines and pages. Markup: %n number argument, %i image, %f font,
   // %p style, %j page break, %% percent sign; a written \n also ends a line.
   // Stops once the requested page is complete and returns the offset reached.
   private static int layoutText(Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int maxWidth, int maxHeight, int page) {
      int end = start + length;
      int lastSpace = 0;
      int widthAtSpace = 0;
      byte fontAtSpace = 0;
      byte argAtSpace = 0;
      byte lineLayout = curLayout;
      byte lineStyle = curStyle;
      byte lineArg = curArg;
      boolean lineDone = false;
      boolean firstLine = false;
      int advance = getAdvance(fonts[curLayout]);
      if(carryIndex == 0) {
         lineWidth[0] = 0;
         pageEnd[0] = 0;
         pageCarry[0] = 0;
         argTypes[0] = lineLayout;
         argBytes[0] = 0;
         lineIndex[0] = lineLayout;
         argFlags[0] = lineStyle;
         firstLine = true;
      }

      int pos = start;

      while(pos < end) {
         int ch = readChar(text, pos);
         if(ch > 32) {
            if(ch == 37) {
               ++pos;
               ch = text[pos] & 255;

               int count = -1;
               while(ch >= 48 && ch <= 57) {
                  if(count < 0) {
                     count = 0;
                  }

                  count = 10 * count + (ch - 48);
                  ++pos;
                  ch = text[pos] & 255;
               }

               // padded numbers reserve the width of a '0' per digit
               for(int i = 0; i < count; ++i) {
                  int glyph = Sprite.charMap[48] & 255;
                  int frame = fonts[curLayout].glyphIndex[glyph] & 255;
                  lineWidth[carryIndex] += getCharWidth(fonts[curLayout], frame) - fonts[curLayout].offsets[glyph] + fonts[curLayout].offsets[0];
               }

               // An unpadded number is measured from the current argument's digits. A padded one
               // was already counted above. Both consume one argument.
               if(ch == 110) {
                  if(count == -1) {
                     int digitCount = formatNumber(argValues[curArg], 10, -1);

                     for(int i = 0; i < digitCount; ++i) {
                        int glyph = Sprite.charMap[digits[i]] & 255;
                        int frame = fonts[curLayout].glyphIndex[glyph] & 255;
                        lineWidth[carryIndex] += getCharWidth(fonts[curLayout], frame) - fonts[curLayout].offsets[glyph] + fonts[curLayout].offsets[0];
                     }
                  }

                  ++curArg;
               } else if(ch == 105) {
                  int image;
                  // Digits right after %i pick the image. Without them the next argument supplies
                  // it and is consumed.
                  if(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     ++pos;

                     for(image = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; image = 10 * image + (text[pos] - 48)) {
                        ++pos;
                     }
                  } else {
                     image = argValues[curArg];
                     ++curArg;
                  }

                  if(icons != null && image < icons.images.length) {
                     int[] rect = getImageBounds(icons, image);
                     lineWidth[carryIndex] += rect[2] - rect[0] + fonts[curLayout].offsets[0];
                  }
               } else if(ch == 102) {
                  ++pos;

                  int newFont;
                  for(newFont = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; newFont = 10 * newFont + (text[pos] - 48)) {
                     ++pos;
                  }

                  if(newFont < fonts.length) {
                     advance = getAdvance(fonts[newFont]);
                     // The line's recorded font is the tallest one used on it, which sets its
                     // height.
                     if(advance > getAdvance(fonts[lineIndex[carryIndex]])) {
                        lineIndex[carryIndex] = (byte)newFont;
                     }

                     curLayout = (byte)newFont;
                     curStyle = 0;
                  }
               } else if(ch == 112) {
                  ++pos;

                  int style;
                  for(style = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; style = 10 * style + (text[pos] - 48)) {
                     ++pos;
                  }

                  if(style < fonts[curLayout].styleCount) {
                     curStyle = (byte)style;
                  }
               } else if(ch == 106) {
                  // %j closes both the line and the page. The next page records the font, style
                  // and argument index in effect here.
                  ++pos;
                  breakPos[carryIndex] = pos;
                  lineWidth[carryIndex] = widthAtSpace;
                  lineIndex[carryIndex] = fontAtSpace;
                  curArg = argAtSpace;
                  lineWidth[carryIndex] -= fonts[curLayout].offsets[0];
                  if(firstLine) {
                     frameIndex[opcode] = fonts[lineIndex[carryIndex]].widths[0] & 255;
                  } else {
                     frameIndex[opcode] += lineSpacing + (fonts[lineIndex[carryIndex]].widths[0] & 255);
                  }

                  growPageBuffer();
                  pageEnd[opcode] = breakPos[carryIndex] + 1;
                  pageCarry[opcode] = carryIndex + 1;
                  argBytes[opcode] = curArg;
                  argTypes[opcode] = curLayout;
                  argFlags[opcode] = curStyle;
                  firstLine = true;
                  if(pos < end - 1) {
                     growCarryBuffer();
                     lineWidth[carryIndex] = 0;
                     lineIndex[carryIndex] = curLayout;
                     lastSpace = 0;
                  }

                  if(page < opcode) {
                     return pos;
                  }

                  lineLayout = curLayout;
                  lineStyle = curStyle;
                  lineArg = curArg;
               } else if(ch == 37) {
                  int glyph = Sprite.charMap[ch] & 255;
                  int frame = fonts[curLayout].glyphIndex[glyph] & 255;
                  lineWidth[carryIndex] += getCharWidth(fonts[curLayout], frame) - fonts[curLayout].offsets[glyph] + fonts[curLayout].offsets[0];
               }
            } else if(ch == 92 && (text[pos + 1] & 255) == 110) {
               ++pos;
               breakPos[carryIndex] = pos;
               lineDone = true;
            } else {
               int glyph = Sprite.charMap[ch] & 255;
               int frame = fonts[curLayout].glyphIndex[glyph] & 255;
               lineWidth[carryIndex] += getCharWidth(fonts[curLayout], frame) - fonts[curLayout].offsets[glyph] + fonts[curLayout].offsets[0];
            }

            // too wide: wrap back at the last space
            if(lineWidth[carryIndex] > maxWidth && lastSpace > 0) {
               breakPos[carryIndex] = lastSpace;
               lineWidth[carryIndex] = widthAtSpace;
               lineIndex[carryIndex] = fontAtSpace;
               curArg = argAtSpace;
               pos = lastSpace;
               lineDone = true;
            }
         } else if(ch == 32) {
            // The width, font and argument index are saved here for the roll-back if the line
            // overflows.
            lastSpace = pos;
            widthAtSpace = lineWidth[carryIndex];
            fontAtSpace = lineIndex[carryIndex];
            argAtSpace = curArg;
            lineWidth[carryIndex] += getCharWidth(fonts[curLayout], 0) + fonts[curLayout].offsets[0];
         } else if(ch == 10) {
            breakPos[carryIndex] = pos;
            lineDone = true;
         }

         // The line closes when the next character would be the entry's final byte, so the last
         // line ends at end even without a newline.
         if(pos + charLength(text, pos) == end - 1) {
            breakPos[carryIndex] = end;
            lineDone = true;
         }

         if(lineDone) {
            // Every glyph added the spacing offsets[0]. The trailing one is removed so the width
            // ends at the last glyph.
            lineWidth[carryIndex] -= fonts[curLayout].offsets[0];
            if(firstLine) {
               frameIndex[opcode] = advance;
               pageWidth[opcode] = lineWidth[carryIndex];
               firstLine = false;
            } else {
               int step = lineSpacing + advance;
               frameIndex[opcode] += step;
               // A line that does not fit starts a new page. Its height is taken back, and the new
               // page begins at this line. It records the font, style and argument index captured
               // when the line began, so drawing can start there.
               if(frameIndex[opcode] > maxHeight) {
                  frameIndex[opcode] -= step;
                  growPageBuffer();
                  pageEnd[opcode] = breakPos[carryIndex - 1] + 1;
                  pageCarry[opcode] = carryIndex;
                  frameIndex[opcode] = advance;
                  pageWidth[opcode] = lineWidth[carryIndex];
                  argBytes[opcode] = lineArg;
                  argTypes[opcode] = lineLayout;
                  argFlags[opcode] = lineStyle;
               } else if(lineWidth[carryIndex] > pageWidth[opcode]) {
                  pageWidth[opcode] = lineWidth[carryIndex];
               }
            }

            if(pos + charLength(text, pos) < end - 1) {
               growCarryBuffer();
               lineWidth[carryIndex] = 0;
               lineIndex[carryIndex] = curLayout;
               lastSpace = 0;
            }

            // Layout stops once the requested page is complete. paintLines resumes from the saved
            // state when a later page is asked for.
            if(page < opcode) {
               return pos;
            }

            lineLayout = curLayout;
            lineStyle = curStyle;
            lineArg = curArg;
            lineDone = false;
         }

         pos = pos + charLength(text, pos);
         ++pos;
      }

      growPageBuffer();
      pageEnd[opcode] = end;
      pageCarry[opcode] = carryIndex + 1;
      return start + length;
   }

   // Draws one line of text and stores its bounds.
   private static void measureText(Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int x, int y) {
      int penX = x;
      int penY = y - fonts[curLayout].origins[0];
      int advance = getAdvance(fonts[curLayout]);
      int end = start + length;

      for(int pos = start; pos < end; pos = pos + charLength(text, pos), ++pos) {
         int ch = readChar(text, pos);
         if(ch > 32) {
            if(ch == 37) {
               ++pos;
               ch = text[pos] & 255;
               int count = -1;

               while(ch >= 48 && ch <= 57) {
                  if(count < 0) {
                     count = 0;
                  }

                  count = 10 * count + (ch - 48);
                  ++pos;
                  ch = text[pos] & 255;
               }

               if(ch == 110) {
                  int digitCount = formatNumber(argValues[curArg], 10, count);

                  // leading zeros of a padded number keep their space but are not drawn
                  for(int i = 0; i < digitCount; ++i) {
                     if(digits[i] != 48) {
                        count = 0;
                     }

                     int glyph = Sprite.charMap[digits[i]] & 255;
                     int frame = fonts[curLayout].glyphIndex[glyph] & 255;
                     // With value 42 and count 4 the digits are 0042. Both zeros are skipped, then
                     // the 4 resets count to 0 so the rest are drawn. A zero value still draws its
                     // last digit, because count reaches 1.
                     if(count <= 1) {
                        fonts[curLayout].drawChar(0, glyph, penX, penY, 0);
                     }

                     penX += getCharWidth(fonts[curLayout], frame) - fonts[curLayout].offsets[glyph] + fonts[curLayout].offsets[0];
                     --count;
                  }

                  ++curArg;
               } else if(ch == 105) {
                  int image;
                  if(pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     ++pos;

                     for(image = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; image = 10 * image + (text[pos] - 48)) {
                        ++pos;
                     }
                  } else {
                     image = argValues[curArg];
                     ++curArg;
                  }

                  if(icons != null && image < icons.images.length) {
                     icons.drawImage(image, penX, penY, 0);
                     int[] rect = getImageBounds(icons, image);
                     penX += rect[2] - rect[0] + fonts[curLayout].offsets[0];
                  }
               } else if(ch == 102) {
                  ++pos;

                  int newFont;
                  for(newFont = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; newFont = 10 * newFont + (text[pos] - 48)) {
                     ++pos;
                  }

                  if(newFont < fonts.length) {
                     // The pen moves by the difference in height, so a smaller font sits on the
                     // same bottom line as the previous one.
                     penY += advance - getAdvance(fonts[newFont]);
                     curLayout = (byte)newFont;
                     fonts[newFont].setStyle(0);
                  }

                  advance = getAdvance(fonts[curLayout]);
               } else if(ch == 112) {
                  ++pos;

                  int style;
                  for(style = text[pos] - 48; pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57; style = 10 * style + (text[pos] - 48)) {
                     ++pos;
                  }

                  if(style < fonts[curLayout].styleCount) {
                     fonts[curLayout].setStyle(style);
                  }
               } else if(ch == 106) {
                  ++pos;
               } else if(ch == 37) {
                  int glyph = Sprite.charMap[ch] & 255;
                  int frame = fonts[curLayout].glyphIndex[glyph] & 255;
                  fonts[curLayout].drawChar(0, glyph, penX, penY, 0);
                  penX += getCharWidth(fonts[curLayout], frame) - fonts[curLayout].offsets[glyph] + fonts[curLayout].offsets[0];
               }
            } else if(ch == 92 && (text[pos + 1] & 255) == 110) {
               penX = x;
               ++pos;
            } else {
               int glyph = Sprite.charMap[ch] & 255;
               int frame = fonts[curLayout].glyphIndex[glyph] & 255;
               fonts[curLayout].drawChar(0, glyph, penX, penY, 0);
               penX += getCharWidth(fonts[curLayout], frame) - fonts[curLayout].offsets[glyph] + fonts[curLayout].offsets[0];
            }
         } else if(ch == 32 || ch == 10) {
            penX += getCharWidth(fonts[curLayout], 0) + fonts[curLayout].offsets[0];
         }
      }

      // bounds holds the left, top, right and bottom of the line just drawn.
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = penX;
      bounds[3] = y + getAdvance(fonts[lineIndex[carryIndex]]);
   }

   private static void drawText(Graphics graphics, Sprite[] fonts, Sprite icons, int table, int index, int font, int x, int y, int flags) {
      int start = getCharOffset(table, index);
      int length = getRemainder(table, index, start);
      carryIndex = 0;
      curArg = 0;
      curLayout = 0;
      opcode = 0;
      lastCols = table;
      colCount = index;
      lineSpacing = fonts[0].getLineHeight();
      curStyle = 0;
      // forces the next paged call to lay its text out again
      lastCols = -1;
      byte[] text = compressedBlocks[table];
      Sprite.prepare(graphics);
      // Mask 43 covers bits 1, 2, 8 and 32, the only flags that need the text size.
      if((flags & 43) != 0) {
         // lay the text out once to learn its size for alignment
         layoutText(fonts, icons, text, start, length, 640, 360, 0);
         curArg = 0;
         if((flags & 8) != 0) {
            // Alignment uses the width of the last line laid out.
            x -= lineWidth[carryIndex];
         } else if((flags & 1) != 0) {
            x -= lineWidth[carryIndex] >> 1;
         }

         if((flags & 32) != 0) {
            y -= getAdvance(fonts[curLayout]);
         } else if((flags & 2) != 0) {
            y -= getAdvance(fonts[curLayout]) >> 1;
         }
      }

      measureText(fonts, icons, text, start, length, x, y);
   }

   private static void growCarryBuffer() {
      // The three per-line arrays grow together by 100 entries and must keep the same length.
      ++carryIndex;
      int length = breakPos.length;
      if(carryIndex >= length) {
         (new StringBuffer()).append("STR TOOLS WARNING: carry buffer is too small, change to ").append(length + 100).toString();
         int[][] grown = new int[2][length + 100];
         byte[] grownFonts = new byte[length + 100];

         for(int i = 0; i < length; ++i) {
            grown[0][i] = breakPos[i];
            grown[1][i] = lineWidth[i];
            grownFonts[i] = lineIndex[i];
         }

         breakPos = null;
         lineWidth = null;
         lineIndex = null;
         breakPos = grown[0];
         lineWidth = grown[1];
         lineIndex = grownFonts;
      }

   }

   private static void growPageBuffer() {
      // opcode is a byte, so more than 127 pages would wrap it negative. All seven per-page arrays
      // grow together by 10 and must keep the same length.
      ++opcode;
      int length = pageEnd.length;
      if(opcode >= length) {
         (new StringBuffer()).append("STR TOOLS WARNING: page buffer is too small, change to: ").append(length + 10).toString();
         int[][] grown = new int[4][length + 10];
         byte[][] grownBytes = new byte[3][length + 10];

         for(int i = 0; i < length; ++i) {
            grown[0][i] = pageEnd[i];
            grown[1][i] = pageCarry[i];
            grown[2][i] = frameIndex[i];
            grown[3][i] = pageWidth[i];
            grownBytes[0][i] = argBytes[i];
            grownBytes[1][i] = argTypes[i];
            grownBytes[2][i] = argFlags[i];
         }

         pageEnd = null;
         pageCarry = null;
         frameIndex = null;
         pageWidth = null;
         argBytes = null;
         argTypes = null;
         argFlags = null;
         pageEnd = grown[0];
         pageCarry = grown[1];
         frameIndex = grown[2];
         pageWidth = grown[3];
         argBytes = grownBytes[0];
         argTypes = grownBytes[1];
         argFlags = grownBytes[2];
      }

   }

   private static int getCharWidth(Sprite font, int frame) {
      // Unsigned byte, 0 to 255.
      return font.advances[frame] & 255;
   }

   private static int getAdvance(Sprite font) {
      // widths[0] serves as the font's line height, 0 to 255.
      return font.widths[0] & 255;
   }

   // Writes the decimal digits of value into digits; a negative count means as many as needed.
   private static int formatNumber(int value, int radix, int count) {
      // Digit count: 305 gives 3, and 0 is forced to 1. A negative value gives 0, so nothing is
      // written.
      if(count < 0) {
         int rest = value;
         count = 0;
         while(rest >= 1) {
            rest /= 10;
            ++count;
         }

         if(value == 0) {
            count = 1;
         }
      }

      // Digits are written from the right. A fixed count keeps only the low digits, so 12345 with
      // count 3 yields the codes for 345, and 7 with count 3 yields those for 007.
      for(int i = count; i != 0; value /= 10) {
         digits[i - 1] = digitChars[value % 10];
         --i;
      }

      return count;
   }

   // Decodes a one- or two-byte character.
   private static int readChar(byte[] text, int pos) {
      // A lead byte of the form 110xxxxx contributes its low five bits and the next byte its low
      // six: 0xC3 0xA9 gives 3 * 64 + 41 = 233. Any other byte is read as its unsigned value.
      return (text[pos] & 224) == 192?(text[pos] & 31) << 6 | text[pos + 1] & '\u003f':text[pos] & 255;
   }

   // Extra bytes taken by the character at pos.
   private static int charLength(byte[] text, int pos) {
      return (text[pos] & 224) == 192?1:0;
   }

   static int toCellX(int value) {
      int origin = 0;
      if(activeActor != null) {
         // The active actor's position is fixed point with 14 fraction bits. Without an active
         // actor the origin is 0.
         origin = activeActor.pos.x >> 14;
      }

      if(value >= origin) {
         return (value - origin) / 16;
      } else {
         value -= origin;
         // Java division truncates toward zero, so a negative offset is scaled up by 2^14,
         // divided, then shifted back, which rounds down instead. An offset of -1 gives cell -1
         // and -17 gives -2, where -1 / 16 would give 0. Offsets below -131072 overflow the shift.
         int scaled = (value << 14) / 16;
         return scaled >> 14;
      }
   }

   static int toCellY(int value) {
      int origin = 0;
      if(activeActor != null) {
         origin = activeActor.pos.y >> 14;
      }

      if(value >= origin) {
         return (value - origin) / 16;
      } else {
         value -= origin;
         // Same rounding toward minus infinity as toCellX.
         int scaled = (value << 14) / 16;
         return scaled >> 14;
      }
   }

   static int toScreenX(int cell) {
      int origin = 0;
      if(activeActor != null) {
         origin = activeActor.pos.x >> 14;
      }

      // Inverse of toCellX for the cell's left edge: cell 3 with origin 100 gives 148.
      return origin + (cell << 4);
   }
}
