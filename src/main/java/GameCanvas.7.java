import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Positions are fixed point with 14 fraction bits, so ">> 14" gives whole pixels; tileMap and
 * animTable cells are 16 pixels on a side.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static final String[] labels;
   static short[][] tileMap;
   static short[][] animTable;
   private static short[] colorData;
   private static short[][][] mapData;
   private static int coins;
   static Actor[] actors2;
   private static Actor activeActor;
   private static Position[] hudSprites;
   private static int comboCount2;
   static int keyState2;
   public static int lastKeyCode;
   private static long frameTime;
   private static boolean paused;
   private static Image backBuffer3;
   private static int[] flags;
   private static int cursorRow;
   private static int[] scratchInts;
   private static int[] candidateRows;
   private static int[] freeSlots;
   private static boolean running;

   /**
    * Only kind 15 picks its bit from attrs[17], giving 64 for 1, 128 for 2 and 8 otherwise;
    * unlisted kinds share bit 8.
    */
   private static int getTypeFlag(Actor actor) {
      switch(actor.kind) {
      case 13:
         return 1024;
      case 15:
         if(actor.attrs[17] == 1) {
            return 64;
         } else {
            if(actor.attrs[17] == 2) {
               return 128;
            }

            return 8;
         }
      case 17:
         return 4096;
      case 63:
         return 2048;
      default:
         return 8;
      }
   }

   static void placeActor(Actor actor, boolean snap) {
      if(null != actor) {
         int typeFlag = getTypeFlag(actor);
         Actor previous = activeActor;
         // Cells are computed with no current hit set, and the previous one is put back at the
         // end, so callers keep their context.
         setCurrentHit(null);
         int cellX = toCellX(actor.pos.x >> 14);
         int cellY = toCellY(actor.pos.y >> 14);
         // Kind 16 sets no bits in animTable, but it can still be snapped below.
         if(actor.kind != 16) {
            for(int dx = 0; dx < actor.attrs[2]; ++dx) {
               for(int dy = 0; dy < actor.attrs[3]; ++dy) {
                  if(cellX + dx >= 0 && cellY + dy >= 0 && cellX + dx < animTable.length && cellY + dy < animTable[cellX + dx].length) {
                     animTable[cellX + dx][cellY + dy] = (short)(animTable[cellX + dx][cellY + dy] | typeFlag);
                  }
               }
            }
         }

         // A kind 15 actor with nonzero attrs[14] keeps its exact position when snap is asked for.
         if(snap && (actor.kind != 15 || actor.attrs[14] == 0)) {
            actor.pos.setX(toScreenX(cellX));
            actor.pos.setY(getPlayerOffset(cellY));
         }

         setCurrentHit(previous);
      }

   }

   /**
    * This clears the cells the actor covers now, so it undoes placeActor only if the position
    * hasn't changed since. Kind 16 is not exempt here. Bits are plain flags, not counts, so an
    * overlapping actor of the same type loses its bit too.
    */
   static void removeActor(Actor actor) {
      if(null != actor) {
         int typeFlag = getTypeFlag(actor);
         Actor previous = activeActor;
         setCurrentHit(null);
         int cellX = toCellX(actor.pos.x >> 14);
         int cellY = toCellY(actor.pos.y >> 14);

         for(int dx = 0; dx < actor.attrs[2]; ++dx) {
            for(int dy = 0; dy < actor.attrs[3]; ++dy) {
               if(cellX + dx >= 0 && cellY + dy >= 0 && cellX + dx < animTable.length && cellY + dy < animTable[cellX + dx].length) {
                  animTable[cellX + dx][cellY + dy] = (short)(animTable[cellX + dx][cellY + dy] & ~typeFlag);
               }
            }
         }

         setCurrentHit(previous);
      }

   }

   /**
    * Mode 0 sets bit 16 and mode 1 clears it, in tileMap and, where the linked actor matches the
    * cell, in animTable. Any other mode changes nothing.
    */
   static void markAreaBlocked(Actor actor, int mode) {
      // Clearing (mode 1) goes ahead even for an inactive actor. Setting needs an active one.
      if(null != actor && actor.kind == 5 && (mode == 1 || Actor.isActive(actor))) {
         int type = actor.attrs[3];
         int baseY = actor.pos.y >> 14;
         int areaWidth;
         int areaHeight;
         int top;
         if(actor.attrs[40] == 0) {
            areaWidth = getSizeFor(type, 31);
            areaHeight = getSizeFor(type, 32);
            top = baseY - (areaHeight >> 1) + getOffsetFor(type, 30);
         } else {
            areaWidth = getSizeFor(type, 33);
            areaHeight = getSizeFor(type, 34);
            top = baseY - areaHeight;
         }

         int left = (actor.pos.x >> 14) - (areaWidth >> 1);
         int linkedIndex = actor.attrs[44];
         int rowsLeft = areaHeight - 1;
         int py = top;

         // For areaHeight 40, rows are sampled at top, +16, +32 and +39, so the last row of the
         // area is always visited; columns step the same way.
         while(rowsLeft > -16) {
            int px = left;
            int columnsLeft = areaWidth - 1;

            while(columnsLeft > -16) {
               int tileX = px / 16;
               int tileY = py / 16;
               if(tileX < tileMap.length && tileX >= 0 && tileY < tileMap[tileX].length && tileY >= 0) {
                  switch(mode) {
                  case 0:
                     tileMap[tileX][tileY] = (short)(tileMap[tileX][tileY] | 16);
                     break;
                  case 1:
                     tileMap[tileX][tileY] = (short)(tileMap[tileX][tileY] & -17);
                  }
               }

               // A negative attrs[44] means no linked actor.
               if(linkedIndex >= 0) {
                  Actor linked = actors2[linkedIndex];
                  if(Actor.matchesCell(px, py, linked)) {
                     Actor previous = activeActor;
                     setCurrentHit(linked);
                     int cellX = toCellX(px);
                     int cellY = toCellY(py);
                     if(cellX < animTable.length && cellX >= 0 && cellY < animTable[cellX].length && cellY >= 0) {
                        switch(mode) {
                        case 0:
                           animTable[cellX][cellY] = (short)(animTable[cellX][cellY] | 16);
                           break;
                        case 1:
                           animTable[cellX][cellY] = (short)(animTable[cellX][cellY] & -17);
                        }
                     }

                     setCurrentHit(previous);
                  }
               }

               // a shorter last step keeps the far edge of the area covered
               if(columnsLeft > 0 && columnsLeft < 16) {
                  px += columnsLeft;
                  columnsLeft = 0;
               } else {
                  px += 16;
                  columnsLeft -= 16;
               }
            }

            if(rowsLeft > 0 && rowsLeft < 16) {
               py += rowsLeft;
               rowsLeft = 0;
            } else {
               py += 16;
               rowsLeft -= 16;
            }
         }
      }

   }

   static boolean isLineClear(int x, int y, int length, int offset, int direction, int mask) {
      return scanLineBlocked(x, y, length, offset, direction, mask, false);
   }

   /**
    * With requireAll, this is true only if every sample hits. Without it, any single hit is
    * enough. A zero or negative length takes no samples and returns requireAll. A direction with
    * neither axis bit returns false.
    */
   static boolean scanLineBlocked(int x, int y, int length, int offset, int direction, int mask, boolean requireAll) {
      int pos;
      if((direction & 16646) != 0) {
         // Samples step 15 and then 16: for x 5 and length 40 they fall at 5, 20 and 36.
         for(pos = x; pos < x + length; pos += pos == x?15:16) {
            boolean hit = checkHitAt(pos, y + offset, mask);
            if(requireAll) {
               if(!hit) {
                  return false;
               }
            } else if(hit) {
               return true;
            }
         }

         return requireAll;
      } else if((direction & 5144) != 0) {
         for(pos = y; pos < y + length; pos += pos == y?15:16) {
            boolean hit = checkHitAt(x + offset, pos, mask);
            if(requireAll) {
               if(!hit) {
                  return false;
               }
            } else if(hit) {
               return true;
            }
         }

         return requireAll;
      } else {
         return false;
      }
   }

   /**
    * Samples the row just below the box. If all samples hit, the result is false; if none hit, it
    * is true. A partial hit falls to the per-corner checks.
    */
   static boolean canMoveActor(Actor actor, int offsetX, int offsetY, int width, int height, int flagMask) {
      int x = actor.pos.x >> 14;
      int y = actor.pos.y >> 14;
      // Bit 16, the bit markAreaBlocked sets, is left out of the mask here.
      int mask = flagMask & -17;
      return scanLineBlocked(x - offsetX, y - offsetY + height, width, 0, 16388, mask, true)?false:
            !scanLineBlocked(x - offsetX, y - offsetY + height, width, 0, 16388, mask)
            || (checkHitAt(x - offsetX, y - offsetY + height, mask) || !isLineClear(x - offsetX, y - offsetY, height, getCellC(x - offsetX + 16 - 1, y - offsetY + height) - 16 - (x - offsetX), 1032, mask))
            && (checkHitAt(x - offsetX + width - 1, y - offsetY + height, mask) || !isLineClear(x - offsetX + width, y - offsetY, height, 16 - (x - offsetX + width - (getCellC(x - offsetX + width - 16, y - offsetY + height) + 16)) - 1, 4112, mask));
   }

   static boolean isAreaInBounds(int x, int y, int width, int height) {
      int startX = toCellX(x);
      int startY = toCellY(y);
      int endX = toCellX(x + width);
      int endY = toCellY(y + height);
      // Rows can differ in length, so endY is checked against both the start and the end column.
      return endX < animTable.length && startX >= 0 && endY < animTable[startX].length && endY < animTable[endX].length && startY >= 0;
   }

   static boolean isCellInBounds(short[][] table, int x, int y) {
      int cellX = x / 16;
      int cellY = y / 16;
      return cellX < table.length && cellX >= 0 && cellY < table[cellX].length && cellY >= 0;
   }

   static boolean isRectBlocked(int x, int y, int width, int height, int mask) {
      boolean blocked = false;
      int right = x + width;
      int bottom = y + height;

      // The last step is clamped to the far edge: for y 0 and height 40, rows 0, 16, 32 and 39 are
      // tested. Scanning stops at the first hit.
      for(int row = y; row < bottom && !blocked; row = row + 16 >= bottom && row < bottom - 1?bottom - 1:row + 16) {
         for(int column = x; column < right && !blocked; column = column + 16 >= right && column < right - 1?right - 1:column + 16) {
            blocked = checkHitAt(column, row, mask);
         }
      }

      return blocked;
   }

   static boolean isRectBlockedSparse(int x, int y, int width, int height, int mask) {
      boolean blocked = false;
      int right = x + width;
      int bottom = y + height;

      // Unlike isRectBlocked, the far edge is not clamped: width 40 tests columns 0, 15 and 31
      // only.
      for(int row = y; row < bottom && !blocked; row = row == y?row + 15:row + 16) {
         for(int column = x; column < right && !blocked; column = column == x?column + 15:column + 16) {
            blocked = checkHitAt(column, row, mask);
         }
      }

      return blocked;
   }

   /**
    * Resolves against the reverse of the given direction on each axis. When a direction holds both
    * bits of an axis, 4112 wins over 1032 and 16388 over 258.
    */
   static int resolveMove(Actor actor, int offsetX, int offsetY, int width, int height, int direction, int mask, boolean checkBeyond) {
      int reverse = 0;
      if((direction & 4112) != 0) {
         reverse = 1032;
      } else if((direction & 1032) != 0) {
         reverse = 4112;
      }

      if((direction & 16388) != 0) {
         reverse |= 258;
      } else if((direction & 258) != 0) {
         reverse |= 16388;
      }

      int axes = 0;
      if((reverse & 5144) != 0) {
         ++axes;
      }

      if((reverse & 16646) != 0) {
         ++axes;
      }

      int result = applyMove(actor, offsetX, offsetY, width, height, reverse, mask, checkBeyond);
      // applyMove clears the axis it resolved, so this second pass handles the remaining axis,
      // unless bit 2097152 was already set.
      if(axes > 1 && (result & 2097152) == 0) {
         result = applyMove(actor, offsetX, offsetY, width, height, result, mask, checkBeyond);
      }

      // Only bit 2097152 is returned: nonzero means the space beyond was reported clear and no
      // kept correction moved the actor.
      return result & 2097152;
   }

   private static int applyMove(Actor actor, int offsetX, int offsetY, int width, int height, int direction, int mask, boolean checkBeyond) {
      int oldX = actor.pos.x;
      int oldY = actor.pos.y;
      int left = (actor.pos.x >> 14) - offsetX;
      int top = (actor.pos.y >> 14) - offsetY;
      int right = left + width - 1;
      int bottom = top + height - 1;
      // The map width in fixed point acts as an "unset" value, larger than any real shift, so an
      // axis that wasn't tried never wins the comparison. For a map 20 cells wide it is 5242880.
      int shiftX = mapData[0].length << 4 << 14;
      if((direction & 4112) != 0) {
         int newX = findBlockingEdge(left, top, 4112, mask, offsetX, offsetY, width, height);
         // With checkBeyond, a clear line past the new edge sets the flag instead of moving the
         // actor.
         if(checkBeyond && isLineClear(newX - offsetX + width - 1, top, height, 0, 16, mask)) {
            direction |= 2097152;
         } else if(newX != oldX >> 14) {
            actor.pos.setX(newX);
            shiftX = (newX << 14) - oldX;
         } else {
            shiftX = 0;
         }
      } else if((direction & 1032) != 0) {
         int newX = findBlockingEdge(right, top, 1032, mask, offsetX, offsetY, width, height);
         if(checkBeyond && isLineClear(newX - offsetX, top, height, 0, 8, mask)) {
            direction |= 2097152;
         } else if(newX != oldX >> 14) {
            actor.pos.setX(newX);
            shiftX = oldX - (newX << 14);
         } else {
            shiftX = 0;
         }
      }

      int shiftY = mapData[0][0].length << 4 << 14;
      if((direction & 16388) != 0) {
         int newY = findBlockingEdge(left, top, 16388, mask, offsetX, offsetY, width, height);
         if(checkBeyond && isLineClear(left, newY - offsetY + height - 1, width, 0, 4, mask)) {
            direction |= 2097152;
         } else if(newY != oldY >> 14) {
            actor.pos.setY(newY);
            shiftY = (newY << 14) - oldY;
         } else {
            shiftY = 0;
         }
      } else if((direction & 258) != 0) {
         int newY = findBlockingEdge(left, bottom, 258, mask, offsetX, offsetY, width, height);
         if(checkBeyond && isLineClear(left, newY - offsetY, width, 0, 2, mask)) {
            direction |= 2097152;
         } else if(newY != oldY >> 14) {
            actor.pos.setY(newY);
            shiftY = oldY - (newY << 14);
         } else {
            shiftY = 0;
         }
      }

      // keep only the smaller of the two corrections
      if(shiftY >= shiftX && shiftX >= 0 || shiftY < 0) {
         // The x correction is kept when the y shift is negative, even if it is smaller. The y
         // move is undone, the horizontal bits are cleared, and the flag is dropped if x really
         // moved.
         actor.pos.y = oldY;
         direction &= -5145;
         if(actor.pos.x != oldX) {
            direction &= -2097153;
         }
      } else {
         actor.pos.x = oldX;
         direction &= -16647;
         if(actor.pos.y != oldY) {
            direction &= -2097153;
         }
      }

      return direction;
   }

   /**
    * Returns the new whole-pixel coordinate for the axis of the direction. When no sample on the
    * leading edge hits, it returns the current position, so applyMove sees no change.
    */
   private static int findBlockingEdge(int x, int y, int direction, int mask, int offsetX, int offsetY, int width, int height) {
      int count = 0;
      int scanX = x;
      int scanY = y;
      if((direction & 5144) != 0) {
         boolean hasActor = false;
         int lastY = y + height - 1;

         // candidateRows must hold one entry per sample, about height / 16 + 2.
         for(; scanY <= lastY; scanY += scanY == y?15:16) {
            if(checkHitAt(scanX, scanY, mask)) {
               candidateRows[count++] = scanY;
               if(!hasActor) {
                  hasActor = Actor.findAt(scanX, scanY, false) != null;
               }
            }
         }

         if((direction & 4112) != 0) {
            int edge;
            if(count > 0) {
               // Looks at most 80 pixels, five 16-pixel columns, past the first cell for a column
               // where some hit row turns free.
               int limit = x + 16 + 80;
               boolean blocked = true;
               int index = 0;
               int column;
               for(column = x + 16; column < limit && blocked; column += 16) {
                  for(index = 0; index < count && blocked; ++index) {
                     blocked = checkHitAt(column, candidateRows[index], mask);
                  }
               }

               // index - 1 is the row whose test ended the inner loop. Without an actor there, the
               // edge is snapped to a cell. With one, each row's actor edge is searched and the
               // farthest is taken.
               if(!hasActor) {
                  return getCellC(column - 16, candidateRows[index - 1]) + offsetX;
               }

               int start = column - 32;
               edge = start - 16;
               for(int i = 0; i < count; ++i) {
                  int candidate = findCellEdge(start, candidateRows[i], true, false, true);
                  if(candidate > edge) {
                     edge = candidate;
                  }
               }
            } else {
               edge = x - 16;
            }

            return edge + 16 + offsetX;
         } else {
            int edge;
            if(count > 0) {
               int limit = x - 16 - 80;
               boolean blocked = true;
               int index = 0;
               int column;
               for(column = x - 15; column > limit && blocked; column -= 16) {
                  for(index = 0; index < count && blocked; ++index) {
                     blocked = checkHitAt(column, candidateRows[index], mask);
                  }
               }

               if(!hasActor) {
                  return getCellC(column + 16, candidateRows[index - 1]) + 16 - width + offsetX;
               }

               int start = column + 32;
               edge = start;
               for(int i = 0; i < count; ++i) {
                  int candidate = findCellEdge(start, candidateRows[i], true, true, true);
                  if(candidate < edge) {
                     edge = candidate;
                  }
               }
            } else {
               edge = x + 1;
            }

            return edge - width + offsetX;
         }
      } else if((direction & 16646) != 0) {
         boolean hasActor = false;
         int lastX = x + width - 1;

         for(; scanX <= lastX; scanX += scanX == x?15:16) {
            if(checkHitAt(scanX, scanY, mask)) {
               // Along this axis candidateRows holds columns.
               candidateRows[count++] = scanX;
               if(!hasActor) {
                  hasActor = Actor.findAt(scanX, scanY, false) != null;
               }
            }
         }

         if((direction & 16388) != 0) {
            int edge;
            if(count > 0) {
               int limit = y + 16 + 80;
               boolean blocked = true;
               int index = 0;
               int row;
               for(row = y + 16; row < limit && blocked; row += 16) {
                  for(index = 0; index < count && blocked; ++index) {
                     blocked = checkHitAt(candidateRows[index], row, mask);
                  }
               }

               if(!hasActor) {
                  return getCellD(candidateRows[index - 1], row - 16) + offsetY;
               }

               int start = row - 32;
               edge = start - 16;
               for(int i = 0; i < count; ++i) {
                  int candidate = findCellEdge(candidateRows[i], start, false, false, true);
                  if(candidate > edge) {
                     edge = candidate;
                  }
               }
            } else {
               edge = y - 16;
            }

            return edge + 16 + offsetY;
         } else {
            int edge;
            if(count > 0) {
               int limit = y - 16 - 80;
               boolean blocked = true;
               int index = 0;
               int row;
               for(row = y - 15; row > limit && blocked; row -= 16) {
                  for(index = 0; index < count && blocked; ++index) {
                     blocked = checkHitAt(candidateRows[index], row, mask);
                  }
               }

               if(!hasActor) {
                  return getCellD(candidateRows[index - 1], row + 16) + 16 - height + offsetY;
               }

               int start = row + 32;
               edge = start;
               for(int i = 0; i < count; ++i) {
                  int candidate = findCellEdge(candidateRows[i], start, false, true, true);
                  if(candidate < edge) {
                     edge = candidate;
                  }
               }
            } else {
               edge = y + 1;
            }

            return edge - height + offsetY;
         }
      } else {
         return x;
      }
   }

   /**
    * Cells are tested with the given actor as the current hit; the previous one is restored before
    * returning.
    */
   static boolean hasBlockingCell(Actor actor, int x, int y, int width, int height, int mask) {
      Actor previous = activeActor;
      setCurrentHit(actor);
      boolean blocked = false;

      for(int row = y; row < y + height && !blocked; row = row == y?row + 15:row + 16) {
         for(int column = x; column < x + width && !blocked; column = column == x?column + 15:column + 16) {
            blocked = testFlags(toCellX(column), toCellY(row), mask);
         }
      }

      setCurrentHit(previous);
      return blocked;
   }

   static void setScrollPos(int value) {
      coins = value;
   }

   static void setFlagSlot(int[] slots, int first, int second) {
      slots[11] = 1;
   }

   private static void clearSlots() {
      for(int i = 0; i < freeSlots.length; ++i) {
         freeSlots[i] = -1;
      }

      comboCount2 = 0;
   }
}
