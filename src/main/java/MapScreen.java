/*
 * Draws a world map in one of two modes picked by the constructor's screen id. Mode 0 paints a
 * small overview panel that scales world positions of the player, units, objects, structures,
 * missiles and markers into a sprite-defined rectangle. Mode 1 is a scrollable travel map:
 * openNode picks the node for the current map and portal, handleInput moves the selection by
 * touch, drag or direction keys and eases the scroll toward it, and paint draws a cached
 * background, the map and an optional travel/cancel dialog. The fields are static and shared by
 * both modes, and initNodes must fill nodePositions before mode 1 is opened.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Only screenId belongs to an instance; selection, scroll and menu state are static and shared by
 * every instance. Only nodeTable[0] is read here, and its neighbour columns hold row indices into
 * that same table, so row 0 moves up to row 4 and right to row 10.
 */
public final class MapScreen
{

	// per node: [2..5] neighbour up, down, left, right (-1 none), [6] name index,
	// [7] map id, [8] entry portal (2 matches any portal)
	public static final int[][][] nodeTable =
	{
			{
					{
							349, 348, 4, 7, 1, 10, 0, 100, 1
					},
					{
							280, 378, 4, -1, 2, 0, 1, 101, 1
					},
					{
							201, 398, 5, 33, 3, 1, 2, 102, 1
					},
					{
							129, 387, 6, 32, -1, 2, 3, 103, 1
					},
					{
							298, 299, 48, 1, 5, 0, 4, 104, 1
					},
					{
							223, 271, 49, 2, 6, 4, 5, 105, 1
					},
					{
							133, 270, -1, 3, -1, 5, 6, 106, 1
					},
					{
							343, 421, 0, 8, 1, 15, 7, 107, 1
					},
					{
							321, 518, 7, 9, 33, 16, 8, 108, 1
					},
					{
							359, 564, 8, -1, 34, 24, 9, 109, 1
					},
					{
							399, 320, 11, 0, 0, 21, 10, 313, 2
					},
					{
							367, 256, 12, 10, -1, 17, 11, 311, 2
					},
					{
							364, 186, 48, 11, 49, 19, 12, 315, 2
					},
					{
							464, 213, 19, 18, 17, 20, 13, 300, 2
					},
					{
							511, 403, 21, 16, 21, 37, 14, 301, 2
					},
					{
							430, 450, 21, -1, 7, 16, 15, 302, 2
					},
					{
							489, 491, 14, 24, 15, 22, 16, 303, 2
					},
					{
							436, 261, 19, -1, 11, 18, 17, 304, 2
					},
					{
							519, 258, 20, -1, 17, 46, 18, 305, 2
					},
					{
							423, 142, -1, 17, 12, 20, 19, 306, 2
					},
					{
							476, 151, 30, 18, 19, 47, 20, 307, 2
					},
					{
							470, 371, -1, 15, 0, 14, 21, 308, 2
					},
					{
							1027, 378, 38, 24, 24, 23, 22, 600, 2
					},
					{
							567, 528, 37, 22, 22, 44, 23, 601, 2
					},
					{
							603, 598, 16, -1, 9, 22, 24, 602, 2
					},
					{
							482, 568, 41, 28, 42, -1, 25, 700, 2
					},
					{
							974, 437, 28, -1, 27, -1, 26, 701, 2
					},
					{
							976, 344, -1, -1, 43, 26, 27, 702, 2
					},
					{
							1037, 433, 25, 26, 27, -1, 28, 703, 2
					},
					{
							540, 91, -1, 47, 30, 31, 29, 800, 2
					},
					{
							614, 122, -1, 20, 51, 29, 30, 801, 2
					},
					{
							598, 62, -1, 53, 29, 56, 31, 802, 2
					},
					{
							211, 523, 3, 34, -1, 33, 32, 900, 2
					},
					{
							243, 595, 2, 34, 32, 8, 33, 901, 2
					},
					{
							130, 547, 33, -1, 32, 9, 34, 902, 2
					},
					{
							722, 312, 54, 36, 45, 39, 35, 100, 0
					},
					{
							776, 383, 35, 37, 37, 42, 36, 101, 0
					},
					{
							784, 446, 45, 23, 38, 36, 37, 102, 0
					},
					{
							752, 525, 46, 22, 14, 37, 38, 103, 0
					},
					{
							815, 254, 40, 42, 35, 40, 39, 104, 0
					},
					{
							868, 211, 56, 39, 54, 41, 40, 105, 0
					},
					{
							952, 253, 57, 25, 40, -1, 41, 106, 0
					},
					{
							685, 361, 35, 43, 36, 27, 42, 107, 0
					},
					{
							667, 427, 42, 44, 23, 27, 43, 108, 0
					},
					{
							573, 437, 43, -1, 22, -1, 44, 109, 0
					},
					{
							629, 308, 47, 36, 46, 35, 45, 312, 2
					},
					{
							581, 277, 47, 38, 18, 45, 46, 310, 2
					},
					{
							609, 217, 53, 46, 20, 54, 47, 314, 2
					},
					{
							291, 168, 50, 4, 49, 12, 48, 321, 2
					},
					{
							212, 175, 52, 5, -1, 48, 49, 322, 2
					},
					{
							328, 128, 51, 48, -1, 19, 50, 323, 2
					},
					{
							313, 83, -1, 50, 52, 30, 51, 324, 2
					},
					{
							182, 68, -1, 49, -1, 51, 52, 325, 2
					},
					{
							648, 165, 31, 47, 47, 55, 53, 316, 2
					},
					{
							737, 218, -1, 35, 47, 40, 54, 317, 2
					},
					{
							781, 136, 56, 54, 53, -1, 55, 318, 2
					},
					{
							822, 72, -1, 55, 31, 57, 56, 319, 2
					},
					{
							920, 61, -1, 40, 56, -1, 57, 320, 2
					},
			},
			{
			}
	};

	// per node: frame rect x, y, w, h and the node index
	private static int[][]	nodePositions;

	// fallback node per map slot: {0, id}
	private static int[][]	nodeIds			=
											{
											{
													0, 100
											},
											{
													0, 101
											},
											{
													0, 102
											},
											{
													0, 103
											},
											{
													0, 104
											},
											{
													0, 105
											},
											{
													0, 106
											},
											{
													0, 107
											},
											{
													0, 108
											},
											{
													0, 109
											},
											{
													0, 313
											},
											{
													0, 311
											},
											{
													0, 203
											},
											{
													0, 300
											},
											{
													0, 301
											},
											{
													0, 302
											},
											{
													0, 303
											},
											{
													0, 304
											},
											{
													0, 305
											},
											{
													0, 306
											},
											{
													0, 307
											},
											{
													0, 308
											},
											{
													0, 600
											},
											{
													0, 601
											},
											{
													0, 602
											},
											{
													0, 700
											},
											{
													0, 701
											},
											{
													0, 702
											},
											{
													0, 703
											},
											{
													0, 800
											},
											{
													0, 801
											},
											{
													0, 802
											},
											{
													0, 900
											},
											{
													0, 901
											},
											{
													0, 902
											},
											{
													0, 100
											},
											{
													0, 101
											},
											{
													0, 102
											},
											{
													0, 103
											},
											{
													0, 104
											},
											{
													0, 105
											},
											{
													0, 106
											},
											{
													0, 107
											},
											{
													0, 108
											},
											{
													0, 109
											},
											{
													0, 312
											},
											{
													0, 310
											},
											{
													0, 203
											},
											{
													0, 321
											},
											{
													0, 322
											},
											{
													0, 323
											},
											{
													0, 324
											},
											{
													0, 325
											},
											{
													0, 316
											},
											{
													0, 317
											},
											{
													0, 318
											},
											{
													0, 319
											},
											{
													0, 320
											},
											};

	/**
	 * Horizontal shift for the overview panel and its title in mode 0.
	 */
	public static short			xOff, yOff;
	/**
	 * Caption passed to the message box drawn behind states 1, 2 and 4.
	 */
	public static String		title;

	/**
	 * 1 browses nodes, 2 shows the travel/cancel menu, 3 is set when travel is chosen just before
	 * the screen closes, 4 shows the blocked-travel message; in any other state handleInput only
	 * clears Game.tapConfirmed.
	 */
	public static int			state;

	/**
	 * scrollX/scrollY are the map image's current offset inside the viewport; targetX/targetY are
	 * the offsets it eases toward, and clamping keeps both at or below zero.
	 */
	private static int			scrollX			= 0, scrollY = 0, targetX = 0, targetY = 0;
	/**
	 * Set by openNode and used to bound the scroll range; they stay 0 until openNode runs.
	 */
	private static int			mapWidth		= 0, mapHeight = 0;
	/**
	 * Overwritten by handleInput before every easing step.
	 */
	private static int			scrollSpeedX	= 10, scrollSpeedY = 10;
	/**
	 * selectedIndex is a row of nodeTable[0] and of nodePositions; menuIndex is the dialog row, 0
	 * for travel and 1 for cancel.
	 */
	private static int			lastSelection	= 0, selectedIndex = 0, menuIndex = 0;
	/**
	 * Text shown by the state 4 dialog.
	 */
	private static String		message;
	/**
	 * When set, the next state 1 pass of handleInput aims the target at the selected node instead
	 * of easing.
	 */
	private static boolean		recenter		= false;
	/**
	 * Side length of the player dot; paint switches it between 4 and 2 on every call.
	 */
	private static int			cursorSize		= 4;

	/**
	 * Label i is drawn at node i's cell, so it must not hold more entries than nodePositions.
	 */
	public static String[]		labels;

	/**
	 * 0 paints the overview panel, 1 runs the travel map; other values paint nothing and ignore
	 * input.
	 */
	private int					screenId		= 0;

	/**
	 * Values are MapMarker objects with world coordinates and a colour; paint draws each one as a
	 * 2x2 dot.
	 */
	static Hashtable			markers			= new Hashtable();

	/**
	 * Must run before openNode, handleInput or drawMap, which all index nodePositions. The loop is
	 * bounded by nodeIds.length, so that table must not have more rows than nodeTable[0] (both
	 * have 58 here).
	 */
	public static void initNodes()
	{
		nodePositions = new int[nodeTable[0].length][5];
		for (int i = 0; i < nodeIds.length; i++)
		{
			// Copies the x, y, width and height of entry i in frame 0 of sprite 20 into the node's
			// first four slots.
			SpriteCache.getSprite(20).getFrameRect(0, i, nodePositions[i], 0);
			// Keeps the node's own index next to its rectangle.
			nodePositions[i][4] = i;
		}
	}

	/**
	 * Picks the node for the current map and entry portal, centres the scroll on it within bounds
	 * and shows its description.
	 */
	private static void openNode()
	{
		// An out-of-range map slot falls back to 1 so the fallback below stays a valid row.
		if (Game.mapSlot >= nodeIds.length)
		{
			Game.mapSlot = 1;
		}
		// The fallback is the node of the current map slot. It is only kept when no table node
		// matches.
		selectedIndex = Game.mapSlot;
		// The first matching row wins, so row order matters. A row whose portal column is 2
		// matches on map id alone; rows 0 to 9 need portal 1, and rows 35 to 44 reuse map ids 100
		// to 109 with portal 0.
		for (int i = 0; i < nodeTable[0].length; i++)
		{
			if (nodeTable[0][i][8] == 2)
			{
				if (nodeTable[0][i][7] == Game.currentMap)
				{
					selectedIndex = i;
					break;
				}
			}
			else
			{
				// Packs map id into the upper bits and portal into the low 16, so both must match:
				// map 100 with portal 1 selects row 0, while the same map with portal 0 selects
				// row 35.
				if ((nodeTable[0][i][7] << 16 | nodeTable[0][i][8]) == (Game.currentMap << 16 | Game.player.portalId))
				{
					selectedIndex = i;
					break;
				}
			}
		}
		// Scroll limits come from frame 0 of sprite 20, each reduced by a fixed amount.
		mapWidth = SpriteCache.getSprite(20).frameWidth(0) - 158;
		mapHeight = SpriteCache.getSprite(20).frameHeight(0) - 76;
		// Centres the node's 40 px cell in the 220 px viewport (centre 110, half cell 20): a node
		// at x 349 gives 110 - 349 - 20 = -259.
		scrollX = 110 - nodePositions[selectedIndex][0] - 20;
		scrollY = 110 - nodePositions[selectedIndex][1] - 20;

		// adjust to bounds of map
		scrollX = (scrollX < 220 - mapWidth) ? 220 - mapWidth : scrollX;
		// The allowed range is 220 - mapWidth to 0; with mapWidth 600 a scrollX of -400 becomes
		// -380 and 15 becomes 0.
		scrollX = (scrollX > 0) ? 0 : scrollX;
		scrollY = (scrollY < 220 - mapHeight) ? 220 - mapHeight : scrollY;
		scrollY = (scrollY > 0) ? 0 : scrollY;
		// Lets the first handleInput pass copy this centring into the target, so the map does not
		// ease away from it.
		recenter = true;
		// Double line breaks are kept as breaks and single ones are dropped, which joins wrapped
		// lines into paragraphs; any '*' already in the text also turns into a line break.
		Game.setInfoText(StringUtil
				.replace(
						StringUtil.replace(StringUtil.replace(Game.getText(6, nodeTable[0][selectedIndex][6] + 1), "\n\n", "*"), "\n", ""), "*", "\n"), 200,
				4);
	}

	/**
	 * Mode 1 starts in state 1 on the current map's node and runs one input pass at once, so
	 * scroll and target are set before the first paint.
	 */
	public MapScreen(int _screenId)
	{
		screenId = _screenId;

		// Forces the cached background to be rebuilt on the first paint.
		Game.repaintState = 3;
		switch (screenId)
		{
			case 1:
			{
				state = 1;
				openNode();
				handleInput();
			}
				break;
		}
	}

	public final void paint(Graphics g)
	{
		switch (screenId)
		{
			case 0:
			{
				// The panel rectangle is frame 2, entry 0 of the UI sprites, shifted right by
				// xOff.
				int[] rect = new int[4];
				Game.uiSprites.getFrameRect(2, 0, rect, 0);
				int tempX = xOff + rect[0];
				int tempY = rect[1];
				int tempW = rect[2];
				int tempH = rect[3];
				g.setClip(tempX, tempY, tempW, tempH);
				UiRenderer.fillPanel(g, xOff + rect[0], rect[1], rect[2], rect[3], 50);
				UiRenderer.fillPanel(g, tempX, tempY, tempW, tempH, 50);

				// map icons
				for (int i = 0; i < ItemBase.markers.size(); i++)
				{
					MapUnit obj = ((MapUnit) ItemBase.markers.elementAt(i));
					if (obj.showsOnMap())
					{
						// Unit kinds 0, 1, 2 and 4 choose an icon; any other kind skips the unit
						// before anything is drawn.
						int icon = 180;
						switch (obj.kind)
						{
							case 0:
								icon = 98;
								break;
							case 1:
								icon = 97;
								break;
							case 2:
								icon = 181;
								break;
							case 4:
								// Palette 1 is set only for this kind and is put back to 0 right
								// after the icon is drawn.
								Game.uiSprites.setPalette(1);
								icon = 180;
								break;
							default:
								continue;
						}
						// Scales world to panel space: a unit halfway across a 100 px wide panel
						// lands at 50 - 2 = 48.
						int tx = (obj.posX * tempW) / Game.worldWidth - 2;
						int ty = (obj.posY * tempH) / Game.worldHeight - 10;
						if (tx < 0)
							tx = 0;
						else
						{
							// Only the left, right and top edges are clamped; an icon can still
							// extend past the bottom.
							if (tx > tempW)
								tx = tempW - 7;
						}
						if (ty < 0)
							ty = 0;
						Game.uiSprites.drawFrame(g, icon, tempX + tx, tempY + ty, 0);
						Game.uiSprites.setPalette(0);
					}
				}

				// Reads the rectangle again and restores the clip to the panel for the dots drawn
				// below.
				rect = new int[4];
				Game.uiSprites.getFrameRect(2, 0, rect, 0);
				tempX = xOff + rect[0];
				tempY = rect[1];
				tempW = rect[2];
				tempH = rect[3];
				g.setClip(tempX, tempY, tempW, tempH);

				// show player
				g.setColor(0xffff00);
				// Switching size on every paint makes the player marker pulse; subtracting half
				// the size centres it on the position.
				cursorSize = (cursorSize == 4) ? 2 : 4;
				g.fillRect(tempX + (Game.player.posX * tempW) / Game.worldWidth
						- (cursorSize >> 1), tempY + (Game.player.posY * tempH)
						/ Game.worldHeight - (cursorSize >> 1), cursorSize, cursorSize);

				// show npcs
				g.setColor(0x1F88FF);
				for (int i = 0; i < ItemBase.markers.size(); i++)
				{
					MapUnit unit = (MapUnit) ItemBase.markers
							.elementAt(i);
					// Units with behavior 1 or that report hidden are left out.
					if (unit != null && !unit.isHidden()
							&& unit.behavior != 1)
					{
						g.fillRect(tempX + (unit.posX * tempW) / Game.worldWidth,
								tempY + (unit.posY * tempH) / Game.worldHeight, 2, 2);
					}
				}

				// show objects
				for (int i = 0; i < ItemBase.objects.size(); i++)
				{
					Settings actor = (Settings) ItemBase.objects
							.elementAt(i);
					if ((actor != null) && (!actor.isDead()) && !actor.hidden)
					{
						if (actor.isFlashing())
						{
							// Flashing objects show during 3 of every 5 frames (frameCount mod 5
							// of 0, 1 or 2).
							if ((Game.frameCount % 5) < 3)
							{
								g.setColor(0x17DC4A);
								g.fillRect(tempX + (actor.posX * tempW)
										/ Game.worldWidth, tempY
										+ (actor.posY * tempH) / Game.worldHeight, 2, 2);
							}
						}
						else
						{
							// Red goes to targets always, and to hostile objects only while option
							// 128 is on; yellow is used only for non-hostile objects with option
							// 256.
							if ((Game.hasOption(128) && ItemBase.isHostile(actor)) || Settings
									.isTarget(actor))
							{
								{
									// red objects
									g.setColor(0xff0000);
									g.fillRect(tempX + (actor.posX * tempW)
											/ Game.worldWidth, tempY
											+ (actor.posY * tempH) / Game.worldHeight, 2, 2);
								}
							}
							else
							{
								if (Game.hasOption(256) && !ItemBase
										.isHostile(actor))
								{
									// yellow objects
									g.setColor(0xffff00);
									g.fillRect(tempX + (actor.posX * tempW)
											/ Game.worldWidth, tempY
											+ (actor.posY * tempH) / Game.worldHeight, 2, 2);
								}
							}
						}
					}
				}

				// show animating structures
				for (int i = 0; i < Game.animatedActors.size(); i++)
				{
					Actor structure = (Actor) Game.animatedActors
							.elementAt(i);
					// Only actors of type 4 are treated as structures, and only animating ones are
					// drawn.
					if (structure.actorType == 4)
					{
						if (structure != null
								&& ((Structure) structure).animating)
						{
							// blink color
							if (((Structure) (structure)).blinkPhase == 1)
							{
								g.setColor(0xFCB050);
							}
							else
							{
								g.setColor(0xFFF0F0);
							}
							// The last argument switches between 0 and 1 every two frames.
							UiRenderer.drawBlip(g,
									tempX
											+ (structure.posX * tempW)
											/ Game.worldWidth,
									tempY
											+ (structure.posY * tempH)
											/ Game.worldHeight,
									(Game.frameCount >> 1) % 2);
						}
					}
				}

				// Missiles are drawn only when one of these options is on: friendly ones need 512
				// and hostile ones need 128 or 1024.
				if ((Game.hasOption(128))
						|| (Game.hasOption(512)) || Game.hasOption(1024))
				{
					// missiles
					for (int i = 0; i < ItemBase.missiles.size(); i++)
					{
						final Missile missile = (Missile) ItemBase.missiles
								.elementAt(i);
						if ((missile != null) && (!missile.isDead()))
						{
							if ((Game.hasOption(512))
									&& (!ItemBase.isHostile(missile)))
							{
								// green objects
								g.setColor(0x00ff00);
								g.fillRect(tempX + (missile.posX * tempW)
										/ Game.worldWidth, tempY
										+ (missile.posY * tempH) / Game.worldHeight, 2, 2);
							}
							if (((Game.hasOption(128)) || (Game
									.hasOption(1024)))
									&& (ItemBase.isHostile(missile)))
							{
								// red objects
								g.setColor(0xff0000);
								g.fillRect(tempX + (missile.posX * tempW)
										/ Game.worldWidth, tempY
										+ (missile.posY * tempH) / Game.worldHeight, 2, 2);
							}
						}
					}
				}

				// markers
				if ((markers != null) && (!markers.isEmpty()))
				{
					// Hashtable enumeration order is not defined, so where markers overlap, which
					// one ends up on top can vary.
					Enumeration list = markers.elements();
					while (list.hasMoreElements())
					{
						MapMarker marker = (MapMarker) list.nextElement();
						g.setColor(marker.color);
						g.fillRect(tempX + (marker.x * tempW) / Game.worldWidth,
								tempY + (marker.y * tempH) / Game.worldHeight, 2, 2);
					}
				}

				// Resets the clip to the full 240x320 screen so the title can be drawn outside the
				// panel.
				g.setClip(0, 0, 240, 320);
				TextDraw.setColors(g, 0xFFF000, 0xFF000000, 4);
				// map title
				String mapTitle = Game.mapName;
				int[] titleRect = new int[4];
				Game.uiSprites.getFrameRect(2, 1, titleRect, 0);
				// With option 4096 an in-range zone index puts the zone name in brackets before
				// the title; an out-of-range index only logs text 664 with the index.
				if (Game.hasOption(4096))
				{
					if (Game.zoneIndex >= 0
							&& Game.zoneIndex < Strings.zoneNames.length)
					{
						mapTitle = "[" + Strings.zoneNames[Game.zoneIndex] + "]" + mapTitle;
					}
					else
					{
						StringUtil
								.log(Game
										.getText(664)
										+ Game.zoneIndex);
					}
				}

				// The width is measured on the plain title, without the added ^1 markers.
				UiRenderer.drawBouncingText(g, "^1" + (mapTitle)
						+ "^1", TextDraw.stringWidth((mapTitle)), xOff + titleRect[0],
						titleRect[1], titleRect[2],
						TextDraw.lineHeight((mapTitle)), false);
			}
				break;
			case 1:
			{
				switch (state)
				{
					case 1:
					case 2:
						// The background is rebuilt into the off-screen buffer only when Game.repaintState is
						// set. After that, each frame just copies the buffer and draws the map
						// over it.
						if (Game.repaintState != 0)
						{
							UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, 5, title);
							Game.repaintState = 0;
						}
						g.drawImage(Game.bufferImage, 0, 0, 0);
						drawMap(g, scrollX, scrollY);
						if (state == 2)
						{
							// Row order must match menuIndex in handleInput: row 0 travels, row 1
							// cancels.
							String[] items = { Game.getString(665), Game.getString(252) };
							UiRenderer.drawDialogResettingCounter(g, Game.getText(0, 407), items, menuIndex, 170, true,
									Game.getString(239), true);
						}
						return;
					case 4:
						// Builds the blocked-travel background once per repaint request, like
						// states 1 and 2.
						if (Game.repaintState != 0)
						{
							UiRenderer.drawMessageBox(Game.bufferGraphics, true, 4, -1, title);
							Graphics buffer = Game.bufferGraphics;
							buffer.setClip(10, 30, 220, 220);
							buffer.setClip(0, 0, 240, 320);
							Game.uiSprites.drawFrame(buffer, 92, 21, 212, 0);
							UiRenderer.drawTitledBox(buffer, 20, 50, 200, 21, Game.getText(663));
							UiRenderer.drawTitledBox(buffer, 20, 190, 200, 21, Game.getText(666));
							Game.repaintState = 0;
						}
						g.drawImage(Game.bufferImage, 0, 0, 0);
						// In state 4 drawMap skips the map and labels and draws only the info
						// text.
						drawMap(g, scrollX, scrollY);
						Game.drawDialog(g, Game.getText(0, 177), message);
						return;
					default:
						return;
				}
			}
		}
	}

	public final void update()
	{
		// No input is handled until the game reports ready.
		if (!Game.isReady())
		{
			return;
		}
		switch (screenId)
		{
			case 1:
				handleInput();
				break;
		}
	}

	// packed pointer position: x in the low 16 bits, y above, -1 when released
	private static int	lastTouch;

	/**
	 * Runs in two phases: the first switch handles touches, keys and state changes, and the second
	 * moves the scroll toward its target while the state is still 1.
	 */
	private void handleInput()
	{
		switch (state)
		{
			case 1:
			{
				boolean selectChanged = false;
				if (Game.isAreaTouched(10, 30, 220, 220))
				{
					// Packs the press point as x + (y << 16): a press at (100, 150) stores 100 +
					// 150 * 65536.
					lastTouch = Game.pressX + (Game.pressY << 16);
				}
				if (Game.isInside(Game.releaseX, Game.releaseY, 0, 0, 264, 360))
				{
					// A release clears the anchor so the next drag does not jump by the distance
					// from the old point.
					lastTouch = -1;
				}
				if (Game.isInside(Game.dragX, Game.dragY, 0, 0, 264, 360) && Game.pointerX >= 0)
				{
					if (lastTouch != -1)
					{
						if (lastTouch != (Game.dragX + (Game.dragY << 16)))
						{
							// Moves the target by the drag step: from (100, 150) to (110, 140)
							// adds 10 to targetX and -10 to targetY, so the map follows the
							// finger.
							targetX += (Game.dragX - (lastTouch & 0xffff));
							targetY += (Game.dragY - (lastTouch >> 16));
							lastTouch = (Game.dragX + (Game.dragY << 16));
						}
					}
				}
				// select node
				for (int i = 0; i < nodePositions.length; i++)
				{
					// A node's hit area is its 40x40 cell at its frame position plus the viewport
					// origin (10, 30) and the scroll; the second check leaves cells that have
					// scrolled out of view untappable. If cells overlap, the highest matching
					// index wins.
					if (Game.isAreaTouched(nodePositions[i][0] + 10 + scrollX,
							nodePositions[i][1] + 30 + scrollY, 40, 40)
							&& Game.isAreaTouched(10, 30, 220, 220))
					{
						if (selectedIndex == i)
						{
							Game.tapConfirmed = true;
						}
						else
						{
							selectChanged = true;
							selectedIndex = i;
							targetX = 110 - nodePositions[selectedIndex][0]
									- 20;
							targetY = 110 - nodePositions[selectedIndex][1]
									- 20;
							Game.repaintState = 3;
						}
					}
				}
				if (selectChanged)
				{
					Game.setInfoText(StringUtil
							.replace(
									StringUtil.replace(StringUtil.replace(Game.getText(6, nodeTable[0][selectedIndex][6] + 1), "\n\n", "*"), "\n", ""), "*", "\n"), 200,
							4);
				}
				// Key mask 196608 or the left soft key opens the menu; Game.tapConfirmed is
				// cleared so a tap left over from the map does not confirm a menu row.
				if (Game.isKeyPressed(196608) || Game.isLeftSoftTapped())
				{
					Game.repaintState = 1;
					state = 2;
					// the menu opens on its first row, travel
					menuIndex = 0;
					Game.tapConfirmed = false;
					break;
				}
				if (Game.isKeyPressed(Game.MASK_RIGHT_SOFT) || Game.isRightSoftTapped())
				{
					Game.repaintState = 1;
					Game.closeScreen();
					break;
				}
				// Lets a held direction key keep stepping through nodes.
				Game.enableKeyRepeat(true);
				selectChanged = false;
				// Each direction follows its neighbour column, and -1 keeps the current node. The
				// four checks run in order, each from the node the previous one left, so from row
				// 0 both up and right in one frame reach row 4 and then row 10's neighbour...
				// actually row 4's right entry, 1.
				if (Game.isKeyPressed(16388))
				{
					// up
					int temp = selectedIndex;
					selectedIndex = (nodeTable[0][selectedIndex][2] == -1) ? selectedIndex
							: nodeTable[0][selectedIndex][2];
					if (temp != selectedIndex)
					{
						recenter = selectChanged = true;
					}
				}
				if (Game.isKeyPressed(33024))
				{
					// down
					int temp = selectedIndex;
					selectedIndex = (nodeTable[0][selectedIndex][3] == -1) ? selectedIndex
							: nodeTable[0][selectedIndex][3];
					if (temp != selectedIndex)
					{
						recenter = selectChanged = true;
					}
				}
				if (Game.isKeyPressed(4112))
				{
					// left
					int temp = selectedIndex;
					selectedIndex = (nodeTable[0][selectedIndex][4] == -1) ? selectedIndex
							: nodeTable[0][selectedIndex][4];
					if (temp != selectedIndex)
					{
						recenter = selectChanged = true;
					}
				}
				if (Game.isKeyPressed(8256))
				{
					// right
					int temp = selectedIndex;
					selectedIndex = (nodeTable[0][selectedIndex][5] == -1) ? selectedIndex
							: nodeTable[0][selectedIndex][5];
					if (temp != selectedIndex)
					{
						recenter = selectChanged = true;
					}
				}

				if (selectChanged)
				{
					Game.setInfoText(StringUtil
							.replace(
									StringUtil.replace(StringUtil.replace(Game.getText(6, nodeTable[0][selectedIndex][6] + 1), "\n\n", "*"), "\n", ""), "*", "\n"), 200,
							4);
				}
				// a second tap on the selected node stays set: the hub takes it as select next frame
				break;
			}
			case 2:
			{
				boolean selectChanged = false;
				final int MENU_MAX = 2;
				int temp;
				// Returns the touched row or -1; tapping the highlighted row confirms it, and
				// tapping the other row only moves the highlight.
				if ((temp = Game.touchedOption(MENU_MAX, 0)) != -1)
				{
					if (menuIndex == temp)
					{
						Game.tapConfirmed = true;
					}
					else
					{
						menuIndex = temp;
						Game.repaintState = 3;
					}
				}
				if (Game.isKeyPressed(196608))
				{
					Game.repaintState = 1;
					switch (menuIndex)
					{
						case 0: // select
						{
							// Travel is refused while Game.travelBlocked is set; the message is
							// shown in state 4 and the screen stays open.
							if (Game.travelBlocked)
							{
								message = Game
										.getText(710);
								state = 4;
								break;
							}
							// Movement and auto-run are stopped before leaving, so the player does
							// not keep walking after the jump.
							Game.stopMoving();
							Settings.autoRun = false;
							int mapID = nodeTable[0][selectedIndex][7];
							int startPortalID = nodeTable[0][selectedIndex][8];

							Game.travelling = true;
							// A new map is loaded only when the node is on a different map.
							// Choosing the current map just shows a message.
							// Only leaving the map clears its contents.
							if (Game.currentMap != mapID)
							{
								// The level is reset and mapReady cleared before the load is
								// requested, and loading starts straight after.
								Game.resetLevel();
								Game.mapReady = false;
								Game.connection.loadMap(mapID, startPortalID);
								Game.enterLoading();
							}
							else
							{
								Game.showMessage(Game
										.getText(711));
							}
							if (Game.trackAchievements)
							{
								Game.updateAchievements();
							}
							// Moves to state 3 so no input pass acts on this screen again as it
							// closes.
							state++;
							Game.closeScreen();
						}
							break;
						case 1: // cancel
						{
							state = 1;
						}
							break;
					}
					Game.tapConfirmed = false;
					break;
				}
				// Up and down wrap, so with two rows up from 0 goes to 1 and down from 1 goes to
				// 0.
				if (Game.isKeyPressed(16388))
				{
					if (menuIndex <= 0)
					{
						menuIndex = MENU_MAX - 1;
					}
					else
					{
						menuIndex--;
					}
				}
				if (Game.isKeyPressed(33024))
				{
					if (menuIndex >= MENU_MAX - 1)
					{
						menuIndex = 0;
						Game.tapConfirmed = false;
						break;
					}
					else
					{
						menuIndex++;
					}
				}
				// a second tap on the selected row stays set: the hub takes it as select next frame
				break;
			}
			case 4:
				// Dismissing the message calls openNode again, so the selection and scroll jump
				// back to the node for the current map.
				if (Game.isKeyPressed(196608))
				{
					Game.repaintState = 3;
					state = 1;
					openNode();
				}
				Game.tapConfirmed = false;
				break;
			default:
				Game.tapConfirmed = false;
				break;
		}
		switch (state)
		{
			case 1:
				// adjust to bounds of map
				if (targetX > 0)
				{
					targetX = 0;
				}
				else
				{
					// Keeps the target between -(mapWidth - 220) and 0, so the 220 px viewport
					// never shows past the map's right edge.
					if ((targetX - 220) < -mapWidth)
					{
						targetX = -(mapWidth - 220);
					}
				}
				if (targetY > 0)
				{
					targetY = 0;
				}
				else
				{
					if ((targetY - 220) < -mapHeight)
					{
						targetY = -(mapHeight - 220);
					}
				}
				// The recentred target is not clamped until the next pass, and break skips easing
				// for this frame.
				if (recenter)
				{
					targetX = 110 - nodePositions[selectedIndex][0] - 20;
					targetY = 110 - nodePositions[selectedIndex][1] - 20;
					recenter = false;
					break;
				}
				// Each step covers a quarter of the remaining distance, but at least 3 px once it
				// is under 15: 100 px left gives 25, and 12 px gives 3.
				scrollSpeedX = (Math.abs(scrollX - targetX)) / 5 < 3 ? 3
						: (Math.abs(scrollX - targetX) / 4);
				scrollSpeedY = (Math.abs(scrollY - targetY)) / 5 < 3 ? 3
						: (Math.abs(scrollY - targetY) / 4);
				// A step that would pass the target stops exactly on it, so the scroll always
				// comes to rest on the target.
				if (scrollX > targetX)
				{
					scrollX -= scrollSpeedX;
					if (scrollX <= targetX)
					{
						scrollX = targetX;
					}
				}
				else if (scrollX < targetX)
				{
					scrollX += scrollSpeedX;
					if (scrollX >= targetX)
					{
						scrollX = targetX;
					}
				}
				if (scrollY > targetY)
				{
					scrollY -= scrollSpeedY;
					if (scrollY <= targetY)
					{
						scrollY = targetY;
					}
				}
				else if (scrollY < targetY)
				{
					scrollY += scrollSpeedY;
					if (scrollY >= targetY)
					{
						scrollY = targetY;
					}
				}
				break;
		}
	}

	/**
	 * Draws the map, the selection frame and the labels inside the viewport in states 1 and 2,
	 * then the info text in every state.
	 */
	private static void drawMap(final Graphics g, final int scrollx,
			final int scrolly)
	{
		// The viewport is the 220x220 square at (10, 30); it matches the touch areas in
		// handleInput.
		g.setClip(10, 30, 220, 220);
		switch (state)
		{
			case 1:
			case 2:
				SpriteCache.getSprite(20).drawFrame(g, 0, scrollx + 10, scrolly + 30, 0);
				// The 52 px frame reaches 6 px past each side of the 40 px cell.
				UiRenderer.drawRoundedFrame(g, 10
						+ nodePositions[selectedIndex][0]
						- 6 + scrollx, 30
						+ nodePositions[selectedIndex][1]
						- 6 + scrolly, 52, 52);
				TextDraw.setColors(g, 0xFF1C120E, 0xFFE6BA39, 4);
				for (int i = 0; i < labels.length; i++)
				{
					// Places the label at the horizontal middle of a 40 px cell (+20) and at the
					// cell's top.
					int xPos = nodePositions[i][0] + 10 + scrollX + 20;
					int yPos = nodePositions[i][1] + 30 + scrollY;
					// Wider or taller cells move the label by the difference: a 60 px wide cell
					// moves it 20 px right, to 40 px from the cell's left edge.
					if (nodePositions[i][2] != 40)
					{
						xPos += nodePositions[i][2] - 40;
					}
					if (nodePositions[i][3] != 40)
					{
						yPos += nodePositions[i][3] - 40;
					}
					TextDraw.drawText(g, labels[i], xPos, yPos, 33);
				}
				g.setClip(0, 0, 240, 320);
				break;
		}
		g.setClip(0, 0, 240, 320);
		TextDraw.setColors(g, 0x000000, 0xFF2C58DD, -1);
		// The info text sits at y 254, just below the viewport, which ends at 30 + 220 = 250.
		Game.drawInfoText(g, 20, 254, true, 0);

		g.setClip(0, 0, 240, 320);
	}
}
