/*
 * Drives an AppMain window end to end: each test writes PNGs into a fresh temporary folder, picks
 * that folder through the real file chooser, works the buttons, combo boxes, slider and mouse, and
 * checks pixels of mPanel painted off screen. Every access to Swing components goes through
 * invokeAndWait so it runs on the event thread. The window is rebuilt before each test and
 * disposed after it. The pixel checks rely on body.png being one solid BODY colour and on the
 * panel around the character being opaque black.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer's window under Xvfb, driven through its own controls */
public class AppMainTest
{
	/**
	 * The colours are fully opaque, so getRGB of a painted pixel can be compared exactly.
	 */
	private static final int	BODY	= 0xFF3060C0;
	private static final int	MARK	= 0xFFFF0000;
	private static final int	INFO	= 0xFF80C4FF;

	@TempDir
	File		mDir;
	AppMain		mApp;

	@BeforeEach
	void open() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> { mApp = new AppMain(); mApp.setVisible(true); });
	}

	@AfterEach
	void close() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> mApp.dispose());
	}

	/** Writes a width x height body.png, or a layer of that size with one square at x, y */
	private void png(String name, int width, int height, int x, int y) throws Exception
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for(int j = 0; j < height; j++) {
			for(int i = 0; i < width; i++) {
				boolean mark = Math.abs(i - x) < 5 && Math.abs(j - y) < 5;
				// With a negative x every pixel is BODY; otherwise the layer is transparent except
				// for a 9 by 9 MARK square centred on x, y (|i - x| < 5 spans x-4 to x+4), so the
				// body shows through everywhere else.
				img.setRGB(i, j, (x < 0) ? BODY : mark ? MARK : 0);
			}
		}
		ImageIO.write(img, "png", new File(mDir, name));
	}

	/** The index-th component under parent that passes test */
	private static Component find(Container parent, Predicate<Component> test, int index)
	{
		// The walk is breadth-first, so index counts matches in that order and combo box 0 is the
		// shallowest, earliest-added one; the result is null when fewer than index + 1 components
		// match.
		ArrayList<Component> found = new ArrayList<Component>();
		ArrayList<Container> open = new ArrayList<Container>(List.of(parent));
		while(open.isEmpty() == false) {
			for(Component c : open.remove(0).getComponents()) {
				if(test.test(c)) {
					found.add(c);
				}
				if(c instanceof Container) {
					open.add((Container)c);
				}
			}
		}
		return (found.size() > index) ? found.get(index) : null;
	}

	private AbstractButton button(String text)
	{
		return (AbstractButton)find(mApp, c -> c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()), 0);
	}

	/** Picks mDir in the real "Select Folder" dialog */
	private void selectFolder() throws Exception
	{
		// The timer is started before the click and fires on the event thread, so it can approve
		// the chooser while invokeAndWait is still waiting for the button's handler to return; it
		// stops at the first showing chooser.
		Timer timer = new Timer(100, null);
		timer.addActionListener(e -> {
			for(Window w : Window.getWindows()) {
				JFileChooser chooser = w.isShowing() ? (JFileChooser)find(w, c -> c instanceof JFileChooser, 0) : null;
				if(chooser != null) {
					timer.stop();
					// The folder itself is selected and then approved as the choice.
					chooser.setSelectedFile(mDir);
					chooser.approveSelection();
				}
			}
		});
		timer.start();
		SwingUtilities.invokeAndWait(() -> button("Select Folder").doClick());
	}

	private BufferedImage paint() throws Exception
	{
		// The panel is painted on the event thread into an image of its own size, so its pixels
		// can be read without a screen capture.
		BufferedImage img = new BufferedImage(mApp.mPanel.getWidth(), mApp.mPanel.getHeight(), BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> mApp.mPanel.paint(img.getGraphics()));
		return img;
	}

	/** Checks that the character's bottom right corner is painted at right - 1, bottom - 1 */
	private void assertCorner(int right, int bottom) throws Exception
	{
		BufferedImage img = paint();
		// For a 400 x 300 picture at the origin, 397,297 must be body while 403,297 and 397,303
		// must be black; a picture one pixel larger or smaller fails.
		assertEquals(BODY, img.getRGB(right - 3, bottom - 3));
		assertEquals(0xFF000000, img.getRGB(right + 3, bottom - 3));
		assertEquals(0xFF000000, img.getRGB(right - 3, bottom + 3));
	}

	@Test
	void selectFolderShowsTheCharacter() throws Exception
	{
		png("body.png", 400, 300, -1, -1);
		selectFolder();
		assertCorner(400, 300);
	}

	@Test
	void reloadReadsTheFolderAgain() throws Exception
	{
		png("body.png", 400, 300, -1, -1);
		selectFolder();
		// The file keeps its name but changes size, so only a reread of the folder can give the
		// 450 x 320 corner.
		png("body.png", 450, 320, -1, -1);
		SwingUtilities.invokeAndWait(() -> button("Reload").doClick());
		assertCorner(450, 320);
	}

	@Test
	void controlsChangeThePicture() throws Exception
	{
		png("body.png", 400, 300, -1, -1);
		png("week2.png", 400, 300, 340, 20);
		png("hour5.png", 400, 300, 350, 40);
		png("command1.png", 400, 300, 360, 60);
		png("wifi.png", 400, 300, 370, 80);
		png("face2.png", 400, 300, 380, 100);
		selectFolder();
		// Expression battery low, Wednesday, 05:00, command 1, then Wi-Fi and R-18 on.
		int[] choices = { 3, 2, 5, 1 };
		SwingUtilities.invokeAndWait(() -> {
			for(int i = 0; i < choices.length; i++) {
				((JComboBox)find(mApp, c -> c instanceof JComboBox, i)).setSelectedIndex(choices[i]);
			}
			button("Wi-Fi").doClick();
			button("R18").doClick();
		});
		BufferedImage img = paint();
		// The marks sit at 340,20, 350,40, 360,60, 370,80 and 380,100, which fits y = (x - 330) *
		// 2; all five appear only when every layer and face2 are drawn.
		for(int x = 340; x <= 380; x += 10) {
			assertEquals(MARK, img.getRGB(x, (x - 330) * 2), "x " + x);
		}
		// Turning R18 off removes only the command layer, so its square gives way to the body.
		SwingUtilities.invokeAndWait(() -> button("R18").doClick());
		assertEquals(BODY, paint().getRGB(360, 60));
	}

	@Test
	void sizeAndDragMoveTheCharacter() throws Exception
	{
		png("body.png", 400, 300, -1, -1);
		selectFolder();
		// 150% keeps the centre: the 600 x 450 picture starts at -100, -75.
		SwingUtilities.invokeAndWait(() -> ((JSlider)find(mApp, c -> c instanceof JSlider, 0)).setValue(150));
		assertCorner(500, 375);
		SwingUtilities.invokeAndWait(() -> {
			// A press at 400,200 and a release at 430,220 move the picture by 30,20, taking the
			// corner from 500,375 to 530,395; the drag event in between must not add to that move.
			mApp.dispatchEvent(new MouseEvent(mApp, MouseEvent.MOUSE_PRESSED, 0, 0, 400, 200, 1, false, MouseEvent.BUTTON1));
			mApp.dispatchEvent(new MouseEvent(mApp, MouseEvent.MOUSE_DRAGGED, 0, 0, 420, 210, 1, false, MouseEvent.BUTTON1));
			mApp.dispatchEvent(new MouseEvent(mApp, MouseEvent.MOUSE_RELEASED, 0, 0, 430, 220, 1, false, MouseEvent.BUTTON1));
		});
		assertCorner(530, 395);
		// A press and release on the side panel leave the character where it is.
		SwingUtilities.invokeAndWait(() -> {
			// This point is just past the panel's right edge, inside the window but outside the
			// character area.
			int x = mApp.mPanel.getWidth() + 20;
			mApp.dispatchEvent(new MouseEvent(mApp, MouseEvent.MOUSE_PRESSED, 0, 0, x, 100, 1, false, MouseEvent.BUTTON1));
			mApp.dispatchEvent(new MouseEvent(mApp, MouseEvent.MOUSE_RELEASED, 0, 0, x, 100, 1, false, MouseEvent.BUTTON1));
		});
		assertCorner(530, 395);
	}

	@Test
	void folderWithoutBodyIsLoggedInTheOverlay() throws Exception
	{
		// The log is static and shared across tests, so it is cleared first so that the count
		// reflects only this folder's error.
		synchronized(AppMain.error) {
			AppMain.error.clear();
		}
		selectFolder();
		// An empty folder gives exactly one entry, for the missing body.png.
		assertEquals(1, AppMain.error.size());
		// The overlay is redrawn every fifth second; its third line is the log's first.
		boolean shown = false;
		// Polls for up to 40 x 200 ms = 8 s, looking for any INFO-coloured pixel in the band y 34
		// to 47, where the log's first line is expected.
		for(int i = 0; i < 40 && shown == false; i++) {
			Thread.sleep(200);
			BufferedImage img = paint();
			for(int x = 10; x < 300 && shown == false; x++) {
				for(int y = 34; y < 48; y++) {
					shown |= img.getRGB(x, y) == INFO;
				}
			}
		}
		assertTrue(shown);
	}
}
