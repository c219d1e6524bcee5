import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static boolean paused;
	private static boolean disableEffects;
	public static int lastKeyCode;
	private static boolean paused2;
	private static boolean active;
	static int screenId;
	static int gameState;
	private static int animTick;
	static Sprite[] sprites;
	private static Sprite[] hudSprites2;
	static Position[] effects;
	private static int coinCount;
	private static int cursorX;
	private static int cursorRow;
	private static Sprite[] activeWidgets;
	private static int cursorSlot;
	private static Sprite activeSprite;
	private static int enemyCount;
	private static boolean hasTarget;
	private static int cameraMinX;
	private static int flagBits;
	private static int lastMenu;
	private static boolean isAnimating;
	private static int textSpeed;
	private static boolean isCharging;
	private static boolean enabledFlag;
	private static boolean introDone;
	private static int attackCooldown;
	private static int[] auxValues;
	static boolean hideHud;
	private static int scrollY;
	private static int[] actionResults;
	private static int stepCount;
	static Actor[] objects;
	static Actor player;
	private static short[][][] mapData;
	private static byte[] saveData;
	private static int[][] frameTable;
	static byte[] dataBytes;
	private static int[] deferredPaint;
	private static int deferredCount;
	private static int actors5Count;
	private static Actor[] actors5;
	private static Position[] hudSprites;
	private static int activeNotices;
	static int checkpointX;
	private static int aux;
	static int cameraX4;
	static int cameraY2;
	private static int auxTimer;
	private static int auxCounter;
	private static Actor cameraTarget;
	private static int cursorX2;
	private static int cursorY;
	private static int camTimer;
	private static int camTarget;
	private static int bonusCount;
	private static int camFromY;
	private static int lookX;
	private static int lookY;
	private static int dragX;
	private static int dragY;
	private static int momentumX;
	private static int deathTimer;
	private static short[] spawnTable;
	private static short[][] actionTable2;
	private static byte[] script;
	private static int frameBase;
	static Actor bossActor;
	private static boolean dialogOpen;
	private static Graphics backBuffer;
	private static byte[][] compressedBlocks;
	private static int cachedCursorX;
	private static int cachedCursorRow;
	private static byte opcode;
	private static byte wordY;
	private static byte curLayout;
	private static int wordGap;
	private static int[] pageEnd;
	private static int[] lineWidth;
	private static byte[] argBytes;
	private static int textOffset;
	private static int[] pageLimit;
	private static int[] pageCarry;
	private static int[] frameIndex;
	private static byte[] argTypes;
	private static byte[] argFlags;
	private static byte[] byteBuf;
	private static byte layoutX;
	private static int breakPos;
	private static int lastTypeTick;
	private static int hexValue;
	private static byte[] layerIds;

	private static void drawScene2(Graphics g) {
		clearSlots();
		for (int index = 0; index < actors5Count; ++index) {
			if (screenId == 12) {
				if (actors5[index].type == 0 && actors5[index].params[11] != 0 || actors5[index].type == 5 && actors5[index].params[46] != 0) {
					// painted later, above the effects
					if (deferredCount < 49) {
						deferredPaint[deferredCount++] = index;
					}
					else {
						new StringBuffer().append("WARNING limit of objects to be painted Over FX is exceeded ")
								.append(deferredCount + 1).toString();
					}
				}
				else {
					actors5[index].paint(g, true);
				}
			}
			else {
				actors5[index].paint(g, true);
			}
		}
		if (Actor.stageId == 11) {
			switch (Actor.mode) {
				case 0: {
					effects[25].setY(30 + (effects[25].y >> 14));
					effects[25].paint(g);
					break;
				}
			}
		}
		for (int objIndex = 0; objIndex < objects.length; ++objIndex) {
			Actor obj = objects[objIndex];
			if (obj.type == 22) {
				// World fixed-point coordinates minus the camera give screen pixels.
				Actor.drawShape(g, obj.params, (obj.body.x >> 14) - (cameraX4 >> 14), (obj.body.y >> 14) - (cameraY2 >> 14));
			}
			else if (obj.type == 27) {
				Actor.drawSpecial(g, obj);
			}
		}
		if (!hideHud) {
			// This scales to the 140 px bar; 50 of 100 fills 70 px.
			int hpWidth = 140 * (player.params[13] >> 14) / (player.params[17] >> 14);
			g.setColor(0);
			g.fillRect(40, 0, 140, 11);
			g.setColor(56593);
			g.fillRect(40, 0, hpWidth, 11);
			// This branch is for modes other than 0 and 1; the next one is for modes 0 and 1.
			if ((3 & 1 << Actor.mode) == 0) {
				if (active) {
					sprites[11].drawFrame(g, 3, 0, 0, 0);
				}
				else {
					sprites[11].drawFrame(g, 2, 0, 0, 0);
				}
			}
			if ((3 & 1 << Actor.mode) != 0) {
				int mpWidth = 144 * (player.params[15] >> 14) / (player.params[18] >> 14);
				g.setColor(0);
				g.fillRect(40, 11, 140, 11);
				g.setColor(26316);
				g.fillRect(40, 11, mpWidth, 11);
				if ((mpWidth = 144 * (player.params[14] >> 14) / (player.params[18] >> 14)) > 0) {
					g.setColor(16380162);
					g.fillRect(40, 11, mpWidth, 11);
				}
				if (active) {
					sprites[11].drawFrame(g, 1, 0, 0, 0);
				}
				else {
					sprites[11].drawFrame(g, 0, 0, 0, 0);
				}
			}
			sprites[3].drawFrame(g, 8, 0, 0, 0);
		}
		if (bossActor != null && gameState == 0 && Actor.stageId != 10) {
			effects[1].paint(g);
		}
		if (actionResults[0] != 0) {
			sprites[3].drawFrame(g, 10, 2, 50, 0);
			hudSprites2[0].setPalette(0);
			drawText(g, hudSprites2, null, 1, 7, 0, 25, 50, 4);
		}
		int rect[] = getTileInfo(sprites[0], 2);
		int buttonHeight = rect[3] - rect[1];
		rect = getTileInfo(sprites[0], 14);
		int barHeight = rect[3] - rect[1];
		// The letterbox bars slide in from the top, and they are mirrored at the bottom until the
		// intro is done.
		if (scrollY > 0) {
			sprites[0].drawFrame(g, 2, 320, scrollY - buttonHeight, 0);
			sprites[0].drawFrame(g, 14, 0, scrollY - buttonHeight - barHeight, 0);
			if (!introDone) {
				sprites[0].drawFrame(g, 2, 320, 360 - scrollY + 2, 0);
				sprites[0].drawFrame(g, 14, 0, 360 - scrollY + buttonHeight, 0);
			}
		}
		switch (gameState) {
			case 3:
			case 4:
			case 1: {
				switch (script[frameBase] & 255) {
					case 171:
					case 178: {
						if (dialogOpen) {
							int[] buttonRect = getTileInfo(sprites[0], 2);
							int buttonWidth = buttonRect[3] - buttonRect[1];
							int nameHeight = 1 + abs(getTileValue(sprites[20], 3, 0));
							int nameY = 360 - (attackCooldown + 18) - nameHeight;
							int yOffset = 9 + nameY;
							int xOffset = 0;
							switch (coinCount) {
								case 0: {
									if ((flagBits & 16) != 0 && lastMenu != -1) {
										nextRandom();
										// The first call's value is discarded.
										xOffset = -1 + (1 + (nextRandom() % 2));
									}
									break;
								}
								default:
									break;
							}
							sprites[0].drawFrame(g, 2, 320, nameY - buttonWidth + 1, 0);
							sprites[0].drawFrame(g, 14, 0, nameY, 0);
							int charFrame = frameTable[cameraMinX][0] + 5;
							sprites[3].drawFrame(g, charFrame, 0, nameY + xOffset, 0);
							int[] charRect = effects[2].getBounds();
							int namePanelWidth = charRect[2] - charRect[0];
							if (coinCount == 1) {
								int flags = 4 | 8;
								if (isCharging) {
									flags |= 2;
								}
								// The reset bit is consumed, so it applies to one frame only.
								if (enabledFlag) {
									flags |= 1;
									enabledFlag = false;
								}
								int result;
								if (isAnimating) {
									// typewriter text: reveals the current page a little more each frame
									Sprite[] fonts = activeWidgets;
									Sprite font = activeSprite;
									int textGroup = cursorX;
									int textLine = cursorRow;
									int fontIndex = cursorSlot;
									int boxHeight = attackCooldown;
									int page = enemyCount;
									int speed = textSpeed;
									int align = 4;
									int boxWidth = 622 - namePanelWidth;
									int lineX = 9;
									// Layout state is rebuilt when the text or line changes, or
									// when bit 1 asks for a reset.
									if (textGroup != cachedCursorX || textLine != cachedCursorRow || (flags & 1) != 0) {
										layoutX = 0;
										textOffset = 0;
										cachedCursorX = textGroup;
										cachedCursorRow = textLine;
										opcode = (byte) fontIndex;
										wordGap = fonts[fontIndex].getLineSpacing();
										wordY = 0;
										curLayout = 0;
									}
									int textStart = getCharOffset(textGroup, textLine);
									int textLength = getRemainder(textGroup, textLine, textStart);
									byte[] column = compressedBlocks[textGroup];
									int status = 0;
									int layoutStart = layoutX == 0 ? textStart : pageEnd[pageCarry[layoutX]] + 1;
									int baseX = lineX;
									int baseY = yOffset;
									Sprite.setGraphics(g);
									// Pages before layoutX are already laid out and are not
									// recomputed.
									if (page >= layoutX) {
										layoutText(fonts, font, column, layoutStart, layoutX == 0 ? textLength : textStart + textLength - layoutStart, boxWidth, boxHeight, page);
									}
									// Lines from pageCarry[page] up to lineEnd - 1 belong to this
									// page.
									int lineEnd = pageCarry[page + 1];
									if ((flags & 1) != 0) {
										if ((flags & 8) != 0) {
											breakPos = pageCarry[page];
										}
										else {
											breakPos = layoutStart + speed;
										}
									}
									// This runs after the bit-1 reset, so when both bits are set
									// the jump to the end of the page wins.
									if ((flags & 2) != 0) {
										if ((flags & 8) != 0) {
											breakPos = lineEnd;
										}
										else {
											breakPos = pageEnd[lineEnd - 1];
										}
									}
									// This centres the page vertically; a box 100 high with a page
									// 60 high starts 20 below yOffset.
									int lineY = yOffset + ((boxHeight - frameIndex[page]) >> 1);
									if ((flags & 4) != 0) {
										// Bit 4 starts from the vertical centre and moves up one
										// line height for each revealed line, so text grows upward
										// as it appears. Taking the larger y stops it from ever
										// rising above the centred position.
										int bottomY = baseY + (((boxHeight - frameIndex[page]) >> 1) + (frameIndex[page] >> 1));
										for (int line = pageCarry[page]; line < pageCarry[page + 1]; line++) {
											int lineStart = line == 0 ? textStart : pageEnd[line - 1] + 1;
											// With bit 8, breakPos counts whole lines; without it,
											// breakPos is a character offset into the text.
											if ((flags & 8) != 0 ? breakPos < line : breakPos < lineStart) {
												break;
											}
											bottomY -= wordGap + getAdvance(fonts[argBytes[line]]);
										}
										if (bottomY > lineY) {
											lineY = bottomY;
										}
									}
									// These are saved here and restored once the page is drawn.
									byte savedLayout = curLayout;
									curLayout = argTypes[page];
									byte savedFont = opcode;
									opcode = argFlags[page];
									fonts[opcode].setPalette(byteBuf[page]);
									for (int line = pageCarry[page]; line < lineEnd; line++) {
										// Because align is 4, neither branch runs and every line
										// starts at baseX.
										if ((align & 8) != 0) {
											lineX = baseX + boxWidth - lineWidth[line];
										}
										else if ((align & 1) != 0) {
											lineX = baseX + ((boxWidth - lineWidth[line]) >> 1);
										}
										int lineStart = line == 0 ? textStart : pageEnd[line - 1] + 1;
										int length;
										if ((flags & 8) != 0) {
											if (breakPos < line) {
												break;
											}
											length = pageEnd[line] - lineStart;
										}
										else {
											if (breakPos < lineStart) {
												break;
											}
											// In character mode the run is clamped so it never
											// passes the end of its line.
											if ((length = breakPos - lineStart) > pageEnd[line] - lineStart) {
												length = pageEnd[line] - lineStart;
											}
										}
										// This offsets each line by the difference between its
										// font's advance and the page font's advance.
										drawTextRun(fonts, font, column, lineStart, length, lineX, lineY + (getAdvance(fonts[argBytes[line]]) - getAdvance(fonts[opcode])));
										if (line < lineEnd - 1) {
											lineY += wordGap + getAdvance(fonts[argBytes[line]]);
										}
									}
									if ((flags & 8) != 0) {
										// A tick that has gone backwards only resyncs, with no
										// reveal. Otherwise one more line appears every speed
										// ticks.
										if (lastTypeTick > animTick) {
											lastTypeTick = animTick;
										}
										else if (animTick - lastTypeTick >= speed) {
											breakPos++;
											lastTypeTick = animTick;
										}
										if (breakPos >= lineEnd) {
											breakPos = lineEnd;
											status = 2;
										}
									}
									else if ((breakPos += speed) >= pageEnd[lineEnd - 1]) {
										breakPos = pageEnd[lineEnd - 1];
										status = 2;
									}
									curLayout = savedLayout;
									opcode = savedFont;
									// Status bit 1 means this page reaches the end of the text;
									// bit 2 means the page is fully revealed.
									if (pageLimit[page + 1] == textStart + textLength) {
										status |= 1;
									}
									result = status;
								}
								else {
									result = drawTextBox(g, activeWidgets, activeSprite, cursorX, cursorRow, cursorSlot, 9, yOffset, 622 - namePanelWidth, attackCooldown, enemyCount, 4) ? 1 : 0;
									// Without animation the whole page is drawn at once, so bit 2
									// is always set.
									result |= 2;
								}
								hasTarget = (result & 1) != 0;
								// The continue marker shows only once the page is fully revealed.
								if (isCharging = (result & 2) != 0) {
									effects[2].setPosition(620, 360 - attackCooldown - 20 - 18 - nameHeight);
									effects[2].paint(g);
								}
							}
						}
						// Particles are drawn last, even when the dialog returns early.
						drawParticles(g);
						return;
					}
					default:
						break;
				}
				break;
			}
		}
		drawParticles(g);
	}

	static void drawBackground() {
		Graphics g = backBuffer;
		byte parallaxX = saveData[6];
		byte parallaxY = saveData[7];
		// Parallax is a percentage of the camera's pixel position; at 1000 px and 50, the layer
		// offset is 500.
		int nx = (cameraX4 >> 14) * parallaxX / 100;
		int ny = (cameraY2 >> 14) * parallaxY / 100;
		sprites[layerIds[0] & 255].setPalette(saveData[2] & 255);
		final int mapType = hexValue;
		// Layer 1's palette is set only for map types above 1.
		if (mapType > 1) {
			sprites[layerIds[1] & 255].setPalette(saveData[10] & 255);
		}
		drawTileMap(g, mapData[0], sprites[layerIds[0] & 255], nx, ny, 0, 0, 640, 360);
		drawScene2(backBuffer);
		drawOverlay();
	}

	static void spawnParticles() {
		if (!disableEffects && activeNotices < 2) {
			int amount = 0;
			int xpos = 0;
			int ypos = 0;

			for (int n = 0; n < 2; n++) {
				// A slot with negative state is free. There are at most two notices, placed at x
				// 0..639 and y 45..314 with amount 7..10 when the random value is nonnegative.
				if (hudSprites[n].state < 0) {
					int rand = nextRandom() % 640;
					xpos = rand;
					rand = 45 + nextRandom() % 270;
					ypos = rand;
					rand = 7 + nextRandom() % 4;
					amount = rand;

					hudSprites[n].setPosition(xpos, ypos);
					hudSprites[n].start(amount);
					activeNotices++;
				}
			}
		}
	}

	private static void drawParticles(Graphics g) {
		if (!disableEffects && activeNotices > 0) {
			for (int n = 0; n < 2; n++) {
				if (hudSprites[n].state >= 0) {
					hudSprites[n].paint(g);
				}
			}
		}
	}

	static void setScreen2(int id) {
		if (id == 2) {
			updateCameraScroll(false);
		}
		// Screen 99 locks the mode; no later id replaces it. Id 2 still updates the scroll first.
		if (checkpointX == 99) {
			return;
		}
		checkpointX = id;
		aux = 0;
		// Mode 4 records the camera position it started from.
		if (checkpointX == 4) {
			auxTimer = cameraX4;
			auxCounter = cameraY2;
		}
	}

	static void setFocus(Actor obj) {
		if (obj != null) {
			cameraTarget = obj;
			snapCamera(0, 0);

			setScreen2(1);
		}
	}

	static void focusOn(Actor obj, int aim) {
		focusAt(obj, aim, 0, 0);
	}

	static void focusAt(Actor obj, int camTargetArg, int topEdge, int cx) {
		if (obj != null) {
			cameraTarget = obj;

			// The current camera position is kept as the start of the move, and the timer
			// restarts.
			camTarget = camTargetArg;
			camTimer = 0;
			bonusCount = cameraX4;
			camFromY = cameraY2;

			snapCamera(topEdge, 0);

			setScreen2(0);
		}
	}

	private static void setCameraTarget(int cx, int cy, int camTargetArg) {
		camTarget = camTargetArg;
		camTimer = 0;
		bonusCount = cameraX4;
		camFromY = cameraY2;

		cursorX2 = cx;
		cursorY = cy;
		lookX = cx;
		lookY = cy;

		setScreen2(5);
	}

	private static void snapCamera(int topEdge, int cx) {
		if (cameraTarget != null) {
			if (cameraTarget.type == 0) {
				cursorX2 = Actor.toWorldX(topEdge);
				cursorY = Actor.toWorldY(cx);
				return;
			}
			int box[] = cameraTarget.body.getBounds();

			// The shift applies to the whole difference, because << binds looser than -. With x at
			// 100 px and bounds [10, 0, 50, ...], this gives (100 - 10 - 20) << 14, the
			// fixed-point target that centres the body.
			cursorX2 = (cameraTarget.body.x >> 14) - box[0] - ((box[2] - box[0]) >> 1) << 14;
			cursorY = (cameraTarget.body.y >> 14) - box[1] - ((box[3] - box[1]) >> 1) << 14;
		}
	}

	static void updateCameraScroll(boolean viaDefaultCamera) {
		// Speed is recomputed only when forced or when both speeds have reached zero. It is 1/200
		// of the distance, so 200 px away (200 << 14) gives 16384, one pixel.
		if (viaDefaultCamera || momentumX == 0 && deathTimer == 0) {
			// half the screen size (320 x 180) in fixed point
			int dxraw = cameraTarget.body.x - 5242880;
			int dyraw = cameraTarget.body.y - 2949120;

			int dx = dxraw - dragX;
			int dy = dyraw - dragY;

			momentumX = abs(dx / 200);
			deathTimer = abs(dy / 200);
		}
	}
}
