import javax.microedition.lcdui.Graphics;

/**
 * Sprite is a basic drawable
 */
class Sprite
{

	/**
	 * Image id (firstImage + 1st frame)
	 */
	int firstImage;

	/**
	 * Scaled dimensions
	 */
	int[] scaledWidths;
	int[] scaledHeights;

	/**
	 * Camera slot
	 */
	int slot;

	/**
	 * sprite coordinates
	 */
	int anchorX;
	int anchorY;
	int left;
	int top;
	int anchor;

	int[] frameWidths;
	int[] frameHeights;
	int[] scales;

	int frameCount;

	boolean fullScreen;

	/**
	 * Images firstImage to firstImage + frameCount - 1 must be loaded before layout.
	 */
	Sprite(int imageIndex, int anchor, boolean fullScreen, int anchorX, int anchorY, int slot, int frameCount, int[] scales)
	{
		// Define the sprite's state
		this.firstImage = imageIndex;
		this.anchor = anchor;
		this.fullScreen = fullScreen;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.slot = slot;
		this.frameCount = frameCount;
		this.scales = scales;
	}

	/**
	 * Adjusts the sprite to the target screen resolution
	 */
	final void layout()
	{
		// allocate the per-frame dimensions
		scaledWidths = new int[frameCount];
		scaledHeights = new int[frameCount];

		frameWidths = new int[frameCount];
		frameHeights = new int[frameCount];

		for (int i = 0; i < frameCount; i++)
		{
			// scales needs a nonzero entry for every frame, and only the width is divided by it.
			frameWidths[i] = GameMIDlet.images[firstImage + i].getWidth() / scales[i];
			frameHeights[i] = GameMIDlet.images[firstImage + i].getHeight();

			// full screen sprites are scaled against the play area height
			if (fullScreen)
			{
				// This vertical mapping matches drawFrame, which maps back through playAreaHeight
				// and adds offsetY.
				scaledWidths[i] = GameCanvas.scale(frameWidths[i], GameCanvas.screenWidth, GameCanvas.referenceWidth);
				scaledHeights[i] = GameCanvas.scale(frameHeights[i], GameCanvas.playAreaHeight, GameCanvas.referenceHeight);
			}
			else
			{
				scaledWidths[i] = GameCanvas.scale(frameWidths[i], GameCanvas.screenWidth, GameCanvas.referenceWidth);
				scaledHeights[i] = GameCanvas.scale(frameHeights[i], GameCanvas.screenHeight, GameCanvas.referenceHeight);
			}
		}

		// compute the top left corner from the anchor
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
		{
			// Placement uses only frame 0's size. HCENTER is tested before RIGHT, and VCENTER
			// before BOTTOM.
			left = (anchorX) - (scaledWidths[0] >> 1);
		}
		else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
		{
			left = (anchorX) - scaledWidths[0];
		}
		else
		{
			left = anchorX;
		}

		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
		{
			top = (anchorY) - (scaledHeights[0] >> 1);
		}
		else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			top = (anchorY) - scaledHeights[0];
		}
		else
		{
			top = anchorY;
		}

		// init properly the anchor coordinates
		savePosition();
	}

	/**
	 * Copies the top left corner into the anchor coordinates
	 */
	final void savePosition()
	{
		// After this, anchorX and anchorY hold the top-left corner. Calling layout again without
		// resetting them moves the sprite.
		anchorX = left;
		anchorY = top;
	}

	static int screenX, screenY, scratchX, scratchY;

	/**
	 * Draws this sprite's first frame onto the specified GFX context
	 */
	final void drawFrame(Graphics gfx)
	{
		if (fullScreen)
		{
			screenX = GameCanvas.scale(anchorX - GameCanvas.cameraX[slot], GameCanvas.referenceWidth, GameCanvas.screenWidth);
			screenY = GameCanvas.offsetY + GameCanvas.scale(anchorY - GameCanvas.cameraY[slot], GameCanvas.referenceHeight, GameCanvas.playAreaHeight);
		}
		else
		{
			screenX = GameCanvas.scale(anchorX - GameCanvas.cameraX[slot], GameCanvas.referenceWidth, GameCanvas.screenWidth);
			screenY = GameCanvas.scale(anchorY - GameCanvas.cameraY[slot], GameCanvas.referenceHeight, GameCanvas.screenHeight);
		}

		// no scaling!
		gfx.setClip(screenX, screenY, frameWidths[0], frameHeights[0]);
		// The clip is frame 0's unscaled size, so only that part of the image shows. The clip
		// stays set after return.
		gfx.drawImage(GameMIDlet.images[firstImage], screenX, screenY, Graphics.TOP | Graphics.LEFT);
	}
}
