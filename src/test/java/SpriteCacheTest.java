/*
 * Checks SpriteCache's shared static state. It covers the sprite table, which loads one Sprite per
 * id and forgets it on release, the load list of ids, and a fixed-size image cache keyed by sprite
 * and three numbers. Each test runs between LoopPause.hold and LoopPause.release so the game loop
 * cannot use the cache while it is being checked. The tests that fill the load list or the image
 * cache empty it again before they end, because later tests see the same static state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SpriteCache's sprite table, its list of sprites to load, and its image cache. */
public class SpriteCacheTest {

	@Before
	public void hold() throws Exception {

		LoopPause.hold();
	}

	@After
	public void release() {

		LoopPause.release();
	}

	@Test
	public void aSpriteLoadsOnceAndReleasingItDropsItAndItsImages() {

		Sprite s = SpriteCache.getSprite(120);
		assertNotNull(s);
		assertSame(s, SpriteCache.getSprite(120));
		Image image = Image.createImage(1, 1), other = Image.createImage(1, 1);
		SpriteCache.putImage(image, s, 3, 0, 0);
		// A second sprite's image under the same three numbers shows that the key includes the
		// sprite, so releasing 120 must leave this entry in place.
		SpriteCache.putImage(other, SpriteCache.getSprite(121), 3, 0, 0);
		assertSame(image, SpriteCache.getImage(s, 3, 0, 0));

		SpriteCache.releaseSprite(120);
		assertNull(SpriteCache.getImage(s, 3, 0, 0));
		assertSame(other, SpriteCache.getImage(SpriteCache.getSprite(121), 3, 0, 0));
		// After a release, the same id loads a new Sprite object instead of returning the released
		// one.
		assertNotSame(s, SpriteCache.getSprite(120));
		assertNull(SpriteCache.getSprite(600));
	}

	@Test
	public void theLoadListDropsRepeatsAndNegativesAndTheUnlistedSceneSpritesAreReleased() {

		SpriteCache.clearCommands();
		SpriteCache.addCommand(150);
		SpriteCache.addCommand(150);
		SpriteCache.addCommand(-4);
		SpriteCache.addCommand(7);
		// Only 150 and 7 are listed: the repeated 150 and the negative id are dropped, which gives
		// a count of 2.
		assertEquals(2, SpriteCache.getCommandCount());

		int[] ids = { 83, 84, 150, 286, 287 };
		Sprite[] before = new Sprite[ids.length];
		for (int i = 0; i < ids.length; i++)
			before[i] = SpriteCache.getSprite(ids[i]);
		// Traced through the kept table below: 84 and 287 are released, while 83, 150 and 286 are
		// still the same objects afterwards.
		SpriteCache.releaseUnlisted(84, 287);
		boolean[] kept = { true, false, true, false, true };
		for (int i = 0; i < ids.length; i++)
			assertEquals("sprite " + ids[i], kept[i], before[i] == SpriteCache.getSprite(ids[i]));
		// Empties the load list so the static list starts empty for other tests.
		SpriteCache.clearCommands();
	}

	@Test
	public void theImageCacheReplacesRoundRobinAndStoresNothingWhileItsUsedSlotsFillIt() {

		Sprite s = SpriteCache.getSprite(0);
		int n = SpriteCache.maxEntries;
		Image[] images = new Image[n + 2];
		for (int i = 0; i < images.length; i++)
			images[i] = Image.createImage(1, 1);
		SpriteCache.clearCache();
		// Frames 0 to n-1 fill all n slots, and frame n goes round robin into the first slot,
		// evicting frame 0.
		for (int frame = 0; frame <= n; frame++)
			SpriteCache.putImage(images[frame], s, frame, 0, 0);
		assertNull(SpriteCache.getImage(s, 0, 0, 0)); // the (n+1)th took the first slot
		assertSame(images[1], SpriteCache.getImage(s, 1, 0, 0));

		// Every slot read in this period: the cache counts as full and takes nothing new.
		SpriteCache.refreshUsage(false);
		// Every slot is read between refreshUsage(false) and refreshUsage(true), so the period
		// counts all slots as used and the next put stores nothing.
		for (int frame = 1; frame <= n; frame++)
			assertSame(images[frame], SpriteCache.getImage(s, frame, 0, 0));
		SpriteCache.refreshUsage(true);
		SpriteCache.putImage(images[n + 1], s, n + 1, 0, 0);
		assertNull(SpriteCache.getImage(s, n + 1, 0, 0));

		// A new period with nothing read yet: it takes images again.
		SpriteCache.refreshUsage(false);
		// An empty period with no reads lets the cache take frame n+1 again.
		SpriteCache.refreshUsage(true);
		SpriteCache.putImage(images[n + 1], s, n + 1, 0, 0);
		assertSame(images[n + 1], SpriteCache.getImage(s, n + 1, 0, 0));
		SpriteCache.clearCache();
	}
}
