/*
 * Animated sprite whose state number is advanced by tick once a frame and is also the frame id
 * that render draws. State 0 slides right and speeds the loop to 100 frames a second, then state 1
 * spawns a centered state-3 sprite and ends through state 2. State 3 restores 10 frames a second
 * and spawns or becomes state 4, and demo state 5 waits 10 ticks before state 6 spawns state 7.
 * States 4 and 7 have no tick branch and keep their state.
 */
import javax.microedition.lcdui.Graphics;

public final class Explosion extends GameResources
{
	public int x;
	public int y;
	public int state;
	public int anchor;
	public int timer;
	public boolean finished;

	Explosion()
	{
	}

	Explosion(int state, int x, int y, int anchor)
	{
		reset(state, x, y, anchor);
	}

	private void reset(int state_, int x_, int y_, int anchor_)
	{
		state = state_;
		timer = 0;
		x = x_;
		y = y_;
		anchor = anchor_;
		finished = false;
	}

	public final void tick()
	{
		timer++;
		int sounds_lim;
		if(state == 0)
		{
			// For example, with screenWidth 240 and a 40-pixel frame 0, the slide ends on the tick
			// after x passes 280, and x restarts at 240.
			if(x > screenWidth + getFrameWidth(0))
			{
				Application.frameRate = 100;
				state = 1;
				x = screenWidth;
			} else
			{
				sounds_lim = 2 + (screenWidth + getFrameWidth(0) - x) / 10;
				if(sounds_lim == 0)
				{
					playSound(3);
				}
				x += 10;
			}
			return;
		}
		if(state == 1)
		{
			state = 2;
			timer = 0;
			if(barBuffer != null)
				GameScreen.addSprite(new Explosion(3, ((GameScreen.cellX + screenWidth) - getFrameWidth(2) + getFrameWidth(3) / 2) / 2, ((GameScreen.cellY + hudY + (-getFrameHeight(2)) + getFrameHeight(3) / 2) / 2), Graphics.HCENTER | Graphics.VCENTER), 1);
			else
				GameScreen.addSprite(new Explosion(3, ((GameScreen.cellX + screenWidth) - getFrameWidth(2) + getFrameWidth(3) / 2) / 2, ((GameScreen.cellY + hudY + (-getFrameHeight(2)) + getFrameHeight(3) / 2) / 2), Graphics.HCENTER | Graphics.VCENTER), 0);
		} else
		if(state == 2)
		{
			finished = true;
		} else
		if(state == 3)
		{
			// With barBuffer the sprite waits until its second tick; without it, it acts on the
			// first.
			if(barBuffer == null || timer >= 2)
			{
				playSound(3);
				Application.frameRate = 10;
				if(barBuffer != null)
				{
					finished = true;
					GameScreen.addSprite(new Explosion(4, GameScreen.cellX, GameScreen.cellY + 5, Graphics.HCENTER | Graphics.VCENTER), 0);
				} else
				{
					state = 4;
					x = GameScreen.cellX;
					y = GameScreen.cellY + 5;
				}
			}
		} else
		if(GameScreen.isDemo && state == 5)
		{
			// timer is not reset on entering state 6, so the timer > 0 test there already holds on
			// the next tick.
			sounds_lim = 10;
			if(timer == sounds_lim)
				playSound(2);
			if(timer >= sounds_lim)
				state = 6;
		} else
		if(state == 6)
		{
			if(GameScreen.isDemo || timer > 0 || saveData[4] != 0)
			{
				GameScreen.addSprite(new Explosion(7, GameScreen.cellX, GameScreen.cellY, Graphics.HCENTER | Graphics.VCENTER), 0);
				finished = true;
			}
		}
	}

	public final void render(Graphics g)
	{
		if(!GameScreen.isDemo && state == 6 && timer < 0 && saveData[4] == 0) {
			return;
		} else {
			// the frame index follows the current state
		drawFrame(g, state, x, y + GameScreen.clipOffset, anchor);
		}
	}

}
