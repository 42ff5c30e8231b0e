import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A scrolling list screen, decorated with the mice animation. It can also display a message.
 */
class ListScreen
{
	/**
	 * How the strings appear in the list.
	 */
	static final byte MODE_DYN = 0, MODE_STATIC = 1;
	/**
	 * The redraw mode.
	 */
	static byte mode;
	/**
	 * The list title.
	 */
	static String title;
	/**
	 * The list of strings.
	 */
	static Vector items;
	/**
	 * In MODE_DYN, the selected entry's index.
	 */
	static int selected;
	/**
	 * The item of the list at the top of the screen.
	 */
	static int scrollTop;
	/**
	 * The number of items of the list that can be visible on the device's screen.
	 */
	static byte visibleRows;
	
	/**
	 * The background strip.
	 */
	static Image bg;

	/**
	 * The yeti.
	 */
	static Animator yetiSprite;
	
	/**
	 * The penguin sliding.
	 */
	static Sprite psSprite;

	/**
	 * The mice animation.
	 */
	static Sprite miceSprite;
	/**
	 * The horizontal center of the screen.
	 */
	static int centerX;
	
	/**
	 * The Y position of the list's top.
	 */
	static int listTop;

	/*
	 * General purpose indexes or coordinates.
	 */
	static int x, y;
	
	static void showList(String title, byte mode)
	{
		ListScreen.mode = mode;
		ListScreen.title = title;
		
		scrollTop = 0;
		selected  = 0;
		
		// Rows are 14 pixels high; these thresholds decide how many rows fit above the title bar.
		if (GameCanvas.screenHeight <= 80)
			visibleRows = 1;
		else if (GameCanvas.screenHeight <= 96)
			visibleRows = 2;
		else if (GameCanvas.screenHeight < 144)
			visibleRows = 3;
		else if (GameCanvas.screenHeight < 176)
			visibleRows = 4;
		else if (GameCanvas.screenHeight < 200)
			visibleRows = 5;
		else
			visibleRows = 6;

		// Resources are loaded only while items is null. close(false) keeps the Vector, so
		// reopening the list skips this reload; close(true) forces it.
		if (items != null)
			return;
		
		bg = Image.createImage(GameCanvas.screenWidth >> 4, GameCanvas.screenHeight);
		GameMIDlet.drawTitleScreen(bg.getGraphics(), "", null);
		miceSprite = GameMIDlet.createSprite("mice");
		yetiSprite = GameMIDlet.createAnimatedItem("myeti");
		psSprite = GameMIDlet.createSprite("ps");
		psSprite.fullScreen = false;
		
		GameMIDlet.queueFontImage();
		// the menu yeti draws the best score with the digits
		GameMIDlet.queueDigitImages();
		GameMIDlet.enqueueImage(GameMIDlet.logoImageIndex, "mtitle.png");
		GameMIDlet.enqueueImage(GameMIDlet.bgImageIndex, "arrow.png");
	}

	/*
	 * Recompute the resolution-dependent resources.
	 */
	static void layoutSprites()
	{
		miceSprite.layout();
		psSprite.layout();
		
		yetiSprite.prepare();
		// The yeti sits a quarter of its width in from the right edge, resting on the mice strip
		// at 80% of their heights.
		yetiSprite.sprite.anchorX = GameCanvas.referenceWidth - (yetiSprite.sprite.scaledWidths[0] * 3 / 4);
		yetiSprite.sprite.anchorY = GameCanvas.referenceHeight
				- (miceSprite.scaledHeights[0] * 80 / 100) - (yetiSprite.sprite.scaledHeights[0] * 80 / 100);
		
		psSprite.anchorX = psSprite.scaledWidths[0] >> 1;
		psSprite.anchorY = GameCanvas.referenceHeight
				- (miceSprite.scaledHeights[0] * 82 / 100) - (psSprite.scaledHeights[0] * 82 / 100);
	}
	
	/**
	 * Activate the List's menu and commands.
	 */
	static void addMenuCommands()
	{
		switch (mode)
		{
			case MODE_DYN:
				GameCanvas.instance.addCommand(GameMIDlet.menuCommands[1]);
				GameCanvas.instance.addCommand(GameMIDlet.menuCommands[2]);
				break;
				
			default:
				GameCanvas.instance.addCommand(GameMIDlet.menuCommands[2]);
				break;
		}
	}

	/**
	 * Remove the List's menu and commands.
	 */
	static void removeMenuCommands()
	{
		GameCanvas.instance.removeAllCommands();
	}

	static void close(boolean full)
	{
		if (full)
		{
			title = null;
			bg = null;
			miceSprite = null;
			psSprite = null;
			yetiSprite = null;
			items = null;
		}
		else
			items.setSize(0);
	}
	
	static void update(int elapsedTime)
	{
		yetiSprite.update(elapsedTime);
	}

	static void paint(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
		/*
		 * Draw the background strip across the screen.
		 */
		for (centerX = 0; centerX < GameCanvas.screenWidth; centerX += GameCanvas.screenWidth >> 4)
			g.drawImage(bg, centerX, 0, Graphics.LEFT | Graphics.TOP);
		
		// centerX doubles as the tiling loop variable above, so it must be reassigned here before
		// use.
		centerX = GameCanvas.screenWidth >> 1;
		
		/*
		 * Draw the items in the list starting from the scroll index.
		 */
		if (GameCanvas.screenHeight <= 80)
			listTop = GameCanvas.screenHeight * 50 / 100;
		else
			listTop = GameCanvas.screenHeight * 40 / 100;
		
		if (mode == MODE_DYN)
		{
			g.setColor(0xC0DBED);
			// The highlight sits in the row of selected relative to scrollTop.
			g.fillRect(0, listTop + (selected - scrollTop) * 14, GameCanvas.screenWidth, 14);
		}
		
		for (int i = scrollTop; i < items.size(); ++i)
		{
			x = centerX - (GameMIDlet.measureText(items.elementAt(i).toString()) >> 1);
			y = listTop + (i - scrollTop) * 14;
			GameMIDlet.drawText(g, items.elementAt(i).toString(), x, y);
			
			// Drawing stops after visibleRows items, even if more remain.
			if (i >= scrollTop + visibleRows - 1)
				break;
		}
		
		// arrow.png holds two 13x7 cells. The up arrow draws the image 13 pixels to the left, so
		// the clip shows the second cell.
		x = (GameCanvas.screenWidth >> 1) - 7;
		if (scrollTop > 0)
		{
			y = listTop - 10;
			g.setClip(x, y, 13, 7);
			g.drawImage(GameMIDlet.images[GameMIDlet.bgImageIndex], x - 13, y,
					Graphics.LEFT | Graphics.TOP);
		}

		// The down arrow shows only while items remain below the last visible row.
		if (scrollTop < items.size() - visibleRows)
		{
			y = listTop + visibleRows * 14 + 3;
			g.setClip(x, y, 13, 7);
			g.drawImage(GameMIDlet.images[GameMIDlet.bgImageIndex], x, y, Graphics.LEFT | Graphics.TOP);
		}
		
		/*
		 * Display the menu title.
		 */
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		x = (GameCanvas.screenWidth - GameMIDlet.measureText(title)) >> 1;
		y = GameCanvas.screenHeight - 14;
		g.setColor(0x2B3A4D);
		g.fillRect(0, y, GameCanvas.screenWidth, 14);
		GameMIDlet.drawText(g, title, x, y);
		
		/*
		 * Display the logo.
		 */
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		x = GameCanvas.screenWidth;
		y = 0;
		g.drawImage(GameMIDlet.images[GameMIDlet.logoImageIndex], x, y, Graphics.RIGHT | Graphics.TOP);

		/*
		 * Draw the mice animation.
		 */
		miceSprite.anchorX = -GameMIDlet.fixedDiv(miceSprite.scaledWidths[0], GameMIDlet.intToFixed(2));

		for (int i = 0; i < 2; ++i)
		{
			miceSprite.drawFrame(g);
			miceSprite.anchorX += GameCanvas.referenceWidth;
		}

		/*
		 * In a selectable list, draw the yeti and the penguin.
		 */
		if (mode == MODE_DYN)
		{
			yetiSprite.draw(g);
			psSprite.drawFrame(g);
		}
	}
	
	static void addItem(String item)
	{
		if (items == null)
			items = new Vector();
		
		items.addElement(item);
	}
	
	static void addItems(String lines)
	{
		Vector words = GameMIDlet.wrapText(lines);
		
		for (int i = 0; i < words.size(); ++i)
			addItem(words.elementAt(i).toString());
	}
	
	static String getSelected()
	{
		// This throws if items is empty or selected is out of range.
		return items.elementAt(selected).toString();
	}

	static void handleKeyPress(int keyCode)
	{
		switch (GameCanvas.instance.getGameAction(keyCode))
		{
			case Canvas.UP:
			case Canvas.LEFT:
				// In MODE_STATIC, selected always equals scrollTop, so both move back together.
				if (selected > 0)
					--selected;
				/*
				 * Scroll up the list if needed.
				 */
				if (selected < scrollTop)
					--scrollTop;
				break;
				
			case Canvas.DOWN:
			// After the inner switch, control falls into default, which only breaks.
			case Canvas.RIGHT:
				switch (mode)
				{
					case MODE_DYN:
						/*
						 * Go down the list.
						 */
						if (selected < items.size() - 1)
						{
							++selected;
							/*
							 * Scroll down the list if needed.
							 */
							if (selected > scrollTop + visibleRows - 1)
								++scrollTop;
						}
						break;
					
					case MODE_STATIC:
						/*
						 * Scroll down the message box.
						 */
						if (selected < items.size() - visibleRows)
						{
							++selected;
							++scrollTop;
						}
						break;
				}

			default:
				break;
		}
	}

}
