/*
 * Checks PluginLoader against 8 x 1 pictures in a temporary folder, where each layer or face marks
 * one red pixel at its own x, so a single row shows which files were drawn. load() builds the
 * loader with the trailing separator that readImage needs, then starts the clock and sets the
 * expression mode and battery before any updateBody(). Failures are checked through the last entry
 * of the shared AppMain.error list.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PluginLoader driven as AppMain.loadPlugin(), itemStateChanged() and stateChanged() do */
public class PluginLoaderTest
{
	private static final int	BODY	= 0xFF808080;
	private static final int	MARK	= 0xFFFF0000;

	@TempDir
	File	mDir;

	/** Writes a 8x1 picture: grey all over for body.png, else transparent with one red pixel at x */
	static void png(File dir, String name, int x) throws Exception
	{
		BufferedImage img = new BufferedImage(8, 1, BufferedImage.TYPE_INT_ARGB);
		for(int i = 0; i < 8; i++) {
			// Pixels without a mark are fully transparent, so the body's grey shows through
			// wherever a layer has no mark.
			img.setRGB(i, 0, (x < 0) ? BODY : (i == x) ? MARK : 0);
		}
		ImageIO.write(img, "png", new File(dir, name));
	}

	private PluginLoader load(boolean random, int battery) throws Exception
	{
		PluginLoader loader = new PluginLoader(mDir.getPath() + File.separator);
		assertTrue(loader.getStatus());
		loader.Start();
		loader.setExpressionFlag(random);
		loader.setBatteryInfo(battery);
		return loader;
	}

	@Test
	void layersFollowTheSettings() throws Exception
	{
		png(mDir, "body.png", -1);
		png(mDir, "week3.png", 1);
		png(mDir, "hour12.png", 2);
		png(mDir, "wifi.png", 3);
		png(mDir, "command2.png", 4);
		png(mDir, "week4.png", 5);
		PluginLoader loader = load(false, 100);
		// updateBody() hasn't run yet, so there is no base and even a forced draw reports false.
		assertFalse(loader.drawExpression(true));
		loader.setWeek(3);
		loader.setHour(12);
		loader.castOff(2);
		loader.setR18ModeFlag(false);
		loader.setWifiFlag(true);
		loader.updateBody();
		assertEquals(8, loader.getCharWidth());
		// updateBody() drew a face and set the changed flag; the second call finds nothing new.
		assertTrue(loader.drawExpression(false));
		assertFalse(loader.drawExpression(false));
		BufferedImage img = loader.getBitmap();
		// x 1 to 3 are week3, hour12 and wifi; x 4 stays body because R-18 is off, and x 5 stays
		// body because week4.png isn't the chosen week.
		int[] expected = { BODY, MARK, MARK, MARK, BODY, BODY };
		for(int x = 0; x < expected.length; x++) {
			assertEquals(expected[x], img.getRGB(x, 0), "x " + x);
		}

		loader.setR18ModeFlag(true);
		loader.updateBody();
		assertTrue(loader.drawExpression(false));
		assertEquals(MARK, loader.getBitmap().getRGB(4, 0));
		loader.Clear();
		// After Clear() nothing is drawn, even when forced.
		assertFalse(loader.drawExpression(true));
	}

	@Test
	void unreadableFilesAreLogged() throws Exception
	{
		// In an empty folder body.png is required, so its absence alone is logged with the full
		// path.
		assertFalse(new PluginLoader(mDir.getPath() + File.separator).getStatus());
		String body = new File(mDir, "body.png").getPath();
		synchronized(AppMain.error) {
			assertTrue(AppMain.error.get(AppMain.error.size() - 1).contains(body));
		}

		png(mDir, "body.png", -1);
		// Three bytes that aren't a PNG: the layer is skipped and its name logged, while the body
		// is still drawn.
		Files.write(new File(mDir, "wifi.png").toPath(), new byte[] { 1, 2, 3 });
		PluginLoader loader = load(false, 100);
		loader.setWifiFlag(true);
		loader.updateBody();
		assertEquals(BODY, loader.getBitmap().getRGB(3, 0));
		synchronized(AppMain.error) {
			assertTrue(AppMain.error.get(AppMain.error.size() - 1).contains("wifi.png"));
		}
	}

	@Test
	void batteryLevelChoosesTheFace() throws Exception
	{
		png(mDir, "body.png", -1);
		png(mDir, "face0.png", 0);
		png(mDir, "face1.png", 1);
		png(mDir, "face2.png", 2);
		int[] levels = { 100, 50, 0 };
		// Battery levels 100, 50 and 0 fall into the three bands and choose faces 0, 1 and 2 in
		// turn, each marking its own x.
		for(int face = 0; face < levels.length; face++) {
			PluginLoader loader = load(false, levels[face]);
			loader.updateBody();
			for(int x = 0; x < 3; x++) {
				assertEquals((x == face) ? MARK : BODY, loader.getBitmap().getRGB(x, 0), "level " + levels[face] + " x " + x);
			}
		}
	}

	@Test
	void randomModeDrawsAFaceOfTheFolder() throws Exception
	{
		png(mDir, "body.png", -1);
		png(mDir, "face3.png", 3);
		png(mDir, "face6.png", 6);
		PluginLoader loader = load(true, 0);
		loader.updateBody();
		// Random mode picks one of the two loaded faces, so exactly one of x 3 and x 6 is red; x 2
		// has no face file and stays body.
		assertTrue(loader.drawExpression(false));
		BufferedImage img = loader.getBitmap();
		assertTrue((img.getRGB(3, 0) == MARK) != (img.getRGB(6, 0) == MARK));
		assertEquals(BODY, img.getRGB(2, 0));
	}
}
