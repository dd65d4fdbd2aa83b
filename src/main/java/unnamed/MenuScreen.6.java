package unnamed;

final public class MenuScreen implements Listener, Callback {
	private static boolean loaded = false;
	private static int comboT1;
	static int comboCount;
	private static int counter;
	private static long seedC;
	private static int ILEN;
	private static int mode;
	private static boolean paused2 = false;
	private static Bitmap backImage;
	private static Graphics currentBoard;
	private static boolean dirty;
	static int cameraY;
	private static int endIndex;
	private static boolean active;
	private static int bounceY;
	private static int cursorBW;
	private static int cursorCX;
	private static int cursorDY;
	static int actorCount = 0;
	static Sprite player;
	static Sprite target;
	static int flags;
	private static int mode3;
	private static int eventState = 0;
	private static int cursorRow2, itemRowCount, colCursor, colLimit, altCursor, altLimit, cursorMode;
	private static int isLastPage;
	private static int downMask;
	private static int upMask;
	/**
	 * This is the banner's hidden position; case 12 slides the banner between this value and 0.
	 */
	private static int bannerOffsetY = -25;
	private static int bounceTimer = 0;
	private static int bannerHeight = 0;
	private static int levelSelectDX = 0;
	private static int levelSelectDY = 0;
	private static int scrollStep = 8;
	public static int[] hitBox = null;
	public static int score = 0;
	private static boolean inMenu = false;
	private static int menuIndex;
	/**
	 * The menu entries in display order; menuIndex wraps over these four.
	 */
	private static short[] itemIds = {282, 276, 277, 291};
	private static int menuType;
	private static int menuStage;
	private static int cursorRow3;
	private static int itemCount;
	private static int[] itemSlots;
	private static int maxPerPage;
	private static boolean[] selectedFlags;
	private static int selectedCount;
	private static int scrollOffset;
	private static int visibleRows;
	private static int columnIndex = 0;
	private static int cellStart = -1;
	private static int holdLimit = 0;
	private static int holdDir = -1;
	static int bufferIndex;
	static int bufferCount;
	static int eventParamC;
	private static int attackBonus;
	private static int defenseBonus;
	private static int savedPosZ;
	private static int limitA;
	private static int limitB;
	private static int limitC;
	private static int savedGold;
	private static boolean confirming;
	private static boolean ready;
	private static boolean blinking;
	private static boolean active2;
	private static boolean armed;
	private static int blinkTimer;
	private static int[] itemList;
	private static int animA;
	private static int animB;
	private static boolean animating = false;
	private static int actionState = 0;
	/**
	 * In each row, index 2 is the bonusCounts index produced, and from index 3 on come (count,
	 * index) pairs consumed. Row 0 takes 1 of 20, 2 of 16, 2 of 11, 1 of 19 and 1 of 9, and yields
	 * index 2. Columns 0 and 1 are not read in processInput.
	 */
	private static int[][] layouts = {
			{461, 498, 2, 1, 20, 2, 16, 2, 11, 1, 19, 1, 9},
			{462, 499, 3, 1, 19, 2, 10},
			{463, 500, 4, 1, 12, 1, 17, 1, 13},
			{464, 501, 5, 1, 18, 1, 11, 1, 14, 1, 15}
	};
	private static short[] soundIds = {295, 317, 319, 320};
	private static int listIndex;
	private static int[] listStack = new int[4];
	private static int[] listFlags = new int[4];
	private static int[] mapIds;
	private static int[] dY1;
	static TileLayer[] sprites;
	private static int[] configOffsets;
	private static short[][] blockRanges;
	private static int currentIndex;
	private static short[] tileTypes;
	private static byte[] saveData;
	private static byte[] backupData;
	public static CommandReader renderer;
	private static int gameMode;
	private static int[] lastSeen;
	private static int[] slotCooldown;
	private static int[] cachedIds;
	private static int idleCounter;
	private static boolean hintShown;
	public static int collected;
	private static short[] commandSlots = new short[6];
	private static short[] tileIds2 = new short[]{
			497,
			502,
			498,
			499,
			500,
			501,
			503,
			503,
			503,
			504,
			505,
			506,
			507,
			508,
			509,
			510,
			511,
			512,
			513,
			514,
			515,
			516,
			517,
			518,
			519,
			520,
			521,
			522,
			523,
			524,
			525,
			526,
			490,
			527,
			528,
			529,
			530,
			531,
			532,
			533,
			316
	};
	/**
	 * There is one count per tileIds2 entry, 41 of each. Counts are stored as bytes, so each must
	 * fit in -128..127.
	 */
	static byte[] bonusCounts = new byte[41];


	/**
	 * Handlers run lowest bit first, so several open handlers all see the same frame's input in
	 * that order. In mode 13 with no bits set, input goes straight to updateInput.
	 */
	private static void processInput() {
		int flag = MenuScreen.flags;
		int n = 0;
		if (flag == 0 && MenuScreen.mode == 13) {
			updateInput();
			return;
		}
		// each set bit of flags selects the handler whose case matches the bit index
		while (flag != 0) {
			if ((flag & 0x1) != 0) {
				switch (n) {
					case 0:
					default:
						break;
					case 1:
						int itemA;
						int itemL;

						// cursorMode 1 moves cursorRow2 within itemRowCount; at the last row
						// updateScreen runs instead of moving further. Up is honoured only when
						// isLastPage is 1.
						if (MenuScreen.cursorMode == 1) {
							if (MenuScreen.hasFlagA(MenuScreen.downMask)) {
								setSubState(0x1);
								MenuScreen.comboCount &= ~MenuScreen.downMask;
								if (MenuScreen.cursorRow2 >= MenuScreen.itemRowCount - 1) {
									MenuScreen.updateScreen();
								} else {
									MenuScreen.cursorRow2++;
								}
							} else if (MenuScreen.hasFlagA(MenuScreen.upMask)) {
								if (MenuScreen.isLastPage == 1) {
									setSubState(0x0);
									MenuScreen.comboCount &= ~MenuScreen.upMask;
									if (MenuScreen.cursorRow2 >= MenuScreen.itemRowCount - 1) {
										MenuScreen.updateScreen();
									} else if (MenuScreen.cursorRow2 > 0) {
										MenuScreen.cursorRow2--;
									}
								}
							}
							break;
						}

						// The other modes step a column cursor: mode 0 uses colCursor and
						// colLimit, any other mode uses altCursor and altLimit. The result is
						// written back below.
						if (MenuScreen.cursorMode == 0) {
							itemA = MenuScreen.colCursor;
							itemL = MenuScreen.colLimit;
						} else {
							itemA = MenuScreen.altCursor;
							itemL = MenuScreen.altLimit;
						}

						if (MenuScreen.hasFlagA(MenuScreen.downMask)) {
							MenuScreen.resetInput(0);
							MenuScreen.setSubState(0x1);

							// Stepping past the last column calls updateScreen and sets paused2
							// instead of advancing.
							if (itemA >= itemL - 1) {
								MenuScreen.updateScreen();
								MenuScreen.paused2 = true;
							} else {
								itemA++;
							}
						} else if (MenuScreen.hasFlagA(MenuScreen.upMask)) {
							MenuScreen.setSubState(0x0);
							MenuScreen.comboCount &= ~MenuScreen.upMask;

							if ((MenuScreen.isLastPage == 1) && (MenuScreen.cursorRow2 >= MenuScreen.itemRowCount - 1)) {
								MenuScreen.updateScreen();
							} else if (MenuScreen.cursorRow2 > 0) {
								MenuScreen.cursorRow2--;
							}
						}

						if (MenuScreen.cursorMode == 0) {
							MenuScreen.colCursor = itemA;
							break;
						}

						MenuScreen.altCursor = itemA;
						break;

					case 2:
						MenuScreen.updateInput();
						break;

					case 3:
						MenuScreen.inMenu = true;
						if (MenuScreen.hasFlagPressed(33283)) {
							// Adding itemIds.length keeps the sum non-negative before the %, so
							// with four entries, stepping back from 0 gives 3. The step is -1 when
							// the 513 bits are pressed and +1 otherwise.
							MenuScreen.menuIndex = (MenuScreen.menuIndex + (MenuScreen.hasFlagPressed(513) ? -1 : 1) + itemIds.length) % itemIds.length;
						} else if (MenuScreen.hasFlagHeld(8912960)) {
							MenuScreen.disableMode(3);
							if (MenuScreen.mode3 == 13) {
								MenuScreen.enableMode(2);
							}
							MenuScreen.inMenu = false;
							if (MenuScreen.player.states[2] == 18) {
								MenuScreen.player.setState(7);
								MenuScreen.disableMode(0);
							}
							MenuScreen.hintShown = false;
						} else if (MenuScreen.hasFlagHeld(32) || MenuScreen.hasFlagA(4112)) {
							MenuScreen.resetInput(0);
							switch (itemIds[MenuScreen.menuIndex]) {
								case 282:
									//退出
									MenuScreen.disableMode(3);
									if (MenuScreen.mode3 == 13) {
										MenuScreen.enableMode(2);
									}
									MenuScreen.inMenu = false;
									if (MenuScreen.player.states[2] == 18) {
										MenuScreen.player.setState(7);
										MenuScreen.disableMode(0);
									}
									MenuScreen.hintShown = false;
									break;
								case 291:
									MenuScreen.disableMode(3);
									MenuScreen.enableMode(8);
									break;
								case 276:
									MenuScreen.disableMode(3);
									MenuScreen.enableMode(6);
									break;
								case 277:
									MenuScreen.disableMode(3);
									MenuScreen.enableMode(5);
									MenuScreen.buildInfoBox();
									break;
							}
						}
						break;
					case 4:
						if (MenuScreen.animating) {
							MenuScreen.handleMenuInput();
							break;
						}

						if (MenuScreen.hasFlagHeld(2052)) {
							if (!MenuScreen.confirming && !MenuScreen.blinking) {
								// Pages cycle through 0..4 in both directions: back from 0 goes to
								// 4, and forward from 4 goes to 0. menuStage is kept equal to
								// menuType. columnIndex, cellStart, holdLimit and active2 are
								// reset on every page change.
								MenuScreen.clearModeBit(MenuScreen.menuStage);
								MenuScreen.resetInput(0);
								if (MenuScreen.menuType > 0) {
									MenuScreen.menuType = MenuScreen.menuStage - 1;
								} else if (MenuScreen.menuType == 0) {
									MenuScreen.menuType = 4;
								}

								MenuScreen.menuStage = MenuScreen.menuType;
								MenuScreen.initMenuPage();
								MenuScreen.columnIndex = 0;
								MenuScreen.cellStart = -1;
								MenuScreen.holdLimit = 0;
								MenuScreen.active2 = false;
							}
						} else if (MenuScreen.hasFlagHeld(8200) && !MenuScreen.confirming && !MenuScreen.blinking) {
							MenuScreen.clearModeBit(MenuScreen.menuStage);
							MenuScreen.resetInput(0);

							if (MenuScreen.menuType < 4) {
								MenuScreen.menuType = MenuScreen.menuStage + 1;
							} else if (MenuScreen.menuType == 4) {
								MenuScreen.menuType = 0;
							}

							MenuScreen.menuStage = MenuScreen.menuType;
							MenuScreen.initMenuPage();
							MenuScreen.columnIndex = 0;
							MenuScreen.cellStart = -1;
							MenuScreen.holdLimit = 0;
							MenuScreen.active2 = false;
						}

						if (!MenuScreen.active2 && MenuScreen.menuType == 3 && MenuScreen.hasFlagHeld(4112)) {
							MenuScreen.confirming = true;
						}

						switch (MenuScreen.menuType) {
							case 0:
								MenuScreen.handleMenuInput();
								break;
							case 1:
								if (MenuScreen.itemCount > 0) {
									if (MenuScreen.hasFlagHeld(4112)) {
										if (!MenuScreen.active2 && MenuScreen.canUseItem(MenuScreen.itemList[MenuScreen.cursorRow3])) {
											MenuScreen.useItem(MenuScreen.itemList[MenuScreen.cursorRow3]);
											// Once the used entry's count reaches zero, the list
											// is rebuilt so the cursor no longer rests on it.
											if (MenuScreen.bonusCounts[MenuScreen.itemList[MenuScreen.cursorRow3]] <= 0) {
												MenuScreen.refreshItemList();
											}
										}
									} else if (MenuScreen.hasFlagHeld(32770)) {
										if (MenuScreen.active2) {
											if (++MenuScreen.columnIndex > MenuScreen.holdLimit) {
												MenuScreen.columnIndex = MenuScreen.holdLimit;
											}
											MenuScreen.holdDir = 1;
											break;
										}
										// The view scrolls once the cursor passes its bottom row.
										// With visibleRows 5 and scrollOffset 0, moving from 4 to
										// 5 makes scrollOffset 1. The cursor stops at itemCount -
										// 1.
										if (MenuScreen.cursorRow3 < MenuScreen.itemCount - 1 && ++MenuScreen.cursorRow3 >= MenuScreen.visibleRows && MenuScreen.cursorRow3 == MenuScreen.scrollOffset + MenuScreen.visibleRows) {
											MenuScreen.scrollOffset++;
										}
									} else if (MenuScreen.hasFlagHeld(513)) {
										if (MenuScreen.active2) {
											if (--MenuScreen.columnIndex < 0) {
												MenuScreen.columnIndex = 0;
											}
											MenuScreen.holdDir = 0;
											break;
										}
										// Moving above the top visible row scrolls the view up by
										// one.
										if (MenuScreen.cursorRow3 > 0 && --MenuScreen.cursorRow3 < MenuScreen.scrollOffset) {
											MenuScreen.scrollOffset--;
										}
									} else if (MenuScreen.hasFlagHeld(8912960)) {
										if (MenuScreen.active2) {
											MenuScreen.active2 = false;
										} else {
											MenuScreen.disableMode(4);
											if (MenuScreen.mode3 == 13) {
												MenuScreen.enableMode(2);
											}
											if (MenuScreen.player.states[2] == 18) {
												MenuScreen.player.setState(7);
												MenuScreen.disableMode(0);
											}
											MenuScreen.hintShown = false;
										}
										MenuScreen.columnIndex = 0;
										MenuScreen.cellStart = -1;
										MenuScreen.holdLimit = 0;
										MenuScreen.active2 = false;
									} else if (MenuScreen.hasFlagHeld(32)) {
										MenuScreen.active2 = true;
									}
								}
								break;
							case 2:
								// itemCount is forced to the number of layouts rows, so the cursor
								// range on this page is 0..3.
								MenuScreen.itemCount = layouts.length;
								TileLayer tL = sprites[15];

								// Advances every frame while page 2 is open. getGroupSize(0) of
								// sprites[15] must be non-zero or the modulo throws.
								MenuScreen.animA = ++MenuScreen.animA % tL.getGroupSize(0);
								boolean bReady = true;
								// ready holds only if every (count, index) pair is covered. Row 1,
								// for example, needs 1 of index 19 and 2 of index 10.
								for (int i = 3; i < layouts[MenuScreen.cursorRow3].length; i += 2) {
									if (MenuScreen.bonusCounts[layouts[MenuScreen.cursorRow3][i + 1]] < layouts[MenuScreen.cursorRow3][i]) {
										bReady = false;
									}
								}

								MenuScreen.ready = bReady;
								// The sound plays on the frame the countdown reaches zero.
								// blinking then stays set until input 8912960 clears it with the
								// timer at zero.
								if (MenuScreen.blinkTimer > 0) {
									if (--MenuScreen.blinkTimer == 0) {
										queueSound(0xe, false);
									}
									MenuScreen.blinking = true;
								}

								if (MenuScreen.itemCount <= 0) {
									break;
								}

								if (MenuScreen.hasFlagHeld(4112)) {
									if (!MenuScreen.active2 && MenuScreen.ready && !MenuScreen.blinking) {
										MenuScreen.blinkTimer = 36;
										// ready was checked for every pair, so each pair is
										// consumed in full here. blinkTimer starts a 36-frame lock
										// that blocks further crafting and cursor moves.
										for (int i = 3; i < layouts[MenuScreen.cursorRow3].length; i += 2) {
											if (MenuScreen.bonusCounts[layouts[MenuScreen.cursorRow3][i + 1]] >= layouts[MenuScreen.cursorRow3][i]) {
												adjustItemCount(layouts[MenuScreen.cursorRow3][i + 1], -layouts[MenuScreen.cursorRow3][i]);
											}
										}
										int outputCount = 1;
										switch (layouts[MenuScreen.cursorRow3][2]) {
											case 2:
												// The yield grows with eventParamC. For index 2, a
												// value of 650 gives 3 and 900 or more gives 4.
												// Index 3 gives 2 from 800. Index 5 gives 2 from 700
												// and 3 from 1000. Other indices yield 1.
												outputCount = MenuScreen.eventParamC >= 900 ? 4 : (MenuScreen.eventParamC >= 500 ? 3 : (MenuScreen.eventParamC >= 100 ? 2 : 1));
												break;
											case 3:
												outputCount = MenuScreen.eventParamC >= 800 ? 2 : 1;
												break;
											case 5:
												outputCount = MenuScreen.eventParamC >= 1000 ? 3 : (MenuScreen.eventParamC >= 700 ? 2 : 1);
												break;
										}
										adjustItemCount(layouts[MenuScreen.cursorRow3][2], outputCount);
										notifyEvent(2, layouts[MenuScreen.cursorRow3][2], -1);
									}
								} else if (MenuScreen.hasFlagHeld(32770)) {
									if (MenuScreen.active2) {
										if (++MenuScreen.columnIndex > MenuScreen.holdLimit) {
											MenuScreen.columnIndex = MenuScreen.holdLimit;
										}

										MenuScreen.holdDir = 1;
										break;
									}

									if (!MenuScreen.blinking) {
										if (MenuScreen.cursorRow3 >= MenuScreen.itemCount - 1) {
											MenuScreen.cursorRow3 = MenuScreen.itemCount - 1;
										} else {
											MenuScreen.cursorRow3++;
										}
									}
								} else if (MenuScreen.hasFlagHeld(513)) {
									if (MenuScreen.active2) {
										if (--MenuScreen.columnIndex < 0) {
											MenuScreen.columnIndex = 0;
										}

										MenuScreen.holdDir = 0;
										break;
									}

									if (!MenuScreen.blinking) {
										if (MenuScreen.cursorRow3 > 0) {
											MenuScreen.cursorRow3--;
											break;
										}

										MenuScreen.cursorRow3 = 0;
									}
								} else if (MenuScreen.hasFlagHeld(8912960)) {
									if (!MenuScreen.confirming) {
										if (!MenuScreen.blinking) {
											if (!MenuScreen.active2) {
												MenuScreen.disableMode(4);
												if (MenuScreen.mode3 == 13) {
													MenuScreen.enableMode(2);
												}
												if (MenuScreen.player.states[2] == 18) {
													MenuScreen.player.setState(7);
													MenuScreen.disableMode(0);
												}
												MenuScreen.hintShown = false;
												MenuScreen.actionState = 0;
											} else {
												MenuScreen.active2 = false;
											}
										} else if (MenuScreen.blinkTimer == 0) {
											MenuScreen.blinking = false;
										}

										MenuScreen.columnIndex = 0;
										MenuScreen.cellStart = -1;
										MenuScreen.holdLimit = 0;
										MenuScreen.active2 = false;
									}
								} else {
									if (!MenuScreen.hasFlagHeld(32) || MenuScreen.blinking) {
										break;
									}

									MenuScreen.active2 = true;
								}
								break;
							case 3:
								MenuScreen.itemCount = 3;
								if (MenuScreen.hasFlagHeld(4112)) {
									if (!MenuScreen.active2 && MenuScreen.confirming && !MenuScreen.armed) {
										// Confirming sets confirming just above, before the page
										// switch, so this runs on that same press. With no
										// snapshot yet it copies the live values into both the
										// working copies and the floors, and saves eventState so a
										// cancel can restore it. armed stops later presses from
										// taking the snapshot again.
										MenuScreen.attackBonus = MenuScreen.limitA = bufferIndex;
										MenuScreen.defenseBonus = MenuScreen.limitB = bufferCount;
										MenuScreen.savedPosZ = MenuScreen.limitC = eventParamC;
										MenuScreen.savedGold = MenuScreen.eventState;
										MenuScreen.armed = true;
									}
								} else if (MenuScreen.hasFlagHeld(32770)) {
									if (MenuScreen.confirming) {
										if (MenuScreen.cursorRow3 < MenuScreen.itemCount - 1) {
											MenuScreen.cursorRow3++;
										} else {
											MenuScreen.cursorRow3 = MenuScreen.itemCount - 1;
										}
									}
								} else if (MenuScreen.hasFlagHeld(513)) {
									if (MenuScreen.confirming) {
										if (MenuScreen.cursorRow3 > 0) {
											MenuScreen.cursorRow3--;
										} else {
											MenuScreen.cursorRow3 = 0;
										}
									}
								} else if (MenuScreen.hasFlagHeld(8912960)) {
									if (!MenuScreen.active2) {
										if (!MenuScreen.confirming) {
											MenuScreen.disableMode(4);
											if (MenuScreen.mode3 == 13) {
												MenuScreen.enableMode(2);
											}
											if (MenuScreen.player.states[2] == 18) {
												MenuScreen.player.setState(7);
												MenuScreen.disableMode(0);
											}
											MenuScreen.hintShown = false;
											MenuScreen.actionState = 0;
										} else {
											// Cancelling gives back everything spent since the
											// snapshot.
											if (MenuScreen.eventState != MenuScreen.savedGold) {
												MenuScreen.eventState = MenuScreen.savedGold;
											}
											MenuScreen.confirming = false;
										}

										MenuScreen.armed = false;
									} else {
										MenuScreen.armed = false;
										MenuScreen.active2 = false;
									}
								} else if (MenuScreen.hasFlagHeld(32)) {
									// Applying only ever raises the live values: a working value
									// at or below its floor leaves the live one unchanged.
									// eventState keeps what was spent.
									if (MenuScreen.confirming) {
										if (MenuScreen.attackBonus > MenuScreen.limitA) {
											MenuScreen.bufferIndex = MenuScreen.attackBonus;
										}
										if (MenuScreen.defenseBonus > MenuScreen.limitB) {
											MenuScreen.bufferCount = MenuScreen.defenseBonus;
										}
										if (MenuScreen.savedPosZ > MenuScreen.limitC) {
											MenuScreen.eventParamC = MenuScreen.savedPosZ;
										}
										MenuScreen.confirming = false;
										MenuScreen.active2 = false;
									} else {
										MenuScreen.active2 = true;
									}
									MenuScreen.armed = false;
								}

								if (MenuScreen.hasFlagPressed(8200)) {
									switch (MenuScreen.cursorRow3) {
										case 0:
											if (MenuScreen.eventState >= 100) {
												// Each raise costs 100 of eventState only while the
												// working value is above the committed one, so
												// climbing back to where it started is free.
												// Example: bufferIndex 300 and eventState 250; two
												// raises give 500 and leave 50. A third raise does
												// nothing, since 500 is not below limitA. Values
												// stop at 1000.
												if (MenuScreen.attackBonus < 1000) {
													MenuScreen.attackBonus += 100;
													if (MenuScreen.bufferIndex < MenuScreen.attackBonus) {
														MenuScreen.eventState -= 100;
													}
												}
											} else if (MenuScreen.attackBonus < MenuScreen.limitA) {
												MenuScreen.attackBonus += 100;
											}
											break;
										case 1:
											if (MenuScreen.eventState >= 100) {
												if (MenuScreen.defenseBonus < 1000) {
													MenuScreen.defenseBonus += 100;
													if (MenuScreen.bufferCount < MenuScreen.defenseBonus) {
														MenuScreen.eventState -= 100;
													}
												}
											} else if (MenuScreen.defenseBonus < MenuScreen.limitB) {
												MenuScreen.defenseBonus += 100;
											}
											break;
										case 2:
											if (MenuScreen.eventState >= 100) {
												if (MenuScreen.savedPosZ < 1000) {
													MenuScreen.savedPosZ += 100;
													if (MenuScreen.eventParamC < MenuScreen.savedPosZ) {
														MenuScreen.eventState -= 100;
													}
												}
											} else if (MenuScreen.savedPosZ < MenuScreen.limitC) {
												MenuScreen.savedPosZ += 100;
											}
									}
								} else if (MenuScreen.hasFlagPressed(2052)) {
									switch (MenuScreen.cursorRow3) {
										case 0:
											// Lowering refunds 100 only while the value is above
											// the committed one, mirroring the charge on the way
											// up. Below that point the value may drop to 0 with no
											// refund.
											if (MenuScreen.attackBonus > 0) {
												if (MenuScreen.attackBonus > MenuScreen.bufferIndex) {
													MenuScreen.eventState += 100;
												}
												MenuScreen.attackBonus -= 100;
											}
											break;
										case 1:
											if (MenuScreen.defenseBonus > 0) {
												if (MenuScreen.defenseBonus > MenuScreen.bufferCount) {
													MenuScreen.eventState += 100;
												}
												MenuScreen.defenseBonus -= 100;
											}
											break;
										case 2:
											if (MenuScreen.savedPosZ > 0) {
												if (MenuScreen.savedPosZ > MenuScreen.eventParamC) {
													MenuScreen.eventState += 100;
												}
												MenuScreen.savedPosZ -= 100;
											}
									}
								}
								break;
							case 4:
								if (MenuScreen.itemCount > 0) {
									if (MenuScreen.hasFlagHeld(4112)) {
										if (!MenuScreen.active2 && MenuScreen.cursorRow3 < 8 && MenuScreen.isFlagSet(MenuScreen.cursorRow3)) {
											// With fewer than two picked, a pick can be added but
											// not removed, so once any entry is chosen at least
											// one stays chosen. At three, only an entry already
											// picked can be touched, and the step below removes
											// it.
											if (MenuScreen.cursorRow3 < MenuScreen.maxPerPage && MenuScreen.selectedCount < 3 && MenuScreen.cursorRow3 < itemSlots.length && MenuScreen.isPieceFlagSet(MenuScreen.itemSlots[MenuScreen.cursorRow3])) {
												if (MenuScreen.selectedCount > 1) {
													MenuScreen.selectedFlags[MenuScreen.cursorRow3] = !MenuScreen.selectedFlags[MenuScreen.cursorRow3];
												} else if (MenuScreen.selectedCount <= 1 && !MenuScreen.selectedFlags[MenuScreen.cursorRow3]) {
													MenuScreen.selectedFlags[MenuScreen.cursorRow3] = true;
												}
											}
											if (MenuScreen.selectedCount == 3 && MenuScreen.selectedFlags[MenuScreen.cursorRow3]) {
												MenuScreen.selectedFlags[MenuScreen.cursorRow3] = false;
												MenuScreen.selectedCount--;
											}
											// The count is rebuilt from the flags, so it always
											// matches selectedFlags whatever the edits above did.
											MenuScreen.selectedCount = 0;
											for (int i = 0; i < MenuScreen.selectedFlags.length; i++) {
												if (MenuScreen.selectedFlags[i]) {
													MenuScreen.selectedCount++;
												}
											}
											// The entry that score points at is read before hitBox
											// is wiped, so score can follow it to its new slot.
											// Example: hitBox {2,5,7} with score 1; dropping 2
											// gives {5,7,-1} and score 0, still on 5. If that
											// entry was dropped, score falls back to 0. hitBox
											// must be non-null and score must lie inside it.
											int size = MenuScreen.hitBox[MenuScreen.score];
											for (int i = 0; i < MenuScreen.hitBox.length; i++) {
												MenuScreen.hitBox[i] = -1;
											}
											int mCnt = 0;
											for (int i = 0; i < MenuScreen.selectedFlags.length; i++) {
												if (MenuScreen.isFlagSet(i) && MenuScreen.selectedFlags[i]) {
													MenuScreen.hitBox[mCnt] = i;
													if (size == MenuScreen.hitBox[mCnt]) {
														MenuScreen.score = mCnt;
													}
													mCnt++;
												}
												if (mCnt >= MenuScreen.hitBox.length) {
													break;
												}
											}
											if (MenuScreen.hitBox[MenuScreen.score] == -1) {
												MenuScreen.score = 0;
											}
											if (MenuScreen.target != null && MenuScreen.target.type == 12) {
												MenuScreen.target.refresh(true);
											}
										}
									} else if (MenuScreen.hasFlagHeld(32770)) {
										if (MenuScreen.active2) {
											if (++MenuScreen.columnIndex > MenuScreen.holdLimit) {
												MenuScreen.columnIndex = MenuScreen.holdLimit;
											}
											MenuScreen.holdDir = 1;
											break;
										}
										if (MenuScreen.cursorRow3 < MenuScreen.itemCount - 1 && ++MenuScreen.cursorRow3 >= MenuScreen.visibleRows && MenuScreen.cursorRow3 == MenuScreen.scrollOffset + MenuScreen.visibleRows) {
											MenuScreen.scrollOffset++;
										}
									} else if (!MenuScreen.hasFlagHeld(513)) {
										if (MenuScreen.hasFlagHeld(8912960)) {
											if (MenuScreen.active2) {
												MenuScreen.active2 = false;
											} else {
												MenuScreen.disableMode(4);
												if (MenuScreen.mode3 == 13) {
													MenuScreen.enableMode(2);
												}
												if (MenuScreen.player.states[2] == 18) {
													MenuScreen.player.setState(7);
													MenuScreen.disableMode(0);
												}
												MenuScreen.hintShown = false;
												MenuScreen.actionState = 0;
											}
											MenuScreen.columnIndex = 0;
											MenuScreen.cellStart = -1;
											MenuScreen.holdLimit = 0;
											MenuScreen.active2 = false;
										} else if (MenuScreen.hasFlagHeld(32)) {
											if (MenuScreen.isFlagSet(MenuScreen.cursorRow3)) {
												MenuScreen.active2 = true;
											}
										}
									} else if (MenuScreen.active2) {
										if (--MenuScreen.columnIndex < 0) {
											MenuScreen.columnIndex = 0;
										}
										MenuScreen.holdDir = 0;
									} else {
										if (MenuScreen.cursorRow3 > 0 && --MenuScreen.cursorRow3 < MenuScreen.scrollOffset) {
											MenuScreen.scrollOffset--;
										}
									}
								}
								break;
							default:
								break;
						}

						// A break inside the page switch leaves only that switch, so animB still
						// advances every frame. Only the animating path above skips this step.
						TileLayer tL = sprites[15];
						MenuScreen.animB = ++MenuScreen.animB % tL.getGroupSize(1);
						break;
					case 5:
						if (MenuScreen.hasFlagPressed(8912960)) {
							MenuScreen.resetInput(0);
							MenuScreen.disableMode(5);
							MenuScreen.enableMode(3);
						}

						handleScrollPanel();
						break;
					case 6:
						if (MenuScreen.hasFlagPressed(8912960)) {
							// The slot is saved before the handler closes.
							saveOrLoadSlot(0x0, true);
							MenuScreen.resetInput(0);
							MenuScreen.idleCounter = 0;
							MenuScreen.disableMode(6);
							MenuScreen.enableMode(3);
						}

						handleInput();
						break;
					case 7:
						if (MenuScreen.hasFlagPressed(32) || MenuScreen.hasFlagPressed(8912960)) {
							MenuScreen.resetInput(0);
							MenuScreen.idleCounter = 0;
							MenuScreen.disableMode(7);
							if (MenuScreen.hasFlagPressed(32)) {
								MenuScreen.enableMode(3);
							}
							if (MenuScreen.hasFlagPressed(8912960)) {
								MenuScreen.enableMode(4);
							}
						}
						break;
					case 8:
						if (MenuScreen.hasFlagPressed(32)) {
							setState2(23);
							MenuScreen.inMenu = false;
							MenuScreen.listIndex = -1;
							// The list stack is reset to one entry: listIndex ends at 0 with
							// listStack[0] set to 0.
							MenuScreen.listStack[++MenuScreen.listIndex] = 0;
						} else if (MenuScreen.hasFlagPressed(8912960)) {
							MenuScreen.resetInput(0);
							MenuScreen.idleCounter = 0;
							MenuScreen.disableMode(8);
							MenuScreen.enableMode(3);
						}
						break;
					case 9:
						// The value moves by scrollStep until the two are exactly equal, so
						// levelSelectDY must be at or above levelSelectDX by a multiple of
						// scrollStep.
						if (MenuScreen.levelSelectDX != MenuScreen.levelSelectDY) {
							MenuScreen.levelSelectDX += MenuScreen.scrollStep;
							break;
						}
						MenuScreen.disableMode(9);
						break;
					case 10:
						if (MenuScreen.hasFlagA(4144)) {
							MenuScreen.disableMode(10);
							if (MenuScreen.gameMode == 0) {
								if (MenuScreen.currentIndex == 6) {
									deleteSaveStore();
									enterPhase(true, 23);
									MenuScreen.listIndex = 0;
									// listIndex is set to 0 and then pre-incremented, so the new
									// entry lands in slot 1 with its flag beside it.
									MenuScreen.listStack[++MenuScreen.listIndex] = 1;
									MenuScreen.listFlags[MenuScreen.listIndex] = 1;
								} else {
									releaseImages();
									clearTrees();
									clearRefs();
									MenuScreen.renderer.reset();

									// Row currentIndex + 1 of blockRanges holds a [start, end)
									// range of ids loaded into renderer for the next scene; that
									// row must exist.
									short[] temp = MenuScreen.blockRanges[MenuScreen.currentIndex + 1];
									for (int i = temp[0]; i < temp[1]; i++) {
										MenuScreen.renderer.load(i);
									}

									// These are dropped before System.gc so their memory can be
									// reclaimed before initScene loads the next scene.
									MenuScreen.saveData = null;
									MenuScreen.tileTypes = null;
									MenuScreen.backupData = null;
									System.gc();
									initScene(MenuScreen.currentIndex + 1);
								}
								break;
							}
							enterPhase(true, 23);
							MenuScreen.listIndex = 0;
							MenuScreen.listStack[++MenuScreen.listIndex] = 2;
							MenuScreen.listFlags[MenuScreen.listIndex] = 0;
						}
						break;
					case 11:
						if (MenuScreen.hasFlagPressed(32)) {
							disableMode(11);
							enterPhase(false, 13);
						}

						handleListScroll();
						break;
					case 12:
						// bannerHeight is a phase. Phase 1 slides the banner in by 5 per frame
						// from -25 to 0, which takes five frames. Phase 2 holds until bounceTimer
						// reaches 30. Phase 3 slides it back out, and then phase 0 closes the
						// handler. bounceTimer counts every frame and restarts when the banner
						// lands.
						switch (MenuScreen.bannerHeight) {
							case 1:
								if (MenuScreen.bannerOffsetY < 0) {
									MenuScreen.bannerOffsetY += 5;
									break;
								}
								MenuScreen.bannerOffsetY = 0;
								MenuScreen.bannerHeight = 2;
								MenuScreen.bounceTimer = 0;
								break;
							case 2:
								if (MenuScreen.bounceTimer >= 30) {
									MenuScreen.bannerHeight = 3;
								}
								break;
							case 3:
								if (MenuScreen.bannerOffsetY > -25) {
									MenuScreen.bannerOffsetY -= 5;
									break;
								}
								MenuScreen.bannerOffsetY = -25;
								MenuScreen.bannerHeight = 0;
								disableMode(12);
								break;
						}
						MenuScreen.bounceTimer++;
				}
			}
			flag = flag >> 1;
			n++;
		}
	}


	/**
	 * commandSlots is two groups of three shorts; this clears the first entry of each group.
	 */
	private static void resetSlots() {
		MenuScreen.commandSlots[0] = 0x0;
		MenuScreen.commandSlots[3] = 0x0;
	}


	/**
	 * n must be 0 or 1; this marks the first entry of group n with 2.
	 */
	private static void setSlot(int n) {
		MenuScreen.commandSlots[n * 3] = 0x2;
	}


	/**
	 * With b true all six shorts are written, and with b false they are read back in the same
	 * order, so one method keeps the save and load layouts matched.
	 */
	private static void syncSlots(SaveStream ds, boolean b) {
		for (int i = 0; i < MenuScreen.commandSlots.length; i++) {
			if (b) {
				ds.writeShort(MenuScreen.commandSlots[i]);
			} else {
				MenuScreen.commandSlots[i] = ds.readShort();
			}
		}
	}
}
