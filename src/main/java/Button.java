/*
 * Draws a sprite-frame button, using the hover frame while hovered and an optional caption centred
 * on the normal frame, and tracks a press-and-release gesture against Game's shared pointer state.
 * A press point inside the bounds arms the button, and later calls check the current pointer and
 * the release flag to decide whether to report a click. updateAt and updateBounds move and resize
 * the button before running the same test, so a button whose position changes can be updated each
 * frame.
 */
import javax.microedition.lcdui.Graphics;

final class Button {
	
	int posX, posY;
	
	private int width, height;
	private int normalImage, hoverImage;
	
	boolean hovered;
	boolean pressed;
	
	/**
	 * Position and size stay zero here; updateAt or updateBounds sets them at the call site.
	 */
	Button(int normalFrame, int hoverFrame) // Create button
	{
		normalImage = normalFrame;
		hoverImage = hoverFrame;
	}
	
	Button(int x, int y, int wid, int hig, int normalFrame, int hoverFrame)
	{
		posX = x;
		posY = y;
		width = wid;
		height = hig;
		normalImage = normalFrame;
		hoverImage = hoverFrame;
		hovered = false;
	}
	
	public final void drawCaptionAt(Graphics g, int x, int y, String caption)
	{
		drawImage(g, x, y);
		TextDraw.setColors(g, -4426732, -13032703, 4);
		// The caption point is the frame's centre, so a 60x20 frame at (10,10) centres the text on
		// (40,20).
		TextDraw.drawText(g, caption, x + (Game.uiSprites.frameWidth(normalImage) >> 1), y + (Game.uiSprites.frameHeight(normalImage) >> 1), 3);
	}
	
	public final void drawCaption(Graphics g, String caption)
	{
		drawImage(g, posX, posY);
		TextDraw.setColors(g, -4426732, -13032703, 4);
		int w = Game.uiSprites.frameWidth(normalImage);
		int h = Game.uiSprites.frameHeight(normalImage);
		TextDraw.drawText(g, caption, posX + (w >> 1), posY + (h >> 1), 3);
	}
	
	public final void drawImage(Graphics g, int x, int y)
	{
		Game.uiSprites.drawFrame(g, hovered ? hoverImage : normalImage, x, y, 0);
	}
	
	/**
	 * Once armed, pressed stays set until a call sees the pointer outside the bounds with
	 * pointerReleased set. That call returns the value hovered held, then clears hovered.
	 */
	public final boolean isClicked() {
		
		if (Game.isInside(Game.pressX, Game.pressY, posX, posY, width, height)) // Touched
		{
			pressed = true;
			hovered = true;
		}
		
		if (!pressed)
			return false;
		
		boolean clicked = false;
		
		if (Game.isInside(Game.pointerX, Game.pointerY, posX, posY, width, height)) // Hover
		{
			if (pressed)
				hovered = true;
		}
		else
		{ // Button was being hovered over, mouse has now left
			if (Game.pointerReleased) // Released
			{
				pressed = false;
				clicked = hovered;
			}
			hovered = false;
		}
		
		return clicked;
	}
	
	/**
	 * The bounds take the normal frame's size, so a 40x16 frame placed at (5,5) tests a 40 by 16
	 * box starting at (5,5).
	 */
	public final boolean updateAt(int x, int y)
	{
		return updateBounds(x, y, Game.uiSprites.frameWidth(normalImage),
				Game.uiSprites.frameHeight(normalImage));
	}
	
	public final boolean updateBounds(int x, int y, int wid, int hig)
	{
		posX = x;
		posY = y;
		width = wid;
		height = hig;
		
		if (Game.isInside(Game.pressX, Game.pressY, posX, posY, width, height)) // Touched
		{
			pressed = true;
			hovered = true;
		}
		
		if (!pressed)
			return false;
		
		boolean clicked = false;
		
		if (Game.isInside(Game.pointerX, Game.pointerY, posX, posY, width, height)) // Hover
		{
			if (pressed)
				hovered = true;
		}
		else
		{ // Button was being hovered over, mouse has now left
			if (Game.pointerReleased) // Released
			{
				pressed = false;
				clicked = hovered;
			}
			hovered = false;
		}
		
		return clicked;
	}
	
	/**
	 * Both sizes come from the normal frame, not from the stored width and height.
	 */
	public final int getWidth()
	{
		return Game.uiSprites.frameWidth(normalImage);
	}
	
	public final int getHeight()
	{
		return Game.uiSprites.frameHeight(normalImage);
	}
}
